/*
 * Static wrappers over android.util.Log: debug and log write at debug level, logDetail at verbose,
 * info and logSection at info, and error at error.
 */
package app.util;

import android.util.Log;

/**
 * The app's log calls, written straight to android.util.Log.
 */
public class Logger {

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logDetail(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void logSection(String tag, String msg) {
        Log.i(tag, msg);
    }
}
