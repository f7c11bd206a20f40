/*
 * Returns false when no context has been set yet, when the connectivity service is unavailable, or
 * when there is no active network; otherwise it returns whether that network is connected.
 */
package com.dalrovik.sinach;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

// The device's network state; the cache service hands it the application context when it starts.
final class ConnectivityHelper {

	static Context context;

	private ConnectivityHelper() {
	}

	static boolean isConnected() {
		if (context == null) {
			return false;
		}
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}
}
