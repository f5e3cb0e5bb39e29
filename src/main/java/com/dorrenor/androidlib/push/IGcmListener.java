/*
 * Two callbacks for reporting log lines and a newly registered id.
 */
package com.dorrenor.androidlib.push;

interface IGcmListener {
	abstract void OnLog(String log);
	abstract void OnRegisteredGCM(String regid);
}
