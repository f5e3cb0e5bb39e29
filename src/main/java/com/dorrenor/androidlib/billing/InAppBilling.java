/*
 * Talks to the Play billing service through the IInAppBillingService binder, API version 3, and
 * turns every outcome into a call on InAppBillingListener. Each public request is wrapped as a
 * BillingTask and handed to execute. If a connection is live the task runs at once; otherwise it
 * is queued and the service is bound, and onServiceConnected then runs the queue in request order.
 * buy only launches the purchase screen, and that screen's result must be passed back through
 * onActivityResult. dispose unbinds and forgets the service, and the next request binds again.
 */
package com.dorrenor.androidlib.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;

//Google Play 인앱 결제 서비스(API 3)와 연결하여 상품 정보, 구매, 소비를 처리하고 결과를 리스너에 전달한다.
public class InAppBilling {
        //결제 서비스의 응답 코드
        static final int BILLING_RESPONSE_RESULT_OK = 0;
        /**
         * These codes are compared against RESPONSE_CODE in the service bundles and result
         * intents. 7 and 8 get their own listener calls, and every other nonzero code is reported
         * through inAppBillingFailure.
         */
        static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
        static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
        static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

        /**
         * Every outcome is reported through one of these calls. A purchase reports nothing until
         * onActivityResult, and an exception inside a task arrives as inAppBillingFailure.
         */
        public interface InAppBillingListener {
                void inAppBillingBuySuccess(String product_sku, String payLoad, String signature, String purchaseData);
                void inAppBillingItemAlreadyOwned(String product_sku);
                void inAppBillingCanceled();
                void inAppBillingConsumeSuccess(String product_sku);
                void inAppBillingItemNotOwned(String product_sku);
                void inAppBillingFailure(String errorMessage);
                void inAppBillingProductList(String products);
        }

        //서비스가 연결되면 실행할 작업
        private interface BillingTask {
                /**
                 * May throw anything: runTask catches it and reports the message, so tasks need no
                 * handling of their own.
                 */
                void run(IInAppBillingService service) throws Exception;
        }

        private Activity _activity;
        private InAppBillingListener _listener;
        private int _requestCode;
        /**
         * A non-null value means a connection is live; execute uses it to choose between running a
         * task now and queuing it.
         */
        private IInAppBillingService _service = null;
        /**
         * Holds tasks requested before the connection came up, in request order. The queue is
         * emptied when the connection arrives or when binding fails.
         */
        private ArrayList<BillingTask> _pendingTasks = new ArrayList<BillingTask>();
        /**
         * Set once bindService succeeds, so requests made during the wait only queue and don't
         * bind a second time. Only dispose clears it.
         */
        private boolean _bound = false;

        private ServiceConnection _serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                        _service = IInAppBillingService.Stub.asInterface(service);
                        // The queue is copied and cleared before the loop, so no task runs twice
                        // and the loop never walks a list that the tasks' own calls could change.
                        ArrayList<BillingTask> tasks = new ArrayList<BillingTask>(_pendingTasks);
                        _pendingTasks.clear();
                        for (BillingTask task : tasks) {
                                runTask(task);
                        }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                        // Only the service is dropped and _bound stays true. The next request is
                        // therefore queued without a new bindService call and runs when
                        // onServiceConnected fires again.
                        _service = null;
                }
        };

        public InAppBilling(Activity activity, InAppBillingListener listener, int requestCode) {
                _activity = activity;
                _listener = listener;
                _requestCode = requestCode;
        }

        //상품 정보 목록을 JSON 배열 문자열로 inAppBillingProductList에 전달한다.
        public void GetProductInfoList(final String[] skus) {
                execute(new BillingTask() {
                        @Override
                        public void run(IInAppBillingService service) throws Exception {
                                Bundle query = new Bundle();
                                query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(Arrays.asList(skus)));
                                // Only the "inapp" type is queried, whatever itemType buy and
                                // consume are given.
                                Bundle details = service.getSkuDetails(3, _activity.getPackageName(), "inapp", query);
                                int response = details.getInt("RESPONSE_CODE");
                                if (response != BILLING_RESPONSE_RESULT_OK) {
                                        _listener.inAppBillingFailure("getSkuDetails failed, response: " + response);
                                        return;
                                }
                                JSONArray products = new JSONArray();
                                // Each DETAILS_LIST entry is parsed as JSON. A malformed entry
                                // throws, and runTask reports it as a failure instead of sending a
                                // partial list.
                                for (String detail : details.getStringArrayList("DETAILS_LIST")) {
                                        products.put(new JSONObject(detail));
                                }
                                _listener.inAppBillingProductList(products.toString());
                        }
                });
        }

        //consume이 false면 구매, true면 소비
        public void startServiceConnection(final String itemType, final String payLoad, final String sku, final boolean consume) {
                execute(new BillingTask() {
                        @Override
                        public void run(IInAppBillingService service) throws Exception {
                                if (consume) {
                                        consume(service, itemType, sku);
                                } else {
                                        buy(service, itemType, payLoad, sku);
                                }
                        }
                });
        }

        /**
         * Asks the service for a purchase intent. Code 7 reports the item as already owned, any
         * other nonzero code reports a failure, and on 0 the returned PendingIntent is started for
         * a result. The purchase outcome therefore arrives later through onActivityResult, not
         * here.
         */
        private void buy(IInAppBillingService service, String itemType, String payLoad, String sku) throws Exception {
                Bundle buyIntentBundle = service.getBuyIntent(3, _activity.getPackageName(), sku, itemType, payLoad);
                int response = buyIntentBundle.getInt("RESPONSE_CODE");
                if (response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                        _listener.inAppBillingItemAlreadyOwned(sku);
                } else if (response != BILLING_RESPONSE_RESULT_OK) {
                        _listener.inAppBillingFailure("getBuyIntent failed, response: " + response);
                } else {
                        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                        // The empty fill-in Intent and the zero flags add nothing to the launch.
                        // _requestCode is the code the host must route back to onActivityResult.
                        _activity.startIntentSenderForResult(pendingIntent.getIntentSender(), _requestCode, new Intent(), 0, 0, 0);
                }
        }

        /**
         * Finds the purchase token by position, because the service returns the owned SKU list and
         * the purchase data list as parallel lists. For example, owned SKUs [gem10, gem50] and sku
         * gem50 give index 1, so the token comes from the second purchase data entry.
         */
        private void consume(IInAppBillingService service, String itemType, String sku) throws Exception {
                // The null fourth argument is the continuation token, so only the first page of
                // owned items is read.
                Bundle owned = service.getPurchases(3, _activity.getPackageName(), itemType, null);
                ArrayList<String> skus = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                // A missing list is treated like an empty one. Both report item-not-owned without
                // calling consumePurchase.
                int index = skus == null ? -1 : skus.indexOf(sku);
                if (index < 0) {
                        _listener.inAppBillingItemNotOwned(sku);
                        return;
                }
                String token = new JSONObject(owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").get(index)).getString("purchaseToken");
                int response = service.consumePurchase(3, _activity.getPackageName(), token);
                if (response == BILLING_RESPONSE_RESULT_OK) {
                        _listener.inAppBillingConsumeSuccess(sku);
                } else if (response == BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED) {
                        _listener.inAppBillingItemNotOwned(sku);
                } else {
                        _listener.inAppBillingFailure("consumePurchase failed, response: " + response);
                }
        }

        //구매 화면의 결과 (Billing.onActivityResult가 전달)
        public void onActivityResult(int resultCode, Intent data) {
                // Cancel is checked before data, because a canceled screen may return no data at
                // all.
                if (resultCode == Activity.RESULT_CANCELED) {
                        _listener.inAppBillingCanceled();
                        return;
                }
                if (data == null) {
                        _listener.inAppBillingFailure("purchase result without data");
                        return;
                }
                // A missing RESPONSE_CODE defaults to 0, so RESULT_OK with purchase data but no
                // code counts as success.
                int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                try {
                        // Success needs both RESULT_OK and code 0. The signature and the raw
                        // purchase data are passed on exactly as received.
                        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
                                JSONObject purchase = new JSONObject(purchaseData);
                                // getString throws when productId is missing, and the catch
                                // reports that as bad purchase data. optString gives an empty
                                // string when there is no developerPayload.
                                _listener.inAppBillingBuySuccess(purchase.getString("productId"), purchase.optString("developerPayload"), signature, purchaseData);
                        } else if (response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                                _listener.inAppBillingItemAlreadyOwned(new JSONObject(purchaseData).getString("productId"));
                        } else if (response == BILLING_RESPONSE_RESULT_USER_CANCELED) {
                                _listener.inAppBillingCanceled();
                        } else {
                                _listener.inAppBillingFailure("purchase failed, resultCode: " + resultCode + ", response: " + response);
                        }
                } catch (JSONException e) {
                        _listener.inAppBillingFailure("bad purchase data: " + e.getMessage());
                }
        }

        /**
         * Unbinds only if a bind succeeded, so repeated calls do nothing more. Queued tasks are
         * not cleared, so they run when a later request binds again.
         */
        public void dispose() {
                if (_bound) {
                        _activity.unbindService(_serviceConnection);
                        _bound = false;
                }
                _service = null;
        }

        //서비스가 연결되어 있으면 바로 실행하고, 아니면 연결한 다음 실행한다.
        private void execute(BillingTask task) {
                if (_service != null) {
                        runTask(task);
                        return;
                }
                _pendingTasks.add(task);
                // Only the first request made while unbound calls bindService. If that bind fails,
                // every queued task, earlier ones included, is dropped with a single failure
                // report.
                if (!_bound) {
                        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                        serviceIntent.setPackage("com.android.vending");
                        _bound = _activity.bindService(serviceIntent, _serviceConnection, Context.BIND_AUTO_CREATE);
                        if (!_bound) {
                                _pendingTasks.clear();
                                _listener.inAppBillingFailure("Billing service unavailable on device");
                        }
                }
        }

        /**
         * The null check covers a task that runs after the connection is gone. Any exception, from
         * the service call, from JSON parsing or from this check, is logged and passed to
         * inAppBillingFailure with its message, which may be null.
         */
        private void runTask(BillingTask task) {
                try {
                        if (_service == null) {
                                throw new IllegalStateException("Billing service unavailable on device");
                        }
                        task.run(_service);
                } catch (Exception e) {
                        Log.e("DingerLib", "InAppBilling error", e);
                        _listener.inAppBillingFailure(e.getMessage());
                }
        }
}
