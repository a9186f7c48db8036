/*
 * Calls a method by name through reflection. It searches the object's class and then each
 * superclass for a declared method with the given parameter types, so private and protected
 * methods can be reached. It returns the method's result, or null when the target or name is
 * empty, no match exists, or the invocation throws.
 */
package com.talletia.ifun.view.handygridview.utils;

import android.text.TextUtils;

import java.lang.reflect.Method;

public class ReflectionUtils {

  /**
   * 反射
   * @param target 要反射的对象
   * @param methodName 要反射的方法名称
   * @param args 方法参数
   * @param parmTypes 方法参数类型
   * @return 反射的结果，如果没有返回值则返回空
   */
  public static Object invokeMethod(Object target, String methodName,
      Object[] args, Class[] parmTypes) {

    if (target == null || TextUtils.isEmpty(methodName)) {
      return null;
    }

    Method method = null;
    Class cls = target.getClass();

    // The search stops before Object, so a method declared only on Object is never found.
    while (cls != Object.class) {
      try {
        method = cls.getDeclaredMethod(methodName, parmTypes);
        break;
      } catch (Exception ignore) {
        cls = cls.getSuperclass();
      }
    }

    if (method != null) {
      method.setAccessible(true);
      try {
        return method.invoke(target, args);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    return null;
  }

}
