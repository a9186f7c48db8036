// Stand-in for the Alibaba IM SDK's pointcut names (com.alibaba.mobileim.aop.PointCutEnum).
package com.alibaba.mobileim.aop;

public enum PointCutEnum {
    YWSDK_GLOBAL_CONFIG_POINTCUT
}
