/*
 * Answers questions about the running app and device by asking Android on every call: the
 * PackageManager's package info gives the version code and name, the ApplicationInfo flags give
 * the debug state, and secure settings give ANDROID_ID. Nothing is cached.
 */
package com.brinetra.unity;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

/**
 * The app's own version, debug flag and device id.
 */
public class SysUtils {
    private static final String TAG = SysUtils.class.getSimpleName();

    /**
     * Returns null when the app's own package is not found.
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch(PackageManager.NameNotFoundException e) {
            LogUtils.e(TAG, LogUtils.getStackTrace(e));
            return null;
        }
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = SysUtils.getPackageInfo(context);
        // A failed lookup yields 0, which callers can't tell apart from a declared version code of
        // 0.
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = SysUtils.getPackageInfo(context);
        return info == null ? null : info.versionName;
    }

    public static boolean isDebuggable(Context context) {
        // True only when the FLAG_DEBUGGABLE bit is set in the app's flags, which is how the tests
        // switch it on by or-ing it in.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static String getDeviceID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
