package com.fenverex.timr.teamtracking;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.Device;
import host.DeviceGeocoder;
import host.DevicePendingIntent;
import replacementserver.ReplacementServer;

/**
 * Base of the tests that run the app against a fresh replacement server on a free loopback port, with the app's
 * settings pointing at it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceGeocoder.class, DevicePendingIntent.class})
public abstract class AppTest {

	protected ReplacementServer server;
	protected Device device;

	@Before
	public void startServer() throws Exception {
		server = ReplacementServer.start(0);
		device = new Device().server(server.port());
		if (!onTheServersData()) {
			paidPlanWithoutRunningRecordings();
		}
	}

	/** Whether the tests run on the server's data as it loads: an expired plan, and recordings already running. */
	protected boolean onTheServersData() {
		return false;
	}

	/**
	 * Sets every account to a paid plan and ends the recordings its data file leaves running, so that the tests can
	 * start recordings; the one place that sets a plan to paid lies among the tests.
	 */
	private void paidPlanWithoutRunningRecordings() {
		for (String identifier : new String[] {"demo", "newco"}) {
			com.google.gson.JsonObject account = server.account(identifier), options = account.getAsJsonObject("options");
			options.addProperty("planExpired", false);
			for (String kind : new String[] {"workTime", "projectTime", "driveLog"}) {
				options.addProperty(kind + "Allowed", true);
				for (com.google.gson.JsonElement u : account.getAsJsonArray("users")) {
					u.getAsJsonObject().remove(kind + "RecordingStatus");
				}
			}
		}
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Enters the credentials in the settings from the welcome screen and leaves them, as a new user would. */
	protected Device signIn(String identifier, String user, String password) {
		device.launch(StartActivity.class);
		device.tap("button_connect");
		device.tap("Identifier").type("edit", identifier).tap("OK");
		device.tap("User name").type("edit", user).tap("OK");
		device.tap("Password").type("edit", password).tap("OK");
		return device.back();
	}

	/**
	 * Sets a user's recording status of a kind (workTime, projectTime, driveLog) on the server, as another device of
	 * theirs would have left it.
	 */
	protected void serverStatus(long userId, String kind, String status) {
		for (com.google.gson.JsonElement u : server.account("demo").getAsJsonArray("users")) {
			if (u.getAsJsonObject().get("id").getAsLong() == userId) {
				u.getAsJsonObject().add(kind + "RecordingStatus", com.google.gson.JsonParser.parseString(status));
			}
		}
	}

	/** Signs in as the team leader of the server's data. */
	protected Device signIn() {
		return signIn("demo", "anna", "anna1");
	}
}
