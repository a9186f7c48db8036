/*
 * Runs the Android UPnP service that publishes the app's local media renderer. onCreate starts the
 * UPnP stack on its own thread and hands the binder to the MediaRenderer singleton. While the
 * dmrToggleState preference is on, onStartCommand queues a task that waits for that stack and then
 * registers the renderer under the localName preference. At creation and on each memory trim it
 * starts DaemonService if the daemon process is not running.
 */
package com.beldevia.pocketbox;

import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.beldevia.pocketbox.upnp.MediaRenderer;
import com.beldevia.pocketbox.util.CommonUtil;
import com.talletia.ifun.ServiceControl;
import com.talletia.util.AppConstants;
import com.talletia.util.PreferenceStore;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.android.AndroidRouter;
import org.jupnp.android.AndroidUpnpServiceConfiguration;
import org.jupnp.android.AndroidUpnpServiceImpl;
import org.jupnp.model.ValidationError;
import org.jupnp.model.ValidationException;
import org.jupnp.protocol.ProtocolFactory;
import org.jupnp.registry.Registry;
import org.jupnp.transport.Router;

public class RenderingService extends AndroidUpnpServiceImpl
{

	private final MediaRenderer mMediaRenderer;
	/**
	 * Time in ms of the last low-memory bye-bye; starting at 0 lets helloAllowed pass from the
	 * first call.
	 */
	private long lowMemoryByeTime = 0L;
	private static final long LOW_MEMORY_DURATION = 15 * 1000L;
	/**
	 * Start id of the latest enabled start command; it stays -1 otherwise, and stopSelf(-1) stops
	 * the service regardless of pending requests.
	 */
	private int startId = -1;

	private String TAG = RenderingService.this.getClass().getName();

	private static final String DAEMON_PROCESS_NAME = "com.talletia.ifun:daemonService";

	public RenderingService()
	{
		mMediaRenderer = MediaRenderer.getInstance();
	}

	@Override
	public IBinder onBind( Intent intent )
	{
		// Bound clients receive the ServiceControl stub, through which they can start or stop
		// DaemonService.
		return (IBinder)daemonStarter;
	}

	@Override
	public void onCreate()
	{
		// Built off the main thread while holding this service's monitor. sayHello's task takes
		// the same monitor and waits until upnpService is set, so registration never runs
		// against a half-built service.
		new Thread() {
			@Override
			public void run()
			{
				synchronized( RenderingService.this ) {
					upnpService = new UpnpServiceImpl(createConfiguration()) {
						@Override
						protected Router createRouter( final ProtocolFactory protocolFactory, final Registry registry )
						{
							return RenderingService.this.createRouter( getConfiguration(), protocolFactory, RenderingService.this );
						}

						@Override
						public synchronized void shutdown()
						{
							( (AndroidRouter)getRouter() ).unregisterBroadcastReceiver();
							super.shutdown( true );
						}
					};
					upnpService.startup();
					// Set only after startup(), so MediaRenderer gets the binder once the stack is
					// running.
					mMediaRenderer.setUpnpService( binder );
					// Wakes sayHello tasks waiting on this monitor; upnpService is already
					// assigned, so their wait loop exits.
					RenderingService.this.notifyAll();
				}
			}
		}.start();
		ensureDaemonRunning();
	}

	@Override
	public int onStartCommand( final Intent intent, int flags, int startId )
	{
		int ret;

		// The preference defaults to true, so a missing entry counts as enabled; only an explicit
		// false defers to the superclass.
		if( false == ( (Boolean)PreferenceStore.getInstance().getValue( "dmrToggleState", Boolean.valueOf( true ) ) )
				.booleanValue() ) {
			ret = super.onStartCommand( intent, flags, startId );
		} else {
			sayHello();
			this.startId = startId;
			// START_STICKY asks Android to recreate the service if its process is killed.
			ret = START_STICKY;
		}

		return ret;
	}

	@Override
	protected UpnpServiceConfiguration createConfiguration()
	{
		return new AndroidUpnpServiceConfiguration() {
			// Remote devices expire after 1800 s (30 minutes), and alive notifications go out
			// every 900,000 ms (15 minutes), half the renderer's own 1800 s max age.
			final Integer defaultRemoteDeviceMaxAgeSeconds = 1800;

			@Override
			public Integer getRemoteDeviceMaxAgeSeconds()
			{
				return defaultRemoteDeviceMaxAgeSeconds;
			}

			@Override
			public int getRegistryMaintenanceIntervalMillis()
			{
				return super.getRegistryMaintenanceIntervalMillis();
			}

			@Override
			public int getAliveIntervalMillis()
			{
				return 900 * 1000;
			}

		};
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.ComponentCallbacks2#onTrimMemory(int) TRIM_MEMORY_COMPLETE 80: Release as much memory as the
	 * process can. The app will probably be killed by the system soon if it goes back to the background.
	 */
	@Override
	public void onTrimMemory( int level )
	{
		if( level == 80 ) {
			sayLowMemoryByeBye();
			// Stops only if startId is still the latest start request.
			this.stopSelf( startId );
		}

		// Runs for every trim level, not just level 80.
		ensureDaemonRunning();
		return;
	}

	/**
	 * Registers the local media renderer on a background thread, unless it is
	 * already registered or a low-memory bye-bye was sent too recently.
	 */
	private void sayHello()
	{
		if( !helloAllowed() || mMediaRenderer.getIsLocalMediaRenderReady() ) {
			return;
		}
		ExecutorService exe = Executors.newCachedThreadPool();

		exe.execute( new Runnable() {
			@Override
			public void run()
			{
				synchronized( RenderingService.this ) {
					try {
						// A loop rather than a single wait, so a spurious wakeup cannot let
						// registration run with a null upnpService; wait releases the monitor so
						// onCreate's thread can take it.
						while( upnpService == null ) {
							RenderingService.this.wait();
						}
						final String localName = (String)PreferenceStore.getInstance().getValue( "localName",
								AppConstants.getDeviceName() );
						mMediaRenderer.addLocalMediaRender( localName );
					} catch( Exception e ) {
						e.printStackTrace();

						if( e instanceof ValidationException ) {
							final ValidationException ex = (ValidationException)e;
							for( final ValidationError error : ex.getErrors() ) {
								Log.d( TAG, "   " + error.getMessage() );
							}
						}
					}
				}
			}
		} );

		return;
	}

	private boolean helloAllowed()
	{
		// Example: a bye-bye at 100000 ms blocks hello at 110000 (gap 10000 < 15000) and allows it
		// from 115000 on.
		return ( System.currentTimeMillis() - lowMemoryByeTime ) >= LOW_MEMORY_DURATION;
	}

	private void sayLowMemoryByeBye()
	{
		this.lowMemoryByeTime = System.currentTimeMillis();
		sayByeBye();
	}

	private void sayByeBye()
	{
		mMediaRenderer.removeLocalMediaRender();
	}

	private void ensureDaemonRunning()
	{
		if( !CommonUtil.isProcessRunning( this, DAEMON_PROCESS_NAME ) ) {
			try {
				// A direct in-process call on the stub, but ServiceControl's signature still
				// requires handling RemoteException.
				daemonStarter.startService();
			} catch( RemoteException e ) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Serves both bound clients and this service's own calls; each method uses the base context to
	 * start or stop DaemonService.
	 */
	private ServiceControl daemonStarter = new ServiceControl.Stub() {

		@Override
		public void startService()
		{
			final Intent startIntent = new Intent( RenderingService.this.getBaseContext(), DaemonService.class );
			RenderingService.this.getBaseContext().startService( startIntent );
		}

		@Override
		public void stopService()
		{
			final Intent startIntent = new Intent( RenderingService.this.getBaseContext(), DaemonService.class );
			RenderingService.this.getBaseContext().stopService( startIntent );
		}
	};

}
