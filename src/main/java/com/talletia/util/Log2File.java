/*
 * Routes debug messages according to a shared static mode: to logcat, to a per-call log file that
 * replaces System.out, or nowhere. The same class is the process-wide default uncaught exception
 * handler, so a crash's stack trace goes to a crash file or to System.err under the same mode. The
 * handler is installed only when getInstance first constructs the singleton. setLogMode should run
 * before file output is expected, because log and writeCrashLog read the mode at call time.
 */
package com.talletia.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Singleton whose construction is what starts crash handling for every thread.
 */
public class Log2File implements Thread.UncaughtExceptionHandler {

    public enum LogMode {
        LogMode_close,
        LogMode_screen,
        LogMode_file
    }

    /**
     * In the default close mode, log drops messages and a crash trace is built but written
     * nowhere.
     */
    private static LogMode mode = LogMode.LogMode_close;
    private static Log2File instance = null;
    /**
     * Held so the previously redirected stream can be closed once a new file is opened.
     */
    private static PrintStream logFileOut = null;
    public static final String logDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "tuitui" + File.separator;

    private Log2File() {
        // Replaces whatever default handler was installed before.
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * Synchronized so concurrent first calls create one instance and register the handler once.
     */
    public synchronized static Log2File getInstance() {
        if (instance == null) {
            instance = new Log2File();
        }
        return instance;
    }

    public static void setLogMode(LogMode mode1) {
        mode = mode1;
        // Each call in file mode opens a new file named by the current milliseconds, such as
        // <millis>_log.txt, truncating it if it exists.
        if (mode == LogMode.LogMode_file) {
            // Redirect standard output to a new log file
            File file = createLogFile(System.currentTimeMillis() + "_log.txt");
            // If the directory could not be made, the mode is still file, so later messages keep
            // going to the old System.out.
            if (file != null) {
                try {
                    PrintStream out = new PrintStream(new FileOutputStream(file,
                            false));
                    // The new stream is installed before the old one is closed, so System.out
                    // never points at a closed stream.
                    System.setOut(out);
                    if (logFileOut != null) {
                        logFileOut.close();
                    }
                    logFileOut = out;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static File createLogFile(String fileName) {
        File file = null;
        File dir = new File(logDir);
        // Returns null when the directory is missing and cannot be created, and callers then skip
        // writing.
        if (!dir.exists() && !dir.mkdirs()) {
            log("jdoe", fileName + "创建路径失败" + dir.getAbsolutePath());
        } else {
            file = new File(dir, fileName);
        }
        return file;
    }

    public static void log(String tag, String message) {
        if (mode == LogMode.LogMode_screen) {
            Log.d(tag, message);
        } else if (mode == LogMode.LogMode_file) {
            // A null tag or message is dropped only in file mode.
            if (tag != null && message != null) {
                System.out.println(tag + " " + message);
            }
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // The trace is written before the process is killed.
        writeCrashLog(ex);
        android.os.Process.killProcess(android.os.Process.myPid());
        Log.i("rroe", "Log2File exit");
        System.exit(1);
    }

    private void writeCrashLog(Throwable ex) {
        if (ex != null) {
            StringBuilder info = new StringBuilder();
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            // The trace already includes each nested cause, outermost first.
            ex.printStackTrace(printWriter);
            printWriter.close();
            info.append(stringWriter.toString());
            try {
                stringWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (mode == LogMode.LogMode_file) {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
                String date = formatter.format(new Date());
                // The second-resolution date plus milliseconds keeps two crashes within one second
                // from sharing a name.
                File file = createLogFile("crash_" + date + "_" + System.currentTimeMillis() + ".txt");
                if (file != null) {
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(file);
                        // Encodes with the platform default charset.
                        fos.write(info.toString().getBytes());
                        fos.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } else if (mode == LogMode.LogMode_screen) {
                System.err.print(info.toString());
            }
        }
    }
}
