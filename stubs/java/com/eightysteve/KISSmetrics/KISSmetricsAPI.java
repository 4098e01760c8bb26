// Stand-in for the KISSmetrics analytics client (not served by any registry): records the identity and events it is
// given, sends nothing.
package com.eightysteve.KISSmetrics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import android.content.Context;

public class KISSmetricsAPI {

	private static KISSmetricsAPI sharedAPI;

	private String identity;
	private final List<String> events = new ArrayList<String>();

	public static synchronized KISSmetricsAPI sharedAPI(String apiKey, Context context) {
		if (sharedAPI == null) {
			sharedAPI = new KISSmetricsAPI();
		}
		return sharedAPI;
	}

	public void identify(String identity) {
		this.identity = identity;
	}

	public void recordEvent(String name, HashMap<String, String> properties) {
		events.add(name);
	}

	public String getIdentity() {
		return identity;
	}

	public List<String> getEvents() {
		return events;
	}
}
