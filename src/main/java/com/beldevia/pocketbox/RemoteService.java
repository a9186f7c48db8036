/*
 * Keeps this service bound to RenderingService and starts that service again whenever the link is
 * lost. Each start command binds with BIND_IMPORTANT. Both this service's destruction and MyConn's
 * disconnect callback start RenderingService and rebind with the same MyConn. MyConn and MyBinder
 * are created once in onCreate and hold a back-reference to this service.
 */
package com.beldevia.pocketbox;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;
import android.content.ComponentName;
import android.content.ServiceConnection;
import com.talletia.ifun.NamedBinder;

public class RemoteService extends Service {
	  MyConn conn;
	  MyBinder binder;
	  
	  
	  @Override
	  public IBinder onBind(final Intent intent) {
	    // Every client gets the same binder instance, which is created in onCreate.
	    return binder;
	  }

	  @Override
	  public void onCreate() {
	    super.onCreate();
	    // conn must exist before onStartCommand or onDestroy hands it to bindService.
	    conn = new MyConn(this);
	    binder = new MyBinder(this);
	  }

	  @Override
	  public int onStartCommand(final Intent intent, final int flags, final int startId) {
	    Toast.makeText(this, " 远程服务started", Toast.LENGTH_SHORT).show();
	    bindService(new Intent(this, RenderingService.class), conn, Context.BIND_IMPORTANT);
	    // START_STICKY asks the system to recreate the service after its process is killed, which
	    // runs onStartCommand again and so re-binds.
	    return START_STICKY;
	  }
	    @Override
	  public void onDestroy() {
		
	    super.onDestroy();
	    // Restart and rebind the rendering service when this service goes away
	    startService(new Intent(this, RenderingService.class));
        bindService(new Intent(this, RenderingService.class), conn, Context.BIND_IMPORTANT);
	  }
	    
	    
	    

static class MyConn implements ServiceConnection {
	  final RemoteService remoteService;
	  MyConn(RemoteService remoteservice) {
	    remoteService = remoteservice;
	    
	  }

	  @Override
	  public void onServiceConnected(ComponentName name, IBinder biner){
	  
	  }

	  @Override
	  public void onServiceDisconnected(ComponentName name) {
            Toast.makeText(remoteService, "本地服务killed", Toast.LENGTH_SHORT).show();
	    remoteService.startService(new Intent(remoteService, RenderingService.class));
	    // Passing the shared conn means each later disconnect comes back here, so the
	    // start-and-rebind repeats every time the rendering service goes away.
	    remoteService.bindService(new Intent(remoteService, RenderingService.class), remoteService.conn, Context.BIND_IMPORTANT);
	  }
	}

static class MyBinder extends NamedBinder {
	  final RemoteService remoteService;
    
	  MyBinder(RemoteService remoteservice) {
	    remoteService = remoteservice;
	    
	  }

	  @Override
	  public String getServiceName() {
	    // The name is the simple class name of the outer service.
	    return RemoteService.class.getSimpleName();
	  }
}
}
