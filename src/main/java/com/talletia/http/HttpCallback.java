package com.talletia.http;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import java.io.IOException;

/**
 * 由http请求回调回来的异步请求方法。
 * 子类在onFailure()可能接受到错误异常。
 * 
 */
public abstract class HttpCallback<T extends BaseHttpResultBean> {
	private static Handler mainHandler = new Handler(Looper.getMainLooper());
	private HttpErrorHandler errorHandler;

	public HttpCallback() {
		errorHandler = HttpErrorHandler2.getInstance();
	}

	public HttpErrorHandler getErrorHandler() {
		return errorHandler;
	}

	public void setErrorHandler(HttpErrorHandler errorHandler) {
		this.errorHandler = errorHandler;
	}

	/**
	 *
	 * @param errorCode 错误码
	 * @param e IOException
	 * @param message 错误信息
     */
	private void dispatchError(final int errorCode,@Nullable final IOException e,final String message){
		if (errorHandler == null){
			onFailure(errorCode, e,message);
		}else{
			if (!errorHandler.interceptError(errorCode, e ,message)) {
				onFailure(errorCode, e, errorHandler.mapErrorMessage(errorCode, e ,message));
			}
		}
	}

	/**
	 * 通知失败。若调用方是主线程则直接执行 {@link #onFinish()} 和
	 * {@link #onFailure(int,IOException,String)}；否则使用
	 * {@link Handler#post(Runnable)} 的方式在主线程中执行这两个方法。
	 * （也即，{@link #onFinish()}永远是在主线程中执行）。
	 * 
	 * @param errorCode 错误码
	 * @param e IOException
	 * @param message 错误信息
     */
	final void notifyFailure(final int errorCode,@Nullable final IOException e,final String message) {
		if (Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
			onFinish();
			dispatchError(errorCode, e, message);
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					onFinish();
					dispatchError(errorCode, e, message);
				}
			});
		}
	}

	/**
	 * 通知成功。若调用方是主线程则直接执行 {@link #onFinish()} 和
	 * {@link #onSuccess(BaseHttpResultBean)}；否则使用
	 * {@link Handler#post(Runnable)} 的方式在主线程中执行这两个方法。
	 * （也即，{@link #onFinish()}永远是在主线程中执行）。
	 * 
	 * @param result 新的需要传递的 {@link BaseHttpResultBean}
     */
	final void notifySuccess(final T result) {
		if (Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
			onFinish();
			onSuccess(result);
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					onFinish();
					onSuccess(result);
				}
			});
		}
	}

	/**
	 * 在通知结果的流程中执行结果。通常子类可以在此方法中执行如关闭进度条等操作。
	 */
	public void onFinish() {
	}

	/**
	 * 请求成功时的回调。
	 * 
	 * @param result
	 *            返回的数据bean。
	 */
	public abstract void onSuccess(T result);

	/**
	 * 请求失败时的回调。
	 * 
	 * @param errorCode
	 *            错误码。
	 * @param e
	 *            导致错误的异常。
	 * @param message
	 *            错误信息。
     */
	public abstract void onFailure(int errorCode, @Nullable IOException e,String message);
}
