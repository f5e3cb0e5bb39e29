// Stand-in for Google Play's in-app billing service. It answers unpaid: its catalogue, its owned items and
// a paid purchase are set only by a test's own call (addProduct, own, pay). The purchase screen that the
// buy intent opens is played by purchaseResult(): canceled unless the test paid for that SKU.
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
    private final Context context;
    private final Map<String, String> catalogue = new LinkedHashMap<String, String>();
    private final Map<String, String> owned = new LinkedHashMap<String, String>();
    private final Set<String> paid = new HashSet<String>();
    private String buyingSku;
    private String buyingPayload;

    public BillingServiceStandIn(Context context) {
        this.context = context;
    }

    public void addProduct(String sku, String price) {
        catalogue.put(sku, price);
    }

    public void pay(String sku) {
        paid.add(sku);
    }

    public void own(String sku, String payload) {
        owned.put(sku, purchase(sku, payload));
    }

    /** What the purchase screen hands back for the last buy intent. */
    public Instrumentation.ActivityResult purchaseResult() {
        Intent data = new Intent();
        if (!paid.remove(buyingSku)) {
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data.putExtra("RESPONSE_CODE", 1));
        }
        own(buyingSku, buyingPayload);
        String purchaseData = owned.get(buyingSku);
        data.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchaseData).putExtra("INAPP_DATA_SIGNATURE", sign(purchaseData));
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (catalogue.containsKey(sku)) {
                details.add(json("productId", sku, "type", type, "price", catalogue.get(sku)));
            }
        }
        Bundle result = response(0);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    /**
     * Never checks apiVersion or packageName, unlike Google Play, which answers an unsupported API
     * version with an error code.
     */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (owned.containsKey(sku)) {
            return response(7);
        }
        buyingSku = sku;
        buyingPayload = developerPayload;
        Bundle result = response(0);
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    /**
     * Ignores type and continuationToken and returns every owned item in one page with no
     * INAPP_CONTINUATION_TOKEN, unlike Google Play, which pages long lists.
     */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = response(0);
        ArrayList<String> signatures = new ArrayList<String>();
        for (String data : owned.values()) {
            signatures.add(sign(data));
        }
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned.keySet()));
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(owned.values()));
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String> entry : owned.entrySet()) {
            if (entry.getValue().contains("\"purchaseToken\":\"" + purchaseToken + "\"")) {
                owned.remove(entry.getKey());
                return 0;
            }
        }
        return 8;
    }

    private String purchase(String sku, String payload) {
        String token = Integer.toHexString((sku + ":" + payload + ":" + owned.size()).hashCode());
        return json("packageName", context.getPackageName(), "productId", sku, "purchaseState", "0",
                "developerPayload", payload, "purchaseToken", token);
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private static String json(String... keysAndValues) {
        try {
            JSONObject object = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put(keysAndValues[i], keysAndValues[i + 1]);
            }
            return object.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A plain SHA-256 digest in Base64, unlike Google Play, which signs purchase data with RSA
     * under the developer's key, so this value cannot be checked against the app's public key.
     */
    private static String sign(String data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes("UTF-8"));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
