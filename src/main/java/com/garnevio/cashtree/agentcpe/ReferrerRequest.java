/*
 * Volley calls getParams when it builds the form-encoded POST body. The values are therefore read
 * from CashTree's static fields when the request is sent, not when it is created.
 */
package com.garnevio.cashtree.agentcpe;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * POSTs the report to the CashTree server: sim serial, device id, referrer aid and merchant id.
 */
class ReferrerRequest extends StringRequest
{
	ReferrerRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener)
	{
		super(Method.POST, url, listener, errorListener);
	}

	@Override
	protected Map<String, String> getParams()
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put("simid", CashTree.simSerialNumber);
		params.put("deviceid", CashTree.deviceId);
		params.put("aid", CashTree.referrerAid);
		params.put("mid", CashTree.merchantId);
		return params;
	}
}
