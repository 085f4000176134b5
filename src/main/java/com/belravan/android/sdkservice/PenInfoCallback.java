/*
 * Defines a Binder callback that carries one PenInfo event between processes. Stub.asInterface
 * hands callers either the local object, when the binder lives in the same process, or a Proxy
 * around the remote binder. The Proxy writes the interface token, a presence flag and the PenInfo
 * into a Parcel, then sends transaction code 1. On the receiving side, Stub.onTransact reads these
 * back in the same order and calls onPenInfoEvent, which a subclass implements.
 */
package com.belravan.android.sdkservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.belravan.android.sdkservice.data.PenInfo;

public interface PenInfoCallback extends IInterface
{
    public void onPenInfoEvent(PenInfo penInfo) throws RemoteException;

    public static abstract class Stub extends Binder implements PenInfoCallback
    {

        public static PenInfoCallback asInterface(IBinder iBinder)
        {
            // A null binder gives a null result rather than a Proxy wrapping nothing.
            if(iBinder == null) {
                return null;
            }
            // A non-null result means the binder is a Stub in this process registered by
            // attachInterface, so calls skip parceling.
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if(iInterface != null && (iInterface instanceof PenInfoCallback)) {
                return (PenInfoCallback)iInterface;
            } else {
                return new Proxy(iBinder);
            }
        }

        public IBinder asBinder()
        {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flag)
                throws RemoteException
        {
            switch(code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_onPenInfoEvent:
                    // Reads the token written by Proxy's writeInterfaceToken and throws
                    // SecurityException if it names a different interface.
                    data.enforceInterface(DESCRIPTOR);
                    PenInfo penInfo;
                    // Mirrors the Proxy flag: 0 means a null PenInfo, and any other value means a
                    // PenInfo follows in the parcel.
                    if(data.readInt() != 0) {
                        penInfo = (PenInfo)PenInfo.CREATOR.createFromParcel(data);
                    } else {
                        penInfo = null;
                    }
                    onPenInfoEvent(penInfo);
                    reply.writeNoException();
                    return true;
            }
            // Codes other than these two fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flag);
        }

        /**
         * Proxy and onTransact must both use this code for the call to reach onPenInfoEvent.
         */
        static final int TRANSACTION_onPenInfoEvent = 1;
        private static final String DESCRIPTOR = "com.belravan.android.sdkservice.PenInfoCallback";

        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        private static class Proxy implements PenInfoCallback
        {

            public IBinder asBinder()
            {
                return remote;
            }

            public void onPenInfoEvent(PenInfo penInfo) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if(penInfo != null) {
                        data.writeInt(1);
                        penInfo.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flags of 0 make this a two-way call, so the caller blocks until the reply
                    // arrives.
                    remote.transact(Stub.TRANSACTION_onPenInfoEvent, data, reply, 0);
                    // Rethrows any exception the receiving side wrote into the reply.
                    reply.readException();
                } finally {
                    // The finally block returns both parcels to the pool even when transact
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            private IBinder remote;

            Proxy(IBinder remote)
            {
                this.remote = remote;
            }
        }

    }

}
