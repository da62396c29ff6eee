/*
 * Asks the platform's ConnectivityManager for the active network and reports whether that
 * network's capabilities include internet access; a missing network or missing capabilities both
 * count as not connected.
 */
package com.example.phonegap1;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public class NetUtil {
	/**
	 * True when the active network says it reaches the internet.
	 */
	public static boolean checkNetConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		Network network = cm.getActiveNetwork();
		if (network == null)
			return false;
		NetworkCapabilities caps = cm.getNetworkCapabilities(network);
		return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
	}
}
