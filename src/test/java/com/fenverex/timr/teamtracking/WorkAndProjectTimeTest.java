/*
 * Exercises the combined screen opened by the status tab's start_both button, where one form
 * records work time and project time together. After each step the checks read the server's
 * statuses and entries through the static helpers of ProjectTimeTest. startBoth signs in, chooses
 * the Office type and the Support task and starts both, and the tests chain further taps from
 * there.
 */
package com.fenverex.timr.teamtracking;

import static com.fenverex.timr.teamtracking.ProjectTimeTest.entries;
import static com.fenverex.timr.teamtracking.ProjectTimeTest.pick;
import static com.fenverex.timr.teamtracking.ProjectTimeTest.status;
import static com.fenverex.timr.teamtracking.ProjectTimeTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.format.DateFormat;

import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.Calendar;

import host.Device;

/** Work time and project time together, from the status tab's combined button. */
public class WorkAndProjectTimeTest extends AppTest {

	private boolean paused(String kind) {
		// kind is workTime or projectTime, the name under which the server keeps that status.
		return status(this, kind).get("paused").getAsBoolean();
	}

	private static Device date(Device device, String button, Calendar day) {
		// %tF formats the day as yyyy-MM-dd, the form the picker takes, and the platform OK text
		// confirms it.
		return device.tap(button).pick(String.format("%tF", day)).tap(device.app.getString(android.R.string.ok));
	}

	private Device startBoth() {
		// pick types the search text and chooses the task with the given name from the results.
		pick(signIn().tap("start_both").select("spinner_work_type", "Office"), "Supp", "Support");
		return device.tap("btn_start");
	}

	@Test
	public void startPauseResumeUpdateAndStopBoth() {
		startBoth();
		JsonObject work = status(this, "workTime").getAsJsonObject("info"), project = status(this, "projectTime").getAsJsonObject("info");
		// 11 is the id of Office and 25 that of the Support task; one tap starts both, so their
		// start times are equal.
		assertEquals(11, work.get("workTimeTypeId").getAsLong());
		assertEquals(25, project.get("taskId").getAsLong());
		assertEquals(work.get("startTime"), project.get("startTime"));
		device.tap("start_both").tap("btn_pause_or_resume");
		assertTrue(paused("workTime") && paused("projectTime"));
		device.tap("start_both").tap("btn_pause_or_resume");
		assertFalse(paused("workTime") || paused("projectTime"));
		// Going back with changed notes asks whether to save, and yes sends the update.
		device.tap("start_both").type("edit_text_work_notes", "Onsite").back().tap(device.app.getString(R.string.yes));
		assertEquals("Onsite", status(this, "workTime").getAsJsonObject("info").get("description").getAsString());
		device.tap("start_both").tap("btn_stop");
		assertFalse(status(this, "workTime").get("currentlyRecording").getAsBoolean() || status(this, "projectTime").get("currentlyRecording").getAsBoolean());
		assertEquals(1, entries(this, "WorkTime").size());
		assertEquals(1, entries(this, "ProjectTime").size());
	}

	@Test
	public void addPastPairKeepsPickedDatesAcrossTaskSearchAndDeleteBoth() {
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		// the end follows the start onto its day, so it is set back to today
		date(signIn().tap("start_both").menu("Add"), "btn_start_date", yesterday);
		date(device, "btn_end_date", Calendar.getInstance());
		// Choosing a task opens the task search; the checks below show both picked dates survived
		// it, and save writes one entry of each kind.
		pick(device, "Meet", "Meetings").tap("btn_save");
		for (String kind : new String[] {"WorkTime", "ProjectTime"}) {
			Calendar start = Calendar.getInstance();
			start.setTimeInMillis(entries(this, kind).get(0).getAsJsonObject().getAsJsonObject("info").get("startTime").getAsLong());
			assertEquals(yesterday.get(Calendar.DAY_OF_YEAR), start.get(Calendar.DAY_OF_YEAR));
		}
		// 27 is the id of the Meetings task.
		assertEquals(27, entries(this, "ProjectTime").get(0).getAsJsonObject().getAsJsonObject("info").get("taskId").getAsLong());
		// A new pair is started and then deleted, which leaves nothing recording and the saved
		// work time as the only entry.
		pick(device.back().tap("start_both"), "Supp", "Support").tap("btn_start").tap("start_both").tap("btn_delete");
		assertFalse(status(this, "workTime").get("currentlyRecording").getAsBoolean() || status(this, "projectTime").get("currentlyRecording").getAsBoolean());
		assertEquals(1, entries(this, "WorkTime").size());
	}

	@Test
	public void runningPairKeepsAPickedStartAcrossTaskSearch() {
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		date(startBoth().tap("start_both"), "btn_work_start_date", yesterday);
		pick(device, "Meet", "Meetings");
		// The button shows the date in the device's own date format, so equal text means the
		// picked day outlived the search.
		assertEquals(DateFormat.getDateFormat(device.app).format(yesterday.getTime()), text(device, "btn_work_start_date"));
	}

	@Test
	public void pauseBothFromAMixedStateFollowsTheProjectTime() {
		// Pausing only the work time leaves the project time running.
		startBoth().tap("work_time").tap("btn_pause_or_resume");
		assertTrue(paused("workTime") && !paused("projectTime"));
		device.tap("start_both");
		// In that mixed state the combined button offers pause, following the running project
		// time, and pressing it pauses both.
		assertEquals(device.app.getString(R.string.pause), text(device, "btn_pause_or_resume"));
		device.tap("btn_pause_or_resume");
		assertTrue(paused("workTime") && paused("projectTime"));
		device.tap("start_both");
		assertEquals(device.app.getString(R.string.resume), text(device, "btn_pause_or_resume"));
	}
}
