/*
 * Sends log lines to Android's Log under a process-wide level. init sets that level from the app:
 * debug for a debuggable build, beta when the version name contains "beta", and release otherwise.
 * Until init runs the level is release, so the d methods print nothing. The i, w and e methods
 * always print, and t prints only at beta level.
 */
package com.brinetra.unity;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LogUtils {
    public static final int LEVEL_DEBUG = 0;
    public static final int LEVEL_BETA = 1;
    public static final int LEVEL_RELEASE = 2;
    private static int level = LEVEL_RELEASE;

    public static void d(String tag, String text) {
        if(LogUtils.isDebug()) {
            Log.println(Log.DEBUG, tag, text);
        }

    }

    /**
     * String.format runs only at debug level, so at other levels the arguments are never formatted
     * and a format mismatch cannot throw.
     */
    public static void d(String tag, String format, Object... args) {
        if(LogUtils.isDebug()) {
            Log.println(Log.DEBUG, tag, String.format(format, args));
        }

    }

    public static void i(String tag, String text) {
        Log.println(Log.INFO, tag, text);
    }

    public static void i(String tag, String format, Object... args) {
        Log.println(Log.INFO, tag, String.format(format, args));
    }

    public static void e(String tag, String text) {
        Log.println(Log.ERROR, tag, text);
    }

    public static void e(String tag, String format, Object... args) {
        String text = String.format(format, args);
        Log.println(Log.ERROR, tag, text);
    }

    /**
     * A null throwable falls back to the two-argument Log.e, so no stack trace is printed.
     */
    public static void e(String tag, String text, Throwable tr) {
        if(tr == null) {
            Log.e(tag, text);
        } else {
            Log.e(tag, text, tr);
        }
    }

    public static void e(String tag, String format, Throwable tr, Object... args) {
        String text = String.format(format, args);
        if(tr == null) {
            Log.e(tag, text);
        } else {
            Log.e(tag, text, tr);
        }
    }

    public static void w(String tag, String text) {
        Log.println(Log.WARN, tag, text);
    }

    /**
     * Each level check is an exact equality test, so this prints at beta but not at debug level.
     */
    public static void t(String tag, String text) {
        if(LogUtils.isBeta()) {
            Log.d(tag, text);
        }
    }

    public static void init(Context context) {
        if(SysUtils.isDebuggable(context)) {
            level = LEVEL_DEBUG;
        } else {
            String version = SysUtils.getVersionName(context);
            // TextUtils.isEmpty also covers a null version name, which gives release level.
            if(!TextUtils.isEmpty(version) && version.contains("beta")) {
                level = LEVEL_BETA;
            } else {
                level = LEVEL_RELEASE;
            }

        }
    }

    public static boolean isDebug() {
        return level == LEVEL_DEBUG;
    }

    public static boolean isBeta() {
        return level == LEVEL_BETA;
    }

    public static boolean isRelease() {
        return level == LEVEL_RELEASE;
    }

    /**
     * Gives the text printStackTrace would write, such as the full trace HttpUtils.getInputStream
     * logs for a failure.
     */
    public static String getStackTrace(Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        pw.flush();
        pw.close();
        return sw.toString();
    }
}
