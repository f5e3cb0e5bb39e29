/*
 * Handles the install-referrer and connectivity broadcasts using the "ReferrerCatcher"
 * preferences. Those preferences hold the aid under the file's own name, plus "completed_called",
 * "shoould_check", "mid" and "log", and the reporting code reads and writes them too. Both paths
 * end in CashTree.completed.
 */
package com.garnevio.cashtree.agentcpe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Stores the install referrer's aid where CompletionTask reads it, and runs the report again with
 * the stored "mid" and "log" once the referrer arrives after completed was called, or once the
 * network returns after CompletionTask asked for it ("shoould_check").
 */
public class ReferrerCatcher extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		SharedPreferences pref = context.getSharedPreferences("ReferrerCatcher", Context.MODE_MULTI_PROCESS);
		if ("com.android.vending.INSTALL_REFERRER".equals(intent.getAction()))
		{
			String referrer = intent.getStringExtra("referrer");
			// Prefixing "?" lets Uri parse the raw referrer as a query string: "aid=abc&x=1" gives
			// aid "abc". A missing referrer or an empty aid stores nothing.
			String aid = referrer == null ? null : Uri.parse("?" + referrer).getQueryParameter("aid");
			if (TextUtils.isEmpty(aid)) return;
			pref.edit().putString("ReferrerCatcher", aid).commit();
			if (pref.getBoolean("completed_called", false)) runAgain(context, pref);
		} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())
				&& pref.getBoolean("shoould_check", false) && CashTree.isNetworkConnected(context))
		{
			// The flag is cleared before the retry so that repeated connectivity broadcasts don't
			// start several reports. A failing retry sets it again through
			// PreferenceErrorListener.
			pref.edit().putBoolean("shoould_check", false).commit();
			runAgain(context, pref);
		}
	}

	private static void runAgain(Context context, SharedPreferences pref)
	{
		// Passes the application context because the receiver's context doesn't outlive onReceive.
		// A missing mid becomes the empty string.
		CashTree.completed(context.getApplicationContext(), pref.getString("mid", ""), pref.getBoolean("log", false));
	}
}
