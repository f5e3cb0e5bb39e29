/*
 * Fetches the advertising id by binding to the Google Play services identifier service and making
 * one raw binder call, with no client library. getAdvertisingIdInfo blocks the calling thread for
 * up to ten seconds while it waits for the connection callback. That callback is delivered on the
 * main thread, so calling this from the main thread can only end in the timeout.
 */
package com.garnevio.cashtree.agentcpe;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Reads the advertising id from Google Play services' advertising-id service by binding to it. Runs
 * off the main thread; throws when the service can't be reached.
 */
class AdvertisingIdClient
{
	private static final String GMS_PACKAGE = "com.google.android.gms";

	static final class AdInfo
	{
		private final String id;

		AdInfo(String id)
		{
			this.id = id;
		}

		String getId()
		{
			return id;
		}
	}

	static AdInfo getAdvertisingIdInfo(Context context) throws Exception
	{
		// The queue has capacity one and is filled with offer, not put, so a second connect
		// callback can never block the thread that delivers it.
		final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<IBinder>(1);
		ServiceConnection connection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				if (service != null) binders.offer(service);
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
			}
		};
		Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage(GMS_PACKAGE);
		// Resolving the service first gives a clear error when it is absent, instead of a bind
		// that never connects.
		if (context.getPackageManager().resolveService(intent, 0) == null)
		{
			throw new IOException("Google Play services' advertising id service not found");
		}
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE))
		{
			throw new IOException("Google Play services connection failed");
		}
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try
		{
			// Waits for onServiceConnected on the main thread. A timeout becomes an IOException,
			// and the finally block still unbinds.
			IBinder binder = binders.poll(10, TimeUnit.SECONDS);
			if (binder == null) throw new IOException("Google Play services did not connect");
			data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
			binder.transact(1, data, reply, 0);
			// readException rethrows any exception the service wrote into the reply, before the
			// string is read.
			reply.readException();
			return new AdInfo(reply.readString());
		} finally
		{
			// Runs on every path after a successful bind, timeout and failed transaction included.
			// The earlier throws come before bindService, so nothing is unbound there.
			data.recycle();
			reply.recycle();
			context.unbindService(connection);
		}
	}
}
