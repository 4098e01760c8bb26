// Stand-in for Fabric, the kit loader of Crashlytics (not served by any registry): starts nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

	public static Fabric with(Context context, Object... kits) {
		return new Fabric();
	}
}
