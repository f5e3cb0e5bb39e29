/*
 * Lists the calls Unity can make into the native side, grouped by feature. AndroidLibMain
 * implements each one by forwarding it to the matching category object, and initPlugin must be
 * called first to name the GameObject that receives results.
 */
package com.dorrenor.androidlib;

// unity에서 받은 데이터를 Native program에 보내준다.
interface IUnityPlugin {

        // init
        public void initPlugin(String gameObjectName);

        // device
        public void hideSystemUI();
        public void copyStringToClipboard(String str);
        public void getSystemLanguage();

        // Billing
        public void getProductInfoList(String product_skus);
        /**
         * buyInfo is a single string of the form payload|SKU.
         */
        public void buyProduct(String buyInfo);
        public void consumeProduct(String product_sku);

        // Push
        public void registerPush(String projectID, int targetOS);

        // UI
        public void openPopupMenu(int callbackMsg, String title, String buttonsInJson);
        public void openAlert(int callbackMsg, String title, String message, String buttonYes, String buttonNo, String buttonCancel);

        // Photo
        public void openPhotoLibrary(boolean isCaptureWithCamera);

        //ADN
        public void trackADN(int ADN_Type,String CPA_adnCode,boolean isDebug);
}
