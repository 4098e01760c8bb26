/*
 * Tests the home-screen widgets with Robolectric shadows. Widgets are added with device.widget,
 * configured by tapping one of KINDS, and read back from the views the AppWidgetManager shadow
 * inflated for them. Screen actions, widget button presses, the minute alarm, connectivity
 * broadcasts and direct edits of the signed-in user's status in the server account must each
 * redraw the widget's text, images and layout. text and image count a view as hidden unless it and
 * every ancestor is visible, returning null or 0, so an expected 0 means the element is not shown.
 * The combined receiver switches between all-off, one-on and all-on layouts.
 */
package com.fenverex.timr.teamtracking.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.fenverex.timr.teamtracking.AppTest;
import com.fenverex.timr.teamtracking.DriveLogActivity;
import com.fenverex.timr.teamtracking.ProjectTimeActivity;
import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.TimrApplication;
import com.fenverex.timr.teamtracking.TimrHomeActivity;
import com.fenverex.timr.teamtracking.WorkAndProjectTimeActivity;
import com.fenverex.timr.teamtracking.WorkTimeActivity;
import com.fenverex.timr.teamtracking.widget.both.WidgetReceiverBoth;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** The home-screen widgets, placed, updated and tapped as a launcher does, against the replacement server. */
public class WidgetTest extends AppTest {

	/**
	 * Configure list labels in position order; place indexes this array with the WidgetReceiver
	 * kind constants, so those constants must match these positions.
	 */
	private static final String[] KINDS = {"Worktime", "Projecttime", "Drivelog"};

	/**
	 * Adding a widget opens its configure screen, where the kind is picked by its label; returns
	 * the new widget id.
	 */
	private int place(int kind) throws Exception {
		int id = device.widget(WidgetReceiver.class);
		device.tap(KINDS[kind]);
		return id;
	}

	private View view(int widget, int id) {
		// Finds the view inside the last layout the shadow inflated for that widget.
		return shadowOf(AppWidgetManager.getInstance(device.app)).getViewFor(widget).findViewById(id);
	}

	private static boolean shown(View v) {
		// The view and every ancestor View must be VISIBLE; the walk stops once a parent is no
		// longer a View.
		return v == null || v.getVisibility() == View.VISIBLE && (!(v.getParent() instanceof View) || shown((View) v.getParent()));
	}

	/** The text of a shown view, null when it is hidden. */
	private String text(int widget, int id) {
		View v = view(widget, id);
		return shown(v) ? ((TextView) v).getText().toString() : null;
	}

	/** The picture of a shown view, 0 when it is hidden. */
	private int image(int widget, int id) {
		ImageView v = (ImageView) view(widget, id);
		// getCreatedFromResId gives the drawable resource the image was set from, so tests compare
		// it with R.drawable constants.
		return shown(v) ? shadowOf(v.getDrawable()).getCreatedFromResId() : 0;
	}

	/** The RemoteViews the widget got last. */
	private RemoteViews remoteViews(int widget) {
		// Read by reflection from the shadow's widgetInfos map and each entry's lastRemoteViews
		// field, so the tests depend on those field names.
		Map<Integer, Object> infos = ReflectionHelpers.getField(shadowOf(AppWidgetManager.getInstance(device.app)), "widgetInfos");
		return ReflectionHelpers.getField(infos.get(widget), "lastRemoteViews");
	}

	private int layout(int widget) {
		return remoteViews(widget).getLayoutId();
	}

	/** Anna's status of a kind on the server. */
	private JsonObject status(String kind) {
		for (JsonElement u : server.account("demo").getAsJsonArray("users")) {
			if (u.getAsJsonObject().get("login").getAsString().equals("anna")) {
				// Lower-cases the first letter to build the key, so "WorkTime" becomes
				// "workTimeRecordingStatus".
				return u.getAsJsonObject().getAsJsonObject(Character.toLowerCase(kind.charAt(0)) + kind.substring(1) + "RecordingStatus");
			}
		}
		return null;
	}

	/** The network goes off or on, and the system announces it. */
	private void connectivity(boolean on) {
		// Changes the network state, then sends the system connectivity broadcast with
		// EXTRA_NO_CONNECTIVITY set opposite to on, and settles so the resulting redraw is done
		// before assertions.
		device.network(on);
		device.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !on));
		device.settle();
	}

	private void startWork() {
		device.tap("txt_recorded_work_time").tap("btn_start");
	}

	private void chooseDesign() {
		// touch opens the task spinner's search; "Des" narrows it to the Design entry.
		device.touch("spinner_project_tasks").type("txt_search_term", "Des").tap("Design");
	}

	private void startProject() {
		device.tap("txt_recorded_project_time");
		chooseDesign();
		device.tap("btn_start");
	}

	@Test
	public void configureStoresTheChosenKindAndDraws() throws Exception {
		signIn();
		int id = device.widget(WidgetReceiver.class);
		// Adding the widget opens its configure activity, whose list must show the three kinds in
		// KINDS order.
		Activity configure = device.activity();
		ListView list = (ListView) configure.findViewById(android.R.id.list);
		for (int i = 0; i < KINDS.length; i++) {
			assertEquals(KINDS[i], list.getItemAtPosition(i));
		}
		device.tap("Projecttime");
		// Picking a kind finishes with RESULT_OK and the widget id, and stores the kind for that
		// id.
		assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
		assertEquals(id, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertEquals(WidgetReceiver.PROJECTTIME_WIDGET, new Widget(device.app).getWidgetById(id));
		// The widget is drawn right away with the project time picture and the idle text.
		assertEquals(R.drawable.projecttime, image(id, R.id.widget_img));
		assertEquals("No project time running", text(id, R.id.widget_output));
	}

	@Test
	public void singleWidgetShowsFirstUseRecordingLoadingAndOffline() throws Exception {
		// Placed before sign-in, the widget asks to sign in.
		int id = place(WidgetReceiver.WORKTIME_WIDGET);
		assertEquals("Tap here to sign in.", text(id, R.id.widget_output));
		signIn();
		assertEquals("No work time running", text(id, R.id.widget_output));
		// Idle: the state picture and the pause button are hidden.
		assertEquals(0, image(id, R.id.widget_state));
		assertEquals(0, image(id, R.id.btn_pause_resume));

		startWork();
		assertEquals(R.drawable.worktime, image(id, R.id.widget_img));
		assertEquals(R.drawable.recording, image(id, R.id.widget_state));
		assertEquals("Field service", text(id, R.id.widget_output));
		// Just started, so the elapsed time is zero.
		assertEquals("00:00h", text(id, R.id.widget_output_2));
		assertEquals(R.drawable.widget_stop, image(id, R.id.btn_start_stop));
		// the home screen's update while a refresh has deleted the work time types and not yet stored them again
		((TimrApplication) device.app).getLocalRepository().deleteWorkTimeTypes();
		device.app.sendBroadcast(new Intent(WidgetReceiver.ACTION_UPDATE).setClass(device.app, WidgetReceiver.class));
		// The refresh stores the types again, and the type name must still be shown after the
		// update that arrived in between.
		device.menu("menu_refresh");
		assertEquals("Field service", text(id, R.id.widget_output));

		synchronized (server) { // the server holds the answer to the pause
			view(id, R.id.btn_pause_resume).performClick();
			// The click is answered off the test thread, so the main looper is idled in 20 ms
			// steps, at most 100 times (about 2 seconds), until the loading text appears; holding
			// the server's monitor keeps the answer back meanwhile.
			for (int i = 0; i < 100 && !"Loading…".equals(text(id, R.id.widget_output)); i++) {
				ShadowLooper.idleMainLooper();
				Thread.sleep(20);
			}
			assertEquals("Loading…", text(id, R.id.widget_output));
		}
		// Outside the lock the pause answer gets through, and the widget shows the paused state.
		device.settle();
		assertEquals(R.drawable.pause, image(id, R.id.widget_state));

		// Offline hides the start/stop button and shows the offline text.
		connectivity(false);
		assertEquals("You are offline.", text(id, R.id.widget_output));
		assertEquals(0, image(id, R.id.btn_start_stop));
	}

	@Test
	public void startStopButtonOpensTheRecordingScreen() throws Exception {
		signIn();
		Class<?>[] screens = {WorkTimeActivity.class, ProjectTimeActivity.class, DriveLogActivity.class};
		int id = 0;
		// Each kind's start/stop button opens its own recording screen; id ends up as the last
		// kind's widget.
		for (int kind = 0; kind < screens.length; kind++) {
			device.press(id = place(kind), "btn_start_stop");
			assertEquals(screens[kind], device.activity().getClass());
		}
		// Starting on that last screen shows the vehicle text and the stop button.
		device.tap("btn_start");
		assertEquals("Ford Transit", text(id, R.id.widget_output));
		assertEquals(R.drawable.widget_stop, image(id, R.id.btn_start_stop));
	}

	@Test
	public void pauseAndResumeReachTheServerAndShow() throws Exception {
		signIn();
		int id = place(WidgetReceiver.PROJECTTIME_WIDGET);
		startProject();
		// The output shows the whole path of the chosen task.
		assertEquals("Alpine Bakery/Website relaunch/Design", text(id, R.id.widget_output));

		// The first press pauses on the server, shows the pause state and turns the button into
		// resume; the second press reverses all three.
		device.press(id, "btn_pause_resume");
		assertTrue(status("ProjectTime").get("paused").getAsBoolean());
		assertEquals(R.drawable.pause, image(id, R.id.widget_state));
		assertEquals(R.drawable.widget_resume, image(id, R.id.btn_pause_resume));

		device.press(id, "btn_pause_resume");
		assertTrue(!status("ProjectTime").get("paused").getAsBoolean());
		assertEquals(R.drawable.recording, image(id, R.id.widget_state));
		assertEquals(R.drawable.widget_pause, image(id, R.id.btn_pause_resume));
	}

	@Test
	public void tapOnTheTextOpensHome() throws Exception {
		signIn();
		int id = place(WidgetReceiver.DRIVELOG_WIDGET);
		// Opens the work time screen first, so landing on home can only come from the widget tap.
		device.tap("txt_recorded_work_time");
		device.press(id, "widget_output");
		assertEquals(TimrHomeActivity.class, device.activity().getClass());
	}

	@Test
	public void combinedWidgetButtonsDoWhatTheirStateSays() throws Exception {
		signIn();
		int id = device.widget(WidgetReceiverBoth.class);
		// With nothing running the combined widget uses the all-off layout.
		assertEquals(R.layout.layout_widget_both_all_off, layout(id));
		assertEquals("Start work or project", text(id, R.id.widget_output_3));
		// In that layout the first button opens work time alone and the second the combined work
		// and project screen.
		device.press(id, "btn_start_stop");
		assertEquals(WorkTimeActivity.class, device.activity().getClass());
		device.back().press(id, "btn_start_stop_second");
		assertEquals(WorkAndProjectTimeActivity.class, device.activity().getClass());
		chooseDesign();
		device.tap("btn_start");
		assertEquals(R.layout.layout_widget_both_all_on, layout(id));
		assertEquals("Work and project time running", text(id, R.id.widget_output_3));

		device.press(id, "btn_pause_resume_second"); // both
		assertTrue(status("WorkTime").get("paused").getAsBoolean() && status("ProjectTime").get("paused").getAsBoolean());
		device.press(id, "btn_pause_resume"); // project time alone
		assertTrue(status("WorkTime").get("paused").getAsBoolean() && !status("ProjectTime").get("paused").getAsBoolean());
		// The two kinds now differ, so one state shows paused, the other recording, and the
		// pause-both button is hidden.
		assertEquals(R.drawable.pause, image(id, R.id.widget_state));
		assertEquals(R.drawable.recording, image(id, R.id.widget_state_2));
		assertEquals(0, image(id, R.id.btn_pause_resume_second));

		// With both running, the first button opens project time and the second the combined
		// screen, whose stop ends both and brings back all-off.
		device.press(id, "btn_start_stop");
		assertEquals(ProjectTimeActivity.class, device.activity().getClass());
		device.back().press(id, "btn_start_stop_second");
		assertEquals(WorkAndProjectTimeActivity.class, device.activity().getClass());
		device.tap("btn_stop");
		assertEquals(R.layout.layout_widget_both_all_off, layout(id));
	}

	@Test
	public void widgetsFollowScreensAlarmReloadAndNetwork() throws Exception {
		signIn();
		int id = place(WidgetReceiver.WORKTIME_WIDGET);
		startWork(); // the work time screen sends the Update broadcast
		assertEquals("Field service", text(id, R.id.widget_output));

		ShadowAlarmManager alarms = shadowOf((AlarmManager) device.app.getSystemService(Context.ALARM_SERVICE));
		RemoteViews shown = remoteViews(id);
		// Advancing a minute fires the widget alarm, which redraws and schedules itself again.
		device.minute();
		assertEquals(1, alarms.getScheduledAlarms().size()); // the alarm went off and was set anew
		assertNotSame(shown, remoteViews(id));

		status("WorkTime").addProperty("currentlyRecording", false); // stopped on another device
		// Pausing a recording the server no longer has fails, and the widget shows the error with
		// the reason.
		device.press(id, "btn_pause_resume");
		assertEquals("Error", text(id, R.id.widget_output));
		assertEquals("No work time of Anna Berger is running", text(id, R.id.widget_output_2));
		device.press(id, "widget_output"); // Reload
		assertEquals("No work time running", text(id, R.id.widget_output));

		// Stopped on the server while running; turning the network off and on makes the widget
		// reload and show idle.
		startWork();
		status("WorkTime").addProperty("currentlyRecording", false);
		connectivity(false);
		connectivity(true);
		assertEquals("No work time running", text(id, R.id.widget_output));
	}

	@Test
	public void authenticationErrorLastsUntilSignedInAgain() throws Exception {
		signIn();
		int id = place(WidgetReceiver.WORKTIME_WIDGET);
		// The password changes on the server only, so the stored one is now refused.
		for (JsonElement u : server.account("demo").getAsJsonArray("users")) {
			if (u.getAsJsonObject().get("login").getAsString().equals("anna")) {
				u.getAsJsonObject().addProperty("password", "anna2");
			}
		}
		connectivity(false);
		connectivity(true);
		// Reconnecting triggers a refresh whose sign-in fails.
		assertEquals("Sign-in failed. Tap to check your settings.", text(id, R.id.widget_output_2));
		connectivity(false);
		connectivity(true); // a refresh that does not sign in again leaves the error, not the loading text
		assertEquals("Sign-in failed. Tap to check your settings.", text(id, R.id.widget_output_2));
		device.press(id, "widget_output"); // welcome screen, which finds the sign-in refused
		// Dismisses the refusal, enters the new password and leaves settings; once signed in, the
		// widget shows the idle text again.
		device.tap("OK").tap("Password").type("edit", "anna2").tap("OK").back();
		assertEquals(TimrHomeActivity.class, device.activity().getClass());
		assertEquals("No work time running", text(id, R.id.widget_output));
	}

	@Test
	public void notificationFollowsTheWidgetState() throws Exception {
		signIn();
		int id = place(WidgetReceiver.WORKTIME_WIDGET);
		NotificationManager notifications = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
		startWork();
		// Starting work posts a notification with the kind's text; stopping from the widget's
		// screen removes every notification.
		assertEquals("Worktime", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
		device.press(id, "btn_start_stop").tap("btn_stop");
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}

	@Test
	public void combinedLayoutByWhatRuns() throws Exception {
		signIn();
		int id = device.widget(WidgetReceiverBoth.class);
		startWork();
		// One kind running gives the one-on layout, where the third line is absent or hidden.
		assertEquals(R.layout.layout_widget_both_one_on, layout(id));
		assertEquals("Field service", text(id, R.id.widget_output));
		assertEquals("No project time running", text(id, R.id.widget_output_2));
		assertNull(text(id, R.id.widget_output_3));
		device.press(id, "btn_start_stop").tap("btn_stop");
		// Project time alone uses the same layout; only the second pause button is shown.
		startProject();
		assertEquals(R.layout.layout_widget_both_one_on, layout(id));
		assertEquals("No work time running", text(id, R.id.widget_output));
		assertEquals("Alpine Bakery/Website relaunch/Design", text(id, R.id.widget_output_2));
		assertEquals(0, image(id, R.id.btn_pause_resume));
		assertEquals(R.drawable.widget_pause, image(id, R.id.btn_pause_resume_second));
	}

	@Test
	public void elapsedTimeText() {
		long now = System.currentTimeMillis();
		// Whole hours and minutes with the seconds dropped: 90.5 minutes gives 01:30h, hours go
		// past 24 (25:05h), and a start 10.5 minutes ahead gives -00:10h.
		assertEquals("01:30h", WidgetReceiver.calculateTimeDifferenceToNow(new Date(now - (90 * 60 + 30) * 1000L)));
		assertEquals("25:05h", WidgetReceiver.calculateTimeDifferenceToNow(new Date(now - (25 * 3600 + 5 * 60 + 30) * 1000L)));
		assertEquals("-00:10h", WidgetReceiver.calculateTimeDifferenceToNow(new Date(now + (10 * 60 + 30) * 1000L)));
	}
}
