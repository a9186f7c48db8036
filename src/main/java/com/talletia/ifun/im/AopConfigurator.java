/*
 * Binds ImGlobalConfig to the SDK's global-config pointcut; ImCoreHolder.init calls initAdvice
 * before YWAPI.init.
 */
package com.talletia.ifun.im;

import com.alibaba.mobileim.aop.AdviceBinder;
import com.alibaba.mobileim.aop.PointCutEnum;

/**
 * 绑定 SDK 全局配置切面的实现类
 */
public class AopConfigurator {

	public static void initAdvice() {
		AdviceBinder.bindAdvice(PointCutEnum.YWSDK_GLOBAL_CONFIG_POINTCUT, ImGlobalConfig.class);
	}
}
