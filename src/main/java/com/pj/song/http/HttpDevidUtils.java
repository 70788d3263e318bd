/*
 * Checks the device's active network through ConnectivityManager. Both tests read it afresh on
 * each call, and reading it needs the network state permission.
 */
package com.pj.song.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class HttpDevidUtils {

	/** Is any network connected? */
	public static boolean isNetworkConnected(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected();
	}

	/** Is the connected network a mobile (cellular) one? */
	public static boolean isMobileConnected(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	private static NetworkInfo getActiveNetwork(Context context) {
		// getActiveNetworkInfo returns null when no network is active, and both callers treat that
		// as not connected.
		return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}
}
