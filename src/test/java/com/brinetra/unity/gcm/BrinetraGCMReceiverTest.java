/*
 * Sends GCM-style broadcasts through the app's receiver under Robolectric, then runs
 * BrinetraGCMIntentService by hand on the intent the receiver started. An "open" command must post
 * a notification whose tap reopens the game, and "alive" must post every extra to its reporturl.
 * Anything else must leave no trace.
 */
package com.brinetra.unity.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.brinetra.unity.BrinetraUnityActivity;
import com.brinetra.unity.TestServer;
import com.dalretec.kfg2.R;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Pushed messages, sent as Google Play services does, through the receiver to the service. */
@RunWith(RobolectricTestRunner.class)
public class BrinetraGCMReceiverTest {
    private Application app;
    private TestServer reports;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Fixes ANDROID_ID so the x-device-id header on report posts can be checked.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
        reports = new TestServer();
    }

    @After
    public void tearDown() {
        reports.stop();
    }

    /** Runs the service on the intent that was last sent to it. */
    private void runStartedService() {
        Intent started = shadowOf(app).getNextStartedService();
        // Robolectric only records started services, so the test builds the service and calls
        // onHandleIntent itself.
        Robolectric.buildService(BrinetraGCMIntentService.class, started).create().get().onHandleIntent(started);
    }

    /** Broadcasts a GCM message with the given extras, as pairs of key and value. */
    private void push(String... extras) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.dalretec.kfg2");
        // Extras come as key, value pairs; an odd count throws on the missing value.
        for(int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        app.sendOrderedBroadcast(intent, null);
        // Delivers the queued broadcast to the receiver, which starts the service that
        // runStartedService then runs.
        ShadowLooper.idleMainLooper();
        runStartedService();
    }

    private Notification notification() {
        // Notifications are read under id 1; the result is null when none was posted.
        return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(1);
    }

    @Test
    public void openShowsANotificationThatOpensTheGame() throws Exception {
        push("cmd", "open", "title", "New stage", "subtitle", "Play now");

        Notification notification = notification();
        assertEquals("New stage", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Play now", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.icon, notification.icon);

        // The tap goes to the service again, which then starts the activity; NEW_TASK is needed to
        // start an activity from a non-activity context.
        notification.contentIntent.send();
        runStartedService();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(BrinetraUnityActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void alivePostsEveryExtraWithTheDeviceId() throws Exception {
        String reportUrl = reports.url("/report");
        push("cmd", "alive", "msgid", "7", "reporturl", reportUrl);

        // The form is split on & because the order of extras in the post isn't fixed.
        List<String> form = Arrays.asList(reports.lastBody.split("&"));
        assertTrue(form.contains("cmd=alive"));
        assertTrue(form.contains("msgid=7"));
        assertTrue(form.contains("reporturl=" + URLEncoder.encode(reportUrl, "UTF-8")));
        assertEquals("device-42", reports.lastHeaders.getFirst("x-device-id"));
    }

    @Test
    public void unknownCommandsEmptyExtrasAndOtherMessageTypesAreOnlyLogged() {
        String reportUrl = reports.url("/report");
        push("cmd", "reboot", "reporturl", reportUrl);
        // A message_type other than gcm is ignored even when it carries a valid alive command.
        push("cmd", "alive", "reporturl", reportUrl, "message_type", "deleted_messages");
        push("cmd", "open", "title", "t", "message_type", "send_error");
        // An intent with empty extras goes straight to the service, bypassing the receiver.
        Intent empty = new Intent().putExtras(new Bundle());
        Robolectric.buildService(BrinetraGCMIntentService.class, empty).create().get().onHandleIntent(empty);

        assertNull(notification());
        // A null lastUri shows that none of the four messages posted a report.
        assertNull(reports.lastUri);
    }
}
