/*
 * Static helpers and shared state for reporting a completed referral to a rewards service. The
 * completed method starts a CompletionTask on a new thread. That task fills the static fields
 * (context, merchant id, referrer id, SIM serial, device id) and calls back into these helpers. It
 * uses them to check that the packageName app is installed, check permissions, read the network
 * state and obtain a device identifier. Because the fields are static, each run overwrites the
 * values left by earlier runs.
 */
package com.garnevio.cashtree.agentcpe;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class CashTree
{
	static Context mContext;
	static String packageName = "com.garnevio.cashtree";
	static String referrerAid = "";
	static String merchantId = "";
	static String simSerialNumber = "";
	static String deviceId = "";

	/**
	 * Prefers the id from AdvertisingIdClient. If that lookup throws, the exception is logged and
	 * swallowed, and the code falls back to TelephonyManager.getDeviceId. It takes the same
	 * fallback when the lookup returns null.
	 */
	static String getAdId(Context mContext){
		String myAdId = "";
		AdvertisingIdClient.AdInfo adInfo =null;
		try{
			adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
		}catch (Exception e){
			e.printStackTrace();
			LogUtil.e("AdvertisingIdClient  Exception:"+e.getMessage());
		}

		if (adInfo!=null){
			LogUtil.v("success get google adid  ");
			myAdId = adInfo.getId();
		}else{
			LogUtil.v(" get IMEI  ");
			myAdId = getTelephonyManager(mContext).getDeviceId();
		}
		return myAdId;
	}
	/**
	 * Returns true only for a non-empty name that the package manager resolves. A
	 * NameNotFoundException gives false. The GET_UNINSTALLED_PACKAGES flag also matches packages
	 * that were uninstalled but kept their data.
	 */
	static boolean isAppInstalled(Context mContext,String appPackageName)
	{
		boolean isInstalled = false;

		if (!TextUtils.isEmpty(appPackageName))
		{
			LogUtil.v(appPackageName);
			try
			{
				ApplicationInfo applicationInfo;
				PackageManager packageManager = mContext.getPackageManager();
				applicationInfo = packageManager.getApplicationInfo(appPackageName,
					PackageManager.GET_UNINSTALLED_PACKAGES);
				if (applicationInfo != null)
				{
					isInstalled = true;

				}
			} catch (PackageManager.NameNotFoundException e)
			{
				isInstalled = false;
				LogUtil.e("NameNotFoundException :" + e.getMessage());
			}
		} else
		{
			isInstalled = false;
		}
		return isInstalled;
	}

	static TelephonyManager getTelephonyManager (Context context){
		return  (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * Uses non-short-circuit & so all three checks run, and the result is true only if every one
	 * is granted. It reads the static mContext, which CompletionTask sets, so it must not run
	 * before that.
	 */
	public static boolean checkPermission_GRANTED(){
		return (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE)==PackageManager.PERMISSION_GRANTED)
				&(ActivityCompat.checkSelfPermission(mContext, Manifest.permission.INTERNET)==PackageManager.PERMISSION_GRANTED)
				&(ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_NETWORK_STATE)==PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * Returns at once, and each call runs its work on its own new thread.
	 */
	public static synchronized void completed(Context context,String mid,Boolean debugMode)
	{
		// start thread
		Thread thread = new Thread(new CompletionTask(context,mid,debugMode));
		thread.start();
	}

	//check network
	public static boolean isNetworkConnected(Context context)
	{
		// Returns false for a null context, when the active network is missing or not connected, or on
		// any exception.
		try
		{

			if (context != null)
			{

				ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

				NetworkInfo activeNetworkInfo = connectivityManager
					.getActiveNetworkInfo();

				if (activeNetworkInfo != null)
				{

					return activeNetworkInfo.isConnected();

				}

			}

		} catch (Exception e)
		{
			LogUtil.e("CheckNetWorkState Err :" + e.getMessage());
		}
		return false;
	}

}
