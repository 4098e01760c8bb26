/*
 * Drives the setup wizard on the simulated device through its pages and checks what each page
 * accepts or refuses and what the server's account holds after Finish. `choose` opens the wizard
 * if needed and sets the three requirement boxes. `refused` asserts a refusal dialog and that the
 * page stays. `path` flattens a one-branch task tree. The wizard's static fields are reset after
 * each test, so no test inherits a task name or wizard flag from an earlier one.
 */
package com.fenverex.timr.teamtracking.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.eightysteve.KISSmetrics.KISSmetricsAPI;
import com.fenverex.timr.teamtracking.AppTest;
import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.StartActivity;
import com.fenverex.timr.teamtracking.TimrHomeActivity;
import com.fenverex.timr.teamtracking.TimrSync;
import com.fenverex.timr.teamtracking.json.model.Car;
import com.fenverex.timr.teamtracking.json.model.Task;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** The setup wizard of a new account, page by page, against the replacement server. */
public class WizardTest extends AppTest {

	/**
	 * Titles the action bar shows on each page after the requirements page; the chain test
	 * compares the visited titles with these.
	 */
	private static final String REQUIREMENTS = "Choose what to record", PUNCH = "Your working hours", TASK = "Your first task",
			CAR = "Your car", FINISH = "All set";

	@After
	public void forgetWizard() {
		// the wizard's hand-over lives in static fields, which outlast a test
		SetupWizardActivity.taskName = null;
		TimrSync.setupWizard = false;
		TimrSync.wizardInfo = null;
	}

	/**
	 * Throws a ClassCastException if the current activity is not a SherlockFragmentActivity.
	 */
	private String title() {
		return ((SherlockFragmentActivity) device.activity()).getSupportActionBar().getTitle().toString();
	}

	/**
	 * Valid only while the wizard is on top; after Finish the device has moved on to the home
	 * activity.
	 */
	private SetupWizardActivity wizard() {
		return (SetupWizardActivity) device.activity();
	}

	/** The wizard on its requirements page with the given choice. */
	private void choose(boolean work, boolean project, boolean drive) {
		// Tests that sign in first already have the wizard open on its welcome page, so it is
		// launched only when absent.
		if (!(device.activity() instanceof SetupWizardActivity)) {
			device.launch(SetupWizardActivity.class);
		}
		// The first Next leaves the welcome page for the requirements page.
		device.tap("btn_next");
		String[] boxes = {"checkBox_work", "checkBox_project", "checkBox_drive"};
		boolean[] wanted = {work, project, drive};
		for (int i = 0; i < boxes.length; i++) {
			// Only boxes whose state differs are tapped, so the result does not depend on the
			// defaults: a box checked by default with wanted false takes one tap.
			if (((CheckBox) device.find(boxes[i])).isChecked() != wanted[i]) {
				device.tap(boxes[i]);
			}
		}
	}

	/** Next is refused with the dialog of that title; the page stays. */
	private void refused(String dialog) {
		// The title is read before Next so that, once OK dismisses the dialog, it can be compared
		// to show the page did not change.
		String page = title();
		device.tap("btn_next");
		assertEquals(dialog, shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
		device.tap("OK");
		assertEquals(page, title());
	}

	/**
	 * Walks the first-child chain and asserts that every level has exactly one subtask;
	 * Acme→Shop→Design gives "Acme>Shop>Design", and a lone task gives just its name.
	 */
	private static String path(Task task) {
		String path = task.getName();
		for (; !task.getSubtasks().isEmpty(); task = task.getSubtasks().get(0)) {
			assertEquals(1, task.getSubtasks().size());
			path += ">" + task.getSubtasks().get(0).getName();
		}
		return path;
	}

	/**
	 * The account's first user in the server's data, whose recording status the tests read.
	 */
	private JsonObject frank() {
		return server.account("newco").getAsJsonArray("users").get(0).getAsJsonObject();
	}

	@Test
	public void firstSignInOfANewAccountOpensTheWizard() {
		signIn("newco", "frank", "frank1");
		assertTrue(device.activity() instanceof SetupWizardActivity);
		assertEquals("Welcome to Team Tracking", title());
		// The default of true makes the check fail if the flag is absent, so the key must be
		// stored and false.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(device.app).getBoolean(SetupWizardActivity.WIZARD_COMPLETED, true));
	}

	@Test
	public void pageChainFollowsTheChoice() {
		// The choice is a 3-bit mask (bit 0 work, bit 1 project, bit 2 drive), e.g. 5 = work and
		// drive → PUNCH, CAR, FINISH. 0 is skipped because nothing chosen is refused.
		for (int choice = 1; choice < 8; choice++) {
			boolean work = (choice & 1) != 0, project = (choice & 2) != 0, drive = (choice & 4) != 0;
			List<String> expected = new ArrayList<String>();
			if (work) expected.add(PUNCH);
			if (project) expected.add(TASK);
			if (drive) expected.add(CAR);
			expected.add(FINISH);
			device.launch(SetupWizardActivity.class);
			choose(work, project, drive);
			List<String> pages = new ArrayList<String>();
			// Each Next is taken and its page title recorded until the Finish page; the first tap
			// leaves the requirements page.
			do {
				device.tap("btn_next");
				pages.add(title());
			} while (!title().equals(FINISH));
			assertEquals(expected, pages);
		}
	}

	@Test
	public void punchClockTakesTypesAndTheStartTime() {
		choose(true, false, false);
		// Sets the time dialog to 07:30 and confirms it; the button then shows the chosen time.
		device.tap("btn_next").tap("btn_start_working").pick("07:30").tap("OK");
		assertEquals("07:30", ((TextView) device.find("btn_start_working")).getText().toString());
		// The field is found by the text it shows, and clearing "Office time" leaves "Business
		// travel" as the only type.
		device.type("Office time", "").tap("btn_next");
		assertEquals(FINISH, title());
		assertEquals(Arrays.asList("Business travel"), wizard().getWorkingTimeTypes());
		assertEquals(7, wizard().getStartTimeToday().hour);
		assertEquals(30, wizard().getStartTimeToday().minute);
	}

	@Test
	public void taskTreeFromCustomerProjectAndTask() {
		// Drive is chosen so that Next from the task page lands on the car page, where the tree
		// can be read.
		choose(false, true, true);
		device.tap("btn_next");
		// Blank fields are left out of the tree, e.g. "Acme", "", "Design" gives Acme>Design.
		String[][] fields = {{"Acme", "Shop", "Design"}, {"", "Shop", "Design"}, {"Acme", "", "Design"}, {"Acme", "Shop", ""}, {"", "", "Design"}};
		String[] trees = {"Acme>Shop>Design", "Shop>Design", "Acme>Design", "Acme>Shop", "Design"};
		for (int i = 0; i < trees.length; i++) {
			device.type("edit_text_customer", fields[i][0]).type("edit_text_project", fields[i][1]).type("edit_text_task", fields[i][2]);
			device.tap("btn_next");
			assertEquals(CAR, title());
			assertEquals(trees[i], path(wizard().getTaskStructure()));
			// The leaf name is what follows the last '>'; with no '>', lastIndexOf gives -1 and
			// substring(0) keeps the whole name, e.g. "Design".
			assertEquals(trees[i].substring(trees[i].lastIndexOf('>') + 1), SetupWizardActivity.taskName);
			// Back to the task page, so the next row retypes the same three fields.
			device.tap("btn_prev");
		}
	}

	@Test
	public void carPageTakesNameAndPlate() {
		choose(false, false, true);
		device.tap("btn_next").type("edit_text_car_name", "Van").type("edit_text_car_plate", "W-1A").tap("btn_next");
		assertEquals(FINISH, title());
		Car car = wizard().getFirstCar();
		assertEquals("Van", car.getName());
		assertEquals("W-1A", car.getPlate());
		assertTrue(car.isUsable());
	}

	@Test
	public void eachPageRefusesToGoOnWithNothing() {
		// With all boxes clear, Next is refused. Each later step fills just enough to reach the
		// next page and then blanks that page's fields.
		choose(false, false, false);
		refused("Nothing chosen");
		device.tap("checkBox_work").tap("checkBox_project").tap("checkBox_drive").tap("btn_next").type("Office time", "").type("Business travel", "");
		refused("No working time type");
		// "clearable_edit" resolves by id to the first such field; one filled type is enough to
		// pass the punch page.
		device.type("clearable_edit", "Office").tap("btn_next").type("edit_text_customer", "").type("edit_text_project", "").type("edit_text_task", "");
		refused("No task");
		// A task name alone passes the task page. On the car page, an empty plate and an empty
		// name are each refused on their own.
		device.type("edit_text_task", "Design").tap("btn_next").type("edit_text_car_plate", "");
		refused("No car");
		device.type("edit_text_car_plate", "W-1A").type("edit_text_car_name", "");
		refused("No car");
	}

	@Test
	public void finishSavesTheSetupAndHomeRecordsOnIt() {
		signIn("newco", "frank", "frank1");
		choose(true, true, true);
		device.tap("btn_next").tap("btn_start_working").pick("07:30").tap("OK").tap("btn_next");
		device.type("edit_text_customer", "Acme").type("edit_text_project", "Shop").type("edit_text_task", "Design").tap("btn_next");
		device.type("edit_text_car_name", "Van").type("edit_text_car_plate", "W-1A").tap("btn_next").tap("btn_finished");

		// All three options were chosen, so each must be enabled on the account.
		JsonObject account = server.account("newco"), options = account.getAsJsonObject("options");
		assertTrue(options.get("workTimeEnabled").getAsBoolean() && options.get("projectTimeEnabled").getAsBoolean()
				&& options.get("driveLogEnabled").getAsBoolean());
		List<String> types = new ArrayList<String>();
		for (JsonElement type : account.getAsJsonArray("workTimeTypes")) {
			types.add(type.getAsJsonObject().get("name").getAsString());
		}
		// Both default types are kept in page order, with "Office time" first.
		assertEquals(Arrays.asList("Office time", "Business travel"), types);
		JsonObject customer = account.getAsJsonArray("tasks").get(0).getAsJsonObject();
		JsonObject project = customer.getAsJsonArray("subtasks").get(0).getAsJsonObject();
		// Reads the first child at each level and joins the three names.
		assertEquals("Acme Shop Design", customer.get("name").getAsString() + " " + project.get("name").getAsString() + " "
				+ project.getAsJsonArray("subtasks").get(0).getAsJsonObject().get("name").getAsString());
		assertEquals("Van", account.getAsJsonArray("cars").get(0).getAsJsonObject().get("name").getAsString());
		// The start time is read in the default time zone and compared as minutes of the day: 7 *
		// 60 + 30 = 450.
		Calendar start = Calendar.getInstance();
		start.setTimeInMillis(frank().getAsJsonObject("workTimeRecordingStatus").getAsJsonObject("info").get("startTime").getAsLong());
		assertEquals(7 * 60 + 30, start.get(Calendar.HOUR_OF_DAY) * 60 + start.get(Calendar.MINUTE));

		// home: today's work time runs since 7:30 on the first type; the task and the car are ready
		assertTrue(device.activity() instanceof TimrHomeActivity);
		String home = device.screen();
		// The screen text is the failure message, so a mismatch prints what home showed.
		assertTrue(home, home.contains("txt_work_time_type Office time") && home.contains("7:30 AM"));
		device.tap("txt_recorded_project_time");
		assertTrue(device.screen().contains("spinner spinner_project_tasks : Acme/Shop/Design"));
		device.tap("btn_start");
		// Start on the project page must leave the user recording on the server.
		assertTrue(frank().getAsJsonObject("projectTimeRecordingStatus").get("currentlyRecording").getAsBoolean());
		device.tap("txt_recorded_drive_log_time");
		assertTrue(device.screen().contains("spinner spinner_cars : Van - W-1A"));

		assertTrue(PreferenceManager.getDefaultSharedPreferences(device.app).getBoolean(SetupWizardActivity.WIZARD_COMPLETED, false));
		// With the completed flag stored, a fresh start goes home instead of to the wizard.
		device.launch(new Intent(device.app, StartActivity.class));
		assertTrue(device.activity() instanceof TimrHomeActivity);
	}

	@Test
	public void aTaskNameOfNoTaskLeavesTheProjectTimeTaskAsItIs() {
		// the name the wizard left is of no task of the account
		SetupWizardActivity.taskName = "Testing";
		signIn().tap("project_time");
		// The spinner keeps the account's own task.
		assertTrue(device.screen().contains("spinner spinner_project_tasks : Alpine Bakery"));
		// The name is cleared even though it matched nothing.
		assertEquals(null, SetupWizardActivity.taskName);
	}

	@Test
	public void aPlanWithoutWorkTimeStartsNoneAndShowsThePlanMessage() {
		// The account's plan forbids work time, although work is chosen in the wizard.
		server.account("newco").getAsJsonObject("options").addProperty("workTimeAllowed", false);
		signIn("newco", "frank", "frank1");
		choose(true, false, false);
		// The two Nexts go from the requirements page to the punch page and then to Finish, with
		// the punch page left as it is.
		device.tap("btn_next").tap("btn_next").tap("btn_finished");
		assertTrue(device.toasts().contains(device.app.getString(R.string.plan_not_allowed_message)));
		assertFalse(frank().getAsJsonObject("workTimeRecordingStatus").get("currentlyRecording").getAsBoolean());
	}

	@Test
	public void pagesReportTheirEventsToKissmetrics() {
		// The list is read once and again after the steps, so it must be the live event log;
		// `before` keeps only this test's events.
		List<String> events = KISSmetricsAPI.sharedAPI(null, null).getEvents();
		int before = events.size();
		signIn("newco", "frank", "frank1");
		choose(false, false, true);
		device.tap("btn_next").tap("btn_next").tap("btn_finished");
		assertEquals("frank@newco", KISSmetricsAPI.sharedAPI(null, null).getIdentity());
		// Only the chosen car page adds an event of its own between the requirements and finish
		// events.
		assertEquals(Arrays.asList("signed_up", "wizard_requirements", "wizard_car_configured", "wizard_finished"),
				events.subList(before, events.size()));
	}
}
