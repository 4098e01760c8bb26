/*
 * Drives the app from its launch through the welcome screen, the settings, sign-in and sync, and
 * the home screen, using the inherited device to tap, type and launch, and the inherited server to
 * check what reached it. Small helpers read a string resource, the title of the dialog now showing
 * and the default shared preferences, so checks compare against resources rather than literals.
 * Each test starts from a launch or from signIn, then checks which activity is current, what the
 * local repository and preferences hold, and which intents left the app through device.outside.
 */
package com.fenverex.timr.teamtracking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.fenverex.timr.teamtracking.json.model.User;
import com.fenverex.timr.teamtracking.widget.Widget;

/** The start: welcome screen, settings, sign-in and sync, home screen, push registration. */
public class StartTest extends AppTest {

	private String s(int id) {
		// Resolves against the application, so each check follows the resource text of the running
		// configuration.
		return device.app.getString(id);
	}

	private CharSequence dialogTitle() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Gives null both when no dialog was ever shown and when the latest one is dismissed, so
		// assertNull after a tap proves the dialog closed.
		return d != null && d.isShowing() ? shadowOf(d).getTitle() : null;
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(device.app);
	}

	@Test
	public void welcomeScreenOffersConnectAndTheStorePage() {
		device.launch(StartActivity.class);
		assertEquals(View.VISIBLE, device.find("button_connect").getVisibility());
		device.tap("button_register").tap(s(R.string.startscreen_link_to_timr_app_dialog_button_text));
		// The register dialog's button sends an intent out of the app, and the first one captured
		// must view the store page.
		Intent store = device.outside.get(0);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.fenverex.timr", store.getDataString());
	}

	@Test
	public void offlineAndGpsOffShowTheirDialogs() {
		device.network(false).launch(StartActivity.class);
		assertEquals(s(R.string.dialog_no_internet_title), dialogTitle());
		device.tap(s(R.string.dialog_no_internet_btn_exit));
		// The exit button finishes the start screen, so no activity is left current.
		assertNull(device.activity());

		device.network(true).gps(false).launch(StartActivity.class);
		assertEquals(s(R.string.dialog_gps_disabled_title), dialogTitle());
		device.tap(s(R.string.dialog_gps_disabled_btn_settings));
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, device.outside.get(0).getAction());
		// The start is launched again, because the settings intent left the app, and the gps
		// dialog shows once more, this time answered with continue.
		device.launch(StartActivity.class);
		device.tap(s(R.string.dialog_gps_disabled_btn_continue_without));
		assertNull(dialogTitle());
		// true is passed as the default, so the check fails unless the relaunch really carries
		// reload set to false.
		assertFalse(device.activity().getIntent().getBooleanExtra("reload", true));
		assertEquals(View.VISIBLE, device.find("button_connect").getVisibility());
	}

	@Test
	public void settingsLeaveOnlyWithAllOrNoCredentials() {
		Activity welcome = device.launch(StartActivity.class);
		// With no credentials entered, back from the settings is allowed and leads to a new
		// welcome screen, not the one launched first.
		device.tap("button_connect").back();
		assertTrue(device.activity() instanceof StartActivity);
		assertNotSame(welcome, device.activity());

		// The toasts are read here only to empty them, so the one checked after back is the one
		// that back produced.
		device.tap("button_connect").tap("Identifier").type("edit", "demo").tap("OK").toasts();
		// With only the identifier set, back is refused, and the settings stay with a toast naming
		// the missing user name.
		device.back();
		assertTrue(device.activity() instanceof PreferencesActivity);
		assertEquals(s(R.string.pref_username), device.toasts().get(0));
	}

	@Test
	public void signInStoresTheTeamAndOpensHome() {
		signIn();
		assertTrue(device.activity() instanceof TimrHomeActivity);
		TimrApplication app = (TimrApplication) device.app;
		List<String> team = new ArrayList<String>();
		// "type = 0" is the same filter LocalRepositoryTest uses to get one work copy row for each
		// user.
		for (User u : app.getLocalRepository().loadWorkTimeRecordingStatus("type = 0", null)) {
			team.add(u.getFullname());
		}
		assertEquals("[Anna Berger, David Fuchs, Ben Huber, Clara Winkler]", team.toString());
		assertEquals(2, app.getLocalRepository().loadWorkTimeTypes().size());
		assertEquals(1, app.getCurrentUser().getId());
		// The widget keeps its own copy of the user id, and it must match the application's
		// current user.
		assertEquals(1, new Widget(app).getLong("userId"));
		assertTrue(app.hasMultipleUsers());
		assertTrue(app.getOptions().isTeamLeader());
		// The stored UUID must equal the one the server keeps for the account's first user.
		assertEquals(server.account("demo").getAsJsonArray("users").get(0).getAsJsonObject().get("uuid").getAsString(),
				prefs().getString(AuthenticationActivity.UUID, null));
		// true is the default, so only a stored false, written by a sync that succeeded, passes.
		assertFalse(prefs().getBoolean("syncFailed", true));
	}

	@Test
	public void signInEndedWhileAwayOpensHomeOnReturn() {
		signIn();
		// A second sign-in screen is paused before the pending sign-in ends, and settle lets it
		// end while that screen is away.
		ActivityController<AuthenticationActivity> signingIn = Robolectric.buildActivity(AuthenticationActivity.class).setup().pause();
		device.settle();
		// On resume the screen sees the finished sign-in, finishes itself and starts home.
		signingIn.resume();
		assertTrue(signingIn.get().isFinishing());
		assertEquals(TimrHomeActivity.class.getName(), shadowOf(device.app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void wrongPasswordAndNoTeamLeaderShowTheirDialogs() {
		signIn("demo", "anna", "wrong");
		assertTrue(device.activity() instanceof PreferencesActivity);
		assertEquals(s(R.string.credentials_title), dialogTitle());
		assertEquals(s(R.string.check_your_credentials), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// Replaces the credentials with those of a user who may sign in but is no team leader, and
		// leaving the settings starts a new sign-in.
		device.tap("OK").tap("User name").type("edit", "eva").tap("OK").tap("Password").type("edit", "eva1").tap("OK").back();
		assertEquals(s(R.string.startscreen_link_to_timr_app_dialog_title), dialogTitle());
		assertEquals(s(R.string.login_user_is_no_teamleader), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// A refused sign-in marks the sync as failed; false is the default, so only a stored true
		// passes.
		assertTrue(prefs().getBoolean("syncFailed", false));
	}

	@Test
	public void pushRegistrationReachesTheServerAndOpensHomeWithoutSync() throws Exception {
		device.launch(StartActivity.class);
		// Tapping the push preference toggles it on before going back to the settings.
		device.tap("button_connect").tap("Advanced settings").tap(s(R.string.prefs_push_title)).back();
		device.tap("Identifier").type("edit", "demo").tap("OK").tap("User name").type("edit", "anna").tap("OK");
		device.tap("Password").type("edit", "anna1").tap("OK").back();
		assertTrue(device.activity() instanceof TimrHomeActivity);
		String id = device.app.getSharedPreferences("GcmRegistration", 0).getString("registration_id", null);
		// The registration id stored on the device must be the last push token the server
		// received.
		assertEquals(id, server.lastPushToken());
		// an id whose sending failed earlier is sent with the next sync
		device.app.getSharedPreferences("GcmRegistration", 0).edit().putString("registration_id", "earlier")
				.putBoolean("registered_on_timr_server", false).commit();
		// The refresh runs a sync, which sends the id because its flag says it has not reached the
		// server.
		device.menu("menu_refresh");
		assertEquals("earlier", server.lastPushToken());

		// with the server gone, the start still opens home, as the push registration is done
		ServerSocket closed = new ServerSocket(0);
		// Closing the socket frees a port that nothing listens on, so every connection to it is
		// refused.
		closed.close();
		device.server(closed.getLocalPort()).launch(new Intent(device.app, StartActivity.class));
		assertTrue(device.activity() instanceof TimrHomeActivity);

		// a refresh fails, and the next start signs in again through AuthenticationActivity
		device.menu("menu_refresh");
		assertEquals(s(R.string.unreachable_server_title), dialogTitle());
		// The failed refresh leaves the settings screen current; it is kept so the next start can
		// be shown to open a new one.
		Activity settings = device.activity();
		device.launch(new Intent(device.app, StartActivity.class));
		assertTrue(device.activity() instanceof PreferencesActivity);
		assertNotSame(settings, device.activity());
		assertEquals(s(R.string.unreachable_server_title), dialogTitle());
	}

	@Test
	public void homeTabsAndMenu() {
		signIn();
		// Home stays the same activity while the tabs switch, so its fragment manager is read
		// once.
		FragmentManager fm = ((TimrHomeActivity) device.activity()).getSupportFragmentManager();
		device.tab(s(R.string.menu_item_reports));
		assertTrue(fm.findFragmentByTag("reports").isVisible());
		device.tab(s(R.string.menu_item_add_task));
		assertTrue(fm.findFragmentByTag("addTask").isVisible());
		device.tab(s(R.string.menu_item_status));
		assertTrue(fm.findFragmentByTag("status").isVisible());

		device.menu("menu_feedback");
		// The feedback menu sends a chooser, and the mail is the intent it wraps under
		// EXTRA_INTENT.
		Intent mail = device.outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {s(R.string.support_email)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// The subject contains the user name and ends with the account identifier.
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).matches(".*anna.*demo"));

		device.menu("menu_about");
		// (?s) lets .* cross the line breaks of the about text.
		assertTrue(((TextView) device.find("text_about")).getText().toString().matches("(?s).*Team Tracking.*1\\.0.*"));
		device.back().menu("menu_help");
		assertTrue(device.activity() instanceof HelpActivity);
		device.back().menu("menu_preferences");
		assertTrue(device.activity() instanceof PreferencesActivity);
		device.back();

		// the refresh signs in anew and shows what another device started meanwhile
		serverStatus(1, "workTime", "{'currentlyRecording': true, 'paused': false, 'info': {'startTime': "
				+ System.currentTimeMillis() + ", 'workTimeTypeId': 12, 'breakTime': 0}}");
		Activity home = device.activity();
		device.menu("menu_refresh");
		// The refresh replaces home with a new activity, whose status tab names type 12.
		assertNotSame(home, device.activity());
		assertEquals("Field service", ((TextView) device.find("txt_work_time_type")).getText().toString());
	}
}
