// Stand-in for the Baidu APM agent's ReflectionException (SDK not served): only what ReflectionHelper uses.
package com.baidu.uaq.agent.android.util;

public class ReflectionException extends Exception {
    public ReflectionException(String message) {
        super(message);
    }

    public ReflectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
