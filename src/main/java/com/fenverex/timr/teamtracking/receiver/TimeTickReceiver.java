/*
 * Broadcast receiver that relays Android's per-minute ACTION_TIME_TICK broadcast to every
 * registered TimeTickListener, in registration order. Listeners are added and removed through the
 * two methods below.
 */
package com.fenverex.timr.teamtracking.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class TimeTickReceiver extends BroadcastReceiver {

	List<TimeTickListener> listeners = new LinkedList<TimeTickListener>();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Other actions delivered to this receiver are ignored. compareTo returns 0 only when the
		// action string equals ACTION_TIME_TICK.
		if (intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0) {
			if (listeners != null) {
				for (Iterator<TimeTickListener> i = listeners.iterator(); i.hasNext();) {
					TimeTickListener listener = i.next();
					listener.timeTick();
				}
			}
		}
	}

	public void addTimeTickReceiver(TimeTickListener listener) {
		listeners.add(listener);
	}
	
	public void removeTimeTickReceiver(TimeTickListener listener) {
		listeners.remove(listener);
	}
}
