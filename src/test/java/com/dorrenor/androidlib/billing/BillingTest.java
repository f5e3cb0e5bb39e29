/*
 * Tests the in-app billing path, from Unity calls to OnEventCallback messages. Those messages all
 * share one event type and are told apart by the "type" inside their data. Each test binds
 * BillingServiceStandIn before the activity starts, gives the service products, payments or owned
 * items, calls the plug-in, and reads the events in the order they were sent. Robolectric only
 * records a purchase screen, so the tests answer it themselves through callOnActivityResult.
 */
package com.dorrenor.androidlib.billing;

import android.app.Instrumentation;
import android.content.Intent;

import com.android.vending.billing.BillingServiceStandIn;
import com.dorrenor.androidlib.AndroidLibMain;
import com.dorrenor.androidlib.UnityHost;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private static final String EVENT = "billing_in_app_billing_response";
    private BillingServiceStandIn service;
    private AndroidLibMain main;

    @Before
    public void bindBillingServiceAndStart() {
        // The bind must come before start, so the activity finds this service when it connects.
        service = UnityHost.bindBillingService();
        main = UnityHost.start(new Intent(Intent.ACTION_MAIN));
    }

    @Test
    public void productListReachesUnity() throws Exception {
        service.addProduct("sku1", "$0.99");
        service.addProduct("sku2", "$4.99");
        // Product ids are joined with '|'; the expected list keeps that order, with the prices
        // given to addProduct.
        main.getProductInfoList("sku1|sku2");
        UnityHost.idle();
        List<JSONObject> events = UnityHost.events(EVENT);
        assertEquals(1, events.size());
        assertEquals("inAppBillingProductList", events.get(0).getString("type"));
        JSONArray products = new JSONArray(events.get(0).getString("products"));
        assertEquals(2, products.length());
        assertEquals("sku1", products.getJSONObject(0).getString("productId"));
        assertEquals("$0.99", products.getJSONObject(0).getString("price"));
        assertEquals("sku2", products.getJSONObject(1).getString("productId"));
        assertEquals("$4.99", products.getJSONObject(1).getString("price"));
    }

    @Test
    public void unpaidPurchaseIsCanceled() throws Exception {
        // buyInfo is the payload, then '|', then the product id.
        buyAndReturnFromPurchaseScreen("payload|gem10");
        List<JSONObject> events = UnityHost.events(EVENT);
        // Exactly two events: the cancel first, then the onActivityResult notice after it.
        assertEquals(2, events.size());
        assertEquals("inAppBillingCanceled", events.get(0).getString("type"));
        assertEquals("onActivityResult", events.get(1).getString("type"));
    }

    @Test
    public void paidPurchaseSucceedsAndIsConsumed() throws Exception {
        // Paying first makes purchaseResult return a paid result for gem10 instead of a cancel.
        service.pay("gem10");
        Intent paid = buyAndReturnFromPurchaseScreen("payload|gem10");
        List<JSONObject> events = UnityHost.events(EVENT);
        // The expected order is buy success, then consume success (the purchase is consumed
        // straight away), then the onActivityResult notice.
        assertEquals(3, events.size());
        JSONObject success = events.get(0);
        assertEquals("inAppBillingBuySuccess", success.getString("type"));
        assertEquals("gem10", success.getString("productId"));
        assertEquals("payload", success.getString("payLoad"));
        // The signature and the purchase data must reach Unity unchanged from the extras of the
        // returned intent.
        assertEquals(paid.getStringExtra("INAPP_DATA_SIGNATURE"), success.getString("signature"));
        assertEquals(paid.getStringExtra("INAPP_PURCHASE_DATA"), success.getString("purchaseData"));
        assertEquals("payload", new JSONObject(success.getString("purchaseData")).getString("developerPayload"));
        assertEquals("inAppBillingConsumeSuccess", events.get(1).getString("type"));
        assertEquals("gem10", events.get(1).getString("productId"));
        assertEquals("onActivityResult", events.get(2).getString("type"));
    }

    @Test
    public void ownedItemUnownedConsumeAndBadBuyInfo() throws Exception {
        // gem10 starts out owned, so buying it again must be refused.
        service.own("gem10", "old");
        main.buyProduct("payload|gem10");
        // gem20 was never owned, so consuming it must report it as not owned.
        main.consumeProduct("gem20");
        UnityHost.idle();
        List<JSONObject> events = UnityHost.events(EVENT);
        assertEquals(2, events.size());
        assertEquals("inAppBillingItemAlreadyOwned", events.get(0).getString("type"));
        assertEquals("gem10", events.get(0).getString("productId"));
        assertEquals("inAppBillingItemNotOwned", events.get(1).getString("type"));
        assertEquals("gem20", events.get(1).getString("productId"));

        // Cleared so the next count covers only what the malformed buy sends.
        UnityPlayer.messages.clear();
        // "p1|" has an empty product id. The expected outcome is a single OnDebugLog quoting the
        // input and no billing event.
        main.buyProduct("p1|");
        UnityHost.idle();
        assertEquals(1, UnityPlayer.messages.size());
        String[] message = UnityPlayer.messages.get(0);
        assertEquals(UnityHost.GAME_OBJECT, message[0]);
        assertEquals("OnDebugLog", message[1]);
        assertTrue(message[2], message[2].contains("p1|"));
    }

    /** Buys through Unity, then plays the purchase screen; returns the data it handed back. */
    private Intent buyAndReturnFromPurchaseScreen(String buyInfo) {
        main.buyProduct(buyInfo);
        UnityHost.idle();
        IntentSenderRequest request = shadowOf(main).getLastIntentSenderRequest();
        assertNotNull(request);
        // The purchase is expected to be started with request code 1000, and the answer must come
        // back with that same code.
        assertEquals(1000, request.requestCode);
        Instrumentation.ActivityResult result = service.purchaseResult();
        shadowOf(main).callOnActivityResult(request.requestCode, result.getResultCode(), result.getResultData());
        // Lets results posted to the main looper reach Unity before the caller asserts.
        UnityHost.idle();
        return result.getResultData();
    }
}
