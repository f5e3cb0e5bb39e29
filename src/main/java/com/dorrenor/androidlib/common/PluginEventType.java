/*
 * Names the event strings that the library's features pass as the first argument of onPluginEvent,
 * one constant per event, grouped by the feature that sends it.
 */
package com.dorrenor.androidlib.common;

/**
 * 
 * Plugin event type 插件事件
 * 
 */

public class PluginEventType {
	//billing
	public final static String BillingInAppBillingResponse = "billing_in_app_billing_response";

	//device
	public final static String DeviceChangeConnState = "device_change_conn_state";
	/**
	 * Sent by Device.getSystemLanguage with the language, country and script keys.
	 */
	public final static String DeviceGetSystemLanguage = "device_get_system_language";
	public final static String DeviceUpdateWifiStrength = "device_update_wifi_strength";
	
	//main
	public final static String MainDeepLinkResponse = "main_deeplink_response";

	//push
	public final static String PushRegisterResponse = "push_register_response";//註冊後的事件

	//ui
	public final static String UISelectAlert = "ui_select_alert";//ui的提示事件

    //photo
    public final static String PhotoSelectPhoto = "photo_select_photo";//相冊選取

}
