/*
 * Answers whether the device has a connected active network, and whether that network is Wi-Fi,
 * from the system ConnectivityManager reached through the application instance.
 */
package com.brisalio.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brisalio.autour.AutourApplication;

public final class WebConnectionManager {

	public static boolean hasNetworkConnection() {
		NetworkInfo network = activeNetwork();
		return network != null && network.isConnected();
	}

	public static boolean isWiFi() {
		NetworkInfo network = activeNetwork();
		return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * Null when there is no active network; both checks then answer false.
	 */
	private static NetworkInfo activeNetwork() {
		ConnectivityManager manager = (ConnectivityManager) AutourApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager.getActiveNetworkInfo();
	}
}
