/*
 * Drives the team tracking screens through the device helper against the test server's "demo"
 * account, then checks what the screens show and what the server and local repository hold
 * afterwards. teamSignIn always runs first. Recording states are seeded with serverStatus and the
 * RUNNING template, either before sign-in or before a refresh, because seeds added later only
 * reach the screens after menu_refresh. Results are read back as compact strings: states gives one
 * character per user id 1 to 4, enabled one digit per menu button, and entries and names list
 * server entries and list rows in their shown order.
 */
package com.fenverex.timr.teamtracking.teamtracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.fenverex.timr.teamtracking.AppTest;
import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.StartActivity;
import com.fenverex.timr.teamtracking.TimrApplication;
import com.fenverex.timr.teamtracking.json.model.User;
import com.fenverex.timr.teamtracking.repository.LocalRepository;
import com.fenverex.timr.teamtracking.teamtracking.project.ProjectMenuActivity;
import com.fenverex.timr.teamtracking.teamtracking.work.WorkMenuActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import host.Device;

/**
 * Team tracking as the team leader Anna (1) of Ben (2), Clara (3) and David (4): the team status tab, the work time
 * and project time menus with their member lists, and one member's status.
 */
public class TeamTrackingTest extends AppTest {

	/**
	 * A running, unpaused status whose %s takes the kind's info fields; one test makes it paused
	 * by replacing the literal "paused: false", so that text must stay exactly as written.
	 */
	private static final String RUNNING = "{currentlyRecording: true, paused: false, info: {startTime: 1700000000000, breakTime: 0, %s}}";

	/** Signs in from the welcome screen with the advanced setting "Track my team" on. */
	private Device teamSignIn() {
		// Each sign-in field is opened by tapping its label, filled through the "edit" view and
		// confirmed with OK.
		device.launch(StartActivity.class);
		device.tap("button_connect");
		device.tap("Identifier").type("edit", "demo").tap("OK");
		device.tap("User name").type("edit", "anna").tap("OK");
		device.tap("Password").type("edit", "anna1").tap("OK");
		// The two back presses close the settings screens, so callers go on from the team status
		// screen; returning the device lets them chain further taps.
		device.tap("Advanced settings").tap("Track my team").tap("OK").back();
		return device.back();
	}

	/** The user's live status of a kind ("workTime", "projectTime") on the server. */
	private JsonObject status(long userId, String kind) {
		// Scans the users array in order for the matching id and returns that user's
		// "<kind>RecordingStatus" object, or null when no user has that id.
		for (JsonElement u : server.account("demo").getAsJsonArray("users")) {
			if (u.getAsJsonObject().get("id").getAsLong() == userId) {
				return u.getAsJsonObject().getAsJsonObject(kind + "RecordingStatus");
			}
		}
		return null;
	}

	/** For Anna, Ben, Clara and David: "r" recording, "p" paused, "-" neither. */
	private String states(String kind) {
		StringBuilder b = new StringBuilder();
		// Ids 1 to 4 are the team, so the result is always four characters in id order.
		for (long id = 1; id <= 4; id++) {
			JsonObject s = status(id, kind);
			// A missing status or currentlyRecording false gives '-' whatever paused says; only a
			// recording status is split by paused, e.g. recording with paused true gives 'p'.
			b.append(s == null || !s.get("currentlyRecording").getAsBoolean() ? '-' : s.get("paused").getAsBoolean() ? 'p' : 'r');
		}
		return b.toString();
	}

	/** The entries kept on the server ("WorkTime", "ProjectTime"), as user id: info. */
	private List<String> entries(String kind, String key) {
		List<String> out = new ArrayList<String>();
		// Entries keep the server's stored order, not user order; values are appended through
		// JsonElement.toString, so strings keep their quotes (2: "Inventory") while numbers and
		// booleans appear bare (2: 15).
		for (JsonElement e : server.account("demo").getAsJsonObject("entries").getAsJsonArray(kind)) {
			out.add(e.getAsJsonObject().get("userId") + ": " + e.getAsJsonObject().getAsJsonObject("info").get(key));
		}
		return out;
	}

	/**
	 * Full names of the rows in the current screen's "list" view in adapter order, formatted like
	 * "[A, B]", so tests check both which members are offered and their order.
	 */
	private String names() {
		ListView list = (ListView) device.find("list");
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			names.add(((User) list.getAdapter().getItem(i)).getFullname());
		}
		return names.toString();
	}

	private String text(String id) {
		return ((TextView) device.find(id)).getText().toString();
	}

	/** Enabled menu buttons as 1/0: start, stop, resume, pause, delete, add. */
	private String enabled() {
		StringBuilder b = new StringBuilder();
		// The array order fixes each digit's position: "100001" means only start and add are
		// enabled, and reordering it changes every expected string.
		for (String id : new String[] {"menu_btn_start", "menu_btn_stop", "menu_btn_resume", "menu_btn_pause", "menu_btn_delete", "menu_btn_add"}) {
			b.append(device.find(id).isEnabled() ? '1' : '0');
		}
		return b.toString();
	}

	/**
	 * Gives tests the app's local repository, where edited work copies and loaded originals of a
	 * member's status can be compared.
	 */
	private LocalRepository repository() {
		return ((TimrApplication) device.app).getLocalRepository();
	}

	@Test
	public void statusTabOpensTheTeamMenusAndShowsTheTeamAfterARefresh() {
		teamSignIn();
		// Nothing is seeded, so no member records right after sign-in.
		assertEquals("0 of 4 recording, 0 paused", text("txt_recorded_work_time"));
		assertTrue(device.tap("work_time").activity() instanceof WorkMenuActivity);
		assertEquals("100001", enabled());
		assertTrue(device.back().tap("project_time").activity() instanceof ProjectMenuActivity);
		device.back();
		// User 2 starts on the server after the tab has loaded; the count changes only once the
		// refresh reloads the team.
		serverStatus(2, "workTime", String.format(RUNNING, "workTimeTypeId: 11"));
		device.menu("menu_refresh");
		assertEquals("1 of 4 recording, 0 paused", text("txt_recorded_work_time"));
		// Project time stays at zero because only work time was seeded.
		assertEquals("0 of 4 recording, 0 paused", text("txt_recorded_project_time"));
	}

	@Test
	public void menuButtonsFollowTheMembersStatesAndTheOptions() {
		// Seeded before sign-in: user 2 recording and user 3 paused in work time, user 2 recording
		// in project time, and editing work time forbidden.
		serverStatus(2, "workTime", String.format(RUNNING, "workTimeTypeId: 11"));
		serverStatus(3, "workTime", String.format(RUNNING, "workTimeTypeId: 11, pausedAt: 1700000600000").replace("paused: false", "paused: true"));
		serverStatus(2, "projectTime", String.format(RUNNING, "taskId: 23, billable: true"));
		server.account("demo").getAsJsonObject("options").addProperty("editWorkTimeAllowed", false);
		teamSignIn().tap("work_time");
		// With one member recording and one paused, every button but add is on; add is off because
		// editWorkTimeAllowed is false (111110).
		assertEquals("111110", enabled());
		device.back().tap("project_time");
		// Project time has a recorder but nobody paused, so resume is off, while add stays on
		// despite the work time option (110110).
		assertEquals("110110", enabled());
		// The option change is seen only after the refresh; with manual breaks off, project time
		// also loses pause, giving 110010.
		server.account("demo").getAsJsonObject("options").addProperty("manualBreaksEnabled", false);
		device.back().menu("menu_refresh").tap("project_time");
		assertEquals("110010", enabled());
	}

	@Test
	public void startSendsARequestForEachCheckedMember() {
		teamSignIn().tap("work_time").tap("menu_btn_start");
		// Start offers every member who is not recording, the leader included, in the list's own
		// order, which is not id order.
		assertEquals("[Anna Berger, David Fuchs, Ben Huber, Clara Winkler]", names());
		device.tap("Ben Huber").tap("Clara Winkler").tap("btn_action");
		assertTrue(device.toasts().contains("Recording started"));
		// One request per checked member: only users 2 and 3 now record on the server.
		assertEquals("-rr-", states("workTime"));
		// The started state is also stored locally for user 3, not only on the server.
		assertTrue(repository().loadWorkCopyWorkTimeRecordingStatus(3L).isCurrentlyRecording());
		// Reopening start offers only members still idle, so users 2 and 3 drop out.
		device.tap("menu_btn_start");
		assertEquals("[Anna Berger, David Fuchs]", names());
	}

	@Test
	public void startOnAnExpiredPlanShowsThePlanMessage() {
		// An expired plan with work time disallowed must refuse the start: the plan message is
		// toasted and no server status changes.
		server.account("demo").getAsJsonObject("options").addProperty("planExpired", true);
		server.account("demo").getAsJsonObject("options").addProperty("workTimeAllowed", false);
		teamSignIn().tap("work_time").tap("menu_btn_start").tap("David Fuchs").tap("btn_action");
		assertTrue(device.toasts().contains(device.app.getString(R.string.plan_expired_message)));
		assertEquals("----", states("workTime"));
	}

	@Test
	public void stopSendsEachMembersDetailAndTheBreakForAllReachesTheListedMembersOnly() {
		teamSignIn().tap("work_time").tap("menu_btn_start").tap("Ben Huber").tap("Clara Winkler").tap("btn_action");
		device.tap("menu_btn_stop");
		// Stop lists only the members currently recording.
		assertEquals("[Ben Huber, Clara Winkler]", names());
		// Notes stay with the edited member, but the break of 15 with checkbox_break ticked is
		// meant for every listed member.
		device.tap("Ben Huber").type("edtxt_break", "15").tap("checkbox_break").type("edtxt_notes", "Inventory").tap("btn_save");
		// The shared break reaches listed user 3 but not unlisted user 4, and user 2's original
		// stays 0, so edits live only in the work copies.
		assertEquals(15, repository().loadWorkCopyWorkTimeRecordingStatus(3L).getInfo().getBreakTime());
		assertEquals(0, repository().loadWorkCopyWorkTimeRecordingStatus(4L).getInfo().getBreakTime());
		assertEquals(0, repository().loadOriginalWorkTimeRecordingStatus(2L).getInfo().getBreakTime());
		device.menu("Select all").tap("btn_action");
		assertEquals("----", states("workTime"));
		// Stopping all gives one entry per member with the shared break; user 3 gets an empty
		// description rather than none.
		assertEquals("[2: 15, 3: 15]", entries("WorkTime", "breakTime").toString());
		assertEquals("[2: \"Inventory\", 3: \"\"]", entries("WorkTime", "description").toString());
	}

	@Test
	public void pauseResumeAndStopTheCheckedMembers() {
		teamSignIn().tap("project_time").tap("menu_btn_start").tap("Ben Huber").tap("Clara Winkler").tap("btn_action");
		device.tap("menu_btn_pause");
		assertEquals("[Ben Huber, Clara Winkler]", names());
		// Pause listed both recorders, but only user 2 is checked, so the states become "-pr-".
		device.tap("Ben Huber").tap("btn_action");
		assertEquals("-pr-", states("projectTime"));
		device.tap("menu_btn_resume");
		// Resume offers only the paused member.
		assertEquals("[Ben Huber]", names());
		device.tap("Ben Huber").tap("btn_action");
		assertEquals("-rr-", states("projectTime"));
		device.tap("menu_btn_pause").tap("Clara Winkler").tap("btn_action");
		// Moves user 3's server pause back 150 seconds, so stopping from the list has a pause to
		// turn into a break.
		status(3, "projectTime").getAsJsonObject("info").addProperty("pausedAt", System.currentTimeMillis() - 150000);
		// notes typed or cleared before the task search stay as the user left them, with their counter
		device.tap("menu_btn_stop").tap("Ben Huber").type("edtxt_notes", "Review").touch("project_task").type("txt_search_term", "Dev").tap("Development");
		// The counter shows the characters left of 200: "Review" has 6, so 200 - 6 = 194, still
		// shown after returning from the task search.
		assertEquals("194/200", text("txt_count"));
		// The second edit empties the notes before the task search, and that empty text is what
		// gets stored for user 2.
		device.tap("btn_save").tap("Ben Huber").type("edtxt_notes", "").touch("project_task").type("txt_search_term", "Dev").tap("Development").tap("btn_save");
		device.menu("Select all").tap("btn_action");
		assertEquals("[2: \"\", 3: \"\"]", entries("ProjectTime", "description").toString());
		// Clara, paused 2.5 minutes ago (ends are kept to the second), stopped from the list alone: the pause is her break
		assertEquals("[2: 0, 3: 2]", entries("ProjectTime", "breakTime").toString());
	}

	@Test
	public void deleteTheRunningRecordingOfTheCheckedMembers() {
		teamSignIn().tap("work_time").tap("menu_btn_start").tap("David Fuchs").tap("btn_action");
		device.tap("menu_btn_delete");
		// Delete lists only the member who is running.
		assertEquals("[David Fuchs]", names());
		device.tap("David Fuchs").tap("btn_action");
		// Deleting drops the running recording without writing an entry, so nobody records and the
		// WorkTime entries stay empty.
		assertEquals("----", states("workTime"));
		assertEquals("[]", entries("WorkTime", "breakTime").toString());
		// With nothing running, delete is disabled again.
		assertFalse(device.find("menu_btn_delete").isEnabled());
	}

	@Test
	public void addAPastEntryForTheCheckedMembersWithTheDetail() {
		teamSignIn().tap("project_time").tap("menu_btn_add");
		// Add offers every member, running or not.
		assertEquals("[Anna Berger, David Fuchs, Ben Huber, Clara Winkler]", names());
		// checkbox_notes applies the notes to every checked member; the start and end times and
		// the task are set on user 2's detail only.
		device.tap("Ben Huber").type("edtxt_notes", "Planning").tap("checkbox_notes").tap("btn_start_time").pick("09:00").tap("OK");
		device.tap("btn_end_time").pick("11:00").tap("OK").touch("project_task").type("txt_search_term", "Des").tap("Design");
		// "Planning" has 8 characters, so 200 - 8 = 192.
		assertEquals("192/200", text("txt_count"));
		device.tap("btn_save");
		// The picked start lands in user 2's original status and reads back as 09:00 in local
		// time.
		assertEquals("09:00", new SimpleDateFormat("HH:mm").format(repository().loadOriginalProjectTimeRecordingStatus(2L).getInfo().getStartTime()));
		// After this, ids 4, 2 and 3 are checked, as the entries below show, and entries follow
		// the list order rather than id order.
		device.menu("Select all").tap("checkbox_user").tap("btn_action");
		assertTrue(device.toasts().contains("Record added"));
		assertEquals("[4: \"Planning\", 2: \"Planning\", 3: \"Planning\"]", entries("ProjectTime", "description").toString());
		// The notes reached everyone, but the task only the edited member: user 2 has the chosen
		// task's id 23, the others 25.
		assertEquals("[4: 25, 2: 23, 3: 25]", entries("ProjectTime", "taskId").toString());
		// Adding past entries starts no recording.
		assertEquals("----", states("projectTime"));
	}

	@Test
	public void oneMembersStatus() {
		// The single-member status screen starts user 2's work time directly, with notes.
		teamSignIn().tap("work_time").tap("menu_btn_status").tap("Ben Huber").type("edit_text_notes", "Visit").tap("btn_start");
		assertEquals("-r--", states("workTime"));
		// btn_pause_or_resume toggles; this first tap pauses.
		device.tap("Ben Huber").tap("btn_pause_or_resume");
		assertEquals("-p--", states("workTime"));
		// Resumes, then changes the notes and leaves with back; answering Yes saves the new
		// description to the running status on the server.
		device.tap("Ben Huber").tap("btn_pause_or_resume").tap("Ben Huber").type("edit_text_notes", "Visit at the customer").back().tap("Yes");
		assertEquals("Visit at the customer", status(2, "workTime").getAsJsonObject("info").get("description").getAsString());
		// Stops user 2, then adds a record for user 3 from the same screen, giving two entries,
		// the second with an empty description.
		device.tap("Ben Huber").tap("btn_stop").tap("Clara Winkler").menu("Add").tap("btn_save");
		assertEquals("[2: \"Visit at the customer\", 3: \"\"]", entries("WorkTime", "description").toString());
		assertEquals("----", states("workTime"));
	}

	@Test
	public void projectStatusShowsTheSelectedMembersBillableFlag() {
		// Users 1 and 2 run with opposite billable flags, so the checkbox must follow the selected
		// member (user 2, false) rather than the leader.
		serverStatus(1, "projectTime", String.format(RUNNING, "taskId: 23, billable: true"));
		serverStatus(2, "projectTime", String.format(RUNNING, "taskId: 23, billable: false"));
		teamSignIn().tap("project_time").tap("menu_btn_status").tap("Ben Huber");
		assertFalse(((CheckBox) device.find("checkbox_billable")).isChecked());
		device.tap("btn_stop");
		// Stopping sends that member's flag, giving one entry for user 2 with billable false.
		assertEquals("[2: false]", entries("ProjectTime", "billable").toString());
	}

	@Test
	public void selectAllAndNoMemberChecked() {
		// Acting with nobody checked only toasts the no-users message.
		teamSignIn().tap("work_time").tap("menu_btn_start").tap("btn_action");
		assertTrue(device.toasts().contains(device.app.getString(R.string.no_users_selected)));
		ListView list = (ListView) device.find("list");
		// Select all toggles: the first call checks all four rows, the second clears them.
		device.menu("Select all");
		assertEquals(4, list.getCheckedItemCount());
		device.menu("Select all");
		assertEquals(0, list.getCheckedItemCount());
		// Acting again with none checked changes no state and stays on the work start screen.
		device.tap("btn_action");
		assertEquals("----", states("workTime"));
		// Fully qualified because the imported StartActivity is the welcome screen, not this one.
		assertTrue(device.activity() instanceof com.fenverex.timr.teamtracking.teamtracking.work.StartActivity);
	}
}
