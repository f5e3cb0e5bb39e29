/*
 * Gates verbose and info logging on the static isDebug flag, which starts false and is shared by
 * every caller in the process.
 */
package com.garnevio.cashtree.agentcpe;

import android.util.Log;

/**
 * Logs under the tag "CashTree". Verbose and info lines show only in debug mode; errors always.
 */
class LogUtil
{
	static final String TAG = "CashTree";
	static boolean isDebug = false;

	static void v(String msg)
	{
		if (isDebug) Log.v(TAG, msg);
	}

	static void i(String msg)
	{
		if (isDebug) Log.i(TAG, msg);
	}

	static void e(String msg)
	{
		Log.e(TAG, msg);
	}
}
