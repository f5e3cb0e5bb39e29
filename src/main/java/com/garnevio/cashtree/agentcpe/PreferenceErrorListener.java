/*
 * Sets "shoould_check" so that ReferrerCatcher retries when connectivity returns, and stores the
 * debug flag under "log" for that retry. commit writes synchronously on the calling thread.
 */
package com.garnevio.cashtree.agentcpe;

import android.content.SharedPreferences;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * The report failed: logs why and leaves it incomplete, to be tried again when the network returns.
 */
class PreferenceErrorListener implements Response.ErrorListener
{
	private final SharedPreferences pref;
	private final Boolean debugMode;

	PreferenceErrorListener(SharedPreferences pref, Boolean debugMode)
	{
		this.pref = pref;
		this.debugMode = debugMode;
	}

	@Override
	public void onErrorResponse(VolleyError error)
	{
		LogUtil.e("report failed:" + error);
		pref.edit().putBoolean("shoould_check", true).putBoolean("log", debugMode).commit();
	}
}
