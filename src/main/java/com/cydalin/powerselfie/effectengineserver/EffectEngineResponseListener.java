/*
 * A binder interface, so onResponse may cross processes and can throw RemoteException when the
 * binder call fails.
 */
package com.cydalin.powerselfie.effectengineserver;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Told the result of an effect-engine job: a result code and the image file written.
 */
public interface EffectEngineResponseListener extends IInterface {
    void onResponse(int resultCode, ImageFile imageFile) throws RemoteException;
}
