package com.beldevia.pocketbox;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.Toast;

/**
 * Binding to RenderingService held by RemoteService; connecting needs no action, only a lost
 * connection does.
 */
class RemoteService$MyConn implements ServiceConnection {
	  final RemoteService remoteService;
	  RemoteService$MyConn(RemoteService remoteservice) {
	    remoteService = remoteservice;
	    
	  }

	  @Override
	  public void onServiceConnected(ComponentName name, IBinder biner){
	  
	  }

	  /**
	   * Runs when the bound RenderingService goes away: starts it again and rebinds with the same
	   * connection, so the watch continues after every restart.
	   */
	  @Override
	  public void onServiceDisconnected(ComponentName name) {
            Toast.makeText(remoteService, "本地服务killed", Toast.LENGTH_SHORT).show();
	    remoteService.startService(new Intent(remoteService, RenderingService.class));
	    remoteService.bindService(new Intent(remoteService, RenderingService.class), remoteService.conn, Context.BIND_IMPORTANT);
	  }
	}
