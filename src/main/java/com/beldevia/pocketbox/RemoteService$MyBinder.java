package com.beldevia.pocketbox;

import com.talletia.ifun.NamedBinder;

class RemoteService$MyBinder extends NamedBinder {
	  final RemoteService remoteService;
    
	  RemoteService$MyBinder(RemoteService remoteservice) {
	    remoteService = remoteservice;
	    
	  }

	  /**
	   * Names the binder after this service's simple class name, "RemoteService".
	   */
	  @Override
	  public String getServiceName() {
	    return RemoteService.class.getSimpleName();
	  }
}
