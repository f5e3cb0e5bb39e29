/*
 * Runs the referral completion off the calling thread. It stores the merchant id and context in
 * CashTree's statics, reads the referrer id from the "ReferrerCatcher" preferences and records
 * this call there. A single request is sent only when several gates pass. The referrer and
 * merchant ids must be present and the packageName app must be installed. The record database must
 * not be marked complete, permissions must be granted on API 23+, and the SIM serial and device id
 * must be non-empty. When the ids are missing and the network is down, a flag is stored so the
 * check can run again later.
 */
package com.garnevio.cashtree.agentcpe;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.Build;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

final class CompletionTask implements Runnable
{

	private final Context context;
	private final String mid;
	private final Boolean debugMode;

	CompletionTask(Context context,String mid,Boolean debugMode)
	{
		this.context = context;
		this.mid = mid;
		this.debugMode = debugMode;

	}

	public final void run()
	{
		try {

			//get mid
			CashTree.merchantId = mid;
			// A null context keeps the previous CashTree.mContext. If none was ever set, the next
			// line throws a NullPointerException, which the SQLException handler does not catch.
			if(this.context!=null) CashTree.mContext = this.context;

			//preferences
			SharedPreferences pref = CashTree.mContext.getSharedPreferences("ReferrerCatcher", Context.MODE_MULTI_PROCESS);
			// Yields "" when the key is absent, and that empty value sends the flow to the
			// missing-parameter branch below.
			CashTree.referrerAid = pref.getString("ReferrerCatcher", "");

			// commit writes synchronously, which blocks only this background thread. The flags
			// record the debug mode, the mid and that completed was called.
			SharedPreferences.Editor prefEdit = pref.edit();
			prefEdit.putBoolean("log",this.debugMode);
			prefEdit.putString("mid",CashTree.merchantId);
			prefEdit.putBoolean("completed_called",true);
			prefEdit.commit();

			LogUtil.isDebug = this.debugMode;

			if (!TextUtils.isEmpty(CashTree.referrerAid)&&!TextUtils.isEmpty(CashTree.merchantId)) {

				CashTreeRecordDB CTDB = new CashTreeRecordDB(CashTree.mContext);
				CTDB.open();

				String apiUrl = "https://api.rewards.example/ext/ecmp";
				// Debug mode switches to the development endpoint.
				if (LogUtil.isDebug) apiUrl = "http://dev.api.rewards.example:81/ext/ecmp";

				if (CashTree.isAppInstalled(CashTree.mContext,CashTree.packageName))
				{
					// isComplete returning true means this referral was already reported. Each
					// branch closes the database before continuing.
					if (!CTDB.isComplete())
					{
						CTDB.showDB();
						CTDB.close();
						// Runtime permissions apply only from API 23, so older devices skip the
						// grant check.
						if (Build.VERSION.SDK_INT >= 23&&!CashTree.checkPermission_GRANTED()){
							LogUtil.v("you did't register permission");
						}else{
							CashTree.simSerialNumber = CashTree.getTelephonyManager(CashTree.mContext).getSimSerialNumber();
							CashTree.deviceId = CashTree.getAdId(CashTree.mContext);
							LogUtil.v("simid:"+CashTree.simSerialNumber+"    im"+CashTree.deviceId+"     myaid"
									+CashTree.referrerAid+"  mid:"+CashTree.merchantId);
							if (!TextUtils.isEmpty(CashTree.simSerialNumber)&&!TextUtils.isEmpty(CashTree.deviceId)&&!CashTree.referrerAid.isEmpty()){
								// The response and error listeners get the same preferences so
								// they can record the outcome there.
								StringRequest strReq = new ReferrerRequest(apiUrl, new PreferenceResponseListener(pref), new PreferenceErrorListener(pref,debugMode));
								// 20000 ms timeout with 0 retries, so the backoff multiplier never
								// applies.
								strReq.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 2500.0F));
								// The queue serves this one request, so it stops with its threads
								// once the request has finished.
								final RequestQueue queue = Volley.newRequestQueue(CashTree.mContext);
								queue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<String>() {
									public void onRequestFinished(Request<String> request) { queue.stop(); }
								});
								queue.add(strReq);
							}else{
								LogUtil.e("abnromal data,simid:"+CashTree.simSerialNumber+"\n im:"+CashTree.deviceId+"\n referrer aid(maybe should wait):"+CashTree.referrerAid+"\n mid:"+CashTree.merchantId);
							}
						}

					} else
					{
						CTDB.showDB();
						CTDB.close();
						LogUtil.e("already participated ");
					}
				} else
				{
					CTDB.close();
					LogUtil.e("CashTree app not found ");

				}
			} else{
				LogUtil.e("can't find param:aid or marchant_id");
				//if no network connected,use shared preference check again when ceonnected
				if (!CashTree.isNetworkConnected(CashTree.mContext)){
					LogUtil.e("newwork disconnect ,will try when network connected");
					SharedPreferences.Editor prefEdit1 = pref.edit();
					// Any reader of this flag must match the key exactly as spelled,
					// "shoould_check".
					prefEdit1.putBoolean("shoould_check",true);
					prefEdit1.putBoolean("log",this.debugMode);
					prefEdit1.putString("mid",CashTree.merchantId);
					prefEdit1.commit();
				}else LogUtil.e("can't find param finaly.");
			}
			LogUtil.i("start try");
		}catch (SQLException sqlex) {
			sqlex.printStackTrace();

		}
	}
}
