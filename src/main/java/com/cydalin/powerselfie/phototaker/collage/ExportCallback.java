/*
 * Callback for an export's output path and whether saving succeeded.
 */
package com.cydalin.powerselfie.phototaker.collage;

public interface ExportCallback {
    public boolean onComplete(String outpath,boolean ret);
}
