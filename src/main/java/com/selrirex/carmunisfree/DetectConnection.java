/*
 * Reads the system's active network and reports whether one exists and is connected.
 */
package com.selrirex.carmunisfree;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class DetectConnection {

	/**
	 * True when the device has a connected network.
	 */
	public static boolean checkInternetConnection(Context context) {
		ConnectivityManager con = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = con.getActiveNetworkInfo();
		// No active network gives null, so the check returns false before isConnected is called.
		return info != null && info.isConnected();
	}
}
