/*
 * Sends a listener response to a remote Binder object, writing the parcel in the layout that
 * EffectEngineResponseStub reads back.
 */
package com.cydalin.powerselfie.effectengineserver;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class EffectEngineResponseProxy
implements EffectEngineResponseListener {
    private IBinder remote;

    EffectEngineResponseProxy(IBinder iBinder) {
        this.remote = iBinder;
    }

    @Override
    public IBinder asBinder() {
        return this.remote;
    }

    @Override
    public void onResponse(int resultCode, ImageFile imageFile) throws RemoteException {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeInterfaceToken("com.cydalin.powerselfie.effectengineserver.IEffectEngineServerResponseListener");
            parcel.writeInt(resultCode);
            // A 1 or 0 flag before the image tells the stub whether an ImageFile follows; a null
            // image sends only the 0.
            if (imageFile != null) {
                parcel.writeInt(1);
                imageFile.writeToParcel(parcel, 0);
            } else {
                parcel.writeInt(0);
            }
            // One-way transaction with no reply parcel, so this returns without waiting; code 1
            // matches the stub's response case.
            this.remote.transact(1, parcel, null, IBinder.FLAG_ONEWAY);
            return;
        }
        finally {
            parcel.recycle();
        }
    }
}
