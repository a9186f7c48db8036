/*
 * Base for parsed responses: RESULT holds the server's code, and isSuccess compares it with
 * ResultCodes.SUCCESS (10000). resultDesc carries the failure text.
 */
package com.talletia.http;

import java.io.Serializable;

/**
 * 返回结果实体类必须继承该类。
 * 
 */
public class BaseHttpResultBean implements Serializable {
	public int RESULT;
	public String resultDesc ;

	/**
	 * @return 请求是否成功。
	 */
	public final boolean isSuccess(){
		return RESULT == ResultCodes.SUCCESS;
	}
	
	/**
	 * @return 请求失败的错误信息。
	 */
	public final String getErrorMessage(){
		return resultDesc;
	}
}
