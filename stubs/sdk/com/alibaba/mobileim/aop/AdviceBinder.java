// Stand-in for the Alibaba IM SDK's advice registry (com.alibaba.mobileim.aop.AdviceBinder): remembers the bound classes.
package com.alibaba.mobileim.aop;

import java.util.EnumMap;
import java.util.Map;

public class AdviceBinder {
    private static final Map<PointCutEnum, Class<?>> ADVICES = new EnumMap<>(PointCutEnum.class);

    public static synchronized void bindAdvice(PointCutEnum pointCut, Class<?> advice) {
        ADVICES.put(pointCut, advice);
    }
}
