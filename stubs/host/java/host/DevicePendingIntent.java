// The host's part: the system keeps a copy of the intent a PendingIntent is made of, so the maker may change and reuse
// its Intent afterwards (the widgets set one Intent's action for each button); Robolectric keeps the maker's object.
package host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPendingIntent;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

@Implements(PendingIntent.class)
public class DevicePendingIntent extends ShadowPendingIntent {

	@Implementation
	protected static PendingIntent getBroadcast(Context context, int requestCode, Intent intent, int flags) {
		return ShadowPendingIntent.getBroadcast(context, requestCode, new Intent(intent), flags);
	}
}
