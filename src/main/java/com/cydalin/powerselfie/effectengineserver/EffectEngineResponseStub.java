/*
 * Receives response transactions for the listener interface and unpacks each one into an
 * onResponse call, which a concrete subclass implements. asInterface hands callers either the
 * listener object itself or an EffectEngineResponseProxy around a remote binder.
 */
package com.cydalin.powerselfie.effectengineserver;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class EffectEngineResponseStub extends Binder implements EffectEngineResponseListener {

    private static final String DESCRIPTOR = "com.cydalin.powerselfie.effectengineserver.IEffectEngineServerResponseListener";

    public static EffectEngineResponseListener asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
        // A listener in the same process is returned directly; a remote binder, or a local
        // interface of another type, is wrapped in a proxy.
        return (queryLocalInterface == null || !(queryLocalInterface instanceof EffectEngineResponseListener)) ? new EffectEngineResponseProxy(iBinder) : (EffectEngineResponseListener) queryLocalInterface;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case IBinder.INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case 1:
                data.enforceInterface(DESCRIPTOR);
                int resultCode = data.readInt();
                // Reads the same presence flag the proxy writes: nonzero means an ImageFile
                // follows, zero yields null.
                ImageFile image = (data.readInt() != 0) ? ImageFile.CREATOR.createFromParcel(data) : null;
                this.onResponse(resultCode, image);
                return true;
        }
        // Any other code goes to Binder's default handling.
        return super.onTransact(code, data, reply, flags);
    }
}
