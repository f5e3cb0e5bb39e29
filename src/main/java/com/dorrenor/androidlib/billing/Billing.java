/*
 * Bridges Unity's purchase requests to an InAppBilling helper and turns every listener callback
 * into a billing_in_app_billing_response event whose type field names the callback, so Unity
 * branches on one event name. Purchases go through startServiceConnection with the consume flag
 * false; a successful buy is reported and then consumed at once with the flag true, so the same
 * product can be bought again. The helper is created in the constructor with the BILLING_PURCHASE
 * request code, recreated on demand if null, and disposed in onDestroy. Activity results carrying
 * that request code are passed to the helper and claimed, so other categories skip them.
 */
package com.dorrenor.androidlib.billing;

import android.content.Intent;
import android.util.Log;

import com.dorrenor.androidlib.AndroidLibMain;
import com.dorrenor.androidlib.ICategory;
import com.dorrenor.androidlib.IUnityPluginEvent;
import com.dorrenor.androidlib.common.ActivityRequestType;

import java.util.HashMap;
import java.util.Map;

//인앱 결제 기능과 그 결과를 Unity에 전달한다.
public class Billing extends ICategory implements InAppBilling.InAppBillingListener {
        /**
         * Owned by this category. The buy and consume paths recreate it if it is null, but the
         * product-list path assumes it already exists.
         */
        private InAppBilling _inAppBilling = null;
        public Billing(AndroidLibMain playerActivity, IUnityPluginEvent pluginInterface) {
                super(playerActivity, pluginInterface);
                // The request code must match the check in onActivityResult.
                _inAppBilling = new InAppBilling(playerActivity, this, ActivityRequestType.BILLING_PURCHASE);
        }

        //onDestroy Override, 카테고디마다 오버라이드 OnDestroy한다.
        @Override
        public void onDestroy() {
                cleanUp();
        }

        //_inApppBilling release 부분
        private void cleanUp() {
                if(_inAppBilling != null) {
                        _inAppBilling.dispose();
                }
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent intentData) {
                //결제 요청(1000)의 결과만 처리한다.
                if(_inAppBilling != null){
                        // Only results for the request code this helper was built with are
                        // claimed; returning false for others lets AndroidLibMain offer them to
                        // later categories.
                        if (requestCode == ActivityRequestType.BILLING_PURCHASE) {
                                Log.d("DingerLib", String.format("onActivityResult requestCode:%d , resultCode:%d", requestCode, resultCode));
                                Log.d("DingerLib", String.format("onActivityResult data:%s", intentData));
                                // The helper processes the result first. The event below is sent
                                // in addition and includes the intent's text only when an intent
                                // was returned.
                                _inAppBilling.onActivityResult(resultCode, intentData);

                                Map<String, Object> data = new HashMap<String, Object>();
                                data.put("type", "onActivityResult");
                                if(intentData != null)
                                {
                                        data.put("data", intentData.toString());
                                }

                                getPluginInterface().onPluginEvent("billing_in_app_billing_response", data);
                                return true;
                        }
                }

                return false;
        }

        //상품 정보 목록 요청
        public void getProductInfoList(String product_skus) {
                Log.d("DingerLib", product_skus);

                //판매할 itemID를 넣는 부분 "ID1|ID2|ID3" 형식
                String[] product_sku_list=product_skus.split("\\|");
                _inAppBilling.GetProductInfoList(product_sku_list);
        }

        //buyInfo는 "payLoad|sku" 형식
        public void buyProduct(String buyInfo) {
                // Expects exactly a payload and then a SKU. For example, "p1|gem_10" gives payload
                // p1 and SKU gem_10. "p1|gem_10|x" is rejected, and so is "p1|", because split
                // drops trailing empty strings.
                String[] buy_info=buyInfo.split("\\|");
                 if (buy_info.length!=2) {
                        Log.d("DingerLib", String.format("Error BuyProduct invalid args count : %s", buyInfo));
                        getPluginInterface().onDebugLog(String.format("Error BuyProduct invalid args count : %s", buyInfo));
                        return;
                }
                Log.d("DingerLib", String.format("Try BuyProduct sku:%s , PayLoad:%s",buy_info[1],buy_info[0]));
		// The helper is recreated if missing, and the purchase then uses the same connection call
		// as consumption, with the consume flag false and the payload passed through.
		if(_inAppBilling == null) {
                        _inAppBilling = new InAppBilling(this.getPlayerActivity(), this, ActivityRequestType.BILLING_PURCHASE);
                }

		//_inAppBilling startServiceConnection 함수 호출해주고 consume 값도함께 넣어주는 부분
                _inAppBilling.startServiceConnection("inapp", buy_info[0], buy_info[1], false);
        }

        //구매한 상품 소비
        public void consumeProduct(String product_sku) {
                Log.d("DingerLib", String.format("Try ConsumeProduct sku:%s",product_sku));
		if(_inAppBilling == null) {
                        _inAppBilling = new InAppBilling(this.getPlayerActivity(), this, ActivityRequestType.BILLING_PURCHASE);
                }
                // Consumption passes an empty payload and the consume flag true, reusing the same
                // connection call as a purchase.
                _inAppBilling.startServiceConnection("inapp", "", product_sku, true);
        }

        //상품 구매 성공 부분 InAppBilling ====================================================================
        @Override
        public void inAppBillingBuySuccess(String product_sku, String payLoad, String signature, String purchaseData) {
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("type", "inAppBillingBuySuccess");
                data.put("productId", product_sku );
                data.put("payLoad", payLoad);
                data.put("signature", signature);
                data.put("purchaseData", purchaseData);
                // Reported before consuming so Unity gets the purchase data and signature first;
                // any consume outcome reaches Unity later through the other listener callbacks.
                getPluginInterface().onPluginEvent("billing_in_app_billing_response", data);

                //구매가 끝난 상품은 바로 소비시켜 다시 구매할 수 있게 한다.
                consumeProduct(product_sku);
        }

        // Exception
        @Override
        public void inAppBillingItemAlreadyOwned(String product_sku) {
                // Like every callback here, builds a map whose type key names the callback and
                // sends it under the shared event name.
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("type", "inAppBillingItemAlreadyOwned");
                data.put("productId", product_sku );
                getPluginInterface().onPluginEvent("billing_in_app_billing_response", data);
        }

        @Override
        public void inAppBillingCanceled() {
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("type", "inAppBillingCanceled" );
                getPluginInterface().onPluginEvent("billing_in_app_billing_response", data);
        }

        //소비 성공. 같은 이벤트를 받은 다음 유니티 쪽에서 type으로 분기처리를 한다.
        @Override
        public void inAppBillingConsumeSuccess(String product_sku)
        {
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("type", "inAppBillingConsumeSuccess");
                data.put("productId", product_sku );

                getPluginInterface().onPluginEvent("billing_in_app_billing_response", data); //consume success
        }

        @Override
        public void inAppBillingItemNotOwned(String product_sku)
        {
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("type", "inAppBillingItemNotOwned");
                data.put("productId", product_sku );
                getPluginInterface().onPluginEvent("billing_in_app_billing_response", data);
        }

        @Override
        public void inAppBillingFailure(String errorMessage)
        {
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("type", "inAppBillingFailure");
                // The failure text goes under errMsg, unlike the productId key used by the
                // callbacks that carry a SKU.
                data.put("errMsg", errorMessage );
                getPluginInterface().onPluginEvent("billing_in_app_billing_response", data);
        }

        @Override
        public void inAppBillingProductList(String products)
        {
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("type", "inAppBillingProductList");
                // products is passed on as the string the helper produced, without parsing.
                data.put("products", products );
                getPluginInterface().onPluginEvent("billing_in_app_billing_response", data);
        }
}
