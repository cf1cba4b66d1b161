// Stand-in for com.google.android.gms.common.ConnectionResult (Google Play services): the status
// code the services check returns.
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
