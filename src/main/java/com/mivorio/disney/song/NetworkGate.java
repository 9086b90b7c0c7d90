/*
 * Answers the cache's network questions from a ConnectivityManager that init captures once; every
 * call queries it afresh, so each answer reflects the connection at that moment.
 */
package com.mivorio.disney.song;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells the cache whether the network can be used, from the ConnectivityManager at the time of
 * the call. init(Context) has to run first (AudioCacheService.onCreate calls it); until then
 * nothing counts as available. Needs the ACCESS_NETWORK_STATE permission.
 */
public final class NetworkGate {
	/**
	 * Volatile, so a manager stored by init on one thread is seen by checks made on other threads.
	 */
	private static volatile ConnectivityManager connectivityManager;

	private NetworkGate() {
	}

	/**
	 * Keeps the ConnectivityManager of the application context; calling it again is harmless.
	 */
	public static void init(final Context context) {
		if (context != null) {
			Context appContext = context.getApplicationContext();
			// The application context is kept so that the manager is not tied to a screen or
			// service that may be destroyed.
			if (appContext == null) {
				appContext = context;
			}

			NetworkGate.connectivityManager = (ConnectivityManager)
				appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
	}

	/**
	 * True when there is an active network and it is connected; false before init.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isAvailable() {
		boolean result = false;
		final ConnectivityManager manager = NetworkGate.connectivityManager;
		if (manager != null) {
			final NetworkInfo info = manager.getActiveNetworkInfo();
			result = info != null && info.isConnected();
		}
		return result;
	}

	/**
	 * Whether downloads may start in the background: the network is available and not metered.
	 */
	public static boolean canDownload() {
		final ConnectivityManager manager = NetworkGate.connectivityManager;
		// The field is read once and checked for null, so isActiveNetworkMetered is never called
		// on a missing manager; a metered connection such as mobile data blocks downloads.
		return manager != null && isAvailable() && !manager.isActiveNetworkMetered();
	}
}
