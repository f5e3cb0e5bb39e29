/*
 * Turns connectivity broadcasts into connection state events: on each connectivity action it reads
 * the active network, maps it to none, wifi or mobile, and sends a change event only when the
 * network type differs from the last one seen.
 */
package com.dorrenor.androidlib.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorrenor.androidlib.IUnityPluginEvent;
import com.dorrenor.androidlib.common.PluginEventType;

import java.util.HashMap;

public class NetworkStateBroadcastReceiver extends BroadcastReceiver {
	private static final int NO_CONNECTION_TYPE = -1;	
	/**
	 * Matches no real network type, so the first broadcast always sends an event.
	 */
	private static final int INIT = -2;

	private IUnityPluginEvent _pluginInterface;
	private int _lastType = INIT;

	public NetworkStateBroadcastReceiver(IUnityPluginEvent pluginInterface) {		
		_pluginInterface = pluginInterface;
	}

	private void onConnectivityAction(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);	
		int connType = NO_CONNECTION_TYPE;

		// Without a connectivity service the state is treated as no connection.
		if (cm != null) {
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();

			if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED)
				connType = networkInfo.getType();
			else
				connType = NO_CONNECTION_TYPE;
		}

    	//网络连接类型改变才发送
		if (_lastType != connType) {
			// Example: wifi, then mobile data, then mobile data again sends wifi and then mobile;
			// the third broadcast matches _lastType and sends nothing.
			if (connType == NO_CONNECTION_TYPE) 
				notifyChangeConnState("none");
			else if (connType == ConnectivityManager.TYPE_WIFI) {		
				notifyChangeConnState("wifi");
			}
			else {
				notifyChangeConnState("mobile");
			}

			_lastType = connType;
		}
	}

	private void notifyChangeConnState(String type) {
		HashMap<String, Object> message = new HashMap<String, Object>();
		message.put("type", type);
		_pluginInterface.onPluginEvent(PluginEventType.DeviceChangeConnState, message);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
			onConnectivityAction(context, intent);
	}
}
