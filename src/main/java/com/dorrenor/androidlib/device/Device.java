/*
 * Exposes device features to the plugin interface: connectivity change events, immersive
 * full-screen mode, clipboard copy and system locale reporting. onInit registers a connectivity
 * receiver and onDestroy unregisters it through cleanUp. hideSystemUI sets _hideFlag and applies
 * the immersive flags, and onWindowFocusChanged applies the same flags again whenever focus
 * returns while that flag is set. Results go back as plugin events whose payloads are built in
 * HashMaps.
 */
package com.dorrenor.androidlib.device;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.view.View;

import com.dorrenor.androidlib.AndroidLibMain;
import com.dorrenor.androidlib.ICategory;
import com.dorrenor.androidlib.IUnityPluginEvent;
import com.dorrenor.androidlib.common.PluginEventType;

import java.util.HashMap;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class Device extends ICategory {

	/**
	 * Window decor view whose system UI flags are set by hideSystemUI and onWindowFocusChanged.
	 */
	private View _view = null;
	/**
	 * Set once hideSystemUI applies immersive mode and never cleared in this class, so every later
	 * focus gain applies the flags again.
	 */
	private boolean _hideFlag = false;
	private NetworkStateBroadcastReceiver _connActivityReceiver = null;
	/**
	 * Captured at construction and compared with 19, the first API level that has the immersive
	 * sticky flag.
	 */
	private int _apiVersion = Build.VERSION.SDK_INT;

	public Device (AndroidLibMain unityPlayerActivity, IUnityPluginEvent unityPluginEvent) 
	{
		super(unityPlayerActivity, unityPluginEvent);
		_view = unityPlayerActivity.getWindow().getDecorView();
	}

	@Override
	public void onInit() {	
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

		// The receiver keeps the plugin interface so it can send connection change events by
		// itself.
		_connActivityReceiver = new NetworkStateBroadcastReceiver(getPluginInterface());
		getPlayerActivity().registerReceiver(_connActivityReceiver, intentFilter);
	}

	@Override
	public void onDestroy() {
		cleanUp();
	}

	private void cleanUp() {
		// Null when onInit never ran, so destroying before init skips unregistering.
		if (_connActivityReceiver != null) {
			getPlayerActivity().unregisterReceiver(_connActivityReceiver);
		}
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Applies immersive mode again only after a successful hideSystemUI call, when the window
		// gets focus back.
		if (hasFocus && _hideFlag) {
			//API版本>=19(4.4KitKat)才开放此函式			
			if (_apiVersion >= 19){
				final Runnable runnable = new Runnable() {		
					@Override
					public void run() {
						// The worker thread only posts to the UI thread, where the view flags have
						// to be changed.
						getPlayerActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								_view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
										| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
										| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
										| View.SYSTEM_UI_FLAG_FULLSCREEN
										| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
										| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
							}


						});

					}
				};

				new Thread(runnable).start();	
			}
		}
	}

	/**
	 * Callable from any thread; the clipboard write is posted to the UI thread, and a missing
	 * clipboard service skips it without a report.
	 */
	public void copyStringToClipboard(final String text) {
		getPlayerActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final ClipboardManager clipboard = (ClipboardManager)getPlayerActivity().getSystemService(Context.CLIPBOARD_SERVICE);  
				if (clipboard != null) {
					final ClipData myClip = ClipData.newPlainText("label", text);  
			         clipboard.setPrimaryClip(myClip);
				}
			}
		});
	}

	public void getSystemLanguage() {

		HashMap<String, Object> message = new HashMap<String, Object>();

		// Example: a device set to Traditional Chinese in Taiwan yields language zh and country
		// TW.
		message.put("language", Locale.getDefault().getLanguage());
		message.put("country", Locale.getDefault().getCountry());
		// Locale.getScript exists only from API 21; older devices throw an Error such as
		// NoSuchMethodError, and script is then sent as an empty string.
		try {
			//語系版本差別 不一定會有Script 會有Error
			String sc = Locale.getDefault().getScript();
			message.put("script", sc);
		} catch (Error e) {
			message.put("script", "");	
		}

		getPluginInterface().onPluginEvent(PluginEventType.DeviceGetSystemLanguage, message);
	}

	public void hideSystemUI() {
		//已經隱藏過就不再處理
		if (!_hideFlag) {

			// Below API 19 the flag stays false, so each call logs the failure again; at 19 or
			// above the flag is set first, so repeated calls do nothing.
			if (_apiVersion < 19)
				getPluginInterface().onDebugLog(String.format("hideSystemUI failed by apiVersion - %d", _apiVersion));
			else {

				_hideFlag = true;

				final Runnable runnable = new Runnable() {		
					@Override
					public void run() {
						getPlayerActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								_view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
										| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
										| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
										| View.SYSTEM_UI_FLAG_FULLSCREEN
										| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
										| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
							}


						});

					}
				};

				new Thread(runnable).start();
			}
		}
	}
}
