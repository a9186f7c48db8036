/*
 * Static logger. When enabled, it formats the message and prefixes it with the thread name and the
 * caller's method, file and line. It then appends the line to a per-day file when file logging is
 * on, and finally writes it to logcat. Both flags default to false, so nothing is logged until
 * configure turns them on. configure and the public level methods are synchronized on the class,
 * so file appends from different threads do not interleave.
 */
package com.talletia.ifun.base.utils;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;

/**
 * 日志工具，输出到 logcat，并可追加写入按日期命名的日志文件
 */
public class Logger2 {

    private static boolean enabled = false;
    private static boolean fileLoggingEnabled = false;

    private static String logDir;

    public synchronized static void configure(boolean enabled, boolean fileLoggingEnabled, String logDir) {
        Logger2.enabled = enabled;
        Logger2.fileLoggingEnabled = fileLoggingEnabled;
        Logger2.logDir = logDir;
    }

    private Logger2() {
    }

    public synchronized static void verbose(String tag, String message, Object... args) {
        printLog(Log.VERBOSE, tag, null, null, message, args);
    }

    public synchronized static void debug(String tag, String message, Object... args) {
        printLog(Log.DEBUG, tag, null, null, message, args);
    }

    public synchronized static void info(String tag, String message, Object... args) {
        printLog(Log.INFO, tag, null, null, message, args);
    }

    public synchronized static void warn(String tag, String message, Object... args) {
        printLog(Log.WARN, tag, null, null, message, args);
    }

    public synchronized static void error(String tag, String message, Object... args) {
        printLog(Log.ERROR, tag, null, null, message, args);
    }

    private static void printLog(int logLevel, String tag, StackTraceElement stackTraceElement, Throwable exception, String message, Object... args) {
        if (enabled) {
            // String.format runs only when args are given, so a message containing a literal % is
            // passed through unchanged when there are no args.
            if (args != null && args.length > 0) {
                message = String.format(message, args);
            }

            if (exception != null) {
                if (message == null) {
                    message = exception.getMessage();
                }
                message = String.format("%1$s\n%2$s", message, Log.getStackTraceString(exception));
            }

            String myMessage;
            if (stackTraceElement == null) {
                // Frame 0 is printLog itself and frame 1 is the public level method, so index 2 is
                // the code that called debug, info and the rest. Calling printLog from a different
                // depth would record the wrong caller.
                myMessage = buildMessage(new Throwable().getStackTrace()[2], message);
            } else {
                myMessage = buildMessage(stackTraceElement, message);
            }

            // The file is written before logcat, using the same decorated message.
            appendToFile(logLevel, tag, myMessage);
            Log.println(logLevel, tag, myMessage);
        }
    }

    private static String buildMessage(StackTraceElement stack, String message) {
        StringBuffer sb = new StringBuffer();
        sb.append(Thread.currentThread().getName()).append(": ").append(stack.getMethodName()).append("(").append(stack.getFileName())
                .append(":").append(stack.getLineNumber()).append("): ").append(message);
        return sb.toString();
    }

    private static void appendToFile(int logLevel, String tag, String message) {
        if (fileLoggingEnabled) {
            FileWriter fw = null;
            try {
                // The file name is today's date in yyyy-MM-dd form plus ".d", so entries roll into
                // a new file each day under logDir.
                File logFile = new File(logDir, DateUtils.formatNow("yyyy-MM-dd") + ".d");
                if (!logFile.getParentFile().exists()) {
                    logFile.getParentFile().mkdirs();
                }
                // The true flag opens the writer in append mode, which keeps earlier entries from
                // the same day.
                fw = new FileWriter(logFile, true);
                String time = DateUtils.formatNow("yyyy-MM-dd HH:mm:ss");
                // Levels outside the five listed, such as Log.ASSERT, get an empty letter in the
                // file line.
                String levelStr = "";
                if (logLevel == Log.VERBOSE) {
                    levelStr = "V";
                } else if (logLevel == Log.DEBUG) {
                    levelStr = "D";
                } else if (logLevel == Log.INFO) {
                    levelStr = "I";
                } else if (logLevel == Log.WARN) {
                    levelStr = "W";
                } else if (logLevel == Log.ERROR) {
                    levelStr = "E";
                }
                String str = String.format("%s: %s/%s: %s\n", time, levelStr, tag, message);
                fw.write(str);
            } catch (Exception e) {
                // Any failure while writing goes only to logcat, so a logging call never throws to
                // its caller.
                Log.e("DK", e.getMessage());
            } finally {
                // Runs in finally so the writer is closed whether or not the write succeeded.
                IoUtils.closeQuietly(fw);
            }
        }
    }
}
