/*
 * Hosts the Unity player and acts as the single native entry point: calls from Unity are forwarded
 * to one of six feature objects (device, push, billing, UI, photo, ad tracking), and results go
 * back through onPluginEvent as JSON sent to a named Unity GameObject. The feature objects are
 * built in onCreate and kept in a list in registration order, which every activity lifecycle
 * callback walks in order. initPlugin must come after onCreate, because it iterates that list and
 * stores the GameObject name without which nothing reaches Unity. Deep-link URIs from the launch
 * intent or from later intents become a main_deeplink_response event.
 */
package com.dorrenor.androidlib;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import com.dorrenor.androidlib.adn.ADN;
import com.dorrenor.androidlib.billing.Billing;
import com.dorrenor.androidlib.common.JsonHelper;
import com.dorrenor.androidlib.device.Device;
import com.dorrenor.androidlib.photo.Photo;
import com.dorrenor.androidlib.push.Push;
import com.dorrenor.androidlib.ui.UI;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

//IUnityPlguin 외부에 Unity에서 사용할 함수들을 정의한다.
//IUnityPlguinEvent  Unity에서 데이터를 Parsing하는 함수와, Unity에 전달하는 로직을 모아둔다.
//categories_libs Main(this)를 참조하므로, 이 구조는 유지시킨다. Unity를 감싼 Android Native 부분으로 활용된다.
public class AndroidLibMain extends UnityPlayerActivity implements IUnityPlugin, IUnityPluginEvent{
        //Unity Activity 상속받음

        private String _interfaceGameObjName = null;
        /**
         * These hold the same objects that are registered in _categoryList, so the forwarding
         * methods can call feature-specific methods without a lookup; they stay null until
         * CreateLibs runs from onCreate.
         */
        private Device _device = null;//디바이스
        private Push _push = null;//푸시
        private Billing _billing = null; //결재
        private UI _ui = null;//UI
        private Photo _photo = null;//사진
        private ADN _adn = null;//광고 네트워크 트래킹

        /**
         * Pairs of category ID and feature object, in registration order. That order decides which
         * category sees lifecycle calls first, and which one claims an activity or permission
         * result when several could.
         */
        private ArrayList<Pair<Integer, ICategory>> _categoryList = null; //사용할 카테고리

        //Unity에서 호출하여 연결이 되는 부분.
        @Override
        public void initPlugin(String interfaceGameObjName) {
                // Set before the category init loop so any event a category raises from onInit
                // already has a Unity target; while this is null, onDebugLog and onPluginEvent
                // send nothing.
                _interfaceGameObjName = interfaceGameObjName;
                //각 카테고리의 onInit 함수를 호출한다.
                for(int i=0; i<_categoryList.size(); i++) {
                        Pair<Integer, ICategory> kv = _categoryList.get(i);
                        ICategory child = kv.second;
                        child.onInit();
                }
                // The launch intent's URI is checked here rather than in onCreate because only now
                // is the GameObject name known; an event raised earlier would be dropped by
                // onPluginEvent.
                Intent intent = getIntent();
                Uri data = intent.getData();
                if (data != null) {
                        NotifyDeepLinkQuery(data);
                }
        }
        /**
         * Builds the six feature objects, passing this activity to each as both host and event
         * sink, and registers them. It is called from onCreate before any category callback runs.
         */
        public void CreateLibs(){
                _device = new Device(this, this);//디바이스 생성
                _push = new Push(this, this);//푸시생성
                _billing = new Billing(this, this); //결재 생성
                _ui = new UI(this, this);//UI 생성
                _photo = new Photo(this, this);
                _adn = new ADN(this, this);
                _categoryList = new ArrayList();

                //ID, 객체(ex. UI) 쌍으로 등록한다.
                _categoryList.add(new Pair(_device.getCategoryID(), _device));//기본
                _categoryList.add(new Pair(_push.getCategoryID(), _push));//푸시
                _categoryList.add(new Pair(_billing.getCategoryID(), _billing));//결재
                _categoryList.add(new Pair(_ui.getCategoryID(), _ui));//UI
                _categoryList.add(new Pair(_photo.getCategoryID(), _photo));
                _categoryList.add(new Pair(_adn.getCategoryID(), _adn));
        }

        //CategoryID가 일치하는 카테고리를 찾는다. 없으면 null
        public ICategory getCategory(int categoryID){
                // Linear search that returns the first registered category whose ID equals
                // categoryID, or null if none matches; if two categories reported the same ID, the
                // later one could never be returned.
                ICategory category = null;

                for(int i=0; i<_categoryList.size(); i++) {
                        Pair<Integer, ICategory> kv = _categoryList.get(i);
                        // kv.first is an Integer, so this comparison unboxes it and compares by
                        // value, not by reference.
                        if( kv.first == categoryID){
                                category = kv.second;
                                break;
                        }
                }

                return category;
        }

        //Unity에서 호출한 함수를 각 카테고리로 전달하는 함수들
        public void hideSystemUI() {
		        // The forwarding methods rely on onCreate having already created the feature
		        // objects; if called earlier, the fields are still null.
		        _device.hideSystemUI();
        }

        public void copyStringToClipboard(final String str)
        {
		        _device.copyStringToClipboard(str);
        }

        public void getSystemLanguage() {
               _device.getSystemLanguage();
        }

        // billing=======================================================================================================
        public void getProductInfoList(String product_skus){
                _billing.getProductInfoList(product_skus);
        }

        public void buyProduct(String buyInfo) {
                _billing.buyProduct(buyInfo);
        }

        //인앱 아이템 재소비를 가능하게 하는 함수
        public void consumeProduct(String product_sku) {
                _billing.consumeProduct(product_sku);
        }

        // push========================================================================================================
        public void registerPush(String projectID, int targetOS) {
                _push.registerPush(projectID, targetOS);
        }

        // UI==========================================================================================================
        public void openPopupMenu(int callbackMsg, String title, String buttonsInJson) {
                _ui.openPopupMenu(callbackMsg, title, buttonsInJson);
        }

        public void openAlert(int callbackMsg, String title, String message, String buttonYes, String buttonNo, String buttonCancel) {
               _ui.openAlert(callbackMsg, title, message, buttonYes, buttonNo, buttonCancel);
        }

        //Photo ==================================================================================================
        public void openPhotoLibrary(boolean isCaptureWithCamera) {
                _photo.openPhotoLibrary(isCaptureWithCamera);
        }

        //ADN ====================================================================================================
        public void trackADN(int type, String trackingID, boolean isDebug) {
                _adn.trackADN(type, trackingID, isDebug);
        }

        // UnityActivity's event============================================================================
        //OnCreate Override 함수
        //각 카테고리마다, Override된 함수 실행되게 함.
        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // CreateLibs must run after super.onCreate and before the loop, because the loop
                // reads the list that CreateLibs fills.
                CreateLibs();

                for(int i=0; i<_categoryList.size(); i++){
                        Pair<Integer, ICategory> kv = _categoryList.get(i);
                        ICategory child = kv.second;
                        child.onCreate();
                }
        }

        @Override
        public void onResume() {
                super.onResume();

                for(int i=0; i<_categoryList.size(); i++){
                        Pair<Integer, ICategory> kv = _categoryList.get(i);
                        ICategory child = kv.second;
                        child.onResume();
                }
        }

        @Override
        public void onPause() {
                super.onPause();

                for(int i=0; i<_categoryList.size(); i++){
                        Pair<Integer, ICategory> kv = _categoryList.get(i);
                        ICategory child = kv.second;
                        child.onPause();
                }
        }

        //END, Back Pressed, Finish Activity 호출때
        //각각의 카테고리중 onDestroy 함수를 구현한 부분
        //해당 부분에서 작업처리한다.
        @Override
        public void onDestroy() {
                // Categories are torn down before super.onDestroy, which reverses the order used
                // in onCreate, where super runs first and the categories follow.
                for(int i=0; i<_categoryList.size(); i++){
                        Pair<Integer, ICategory> kv = _categoryList.get(i);
                        ICategory child = kv.second;
                        child.onDestroy();
                }
                super.onDestroy();
        }

        //창 포커스 변경을 각 카테고리 함수에 전달해줌
        @Override
        public void onWindowFocusChanged (boolean hasFocus){
                super.onWindowFocusChanged(hasFocus);
                for(int i=0; i<_categoryList.size(); i++){
                        Pair<Integer, ICategory> kv = _categoryList.get(i);
                        ICategory child = kv.second;
                        child.onWindowFocusChanged(hasFocus);
                }
        }

        //각각 ICategory를 상속받은 클래스별로 onActivityResult 호출
        //처리한 카테고리가 있으면 중단한다.
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
                super.onActivityResult(requestCode, resultCode, data);

                // Stops at the first category that returns true, so one category at most handles a
                // result. For example, Billing claims only its purchase request code and returns
                // false for the rest, so later categories still see them.
                for(int i=0; i<_categoryList.size(); i++){
                        Pair<Integer, ICategory> kv = _categoryList.get(i);
                        ICategory child = kv.second;
                        if(child.onActivityResult(requestCode, resultCode, data)){
                                break;
                        }
                }
        }

        //권한 체크 Override 함수 오버라이드된 권한체크 부분
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
        {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                // Uses the same first-claim-wins dispatch as onActivityResult: a permission result
                // goes to categories in registration order until one of them returns true.
                for(int i=0; i<_categoryList.size(); i++){
                        Pair<Integer, ICategory> kv = _categoryList.get(i);
                        ICategory child = kv.second;
                        if(child.onRequestPermissionsResult(requestCode, permissions, grantResults)){
                                break;
                        }
                }
        }

        // IUnityPluginEvent============================================================================
        //Json 문자열을 Map으로 변환
        @Override
        public Map<String, Object> parseJsonToMap(String json) {
                // Returns null when the string is not valid JSON; the exception is only printed,
                // so callers must handle a null map.
                Map<String, Object> map = null;
                try {
                        JSONObject obj = new JSONObject(json);
                        map = JsonHelper.toMap(obj);
                } catch (JSONException e) {
                        e.printStackTrace();
                }
                return map;
        }

        //Map을 Json 문자열로 변환
        @Override
        public String parseMapToJson(Map<String, Object> data) {
                // Returns null if the conversion throws JSONException; onPluginEvent would then
                // put null into its outer map.
                String json = null;
                try {
                        json = JsonHelper.toJSON(data).toString();
                } catch (JSONException e) {
                        e.printStackTrace();
                }
                return json;
        }

        //Unity에 디버그 로그 전달
        @Override
        public void onDebugLog(String log) {
                // Messages are dropped silently until initPlugin has supplied the GameObject name.
                if(_interfaceGameObjName != null) {
                        //Unity 내부에 기본적으로 있는 API로써 call Event
                        //전달하면서 데이터를 주입한다.
                        UnityPlayer.UnitySendMessage(_interfaceGameObjName, "OnDebugLog", log);
                }
        }

        //Unity에 Data를 전달하는 함수(Override)
        @Override
        public void onPluginEvent(String eventType, Map<String, Object> data) {
                try {
                        // Throwing here sends the missing-name case into the catch block, whose
                        // onDebugLog call also sends nothing while the name is null, so the event
                        // is discarded.
                        if(_interfaceGameObjName == null) {
                                throw new Exception("_interfaceGameObjName is null");
                        }
                        Map<String, Object> resultMap = new HashMap<String, Object> ();

                        resultMap.put("type", eventType); //이벤트 type
                        // The payload is serialized on its own and stored as a string, so Unity
                        // receives an outer JSON object whose data field is itself JSON text. For
                        // example, an event "x" with {a:1} arrives with type "x" and data holding
                        // the text of {a:1}, and Unity must parse it a second time.
                        resultMap.put("data", parseMapToJson(data)); // Map타입 Json파싱

                        //Unity 쪽에 전달 부분
                        UnityPlayer.UnitySendMessage(_interfaceGameObjName, "OnEventCallback", parseMapToJson(resultMap));
                        Log.d("DingerLib", String.format("OnPluginEvent: eventType(%s), data(%s)", eventType, data.toString()));
                }
                catch (Exception error) {
                        // Any exception, including the missing GameObject name or one thrown while
                        // serializing or sending, is reported to Unity as a debug log instead of
                        // reaching the caller.
                        onDebugLog(error.getMessage());
                }
        }

        //딥링크와 관련한 부분 안드로이드 && Unity
        @Override
        protected void onNewIntent(Intent intent) {
                super.onNewIntent(intent);
                // Handles a deep link delivered while the activity already exists; the getIntent
                // check in initPlugin does not see it.
                Uri data = intent.getData();
                if (data != null) {
                        NotifyDeepLinkQuery(data);
                }
        }

        private void NotifyDeepLinkQuery(Uri data) {
                // Uri.EMPTY is excluded so that a blank URI does not produce an event made only of
                // empty strings.
                if (data != null && !Uri.EMPTY.equals(data) ) {
                        Map<String, Object> map = new HashMap<String, Object>();
                        // Each missing part is replaced by an empty string, so Unity always
                        // receives all five keys.
                        String strScheme = data.getScheme() == null ? "" : data.getScheme();
                        String strHost = data.getHost() == null ? "" : data.getHost();
                        String strQuery = data.getQuery() == null ? "" : data.getQuery();
                        String strFragment = data.getFragment() == null ? "" : data.getFragment();
                        String strSource = "";
                        map.put("scheme", strScheme);
                        map.put("host", strHost);
                        map.put("query", strQuery);
                        map.put("fragment", strFragment);
                        map.put("source", strSource);
                        onPluginEvent("main_deeplink_response", map);
                }
        }

}
