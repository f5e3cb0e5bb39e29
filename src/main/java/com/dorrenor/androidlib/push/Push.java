/*
 * Bridges push registration to the plugin interface: the constructor creates a Gcm helper with
 * this object as its listener, registerPush passes the sender id to it, and each onResume calls
 * its checkPlayServices.
 */
package com.dorrenor.androidlib.push;

import android.util.Log;

import com.dorrenor.androidlib.AndroidLibMain;
import com.dorrenor.androidlib.ICategory;
import com.dorrenor.androidlib.IUnityPluginEvent;
import com.dorrenor.androidlib.common.PluginEventType;

import java.util.HashMap;

public class Push extends ICategory implements IGcmListener {
	
	private Gcm _gcm;
	
	public Push (AndroidLibMain unityPlayerActivity, IUnityPluginEvent unityPluginEvent) {
		super(unityPlayerActivity, unityPluginEvent);
		
		_gcm = new Gcm(unityPlayerActivity, this);
	}
	
	public void registerPush(String senderId, int targetOS) {
		_gcm.registerByUnity(senderId);
	}
	
	@Override
	public void onResume() {
		_gcm.checkPlayServices();
	}
	
	@Override
	public void onPause() {}
	
	@Override
	public void onDestroy() {}
	
	@Override
	public void onWindowFocusChanged(boolean isFocused) {}
	
	//========== IGcmListener implemented ==========
	@Override
	public void OnLog(String log) {
		// Log lines go to logcat under the same tag as CommonConst.Tag.
		Log.i("DingerLib", log);
	}

	@Override
	public void OnRegisteredGCM(String regid) {
		// The registration id is sent as a push register event under the key regid.
		HashMap<String, Object> message = new HashMap<String, Object>();
		message.put("regid", regid);
		
		getPluginInterface().onPluginEvent(PluginEventType.PushRegisterResponse, message);
	}
}
