/*
 * Covers the work time screen and the status tab against the account data the server keeps:
 * starting, pausing, updating, stopping, adding and deleting a recording, the shake-to-break
 * sensor, the ongoing notification and stops that fail. Helpers read the first user's status, its
 * info and the WorkTime entries from the server, and the work copy and original rows from the
 * local repository. start opens the work time screen, chooses Field service with the notes
 * Planning and starts it; later taps reopen the screen to act on the running recording. Elapsed
 * time is checked as the text of the status view, hours and minutes with an h suffix.
 */
package com.fenverex.timr.teamtracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingStatusWithId;
import com.fenverex.timr.teamtracking.repository.LocalRepository;
import com.fenverex.timr.teamtracking.widget.Widget;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import host.Device;

/** Work time: the status tab and the work time jobs, run from the app's start against the server. */
public class WorkTimeTest extends AppTest {

	/**
	 * Milliseconds in a minute, used to set server times relative to now.
	 */
	private static final long MINUTE = 60000;

	private String s(int id) {
		return device.app.getString(id);
	}

	private String text(String id) {
		return ((TextView) device.find(id)).getText().toString();
	}

	/** Anna's work time status as the server keeps it. */
	private JsonObject status() {
		return server.account("demo").getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonObject("workTimeRecordingStatus");
	}

	private JsonObject info() {
		return status().getAsJsonObject("info");
	}

	private JsonArray entries() {
		// The server keeps entries by kind under "entries", and this reads the work time ones.
		return server.account("demo").getAsJsonObject("entries").getAsJsonArray("WorkTime");
	}

	private LocalRepository repository() {
		return ((TimrApplication) device.app).getLocalRepository();
	}

	private Device start() {
		return device.tap("work_time").select("spinner_work_type", "Field service").type("edit_text_notes", "Planning").tap("btn_start");
	}

	private List<Notification> notifications() {
		// The shadow lists each notification posted and not yet cancelled.
		return shadowOf((NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void statusTabShowsTheElapsedTimeAndOpensTheScreens() {
		signIn();
		String[] buttons = {"work_time", "project_time", "start_both", "drive_log"};
		Class<?>[] screens = {WorkTimeActivity.class, ProjectTimeActivity.class, WorkAndProjectTimeActivity.class, DriveLogActivity.class};
		for (int i = 0; i < buttons.length; i++) {
			// Each status tab button opens its own activity, and back returns to the tab for the
			// next one.
			assertEquals(screens[i], device.tap(buttons[i]).activity().getClass());
			device.back();
		}

		// A start 90 minutes ago with no break must read 01:30h after the refresh, and type 11
		// reads as Office.
		serverStatus(1, "workTime", "{'currentlyRecording': true, 'paused': false, 'info': {'startTime': "
				+ (System.currentTimeMillis() - 90 * MINUTE) + ", 'workTimeTypeId': 11, 'breakTime': 0}}");
		device.menu("menu_refresh");
		assertEquals("01:30h", text("txt_recorded_work_time"));
		assertEquals("Office", text("txt_work_time_type"));
		// a minute on (the start a minute earlier stands in for the clock), the tick shows the new time
		WorkTimeRecordingStatusWithId running = ((TimrApplication) device.app).getWorkTimeStatus();
		// The start is moved one minute earlier in the work copy, so the next minute tick gives 90
		// + 1 minutes, shown as 01:31h.
		running.getInfo().setStartTime(new Date(running.getInfo().getStartTime().getTime() - MINUTE));
		repository().updateWorkCopyWorkTimeRecordingInfo(running);
		device.minute();
		assertEquals("01:31h", text("txt_recorded_work_time"));
	}

	@Test
	public void startSendsTypeNotesAndPickedStartAndSurvivesASignIn() {
		signIn();
		Calendar twoHoursAgo = Calendar.getInstance();
		twoHoursAgo.add(Calendar.HOUR_OF_DAY, -2);
		device.tap("work_time").tap("btn_start_date").pick(String.format("%tF", twoHoursAgo)).tap("OK");
		// %tR formats the time as HH:mm, the form the time picker takes.
		device.tap("btn_start_time").pick(String.format("%tR", twoHoursAgo)).tap("OK");
		device.select("spinner_work_type", "Field service").type("edit_text_notes", "Planning").tap("btn_start");
		assertTrue(status().get("currentlyRecording").getAsBoolean());
		// 12 is the id of Field service; changed is sent as true once the start was picked by
		// hand.
		assertEquals(12, info().get("workTimeTypeId").getAsLong());
		assertEquals("Planning", info().get("description").getAsString());
		assertTrue(info().get("changed").getAsBoolean());
		assertTrue(device.toasts().contains(s(R.string.recording_started)));
		assertEquals("Field service", text("txt_work_time_type"));
		// Two hours since the picked start read as 02:00h, and the same again after a refresh
		// signs in anew and reloads.
		assertEquals("02:00h", text("txt_recorded_work_time"));
		device.menu("menu_refresh");
		assertEquals("02:00h", text("txt_recorded_work_time"));
	}

	/** Anna's work time on the server, started an hour ago with a 10 minute break and paused for 20 minutes. */
	private void pausedForTwentyMinutes() {
		long now = System.currentTimeMillis();
		// The start is 60 minutes ago and the pause began 20 minutes ago, with 10 break minutes
		// already counted.
		serverStatus(1, "workTime", "{'currentlyRecording': true, 'paused': true, 'info': {'startTime': " + (now - 60 * MINUTE)
				+ ", 'workTimeTypeId': 11, 'breakTime': 10, 'pausedAt': " + (now - 20 * MINUTE) + "}}");
	}

	@Test
	public void pausedTimeCountsAsBreakAndResumeAddsIt() {
		pausedForTwentyMinutes();
		signIn();
		// 60 minutes less the 10 minute break and the 20 minutes of the pause
		assertEquals("00:30h", text("txt_recorded_work_time"));
		device.tap("work_time");
		// The break field shows the stored 10 minutes plus the 20 paused ones.
		assertEquals("30", text("edit_text_break_time"));
		assertEquals(s(R.string.resume), text("btn_pause_or_resume"));
		// an update while paused sends the break with the pause so far; the resume adds no minute of it again
		device.type("edit_text_notes", "Lunch").back().tap(s(R.string.yes)).tap("work_time").tap("btn_pause_or_resume");
		assertFalse(status().get("paused").getAsBoolean());
		assertEquals(30, info().get("breakTime").getAsInt());

		device.tap("work_time").tap("btn_pause_or_resume");
		assertTrue(status().get("paused").getAsBoolean());
		assertTrue(info().has("pausedAt"));
		assertTrue(device.toasts().contains(s(R.string.recording_paused)));
	}

	@Test
	public void editedRecordingIsUpdatedAfterAskingOnBack() {
		signIn();
		start();
		// Type Office has id 11, and the break is set to 15 minutes.
		device.tap("work_time").type("edit_text_notes", "Review").select("spinner_work_type", "Office").type("edit_text_break_time", "15").back();
		assertEquals(s(R.string.dialog_save_changes_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		device.tap(s(R.string.yes));
		assertEquals("Review", info().get("description").getAsString());
		assertEquals(11, info().get("workTimeTypeId").getAsLong());
		assertEquals(15, info().get("breakTime").getAsInt());

		// Answering no drops the edit and leaves for home, so the server keeps the saved notes.
		device.tap("work_time").type("edit_text_notes", "Dropped").back().tap(s(R.string.no));
		assertTrue(device.activity() instanceof TimrHomeActivity);
		assertEquals("Review", info().get("description").getAsString());
	}

	@Test
	public void stopKeepsTheEntryAndMovesTheAddWindow() {
		signIn();
		start();
		device.tap("work_time").tap("btn_stop");
		assertFalse(status().get("currentlyRecording").getAsBoolean());
		assertEquals(1, entries().size());
		// Times are compared in whole seconds, which drops any millisecond difference between
		// server and device.
		long end = entries().get(0).getAsJsonObject().getAsJsonObject("info").get("endTime").getAsLong() / 1000;
		assertEquals(s(R.string.main_menu_start_work), text("txt_recorded_work_time"));

		// After a stop the original row holds the next add window: with the entry ending at second
		// e, it runs from e to e + 1800.
		WorkTimeRecordingStatusWithId copy = repository().loadWorkCopyWorkTimeRecordingStatus(1L);
		WorkTimeRecordingStatusWithId original = repository().loadOriginalWorkTimeRecordingStatus(1L);
		assertFalse(copy.isCurrentlyRecording());
		assertEquals(end, original.getInfo().getStartTime().getTime() / 1000);
		assertEquals(end + 30 * 60, original.getInfo().getEndTime().getTime() / 1000);
	}

	@Test
	public void stopWhilePausedCountsThePauseOnce() {
		pausedForTwentyMinutes();
		signIn().tap("work_time").tap("btn_stop");
		// The 10 stored minutes plus the 20 paused ones are counted once: 30.
		assertEquals(30, entries().get(0).getAsJsonObject().getAsJsonObject("info").get("breakTime").getAsInt());
	}

	@Test
	public void pastEntryIsAdded() {
		signIn();
		device.tap("work_time").menu(s(R.string.add)).type("edit_text_notes", "Earlier").tap("btn_save");
		assertTrue(device.toasts().contains(s(R.string.record_added)));
		JsonObject added = entries().get(0).getAsJsonObject().getAsJsonObject("info");
		assertEquals("Earlier", added.get("description").getAsString());
		assertTrue(added.get("changed").getAsBoolean());
		// An added entry moves the original's start to that entry's end, where the next add window
		// begins.
		assertEquals(added.get("endTime").getAsLong() / 1000,
				repository().loadOriginalWorkTimeRecordingStatus(1L).getInfo().getStartTime().getTime() / 1000);
	}

	@Test
	public void runningRecordingIsDeleted() {
		signIn();
		start();
		device.tap("work_time").tap("btn_delete");
		assertFalse(status().get("currentlyRecording").getAsBoolean());
		// Deleting a running recording leaves no entry behind.
		assertEquals(0, entries().size());
		assertTrue(device.toasts().contains(s(R.string.recording_deleted)));
		assertEquals(s(R.string.main_menu_start_work), text("txt_recorded_work_time"));
	}

	@Test
	public void shakeAboveTheCalibratedThresholdPausesAndResumes() {
		signIn();
		start();
		device.menu("menu_preferences").tap("Advanced settings").tap(s(R.string.prefs_shake_title));
		assertTrue(device.activity() instanceof ShakeToBreakConfigActivity);
		// The shake while the calibration screen is open sets the threshold, and done stores it.
		device.shake().tap("btn_done").back();
		// the calibration shake peaks at 19 (three times gravity, less gravity), one below it is stored
		assertEquals(18, PreferenceManager.getDefaultSharedPreferences(device.app).getInt("shakeThreshold", 0));

		// 25 lies above the shake's peak of 19, so nothing pauses; with 18, below it, each shake
		// toggles the pause.
		PreferenceManager.getDefaultSharedPreferences(device.app).edit().putInt("shakeThreshold", 25).commit();
		device.shake();
		assertFalse(status().get("paused").getAsBoolean());
		PreferenceManager.getDefaultSharedPreferences(device.app).edit().putInt("shakeThreshold", 18).commit();
		device.shake();
		assertTrue(status().get("paused").getAsBoolean());
		device.shake();
		assertFalse(status().get("paused").getAsBoolean());
	}

	@Test
	public void shakeCalibrationLeftWithBackStopsListening() {
		signIn().menu("menu_preferences").tap("Advanced settings").tap(s(R.string.prefs_shake_title)).back();
		for (SensorEventListener listener : shadowOf((SensorManager) device.app.getSystemService(Context.SENSOR_SERVICE)).getListeners()) {
			// An inner class name begins with its outer class name, so this also catches anonymous
			// listeners of the calibration screen.
			assertFalse(listener.getClass().getName().startsWith(ShakeToBreakConfigActivity.class.getName()));
		}
	}

	@Test
	public void aShakeThatFailsLeavesLaterShakesWorking() {
		signIn();
		start();
		PreferenceManager.getDefaultSharedPreferences(device.app).edit().putBoolean("shakeToBreak", true).putInt("shakeThreshold", 18).commit();
		// no stored status of the signed-in user for a moment
		new Widget(device.app).putLong("userId", 99);
		device.shake();
		new Widget(device.app).putLong("userId", 1);
		// Opening and leaving the work time screen returns to the status tab before the next
		// shake.
		device.tap("work_time").back().shake();
		assertTrue(status().get("paused").getAsBoolean());
	}

	@Test
	public void shakeAnsweredWhileTheAppWasInTheBackgroundLeavesLaterShakesWorking() {
		signIn();
		start();
		PreferenceManager.getDefaultSharedPreferences(device.app).edit().putBoolean("shakeToBreak", true).putInt("shakeThreshold", 18).commit();
		// a shake starts the pause; before its answer the app goes to the background and its state is written
		SensorManager sm = (SensorManager) device.app.getSystemService(Context.SENSOR_SERVICE);
		// The event carries three times gravity on the z axis, the same peak the calibration
		// measured.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER),
				new float[] {0, 0, 3 * SensorManager.GRAVITY_EARTH}).build());
		Bundle state = new Bundle();
		((FragmentActivity) device.activity()).getSupportFragmentManager().findFragmentByTag("status").onSaveInstanceState(state);
		// Writing the bundle into a Parcel throws if the saved state holds a value that cannot be
		// parceled.
		Parcel.obtain().writeBundle(state);
		// After the relaunch and back, the pause started by the shake has reached the server, and
		// the next shake resumes.
		device.launch(new Intent(device.app, WorkTimeActivity.class)).back();
		assertTrue(status().get("paused").getAsBoolean());
		device.shake();
		assertFalse(status().get("paused").getAsBoolean());
	}

	@Test
	public void ongoingNotificationWhileRecording() {
		signIn();
		start();
		Notification n = notifications().get(0);
		assertEquals(s(R.string.worktime), shadowOf(n).getContentText());
		// The notification is ongoing while recording, and its tap intent opens the start screen.
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(StartActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		device.menu("menu_preferences").tap("Advanced settings").tap(s(R.string.prefs_notifications_title));
		// Tapping the notifications preference turns it off and cancels the notification; tapping
		// again posts it anew.
		assertTrue(notifications().isEmpty());
		device.tap(s(R.string.prefs_notifications_title));
		assertEquals(1, notifications().size());
		device.back().back().tap("work_time").tap("btn_stop");
		// Stopping the recording cancels the notification.
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void offlineOrRefusedStopKeepsTheRecording() {
		signIn();
		start();
		device.tap("work_time").network(false).tap("btn_stop");
		assertEquals(s(R.string.dialog_no_internet_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// The stop offline shows the no-internet dialog and leaves the recording running on the
		// server.
		assertTrue(status().get("currentlyRecording").getAsBoolean());

		// stopped meanwhile on another device: the server refuses, the app shows why and stays
		device.tap(s(R.string.try_again)).network(true).toasts();
		serverStatus(1, "workTime", "{'currentlyRecording': false, 'paused': false, 'info': null}");
		device.tap("btn_stop");
		// The server's refusal text reaches the user as a toast, and the work time screen stays
		// open.
		assertEquals("No work time of Anna Berger is running", device.toasts().get(0));
		assertTrue(device.activity() instanceof WorkTimeActivity);
	}
}
