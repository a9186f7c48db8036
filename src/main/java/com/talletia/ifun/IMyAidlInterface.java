/*
 * Defines a Binder IPC interface with one call that returns a string. Stub is the service side: it
 * decodes incoming transactions and calls the subclass's getMessage. Proxy is the client side: it
 * writes the interface token, sends the transaction code and reads back either an exception or the
 * string. asInterface picks the local object in the same process and a Proxy otherwise.
 */
package com.talletia.ifun;

public interface IMyAidlInterface extends android.os.IInterface {

    public String getMessage()
            throws android.os.RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    abstract static class Stub extends android.os.Binder implements IMyAidlInterface {
        private static final java.lang.String DESCRIPTOR = "com.talletia.ifun.IMyAidlInterface";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registering the descriptor lets queryLocalInterface in asInterface return this
            // object directly for in-process callers.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.talletia.ifun.IMyAidlInterface interface,
         * generating a proxy if needed.
         */
        public static IMyAidlInterface asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IMyAidlInterface))) {
                return ((IMyAidlInterface) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getMessage: {
                    // Checks the token the proxy wrote with writeInterfaceToken; a mismatch throws
                    // SecurityException before getMessage runs.
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _result = this.getMessage();
                    // The write order, no-exception marker then string, must match the proxy's
                    // readException then readString.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
            }
            // Unknown codes fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * The first user transaction code; a second method would take FIRST_CALL_TRANSACTION + 1,
         * and both sides must agree on it.
         */
        static final int TRANSACTION_getMessage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        private static class Proxy implements IMyAidlInterface {
            private android.os.IBinder remote;

            Proxy(android.os.IBinder remote) {
                this.remote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return remote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public String getMessage()
                    throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_getMessage, _data, _reply, 0);
                    // Rethrows any exception the service side wrote in place of a result.
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    // Recycled in finally so both parcels return to the pool even when transact or
                    // reading throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }
}
