package com.talletia.http;

import android.support.annotation.Nullable;

import java.io.IOException;

/**
 * 请求发生错误时的处理接口。可拦截错误，或返回一个新的需要展示的错误信息。
 * 
 */
public interface HttpErrorHandler {
	
	/**
	 * 对发生的错误信息进行处理。
	 * 
	 * @param errorCode 错误码
	 * @param e IOException
	 * @param message 错误信息
	 * @return 是否拦截错误信息，若拦截则认为方法内部已处理完错误信息，此后将不再执行失败回调。
	 */
	boolean interceptError(int errorCode, @Nullable IOException e, String message);

	/**
	 * 映射错误信息。对错误映射后将会执行
	 * {@link HttpCallback#onFailure(int, IOException, String)} 方法的调用。方法直接返回
	 * 输入的错误信息表明无修改。
	 * 
	 * @param errorCode 错误码
	 * @param e IOException
	 * @param message 错误信息
	 * @return 新的错误信息
	 */
	String mapErrorMessage(int errorCode, @Nullable IOException e, String message);
}
