// Stand-in for the Alibaba IM SDK's customisation pointcut type (com.alibaba.mobileim.aop.Pointcut).
package com.alibaba.mobileim.aop;

public interface Pointcut {
}
