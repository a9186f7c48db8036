package com.beldevia.pocketbox;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

/**
 * Companion service that keeps RenderingService running: it binds to it on each start and starts
 * and rebinds it whenever this service is destroyed or the binding drops.
 */
public class RemoteService extends Service {
	  RemoteService$MyConn conn;
	  RemoteService$MyBinder binder;
	  
	  
	  @Override
	  public IBinder onBind(final Intent intent) {
	    return binder;
	  }

	  @Override
	  public void onCreate() {
	    super.onCreate();
	    conn = new RemoteService$MyConn(this);
	    // conn and binder exist only from here on, so onBind and onStartCommand rely on onCreate
	    // having run first.
	    binder = new RemoteService$MyBinder(this);
	  }

	  @Override
	  public int onStartCommand(final Intent intent, final int flags, final int startId) {
	    Toast.makeText(this, " 远程服务started", Toast.LENGTH_SHORT).show();
	    bindService(new Intent(this, RenderingService.class), conn, Context.BIND_IMPORTANT);
	    return START_STICKY;
	  }
	    @Override
	  public void onDestroy() {
		
	    super.onDestroy();
	    // Restart and rebind the rendering service when this service goes away
	    startService(new Intent(this, RenderingService.class));
        bindService(new Intent(this, RenderingService.class), conn, Context.BIND_IMPORTANT);
	  }
	    
	    
	    

	}
