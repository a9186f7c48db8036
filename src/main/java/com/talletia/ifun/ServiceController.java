package com.talletia.ifun;

/**
 * Binder interface (AIDL form, written by hand) to start and stop the partner service.
 */
public interface ServiceController extends android.os.IInterface {

    void startService() throws android.os.RemoteException;

    void stopService() throws android.os.RemoteException;

    abstract class Stub extends android.os.Binder implements ServiceController {
        private static final String DESCRIPTOR = "com.talletia.ifun.ServiceController";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
    }
}
