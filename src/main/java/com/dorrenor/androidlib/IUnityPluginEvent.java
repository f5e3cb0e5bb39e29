package com.dorrenor.androidlib;

import java.util.Map;

//Unity Plugin event
public interface IUnityPluginEvent {
        Map<String, Object> parseJsonToMap(String json);//json to Map
        String parseMapToJson(Map<String, Object> data);//Map to Json
        void onDebugLog(String log);//디버깅하는 로직
        /**
         * data reaches Unity as a nested JSON string under "data".
         */
        void onPluginEvent(String eventType, Map<String, Object> data); //유니티이벤트 클래스 타입과 데이터를 전달해주는 부분
}
