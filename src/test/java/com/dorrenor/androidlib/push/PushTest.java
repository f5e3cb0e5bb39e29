/*
 * Tests push messaging. Registering when a Play services package is present reports a registration
 * id to Unity. A GCM message broadcast ends as a posted notification plus an "action" string
 * stored in the app's preferences. receive drives the receiver-to-service chain by hand: it sends
 * the broadcast, takes the service the receiver started, runs that service's intent, and returns
 * the single notification.
 */
package com.dorrenor.androidlib.push;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.dorrenor.androidlib.AndroidLibMain;
import com.dorrenor.androidlib.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void registerWithPlayServicesSendsTheRegistrationId() throws Exception {
        // Registration is only expected to answer when this package is installed; the next test
        // leaves it out.
        UnityHost.installPackage("com.google.android.gms");
        AndroidLibMain main = UnityHost.start(new Intent(Intent.ACTION_MAIN));
        main.registerPush("12345", 0);
        // awaitEvent is needed because registration completes off the main thread. Only that the
        // id is non-empty is checked.
        String regid = UnityHost.awaitEvent("push_register_response").getString("regid");
        assertFalse(regid.isEmpty());
    }

    @Test
    public void registerWithoutPlayServicesSendsNothing() throws Exception {
        AndroidLibMain main = UnityHost.start(new Intent(Intent.ACTION_MAIN));
        main.registerPush("12345", 0);
        // Absence can only be shown by waiting: a fixed 200 ms, then one idle to run anything that
        // was posted.
        Thread.sleep(200);
        UnityHost.idle();
        assertTrue(UnityHost.events("push_register_response").isEmpty());
    }

    @Test
    public void pushMessagePostsNotificationAndStoresAction() {
        // The title, message, sound and data extras map to the notification's title, text and
        // sound, and to the stored action.
        Notification notification = receive(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("title", "Table ready").putExtra("message", "Seat 2 is yours")
                .putExtra("sound", "chime").putExtra("data", "open_table"));
        assertEquals("Table ready", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Seat 2 is yours", notification.extras.getString(Notification.EXTRA_TEXT));
        // The sound name is expected as a resource Uri under the app's own package.
        assertEquals("android.resource://" + app.getPackageName() + "/chime", String.valueOf(notification.sound));
        assertEquals("open_table", app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getString("action", null));
    }

    @Test
    public void pushMessageWithoutExtrasPostsDefaults() {
        // A message without those extras falls back to "GCM Notification" for title and text and
        // to the default sound. The action is stored as an empty string, not left absent, because
        // the null default would otherwise show.
        Notification notification = receive(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "12345"));
        assertEquals("GCM Notification", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("GCM Notification", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("no pushed sound: the default one", Notification.DEFAULT_SOUND, notification.defaults & Notification.DEFAULT_SOUND);
        assertEquals("", app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getString("action", null));
    }

    /** Delivers a GCM broadcast, runs the service the receiver started, and returns the one notification posted. */
    private Notification receive(Intent message) {
        // The broadcast carries the app's package as its category, as the receiver's registration
        // is expected to require.
        app.sendBroadcast(message.addCategory(app.getPackageName()));
        UnityHost.idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("GcmBroadcastReceiver started no service", started);
        assertEquals(new ComponentName(app, GcmIntentService.class), started.getComponent());
        // create() followed by handleIntent() runs the service's work synchronously on this
        // thread, so the notification exists once the call returns.
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Exactly one notification must be posted, and it is fetched by
        // GcmIntentService.NOTIFICATION_ID.
        assertEquals(1, notifications.size());
        return notifications.getNotification(GcmIntentService.NOTIFICATION_ID);
    }
}
