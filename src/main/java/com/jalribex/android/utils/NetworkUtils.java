/*
 * Answers two device-state questions through system services: whether the active network is
 * connected, and whether a phone call is ringing or off-hook.
 */
package com.jalribex.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public final class NetworkUtils {

	private NetworkUtils() {
	}

	public static boolean hasNetworkConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network the info is null, which reads as not connected.
		return info != null && info.isConnected();
	}

	/**
	 * True while ringing or off-hook. False when the call state can't be read.
	 */
	public static boolean isInCall(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
		} catch (SecurityException e) {
			// The error is logged through Logger before the call is treated as absent.
			Logger.e("Not allowed to read the call state", e);
			return false;
		}
	}
}
