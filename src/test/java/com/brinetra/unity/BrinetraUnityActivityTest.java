/*
 * Launches BrinetraUnityActivity under Robolectric and checks what GCM registration leaves behind.
 * It looks at the registration id and app version in the "GCM" preferences, and at the form post
 * recorded by an HTTPS TestServer on port 443. Play services count as present only after
 * launchWithPlayServices installs their package.
 */
package com.brinetra.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import java.net.URLEncoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The launch: Play services check and GCM registration, posted to backend.example. */
@RunWith(RobolectricTestRunner.class)
public class BrinetraUnityActivityTest {
    private Application app;
    private SharedPreferences prefs;
    private TestServer backend;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("GCM", 0);
        // Fixes ANDROID_ID so the posted deviceid field is known in advance.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
        // Runs AsyncTasks inline on the calling thread, so registration and the post have finished
        // by the time setup() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        backend = TestServer.https(443);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Installing the gms package makes the stub availability check return SUCCESS, since a new
     * ApplicationInfo is enabled by default.
     */
    private void launchWithPlayServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        shadowOf(app.getPackageManager()).installPackage(gms);
        Robolectric.buildActivity(BrinetraUnityActivity.class).setup();
    }

    @Test
    public void launchRegistersAndPostsToBackend() throws Exception {
        launchWithPlayServices();

        String regid = prefs.getString("registration_id", null);
        assertNotNull(regid);
        // 1 is the test app's version code, the same value HttpUtilsTest sees as v=1.
        assertEquals(1, prefs.getInt("appVersion", 0));
        assertEquals("/bsb2/gcm", backend.lastUri);
        // The id is URL-encoded because the stub's ids put a colon between the sender ids and the
        // UUID.
        assertEquals("regid=" + URLEncoder.encode(regid, "UTF-8") + "&deviceid=device-42", backend.lastBody);
    }

    @Test
    public void storedRegistrationIsKeptForThisVersionAndReplacedForAnother() {
        // A stored id saved under the current version skips registration, so no post reaches the
        // backend.
        prefs.edit().putString("registration_id", "stored").putInt("appVersion", 1).commit();
        launchWithPlayServices();
        assertEquals("stored", prefs.getString("registration_id", null));
        assertNull(backend.lastUri);

        // Any other stored version forces a new registration, and the stub's fresh UUID makes the
        // id differ from "stored".
        prefs.edit().putInt("appVersion", 0).commit();
        Robolectric.buildActivity(BrinetraUnityActivity.class).setup();
        assertNotEquals("stored", prefs.getString("registration_id", null));
        assertEquals(1, prefs.getInt("appVersion", 0));
        assertEquals("/bsb2/gcm", backend.lastUri);
    }

    @Test
    public void afterAFailedPostNothingIsStoredSoTheNextLaunchRegistersAgain() throws Exception {
        // With no server listening the post fails and nothing is stored, so an id is saved only
        // after a successful post.
        backend.stop();
        launchWithPlayServices();
        assertFalse(prefs.contains("registration_id"));

        // stop(0) freed port 443, so a new server can bind it for the retry.
        backend = TestServer.https(443);
        Robolectric.buildActivity(BrinetraUnityActivity.class).setup();
        assertNotNull(prefs.getString("registration_id", null));
        assertEquals("/bsb2/gcm", backend.lastUri);
    }

    @Test
    public void withoutPlayServicesTheErrorDialogShowsAndNothingIsStored() {
        // Without the gms package the stub reports SERVICE_MISSING, which counts as recoverable,
        // so an error dialog is shown instead of registering.
        Robolectric.buildActivity(BrinetraUnityActivity.class).setup();

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(prefs.contains("registration_id"));
        assertNull(backend.lastUri);
    }
}
