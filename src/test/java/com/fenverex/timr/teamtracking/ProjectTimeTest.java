/*
 * Drives project time recording, the task search and the Add task tab, and checks the results in
 * the server's JSON. The static helpers are shared with the drive log, plan and reports tests.
 * status and entries read the live status and the finished entries of a kind from the demo
 * account, text reads a TextView by id, and pick selects a task through the search screen its
 * spinner opens. Two tests control when the server answers an add-task request. They check that an
 * answer arriving while the app is in the background, or after a recreation, still reaches the
 * screen and the local task store.
 */
package com.fenverex.timr.teamtracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.fenverex.timr.teamtracking.repository.TaskRepository;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

import host.Device;

/** Project time, the task search and adding a task, from the status tab and the Add task tab. */
public class ProjectTimeTest extends AppTest {

	/** Anna's live status of a kind ("projectTime", "workTime", "driveLog") on the server. */
	static JsonObject status(AppTest test, String kind) {
		// Takes the first user of the demo account, who is the team leader the default signIn
		// uses.
		return test.server.account("demo").getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonObject(kind + "RecordingStatus");
	}

	static JsonArray entries(AppTest test, String kind) {
		return test.server.account("demo").getAsJsonObject("entries").getAsJsonArray(kind);
	}

	static String text(Device device, String id) {
		return ((TextView) device.find(id)).getText().toString();
	}

	/** Picks a task on a recording screen through the task search its spinner opens. */
	static Device pick(Device device, String search, String task) {
		// touch opens the search screen from the spinner, typing filters it, and tapping a task's
		// row returns to the recording screen with that task.
		return device.touch("spinner_project_tasks").type("txt_search_term", search).tap(task);
	}

	private JsonObject info() {
		return status(this, "projectTime").getAsJsonObject("info");
	}

	private int rows() {
		// Counts the rows the search list holds for the term typed last.
		return ((ListView) device.find("list")).getCount();
	}

	private Device startDevelopment() {
		// The term "lop" narrows the list so that the Development row can be tapped.
		pick(signIn().tap("project_time"), "lop", "Development").type("edit_text_notes", "Sprint 1");
		return device.tap("btn_start");
	}

	@Test
	public void startProjectTime() {
		startDevelopment();
		assertTrue(status(this, "projectTime").get("currentlyRecording").getAsBoolean());
		// The picked task's billable flag carries over into the recording.
		assertEquals(24, info().get("taskId").getAsLong());
		assertTrue(info().get("billable").getAsBoolean());
		assertEquals("Sprint 1", info().get("description").getAsString());
		assertTrue(device.screen().contains("txt_project_task Alpine Bakery/Website relaunch/Development"));
	}

	@Test
	public void rotatedRecordingScreensHoldOneFragment() {
		signIn();
		for (String screen : new String[] {"project_time", "work_time", "start_both"}) {
			device.tap(screen).activity().recreate();
			// After each recreation the container must hold exactly one child; the screen name in
			// the message tells which screen failed.
			assertEquals(screen, 1, ((ViewGroup) device.settle().find("fragment_container")).getChildCount());
			device.back();
		}
	}

	@Test
	public void pauseResumeUpdateAndStop() {
		// Pausing sets paused on the server and turns the button's label into resume; a second tap
		// clears paused again.
		startDevelopment().tap("project_time").tap("btn_pause_or_resume");
		assertTrue(status(this, "projectTime").get("paused").getAsBoolean());
		device.tap("project_time");
		assertEquals(device.app.getString(R.string.resume), text(device, "btn_pause_or_resume"));
		device.tap("btn_pause_or_resume");
		assertFalse(status(this, "projectTime").get("paused").getAsBoolean());
		device.tap("project_time").type("edit_text_notes", "Sprint 2").back().tap(device.app.getString(R.string.yes));
		assertEquals("Sprint 2", info().get("description").getAsString());
		device.tap("project_time").tap("btn_stop");
		assertFalse(status(this, "projectTime").get("currentlyRecording").getAsBoolean());
		// The stored entry carries the description from the last update, not the one the recording
		// started with.
		assertEquals("Sprint 2", entries(this, "ProjectTime").get(0).getAsJsonObject().getAsJsonObject("info").get("description").getAsString());
	}

	@Test
	public void addPastEntryAndDeleteRunning() {
		// Adds a past entry for a non-billable task; saving stores it as changed without starting
		// a recording.
		pick(signIn().tap("project_time").menu("Add"), "Train", "Training").tap("btn_save");
		JsonObject added = entries(this, "ProjectTime").get(0).getAsJsonObject().getAsJsonObject("info");
		assertEquals(28, added.get("taskId").getAsLong());
		assertFalse(added.get("billable").getAsBoolean());
		assertTrue(added.get("changed").getAsBoolean());
		device.back();
		// Starting and then deleting a recording leaves only the past entry, and the status tab
		// shows its start label again.
		pick(device.tap("project_time"), "Supp", "Support").tap("btn_start").tap("project_time").tap("btn_delete");
		assertFalse(status(this, "projectTime").get("currentlyRecording").getAsBoolean());
		assertEquals(1, entries(this, "ProjectTime").size());
		assertTrue(device.screen().contains(device.app.getString(R.string.main_menu_start_project)));
	}

	@Test
	public void taskSearchActivityOfTheReportFormHandsBackAnyTask() {
		signIn().tab("Reports").tap("Project time report").touch("spinner_tasks");
		assertTrue(device.activity() instanceof TaskSearchActivity);
		// The report form's search shows a placeholder row first, and the same term gives three
		// rows here against two on a recording screen; tapping the parent task hands its id back
		// through the application.
		assertEquals("-----", text(device, "text1"));
		device.type("txt_search_term", "relaunch");
		assertEquals(3, rows());
		device.tap("Website relaunch");
		assertEquals(22, (long) ((TimrApplication) device.app).getTaskId());
		assertTrue(device.screen().contains("spinner spinner_tasks : Alpine Bakery/Website relaunch"));
	}

	@Test
	public void recordingScreensSearchBookableTasksByNameAndPath() {
		signIn().tap("project_time").touch("spinner_project_tasks").type("txt_search_term", "relaunch");
		// "Meet" leaves one row; tapping a task that cannot be booked only shows a toast and keeps
		// the search open.
		assertEquals(2, rows());
		device.type("txt_search_term", "Meet");
		assertEquals(1, rows());
		device.type("txt_search_term", "");
		device.tap("Alpine Bakery");
		assertTrue(device.toasts().contains(device.app.getString(R.string.toast_not_bookable)));
		assertTrue(device.find("txt_search_term") != null);
	}

	@Test
	public void billableFollowsTheTaskAndAsksAfterAManualChange() {
		pick(signIn().tap("project_time"), "Meet", "Meetings");
		assertFalse(((CheckBox) device.find("checkbox_billable")).isChecked());
		pick(device, "lop", "Development");
		assertTrue(((CheckBox) device.find("checkbox_billable")).isChecked());
		// Tapping the checkbox by hand unchecks it, so picking Meetings, which is not billable,
		// matches the manual value and no dialog appears.
		device.tap("btn_start").tap("project_time").tap("checkbox_billable");
		pick(device, "Meet", "Meetings");
		assertFalse(device.screen().contains("dialog:"));
		// Design is billable, which differs from the manual choice, so the app asks; answering yes
		// takes the task's value and checks the box.
		pick(device, "Des", "Design");
		assertTrue(device.screen().contains("dialog: " + device.app.getString(R.string.dialog_billable_changed_title)));
		device.tap(device.app.getString(R.string.yes));
		assertTrue(((CheckBox) device.find("checkbox_billable")).isChecked());
	}

	@Test
	public void addedTaskCanBeSearchedAndRecordedAtOnce() {
		signIn().tab("Add task").type("edit_text_name", "Testing").type("edit_text_description", "QA");
		device.touch("spinner_parent_task").type("txt_search_term", "relaunch").tap("Website relaunch");
		device.tap("checkbox_billable").tap("btn_add_task");
		// The new task is the third subtask of the parent picked through the search, reached by
		// this path through the server's tasks.
		JsonObject task = server.account("demo").getAsJsonArray("tasks").get(0).getAsJsonObject().getAsJsonArray("subtasks")
				.get(0).getAsJsonObject().getAsJsonArray("subtasks").get(2).getAsJsonObject();
		assertEquals("Testing", task.get("name").getAsString());
		assertTrue(task.get("billable").getAsBoolean());
		pick(device.tab("Status").tap("project_time"), "Test", "Testing").tap("btn_start");
		assertEquals(task.get("id").getAsLong(), info().get("taskId").getAsLong());
	}

	@Test
	public void addTaskAnsweredWhileTheAppWasInTheBackgroundIsShown() {
		signIn().tab("Add task").type("edit_text_name", "Testing");
		// performClick sends the request without letting the device settle, so the state can be
		// saved before the answer arrives.
		device.find("btn_add_task").performClick();
		// before the answer the app goes to the background and its state is written
		Bundle state = new Bundle();
		((FragmentActivity) device.activity()).getSupportFragmentManager().findFragmentByTag("addTask").onSaveInstanceState(state);
		// Writing the saved state into a Parcel fails if the fragment put anything into it that is
		// not parcelable.
		Parcel.obtain().writeBundle(state);
		// Leaving the tab and reopening it brings the fragment back, which must then show the
		// answer's toast and clear the name field.
		device.tab("Status").tab("Add task");
		assertTrue(device.toasts().contains(device.app.getString(R.string.task_added)));
		assertEquals("", text(device, "edit_text_name"));
	}

	@Test
	public void addTaskAnsweredAfterARecreationIsStoredAndShown() throws InterruptedException {
		signIn().tab("Add task").type("edit_text_name", "Testing");
		// the device is rotated while the request waits at the server
		synchronized (server) {
			device.find("btn_add_task").performClick();
			// Spins until a thread named HTTP-Dispatcher is BLOCKED, which is taken as the sign
			// that the request is waiting on this lock.
			while (!requestWaitsAtTheServer()) {
				Thread.sleep(1);
			}
			device.activity().recreate();
		}
		device.settle();
		assertTrue(device.toasts().contains(device.app.getString(R.string.task_added)));
		// The answer must also reach the local task store, not only show a toast.
		assertTrue(new TaskRepository(device.app).getTasks().toString().contains("Testing"));
	}

	private static boolean requestWaitsAtTheServer() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Only the thread's name and its BLOCKED state are checked.
			if (t.getName().equals("HTTP-Dispatcher") && t.getState() == Thread.State.BLOCKED) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void addingTasksNotAllowedShowsItsDialog() {
		server.account("demo").getAsJsonObject("options").addProperty("addTaskAllowed", false);
		signIn().tab("Add task");
		// With addTaskAllowed false, the button is disabled and a toast explains why; tapping it
		// anyway shows the not-allowed dialog.
		assertFalse(device.find("btn_add_task").isEnabled());
		assertTrue(device.toasts().contains(device.app.getString(R.string.dialog_not_allowed_to_add_task_message)));
		device.tap("btn_add_task");
		assertTrue(device.screen().contains("dialog: " + device.app.getString(R.string.dialog_not_allowed_to_add_task_title)));
	}
}
