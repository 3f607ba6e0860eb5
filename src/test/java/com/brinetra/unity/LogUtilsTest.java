/*
 * Checks that LogUtils.init picks one of three levels from the app's state (debug, beta or
 * release). The level decides whether d and t print, while i, w and e always print.
 */
package com.brinetra.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogUtilsTest {

    /** Logs one line at each method after init, and returns what was printed. */
    private static List<String> logAfterInit(Application app) {
        LogUtils.init(app);
        // Clearing after init keeps any lines init itself logged out of the result.
        ShadowLog.clear();
        LogUtils.d("T", "d");
        LogUtils.t("T", "t");
        LogUtils.i("T", "i");
        LogUtils.w("T", "w");
        LogUtils.e("T", "e");
        List<String> printed = new ArrayList<>();
        for(ShadowLog.LogItem item : ShadowLog.getLogsForTag("T")) {
            printed.add(item.msg);
        }
        return printed;
    }

    @Test
    public void initSetsTheLevelThatGatesDAndT() {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals(List.of("d", "i", "w", "e"), logAfterInit(app));
        assertTrue(LogUtils.isDebug());

        // The three cases share one app, so each step must undo or override the previous flags and
        // version name before running init again.
        app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.0-beta";
        // Not debuggable with a version name of "2.0-beta" selects beta, where t prints and d does
        // not.
        assertEquals(List.of("t", "i", "w", "e"), logAfterInit(app));
        assertTrue(LogUtils.isBeta());

        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.0-Beta";
        // "2.0-Beta" gives release, so the beta match is case-sensitive and neither d nor t
        // prints.
        assertEquals(List.of("i", "w", "e"), logAfterInit(app));
        assertTrue(LogUtils.isRelease());
    }
}
