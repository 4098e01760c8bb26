// Stand-in for Google Play services' availability check (a device service): the services are present.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public static boolean isUserRecoverableError(int resultCode) {
		return false;
	}

	public static Dialog getErrorDialog(int resultCode, Activity activity, int requestCode) {
		return new Dialog(activity);
	}
}
