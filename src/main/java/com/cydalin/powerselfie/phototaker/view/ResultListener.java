/*
 * Callback reporting whether an operation succeeded, with a data string.
 */
package com.cydalin.powerselfie.phototaker.view;

public interface ResultListener {

    public void onResult(boolean success, String data);

}
