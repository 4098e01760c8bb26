// Stand-in for Google Play services' ConnectionResult (a device service): the result codes the app reads.
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;
}
