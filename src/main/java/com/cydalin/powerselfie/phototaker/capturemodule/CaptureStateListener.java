/*
 * Base for callbacks told of a capture state change through a boolean.
 */
package com.cydalin.powerselfie.phototaker.capturemodule;

public abstract class CaptureStateListener
{
    protected abstract void onStateChanged(boolean capture);
}
