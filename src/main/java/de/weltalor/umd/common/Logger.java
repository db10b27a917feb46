/*
 * Static wrappers over android.util.Log, one pair per level with and without a throwable; the
 * class keeps no state.
 */
package de.weltalor.umd.common;

import android.util.Log;

/**
 * The app's logging, written to android.util.Log.
 */
public final class Logger {

    /**
     * Not instantiable; every method is static.
     */
    private Logger() {
    }

    public static void debug(String tag, String message) {
        // String.valueOf turns a null message, such as that of an exception without one, into the
        // text null before it reaches Log.
        Log.d(tag, String.valueOf(message));
    }

    public static void debug(String tag, String message, Throwable throwable) {
        Log.d(tag, String.valueOf(message), throwable);
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void info(String tag, String message, Throwable throwable) {
        Log.i(tag, String.valueOf(message), throwable);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void warn(String tag, String message, Throwable throwable) {
        Log.w(tag, String.valueOf(message), throwable);
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, String.valueOf(message), throwable);
    }
}
