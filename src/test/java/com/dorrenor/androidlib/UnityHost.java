/*
 * Shared helpers that take Unity's place in the tests. start builds the activity, names the
 * plug-in's game object and clears the message log. The other helpers install packages and bind
 * the billing service on the Robolectric device. events and awaitEvent then read
 * UnityPlayer.messages back: each entry is game object, method and payload. An OnEventCallback
 * payload is JSON with a "type" and a "data" string, and that string holds a second JSON object.
 */
package com.dorrenor.androidlib;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Does Unity's part in the tests: starts AndroidLibMain, connects, and reads what reached UnitySendMessage. */
public class UnityHost {
    public static final String GAME_OBJECT = "AndroidPlugin";

    public static AndroidLibMain start(Intent launch) {
        // messages is a static list shared by every activity, so it is cleared here to let events
        // see only what this start produced.
        UnityPlayer.messages.clear();
        ActivityController<AndroidLibMain> controller = Robolectric.buildActivity(AndroidLibMain.class, launch).setup();
        // initPlugin runs only after setup, once the activity is created, started and resumed.
        controller.get().initPlugin(GAME_OBJECT);
        // Runs whatever initPlugin posted before the caller looks at messages.
        idle();
        return controller.get();
    }

    /** Installs an app with this package name on the test device. */
    public static void installPackage(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Puts the billing service stand-in where InAppBilling binds to Google Play's billing service. */
    public static BillingServiceStandIn bindBillingService() {
        Application app = RuntimeEnvironment.getApplication();
        BillingServiceStandIn service = new BillingServiceStandIn(app);
        // Maps an intent equal to this one (same action and package) to the service, so a
        // bindService with that intent connects to it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"), service);
        return service;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The payloads of the OnEventCallback messages of this type, in order. */
    public static List<JSONObject> events(String type) throws Exception {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (String[] message : UnityPlayer.messages) {
            if (!message[1].equals("OnEventCallback")) continue;
            JSONObject event = new JSONObject(message[2]);
            // data is a JSON string parsed a second time. A message lacking "type" or "data"
            // throws a JSONException and so fails the test.
            if (event.getString("type").equals(type)) found.add(new JSONObject(event.getString("data")));
        }
        return found;
    }

    /** Idles the main looper until an event of this type arrives, for work done on other threads. */
    public static JSONObject awaitEvent(String type) throws Exception {
        // Up to 200 rounds of idling plus 25 ms sleeps, about 5 s in all. It returns the latest
        // match, so earlier events of the same type are passed over.
        for (int i = 0; i < 200; i++) {
            idle();
            List<JSONObject> found = events(type);
            if (!found.isEmpty()) return found.get(found.size() - 1);
            Thread.sleep(25);
        }
        throw new AssertionError("no " + type + " reached Unity");
    }
}
