/*
 * Thin static wrappers that map each level to the matching android.util.Log call. severe goes to
 * Log.wtf, and logThrowable logs at error level with the throwable's stack trace.
 */
package cn.jiguang.verifysdk.f;

import android.util.Log;

/**
 * The SDK's one logger, written to android.util.Log.
 */
public class Logger {

    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void severe(String tag, String msg) {
        Log.wtf(tag, msg);
    }

    public static void logThrowable(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }
}
