/*
 * Keeps RenderingService running. A background thread started in onCreate checks every
 * CHECK_DURATION milliseconds and starts the service when it is not running, and the same check
 * runs on each start command and memory-trim callback. Binding hands out a ServiceController stub
 * whose two methods start or stop RenderingService. The watcher and the callbacks share only the
 * running flag, which onDestroy and a complete memory trim clear.
 */
package com.beldevia.pocketbox;

import android.app.Service;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.beldevia.pocketbox.util.CommonUtil;
import com.talletia.ifun.ServiceController;

public class DaemonService extends Service {
    private ServiceController serviceStub = new ServiceController.Stub() {
        @Override
        public void stopService() {
            Intent intent = new Intent(getBaseContext(), RenderingService.class);
            getBaseContext().stopService(intent);
        }
        @Override
        public void startService() {
            Intent intent = new Intent(getBaseContext(), RenderingService.class);
            getBaseContext().startService(intent);
        }
    };

    private boolean isRenderingServiceRunning() {
        // The match is on the fully qualified class name as a string, so renaming or moving
        // RenderingService breaks the check.
        return CommonUtil.isServiceRunning(this,"com.beldevia.pocketbox.RenderingService");
    }

    /**
     * Volatile so the watcher thread sees the change made in onTrimMemory or onDestroy.
     */
    volatile boolean running=true;


    @Override
    public void onTrimMemory(int level) {
        // TRIM_MEMORY_COMPLETE ends the watcher loop after its current sleep, and nothing starts
        // the loop again.
        if (level == ComponentCallbacks2.TRIM_MEMORY_COMPLETE)
            running = false;
        ensureRenderingServiceRunning();
    }

    private static final int CHECK_DURATION = 8000;

    @Override
    public void onCreate(){
        new  Thread(new Runnable() {

            @Override

            public void run() {

                // periodically restart the rendering service if it has died
                while(running){

                    try {

                        // The flag is read only after each 8000 ms sleep, so the thread stops up
                        // to 8 seconds late.
                        Thread.sleep(CHECK_DURATION);

                        ensureRenderingServiceRunning();

                    } catch (InterruptedException e) {

                        // An interrupt is only logged and the loop goes on; just the running flag
                        // ends it.
                        e.printStackTrace();

                    }

                }

            }

        }
        ).start();
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    private void ensureRenderingServiceRunning() {

        try {

            if (!isRenderingServiceRunning()) {

                // The stub is called directly in this process; the catch is required because the
                // interface method declares RemoteException.
                serviceStub.startService();

            }

        } catch (RemoteException e) {

            e.printStackTrace();

        }

    }

    @Override

    public int onStartCommand(Intent intent, int flags, int startId) {

        ensureRenderingServiceRunning();

        // START_STICKY has the system recreate the service after it is killed, possibly with a
        // null intent, which this method never reads.
        return START_STICKY;

    }

    @Override

    public IBinder onBind(Intent intent) {

        return (IBinder)serviceStub;
    }

}
