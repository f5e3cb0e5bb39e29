/*
 * Writes a record row with CashTree's current merchantId and the response text, which makes
 * isComplete true for this package. It also clears "shoould_check", so connectivity changes no
 * longer trigger a retry. CashTree.mContext must be set before the response arrives.
 */
package com.garnevio.cashtree.agentcpe;

import android.content.SharedPreferences;

import com.android.volley.Response;

/**
 * The server took the report: records it, so that later calls find it complete, and stops the
 * check that waits for the network.
 */
class PreferenceResponseListener implements Response.Listener<String>
{
	private final SharedPreferences pref;

	PreferenceResponseListener(SharedPreferences pref)
	{
		this.pref = pref;
	}

	@Override
	public void onResponse(String response)
	{
		LogUtil.v("response:" + response);
		CashTreeRecordDB CTDB = new CashTreeRecordDB(CashTree.mContext);
		CTDB.open();
		CTDB.insertComplete(CashTree.merchantId, response);
		CTDB.close();
		pref.edit().putBoolean("shoould_check", false).commit();
	}
}
