/*
 * Robolectric tests of how AndroidLibMain routes work: deep links from the launch intent and from
 * new intents, the JSON bridge to Unity through UnityPlayer.messages, activity results offered to
 * categories in turn, and category lookup by ID. UnityPlayer.messages is static and shared between
 * tests, so tests that build the activity themselves clear it first.
 */
package com.dorrenor.androidlib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dorrenor.androidlib.billing.Billing;
import com.dorrenor.androidlib.device.Device;
import com.dorrenor.androidlib.device.NetworkStateBroadcastReceiver;
import com.dorrenor.androidlib.ui.UI;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AndroidLibMainTest {
    @Test
    public void connectReportsTheLaunchDeepLink() throws Exception {
        // The link comes back split into parts: the query without "?", the fragment without "#",
        // and an empty source for a launch intent.
        UnityHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse("texasholdem://table/join?room=7#seat2")));
        List<JSONObject> links = UnityHost.events("main_deeplink_response");
        assertEquals(1, links.size());
        assertEquals("texasholdem", links.get(0).getString("scheme"));
        assertEquals("table", links.get(0).getString("host"));
        assertEquals("room=7", links.get(0).getString("query"));
        assertEquals("seat2", links.get(0).getString("fragment"));
        assertEquals("", links.get(0).getString("source"));
    }

    @Test
    public void connectWithoutDeepLinkRunsEachOnInitAndSendsNothing() throws Exception {
        UnityHost.start(new Intent());
        // A plain launch intent sends no Unity message at all, neither a deep link event nor a
        // log.
        assertTrue(UnityPlayer.messages.isEmpty());
        // Device.onInit registers the network receiver.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver instanceof NetworkStateBroadcastReceiver));
    }

    @Test
    public void deepLinkWhileRunningIsReported() throws Exception {
        UnityPlayer.messages.clear();
        // setup takes the activity through its creation lifecycle. initPlugin then names the game
        // object, and the new intent's event is sent to it.
        ActivityController<AndroidLibMain> controller = Robolectric.buildActivity(AndroidLibMain.class).setup();
        controller.get().initPlugin(UnityHost.GAME_OBJECT);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("texasholdem://lobby?from=mail")));
        JSONObject link = UnityHost.events("main_deeplink_response").get(0);
        assertEquals("lobby", link.getString("host"));
        assertEquals("from=mail", link.getString("query"));
    }

    @Test
    public void eventsAndLogsReachUnityAsJsonOnlyAfterInitPlugin() throws Exception {
        UnityPlayer.messages.clear();
        AndroidLibMain main = Robolectric.buildActivity(AndroidLibMain.class).setup().get();
        // The nested object and the arrays exercise the recursive conversion both ways.
        Map<String, Object> data = main.parseJsonToMap("{\"seat\":3,\"hand\":{\"cards\":[\"As\",\"Kd\"]},\"tags\":[{\"a\":1}]}");
        // Before initPlugin there is no game object to send to, so neither call adds a message.
        main.onPluginEvent("early", data);
        main.onDebugLog("early log");
        assertTrue(UnityPlayer.messages.isEmpty());

        main.initPlugin(UnityHost.GAME_OBJECT);
        main.onPluginEvent("table_state", data);
        main.onDebugLog("hello");
        JSONObject sent = UnityHost.events("table_state").get(0);
        assertEquals(3, sent.getInt("seat"));
        assertEquals("Kd", sent.getJSONObject("hand").getJSONArray("cards").getString(1));
        assertEquals(1, sent.getJSONArray("tags").getJSONObject(0).getInt("a"));
        // Each message is game object, method, payload. The debug log is the second message, sent
        // to OnDebugLog with the plain text.
        assertEquals(Arrays.asList(UnityHost.GAME_OBJECT, "OnDebugLog", "hello"), Arrays.asList(UnityPlayer.messages.get(1)));
        // The map holds nested maps and lists, and turns back into the same JSON.
        assertEquals(Arrays.asList("As", "Kd"), ((Map<?, ?>) data.get("hand")).get("cards"));
        // Converting the map back to JSON gives exactly what was sent.
        assertEquals(new JSONObject(main.parseMapToJson(data)).toString(), sent.toString());
        // Malformed JSON gives null instead of throwing.
        assertNull(main.parseJsonToMap("{broken"));
    }

    @Test
    public void resultsGoToTheCategoryThatClaimsThem() throws Exception {
        AndroidLibMain main = UnityHost.start(new Intent());
        // Request code 1000 with no data is handled by Billing, which reports a cancel.
        shadowOf(main).callOnActivityResult(1000, Activity.RESULT_CANCELED, null);
        assertEquals("inAppBillingCanceled", UnityHost.events("billing_in_app_billing_response").get(0).getString("type"));
        // Billing claims only 1000; 5001 goes on to Photo.
        shadowOf(main).callOnActivityResult(5001, Activity.RESULT_OK, null);
        assertEquals(2, UnityHost.events("billing_in_app_billing_response").size());
        // The single photo_select_photo event shows that the 5001 result reached Photo.
        assertEquals(1, UnityHost.events("photo_select_photo").size());
    }

    @Test
    public void getCategoryFindsEachCategoryByItsId() {
        AndroidLibMain main = UnityHost.start(new Intent());
        // A new instance has the same ID as the registered one because the ID comes from the class
        // name, so these lookups need no reference to the registered objects.
        assertTrue(main.getCategory(new UI(main, main).getCategoryID()) instanceof UI);
        assertTrue(main.getCategory(new Billing(main, main).getCategoryID()) instanceof Billing);
        ICategory device = main.getCategory(new Device(main, main).getCategoryID());
        // The lookup returns the registered instance itself, the same object every time.
        assertSame(device, main.getCategory(device.getCategoryID()));
        // An ID that no category has gives null.
        assertNull(main.getCategory(12345));
    }
}
