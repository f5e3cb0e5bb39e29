/*
 * Checks that Google Play services is installed, then registers with GCM on a background thread
 * and delivers the registration id to IGcmListener on the UI thread. OnLog gets progress and
 * errors from both threads.
 */
package com.dorrenor.androidlib.push;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Registers with Google Cloud Messaging for its owner and hands the registration id back through
 * IGcmListener. Registration needs Google Play services on the device.
 */
public class Gcm {
	private Activity _activity;
	private IGcmListener _listener;

	public Gcm(Activity activity, IGcmListener listener) {
		_activity = activity;
		_listener = listener;
	}

	//Google Play services 가 설치되어 있는지 확인한다.
	public boolean checkPlayServices() {
		try {
			// Presence alone decides: getPackageInfo throws NameNotFoundException when the package
			// is not installed.
			_activity.getPackageManager().getPackageInfo("com.google.android.gms", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			_listener.OnLog("No valid Google Play Services APK found.");
			return false;
		}
	}

	//등록은 UI 쓰레드 밖에서 하고, 결과는 UI 쓰레드에서 전달한다.
	public void registerByUnity(final String senderId) {
		if (!checkPlayServices()) {
			return;
		}
		// register blocks on the network, so each call starts a new thread. An IOException is only
		// logged, so OnRegisteredGCM is never called when registration fails.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final String regid = GoogleCloudMessaging.getInstance(_activity).register(senderId);
					// Unlike OnRegisteredGCM, this OnLog call runs on the background thread.
					_listener.OnLog("Device registered, registration ID=" + regid);
					_activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							_listener.OnRegisteredGCM(regid);
						}
					});
				} catch (IOException e) {
					_listener.OnLog("Error :" + e.getMessage());
				}
			}
		}).start();
	}
}
