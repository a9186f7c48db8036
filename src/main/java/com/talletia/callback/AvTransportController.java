/*
 * Drives a UPnP media renderer through a jUPnP ControlPoint: pushing a media URI, transport
 * commands, seeking, volume and state queries. initActions builds reusable Play, Stop, Pause,
 * GetMediaInfo, GetPositionInfo and GetTransportInfo callbacks for one service. The no-argument
 * methods execute those callbacks, and their handlers cache position, duration, track URI, media
 * info and transport state in fields that the getters read, posting EventBus string events on some
 * results. The request* methods instead build a fresh action on each call and forward its outcome
 * to an ActionCallback2. setAvTransportUri retries a failed push once, hands a final failure to
 * TransportErrorDispatcher, and on success calls play(), which does nothing until initActions has
 * run.
 */
package com.talletia.callback;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.talletia.Player.ActionCallback2;
import com.talletia.Player.PushParams;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.utils.CrashUtils;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.ifun.im.ToastDialogs;
import com.talletia.util.MediaTimeInfo;

import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.ModelUtil;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.support.avtransport.callback.GetMediaInfo;
import org.jupnp.support.avtransport.callback.GetPositionInfo;
import org.jupnp.support.avtransport.callback.GetTransportInfo;
import org.jupnp.support.avtransport.callback.Pause;
import org.jupnp.support.avtransport.callback.Play;
import org.jupnp.support.avtransport.callback.Seek;
import org.jupnp.support.avtransport.callback.SetAVTransportURI;
import org.jupnp.support.avtransport.callback.Stop;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.renderingcontrol.callback.GetVolume;
import org.jupnp.support.renderingcontrol.callback.SetVolume;

/**
 * One instance holds renderer state cached between polls; the reusable actions stay bound to the
 * service last passed to initActions until it is called again.
 */
public class AvTransportController implements TransportControl {
	private ControlPoint controlPoint;
	private Play playAction;
	private Stop stopAction;
	private Pause pauseAction;
	private GetMediaInfo mediaInfoAction;
	private GetPositionInfo positionAction;
	private GetTransportInfo transportAction;
	/**
	 * Set by the position poll; true only when the renderer reports an absolute track count of
	 * exactly 1.
	 */
	private boolean singleTrack;
	private int retryCount = 0;
	/**
	 * Used to bring GetVolume replies back to the main looper, so the volume field is updated and
	 * SetVolume is sent from the main thread.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Track URI and duration are cached from the most recent GetPositionInfo reply; they start as
	 * no URI and a zero time string.
	 */
	private String trackUri;
	private String trackDuration;
	/**
	 * Updated in place by the GetMediaInfo handler, so getMediaInfo always returns this same
	 * object with its latest duration and URI.
	 */
	private MediaTimeInfo mediaInfo;
	/**
	 * Position without fractional seconds, from the last position reply; seekTo also overwrites it
	 * with the requested target before the seek completes.
	 */
	private String currentPosition;
	/**
	 * Starts as PLAYING and is replaced only by a GetTransportInfo reply.
	 */
	private TransportState transportState;
	/**
	 * -1 means unknown: volumeUp and volumeDown then fetch the renderer's volume first instead of
	 * stepping from the cached value.
	 */
	private int volume;
    private Handler callbackHandler;

    /**
     * Starts every cached value at a zero time string, PLAYING state and unknown volume; no shared
     * actions exist until initActions is called.
     */
    public AvTransportController(ControlPoint controlPoint) {
		this.controlPoint = controlPoint;
		mediaInfo = new MediaTimeInfo(ModelUtil.toTimeString(0), null);
		currentPosition  = ModelUtil.toTimeString(0);
		transportState = TransportState.PLAYING; 
		volume = -1;
		trackDuration =  ModelUtil.toTimeString(0);
		trackUri = null;
	}

    /**
     * Same initial state as the one-argument constructor, and it also keeps the supplied handler.
     */
    public AvTransportController(ControlPoint controlPoint,Handler callbackHandler) {
        this.controlPoint = controlPoint;
        mediaInfo = new MediaTimeInfo(ModelUtil.toTimeString(0), null);
        currentPosition = ModelUtil.toTimeString(0);
        transportState = TransportState.PLAYING;
        volume = -1;
        trackDuration = ModelUtil.toTimeString(0);
        trackUri = null;
        this.callbackHandler=callbackHandler;
    }

    public ControlPoint getControlPoint() {
        return controlPoint;
    }

	/**
	 * Returns false only for a null service, after reporting that to the listener; otherwise it
	 * returns true at once, because the push completes asynchronously and its result arrives
	 * through the listener.
	 */
	@Override
	public boolean setAvTransportUri(final Service service, final String uri,
			final String metadata, final PushParams params,
			final PlaybackListener listener) {
		boolean flag = true;
		if (service == null) {
			flag = false;
            Logger2.debug("zyf controller",System.currentTimeMillis()+" setavtransporturi service= null");
			if (listener != null) {
				listener.onError(params, null, null, null, "service is null");
			}
		} else {
            Logger2.debug("zyf",System.currentTimeMillis()+" execute setavtransporturi action start");
			try {
				SetAVTransportURI setUriAction = new SetAVTransportURI(
						service, uri, metadata) {

					@Override
					public void failure(ActionInvocation invocation,
							UpnpResponse operation, String defaultMsg) {
                        // The counter is shared across calls and reset by a success or a reported
                        // failure. The first failure takes it to 1 and resubmits; a second failure
                        // takes it to 2 and is reported.
                        retryCount ++;
                        if(retryCount < 2){ // retry once before reporting the failure
                            // Re-enters this method, so a new SetAVTransportURI is built and
                            // executed with the same arguments and the same listener.
                            setAvTransportUri(service,uri,metadata,params,listener);
                        }else {
                            retryCount = 0;
                            if (listener != null) {
                                listener.onError(params, invocation, operation,
                                        null, defaultMsg);
                            }

                            // A uri equal to the literal checked here skips crash logging,
                            // dispatching and toasts; the listener has already been told of the
                            // failure either way.
                            if (uri == null || !uri.equals("tuituidanmu")){
                                if (defaultMsg != null && defaultMsg.contains("500")){
                                }
                                logSetUriFailure(uri, metadata, invocation, operation, defaultMsg);
                                try {
                                    // dispatchFailure posts its work to the main thread and
                                    // returns true, so the fallback toast below is reached only if
                                    // that call throws.
                                    if(TransportErrorDispatcher.dispatchFailure(AvTransportController.this,invocation, operation, defaultMsg)){
                                        return;
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                }

                                // A null response means no reply came back from the device, so the
                                // message is replaced with a fixed text before the toast.
                                if (operation == null){
                                    defaultMsg = "设备无响应，请刷新设备列表！";
                                }
                                ToastDialogs.showWhiteToast(App.getApplication(), "推送失败" + defaultMsg);
                                Log.i("wxt", "推送失败" + defaultMsg);
                            }
                        }
					}

					@Override
					public void success(ActionInvocation invocation) {
						super.success(invocation);
                        Logger2.debug("zyf",System.currentTimeMillis()+" execute seturi action success");
						ToastDialogs.showWhiteToast(App.getApplication(), "推送成功");
                        // A success also clears the shared retry counter.
                        retryCount = 0;
						if (listener != null) {
							listener.onSuccess(params, invocation, null);
						}
						
					    // start playback once the URI has been set
						play();
					}

				};

				// Execution is asynchronous and the overrides above run later; an exception thrown
				// synchronously here goes straight to the listener with the exception and an empty
				// message, and is not retried.
				controlPoint.execute(setUriAction);
			} catch (Exception e) {
				if (listener != null) {
					listener.onError(params, null, null, e, "");
				}
			}

		}
		return flag;
	}

    /**
     * Builds a multi-line report of uri, metadata, action name, response details and message and
     * passes it to CrashUtils; a null invocation or response is written as "null", and any
     * exception while formatting or reporting is only printed.
     */
    private void logSetUriFailure(String uri,final String metadata,
                                  ActionInvocation invocation,
                                  UpnpResponse operation, String defaultMsg) {
        try {
            String log = String.format("Controller setAVTransportURI failed,\nuri = %s," +
                            "\nmetadata = %s,\naction name = %s," +
                            "\nUpnpResponse = %s,\nparamString = %s",
                    uri, metadata,
                    (invocation == null) ? "null" : invocation.getAction().getName(),
                    (operation == null) ? "null" : operation.getResponseDetails(), defaultMsg);
            CrashUtils.reportError(log);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Executes the shared Play callback from initActions, whose success handler posts an EventBus
	 * event; before initActions has run it only logs.
	 */
	@Override
	public void play() {
        try {
            Logger2.debug("zyf",System.currentTimeMillis()+" execute play action start " + playAction);
            if (playAction != null){
                controlPoint.execute(playAction);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.debug("zyf","execute play action fail " + e.getMessage());
        }
	}

    /**
     * Builds a fresh Play for the given service and forwards success or failure to callback;
     * nothing is sent when service or callback is null, and unlike play() no EventBus event is
     * posted.
     */
    @Override
    public void requestPlay(Service service,final ActionCallback2 callback) {
        if (service != null && callback != null) {
            try {
                execute(new Play(service) {
                    @Override
                    public void failure(ActionInvocation invocation,
                                        UpnpResponse operation, String defaultMsg) {
                        callback.onFailure(invocation,operation,defaultMsg);
                    }

                    @Override
                    public void success(ActionInvocation invocation) {
                        super.success(invocation);
                        callback.onSuccess(invocation);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

	/**
	 * Same pattern as play(): executes the shared Stop from initActions, whose success handler
	 * posts an EventBus event.
	 */
	@Override
	public void stop() {
		try {
            Logger2.debug("zyf",System.currentTimeMillis()+" execute stop action ");
            if (stopAction != null){
                controlPoint.execute(stopAction);
            }
		} catch (Exception e) {
			e.printStackTrace();
            Logger2.debug("zyf","execute stop action fail " + e.getMessage());
		}
	}

    /**
     * One-shot Stop whose outcome goes only to callback; a null service or callback sends nothing.
     */
    @Override
    public void requestStop(Service service, final ActionCallback2 callback) {
        if (service != null && callback != null) {
            try {
                execute(new Stop(service) {
                    @Override
                    public void failure(ActionInvocation invocation,
                                        UpnpResponse operation, String defaultMsg) {
                        callback.onFailure(invocation,operation,defaultMsg);
                    }

                    @Override
                    public void success(ActionInvocation invocation) {
                        super.success(invocation);
                        callback.onSuccess(invocation);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

	/**
	 * Executes the shared Pause from initActions; skipped while it has not been built.
	 */
	@Override
	public void pause() {
		try {
            Logger2.debug("zyf",System.currentTimeMillis()+" execute pause action " + pauseAction);
            if (pauseAction != null){
                controlPoint.execute(pauseAction);
            }
		} catch (Exception e) {
			e.printStackTrace();
            Logger2.debug("zyf","execute pause action fail");
		}
	}

    /**
     * One-shot Pause whose outcome goes only to callback; a null service or callback sends
     * nothing.
     */
    @Override
    public void requestPause(Service service, final ActionCallback2 callback) {
        if (service != null && callback != null) {
            try {
                execute(new Pause(service) {
                    @Override
                    public void failure(ActionInvocation invocation,
                                        UpnpResponse operation, String defaultMsg) {
                        callback.onFailure(invocation,operation,defaultMsg);
                    }

                    @Override
                    public void success(ActionInvocation invocation) {
                        super.success(invocation);
                        callback.onSuccess(invocation);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

	/**
	 * Executes the shared GetTransportInfo; its reply handler stores the new transport state and
	 * posts an EventBus event, and exceptions here are only printed.
	 */
	@Override
	public void refreshTransport() {
		try {
            Logger2.debug("zyf",System.currentTimeMillis()+" execute transport action ");
			controlPoint.execute(transportAction);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * The parsed TransportInfo is dropped and only the invocation is forwarded, and the cached
     * transportState is left untouched.
     */
    @Override
    public void requestTransportState(Service service, final ActionCallback2 callback) {
        if (service != null && callback != null) {
            try {
                execute(new GetTransportInfo(service) {
                    @Override
                    public void received(ActionInvocation actionInvocation,
                                         TransportInfo transportInfo) {
                        callback.onSuccess(actionInvocation);
                    }

                    @Override
                    public void failure(ActionInvocation invocation,
                                        UpnpResponse operation, String defaultMsg) {
                        callback.onFailure(invocation,operation,defaultMsg);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Behaves like requestTransportState, and additionally logs the invocation's failure after
     * notifying the callback.
     */
    @Override
    public void requestTransportInfo(Service service, final ActionCallback2 callback) {
        if (service != null && callback != null) {
            try {
                execute(new GetTransportInfo(service) {
                    @Override
                    public void failure(ActionInvocation invocation,
                                        UpnpResponse operation, String defaultMsg) {
                        callback.onFailure(invocation,operation,defaultMsg);
                        Logger2.debug("zyf","execute get transport action fail " + invocation.getFailure());
                    }

                    @Override
                    public void received(ActionInvocation arg0,
                                         TransportInfo arg1) {
                        callback.onSuccess(arg0);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

	/**
	 * Nothing is sent for a null service, while a null callback is allowed and simply not
	 * notified.
	 */
	@Override
	public void seekTo(Service service,String time,final ActionCallback2 callback) {
		if(service != null){
			try{
				Seek seekAction = new Seek(service,time) {
					
					@Override
					public void failure(ActionInvocation invocation,
							UpnpResponse operation, String defaultMsg) {
                        Logger2.debug("zyf","seekAction failure " + invocation.getFailure());
						String paramString = defaultMsg;
						paramString.getBytes();
                        if (callback != null) callback.onFailure(invocation,operation,defaultMsg);

					}
					
					@Override
					public void success(ActionInvocation invocation) {
						super.success(invocation);
                        if (callback != null) callback.onSuccess(invocation);
					}
				};
				// Set before the request is sent, so getPosition reports the target time until the
				// next position reply replaces it, whether or not the seek succeeds.
				this.currentPosition = time;
				controlPoint.execute(seekAction);
			}catch(Exception exception){
				exception.printStackTrace();
			}
		}
	}

	/**
	 * Reflects the last successful position reply and stays false until one arrives.
	 */
	@Override
	public boolean isSingleTrack() {
		return singleTrack;
	}

	/**
	 * Starts a new asynchronous GetPositionInfo and immediately returns the value cached from an
	 * earlier reply, so each call reports the previous poll's position rather than this one's.
	 */
	@Override
	public String getPosition() {
		try {
			controlPoint.execute(positionAction);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return currentPosition;
	}

    /**
     * One-shot position query; only the invocation reaches callback, and the cached position, URI
     * and duration are not updated.
     */
    @Override
    public void requestPositionInfo(Service service, final ActionCallback2 callback) {
        if (service != null && callback != null) {
            try {
                execute(new GetPositionInfo(service) {

                    @Override
                    public void failure(ActionInvocation invocation,
                                        UpnpResponse operation, String defaultMsg) {
                        callback.onFailure(invocation, operation, defaultMsg);
                    }

                    @Override
                    public void received(ActionInvocation invocation,
                                         PositionInfo positionInfo) {
                        callback.onSuccess(invocation);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

	/**
	 * Executes the shared GetMediaInfo; its reply updates mediaInfo in place and posts an EventBus
	 * event.
	 */
	@Override
	public void refreshMediaInfo() {
		try {
			controlPoint.execute(mediaInfoAction);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * One-shot media query; the parsed MediaInfo is dropped and the cached mediaInfo is not
     * changed.
     */
    @Override
    public void requestMediaInfo(Service service, final ActionCallback2 callback) {
        if (service != null && callback != null) {
            try {
                execute(new GetMediaInfo(service) {

                    @Override
                    public void failure(ActionInvocation actionInvocation,
                                        UpnpResponse operation, String defaultMsg) {
                        callback.onFailure(actionInvocation, operation, defaultMsg);
                    }

                    @Override
                    public void received(ActionInvocation arg0, MediaInfo arg1) {
                        callback.onSuccess(arg0);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

	/**
	 * Sends SetVolume without a caller callback, so failures are only logged; the cached volume
	 * field is not changed here, since volumeUp and volumeDown maintain it themselves.
	 */
	@Override
	public void setVolume(Service service,int newVolume) {
		if(service != null){
			try{

				SetVolume setVolumeAction = new SetVolume(service,newVolume) {
					
					@Override
					public void failure(ActionInvocation invocation,
							UpnpResponse operation, String defaultMsg) {
                        Logger2.debug("zyf","setVolumeAction failure " + invocation.getFailure());

					}
					
					@Override
					public void success(ActionInvocation invocation) {
						super.success(invocation);
					}
				};
				
				controlPoint.execute(setVolumeAction);
			}catch(Exception exception){
				exception.printStackTrace();
			}
		}
	}

	/**
	 * Rebuilds all six shared callbacks for service, replacing any earlier ones; play, stop and
	 * pause skip execution until it has run. It always returns true.
	 */
	public boolean initActions(Service service) {
        Logger2.debug("zyf",System.currentTimeMillis()+" init play action ");
        playAction = new Play(service) {
			
			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String defaultMsg) {
                Logger2.debug("zyf","playAction failure " + invocation.getFailure());
				String paramString = defaultMsg;
				paramString.getBytes();
			}
			
			@Override
			public void success(ActionInvocation invocation) {
				super.success(invocation);

				invocation.getAction();
                org.greenrobot.eventbus.EventBus.getDefault().post("set_statr");
			}
		};
		
		stopAction = new Stop(service) {
			
			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String defaultMsg) {
                Logger2.debug("zyf","stopAction failure " + invocation.getFailure());
				String paramString = defaultMsg;
				paramString.getBytes();
			}
			
			@Override
			public void success(ActionInvocation invocation) {
				super.success(invocation);

				invocation.getAction();
                org.greenrobot.eventbus.EventBus.getDefault().post("set_stop");
			}
		};
		
		pauseAction = new Pause(service) {
			
			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String defaultMsg) {
                Logger2.debug("zyf","pauseAction failure " + invocation.getFailure());
				String paramString = defaultMsg;
				paramString.getBytes();
			}
			
			@Override
			public void success(ActionInvocation invocation) {
				super.success(invocation);

				invocation.getAction();
                org.greenrobot.eventbus.EventBus.getDefault().post("set_pause");
			}
		};
		
		mediaInfoAction = new GetMediaInfo(service) {
			
			@Override
			public void received(ActionInvocation paramActionInvocation,
					MediaInfo paramMediaInfo) {
				// Time receives the media duration and title receives the current URI, both as
				// reported.
				mediaInfo.setTime(paramMediaInfo.getMediaDuration());
				mediaInfo.setTitle(paramMediaInfo.getCurrentURI());

                Logger2.debug("wxt","GetMediaInfo duration: "+paramMediaInfo.getMediaDuration() + " url: "+ paramMediaInfo.getCurrentURI()  );
                org.greenrobot.eventbus.EventBus.getDefault().post("get_duration_suc");
			}
			
			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String defaultMsg) {
                Logger2.debug("zyf","mediaAction  failure " + invocation.getFailure());
				String paramString = defaultMsg;
				paramString.getBytes();
			}
			
			@Override
			public void success(ActionInvocation invocation) {
				super.success(invocation);

				invocation.getAction();
			}
		};
		
		positionAction = new GetPositionInfo(service) {
			
			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String defaultMsg) {
                Logger2.debug("zyf","positionAction  failure " + invocation.getFailure());
				String paramString = defaultMsg;
				paramString.getBytes();
			}
			
			@Override
			public void received(ActionInvocation invocation,
					PositionInfo positionInfo) {
				// An exception part way through leaves the fields assigned so far updated and the
				// rest unchanged.
				try{
					// A count of 1 marks a single-track medium; any other count, including 0,
					// gives false.
					singleTrack = positionInfo.getAbsCount() == 1;
					
					// The relative time is normalized, e.g. "00:01:23.456" becomes "00:01:23".
					currentPosition = normalizeTime(positionInfo.getRelTime());
					
					trackUri = positionInfo.getTrackURI();
					// The track duration is stored exactly as reported, without normalizeTime.
					trackDuration = positionInfo.getTrackDuration();
				}catch(Exception exception){
					exception.printStackTrace();

				}
				
			}
		};
		
		transportAction = new GetTransportInfo(service) {
			
			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String defaultMsg) {
                Logger2.debug("zyf","transportAction  failure " + invocation.getFailure());
				String message = defaultMsg;
				message.getBytes();
			}
			
			@Override
			public void received(ActionInvocation invocation, TransportInfo info) {
				// Replaces the cached state that getTransportState returns.
				transportState = info.getCurrentTransportState();
                org.greenrobot.eventbus.EventBus.getDefault().post("transport");


			}
			
			@Override
			public void success(ActionInvocation invocation) {
				super.success(invocation);
				invocation.getAction()
						.getOutputArgument("CurrentTransportState");
			}
		};
		
		return true;
	}

	public String getTrackUri() {
		return trackUri;
	}
	
	public String getTrackDuration(){
		return trackDuration;
	}
	
	public MediaTimeInfo getMediaInfo(){
		return mediaInfo;
	}
	
	public TransportState getTransportState(){
		return transportState;
	}
	
	/**
	 * Maps null and the three placeholder values to "00:00:00", and otherwise drops everything
	 * from the last dot onward, e.g. "12.5" becomes "12"; strings without a dot pass through
	 * unchanged.
	 */
	private String normalizeTime(String time){
		if((time == null) || time.equals("NOT_IMPLEMENTED") ||time.equals("00.000")){
			time = "00:00:00";
		}else if(time.equals("media_duration")){
			time = "00:00:00";
		}else if (time.indexOf(".") != -1) {
			time = time.substring(0, time.lastIndexOf("."));
		} 
		return time;
	}
	

	/**
	 * Steps by 10 and clamps at 100; nothing is done for a null service.
	 */
	@Override
	public void volumeUp(final Service service) {
		if(service != null){
			int volPerPoint = 10;
			
			// With a cached volume, the cache changes and SetVolume is sent at once, e.g. 95
			// becomes 100; once a value is cached the renderer is not queried again.
			if(volume >= 0){
				volume += volPerPoint;
				if(volume >= 100){
					volume = 100;
				}
				setVolume(service, volume);
			}else{
				try{
					// With volume still -1, the renderer is asked first and the step is applied on
					// the main looper, e.g. a reported 42 is cached as 52 and sent; a failed
					// GetVolume leaves volume at -1, so the next call asks again.
					controlPoint.execute(new GetVolume(service) {
						
						@Override
						public void received(ActionInvocation paramActionInvocation,
								final int paramInt) {
							mainHandler.post(new Runnable(){

								@Override
								public void run() {
									volume = paramInt + 10;
									if(volume >= 100){
										volume = 100;
									}
									setVolume(service, volume);
								}
								
							});
						}
						
						@Override
						public void failure(ActionInvocation paramActionInvocation,
								UpnpResponse paramUpnpResponse,
								String message) {
							
						}
					});
				}catch(Exception exception){
					exception.printStackTrace();
				}
			}
		}
	}

	/**
	 * Mirrors volumeUp, stepping down by 10 and clamping at 0, e.g. a cached 7 becomes 0 and a
	 * fetched 30 becomes 20.
	 */
	@Override
	public void volumeDown(final Service service) {
		if(service != null){
			int volPerPoint = 10;
			if(volume >= 0){
				volume -= volPerPoint;
				if(volume <= 0){
					volume = 0;
				}
				setVolume(service, volume);
			}else{
				try{
					controlPoint.execute(new GetVolume(service) {
						
						@Override
						public void received(ActionInvocation paramActionInvocation,
								final int paramInt) {
							mainHandler.post(new Runnable(){

								@Override
								public void run() {
									volume = paramInt - 10;
									if(volume <= 0){
										volume = 0;
									}
									setVolume(service, volume);
								}
								
							});
						}
						
						@Override
						public void failure(ActionInvocation paramActionInvocation,
								UpnpResponse paramUpnpResponse,
								String message) {
							
						}
					});
				}catch(Exception exception){
					exception.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Only the invocation reaches callback; the volume value is not passed on and the cached field
	 * is untouched.
	 */
	@Override
	public void requestVolume(Service service,final ActionCallback2 callback) {
		if(service != null && callback != null){
			try{
				GetVolume getVolumeAction = new GetVolume(service) {

					@Override
					public void failure(ActionInvocation invocation,
							UpnpResponse operation, String defaultMsg) {
						callback.onFailure(invocation,operation,defaultMsg);
					}

					@Override
					public void received(ActionInvocation invocation, int paramInt) {
						callback.onSuccess(invocation);
					}
				};
				
				execute(getVolumeAction);
			}catch(Exception exception){
                exception.printStackTrace();
			}
		}
	}

    /**
     * Shared entry point for the request* methods: it ignores null, and catches and prints
     * exceptions thrown synchronously by ControlPoint.execute, while asynchronous failures still
     * reach the callback's failure method.
     */
    @Override
    public void execute(ActionCallback actionCallback) {
        if (actionCallback != null){
            try {
                controlPoint.execute(actionCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


}
