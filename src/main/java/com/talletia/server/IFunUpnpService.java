/*
 * Android UPnP service that builds and starts its jupnp stack on a background thread to keep
 * onCreate quick. The router is taken from the service's own factory method, and shutdown first
 * unregisters the router's broadcast receiver. onDestroy and shutdownUpnp block on the startup
 * thread first, so they never see an upnpService that is still being built. The configuration
 * lengthens the remote device max age and the alive interval.
 */
package com.talletia.server;

import com.talletia.ifun.base.utils.Logger2;

import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.android.AndroidRouter;
import org.jupnp.android.AndroidUpnpServiceConfiguration;
import org.jupnp.android.AndroidUpnpServiceImpl;
import org.jupnp.protocol.ProtocolFactory;
import org.jupnp.registry.Registry;
import org.jupnp.transport.Router;

public class IFunUpnpService extends AndroidUpnpServiceImpl {

    private volatile Thread startupThread;

    @Override
    public void onCreate() {
        // upnpService is assigned on this background thread, so it stays null until the thread
        // finishes. shutdownUpnp and onDestroy wait for the thread before using it.
        startupThread = new Thread() {
            @Override
            public void run() {
                synchronized ("thread_key") {
                    long from = System.currentTimeMillis();
                    upnpService = new UpnpServiceImpl(createConfiguration()) {

                        @Override
                        protected Router createRouter(ProtocolFactory protocolFactory, Registry registry) {
                            // Routes router creation back through the enclosing service so that
                            // the Android router gets this service as its context.
                            return IFunUpnpService.this.createRouter(getConfiguration(), protocolFactory, IFunUpnpService.this);
                        }

                        @Override
                        public synchronized void shutdown() {
                            ((AndroidRouter) getRouter()).unregisterBroadcastReceiver();
                            super.shutdown(true);
                        }
                    };
                    upnpService.startup();
                    Logger2.debug("timecost", "IFunUpnpService,time=" + (System.currentTimeMillis() - from));
                }
            }
        };
        startupThread.start();
    }

    /**
     * Joins in a loop until the thread is dead; if interrupted, it keeps waiting and restores the
     * interrupt flag afterwards, so the caller still sees the interrupt. Returns at once if
     * onCreate never ran.
     */
    private void awaitStartup() {
        Thread t = startupThread;
        if (t == null) {
            return;
        }
        boolean interrupted = false;
        while (t.isAlive()) {
            try {
                t.join();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void onDestroy() {
        awaitStartup();
        super.onDestroy();
    }

    public void shutdownUpnp() {
        awaitStartup();
        // Safe to dereference only after awaitStartup has returned, since the startup thread
        // assigns upnpService.
        upnpService.shutdown();
    }

    @Override
    protected UpnpServiceConfiguration createConfiguration() {
        return new AndroidUpnpServiceConfiguration() {
            @Override
            public Integer getRemoteDeviceMaxAgeSeconds() {
                // Remote devices not re-announced within 1800 s (30 min) drop out of the registry.
                return 1800;
            }

            @Override
            public int getRegistryMaintenanceIntervalMillis() {
                // Keeps the library default maintenance interval.
                return super.getRegistryMaintenanceIntervalMillis();
            }

            @Override
            public int getAliveIntervalMillis() {
                // 900 * 1000 = 900,000 ms, which is 15 min, half the 1800 s max age used
                // above and in MediaServerDevice.
                return 900 * 1000;
            }
        };
    }
}
