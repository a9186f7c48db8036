/*
 * Writes Android log entries under one fixed tag, each message prefixed with the calling class,
 * method and line number read from the current thread's stack trace. Each level method checks its
 * own static enable flag, then calls formatMessage, which builds the prefix through the three
 * getCaller helpers. Those helpers all read the same fixed stack index, so the call chain from a
 * public level method down to the stack read must keep its current depth.
 */
package com.talletia.util;

import android.util.Log;

public class LogUtils
{

    public static final String TAG = "IFun";

    public static final String MSG_SEPARATOR = " ---- ";

    public static final String EMPTY_MESSAGE = "Empty Msg";

    /**
     * The depth between Caller method and current method.
     */
    public static final int CALLER_DEPTH = 5;

    /**
     * Whether the log level V is enable.
     */
    public static boolean verboseEnabled = true;

    /**
     * Whether the log level D is enable.
     */
    public static boolean debugEnabled = true;

    /**
     * Whether the log level I is enable.
     */
    public static boolean infoEnabled = true;

    /**
     * Whether the log level W is enable.
     */
    public static boolean warnEnabled = true;

    /**
     * Whether the log level E is enable.
     */
    public static boolean errorEnabled = true;

    public LogUtils()
    {
    }

    public static void verbose(String msg)
    {
        // Returning before formatting means a disabled level also skips the three stack-trace
        // captures, which are the costly part of each call.
        if (!verboseEnabled)
        {
            return;
        }

        String fullMsg = formatMessage(msg);
        Log.v(getTag(), fullMsg);
    }

    public static void debug(String msg)
    {
        if (!debugEnabled)
        {
            return;
        }

        String fullMsg = formatMessage(msg);
        Log.d(getTag(), fullMsg);
    }

    public static void info(String msg)
    {
        if (!infoEnabled)
        {
            return;
        }

        String fullMsg = formatMessage(msg);
        Log.i(getTag(), fullMsg);
    }

    public static void warn(String msg)
    {
        if (!warnEnabled)
        {
            return;
        }

        String fullMsg = formatMessage(msg);
        Log.w(getTag(), fullMsg);
    }

    public static void error(String msg)
    {
        if (!errorEnabled)
        {
            return;
        }

        String fullMsg = formatMessage(msg);
        Log.e(getTag(), fullMsg);
    }

    private static String formatMessage(String msg)
    {
        String logMessage = msg;

        // Null and "" are both replaced, so error(null) logs something like "com.x.Foo::bar L42
        // ---- Empty Msg ---- " rather than a bare prefix.
        if (logMessage == null || "".equals(msg))
        {
            logMessage = EMPTY_MESSAGE;
        }

        // Each helper captures its own stack trace, but all are called directly from
        // formatMessage, so they resolve to the same caller frame.
        logMessage = getCallerClass() + "::" + getCallerMethod() + " "
                + getCallerLine() + MSG_SEPARATOR + logMessage + MSG_SEPARATOR;

        return logMessage;
    }

    private static String getTag()
    {
        return TAG;
    }

    private static String getCallerLine()
    {
        // The "L" prefix turns a line number of 42 into "L42" in the output.
        return "L" + Thread.currentThread().getStackTrace()[CALLER_DEPTH].getLineNumber();
    }

    private static String getCallerMethod()
    {
        return Thread.currentThread().getStackTrace()[CALLER_DEPTH].getMethodName();
    }

    private static String getCallerClass()
    {
        return Thread.currentThread().getStackTrace()[CALLER_DEPTH].getClassName();
    }

}
