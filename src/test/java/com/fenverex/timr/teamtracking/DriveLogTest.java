/*
 * Drives the app's drive log screens through the Device helper and checks the results in the
 * replacement server's JSON. A running drive shows up as the first user's driveLogRecordingStatus,
 * and finished drives show up under entries.DriveLog. Each test starts from the base class's paid
 * plan with no recordings running, signs in as the team leader and picks the car by its spinner
 * label. The helpers running, info and lastDrive read the server again on each call, so they see
 * whatever the app sent last.
 */
package com.fenverex.timr.teamtracking;

import static com.fenverex.timr.teamtracking.ProjectTimeTest.entries;
import static com.fenverex.timr.teamtracking.ProjectTimeTest.status;
import static com.fenverex.timr.teamtracking.ProjectTimeTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

import host.Device;

/** The drive log, from the status tab's drive log button. */
public class DriveLogTest extends AppTest {

	/**
	 * Spinner label of the car these tests record with.
	 */
	private static final String GOLF = "VW Golf - W-12345A";

	private boolean running() {
		return status(this, "driveLog").get("currentlyRecording").getAsBoolean();
	}

	private JsonObject info() {
		return status(this, "driveLog").getAsJsonObject("info");
	}

	/**
	 * Reads the info object of the newest finished drive; the index size - 1 throws when no drive
	 * has been stored yet.
	 */
	private JsonObject lastDrive() {
		JsonArray drives = entries(this, "DriveLog");
		return drives.get(drives.size() - 1).getAsJsonObject().getAsJsonObject("info");
	}

	/**
	 * Leaves the device on the status tab with a drive of this car running, which is where the
	 * tests that reopen drive_log start.
	 */
	private Device startGolf() {
		return signIn().tap("drive_log").select("spinner_cars", GOLF).tap("btn_start");
	}

	/** Turns on "Fill in route automatically" in the advanced settings. */
	private void autofillRoute() {
		device.menu("menu_preferences").tap("Advanced settings");
		// The two backs close the advanced settings and then the preferences, returning to where
		// the menu was opened.
		device.tap(device.app.getString(R.string.prefs_autofill_route_title)).back().back();
	}

	@Test
	public void startDrive() {
		signIn().tap("drive_log").select("spinner_cars", GOLF);
		// The start mileage is filled in from the car's data before anything is typed.
		assertEquals("48210", text(device, "edit_text_start_milage"));
		device.tap("checkbox_business").type("edit_text_purpose", "Delivery").type("edit_text_route", "Depot - Linz")
				.type("edit_text_visited", "Bakery").tap("btn_start");
		assertTrue(running());
		assertEquals(31, info().get("carId").getAsLong());
		assertEquals(48210, info().get("startMileage").getAsLong());
		assertTrue(info().get("business").getAsBoolean());
		assertEquals("Depot - Linz", info().get("route").getAsString());
		assertEquals("Bakery", info().get("visited").getAsString());
		assertTrue(device.screen().contains("txt_car VW Golf"));
	}

	@Test
	public void startWithoutCarsShowsTheNoCarsDialog() {
		server.account("demo").add("cars", new JsonArray());
		signIn().tap("drive_log").tap("btn_start");
		assertTrue(device.screen().contains("dialog: " + device.app.getString(R.string.no_cars_available_title)));
		assertFalse(running());
	}

	@Test
	public void stopMovesTheCarsLastMileageForTheNextDrive() {
		startGolf().tap("drive_log").type("edit_text_end_milage", "48260").tap("btn_stop");
		assertFalse(running());
		assertEquals(48260, lastDrive().get("endMileage").getAsLong());
		// Stopping writes the end mileage into the car's lastEntry on the server, so the next
		// start screen offers 48260 instead of 48210.
		assertEquals(48260, server.account("demo").getAsJsonArray("cars").get(0).getAsJsonObject().get("lastEntry").getAsLong());
		device.tap("drive_log").select("spinner_cars", GOLF);
		assertEquals("48260", text(device, "edit_text_start_milage"));
	}

	@Test
	public void editTheRunningDriveAndUpdate() {
		// Going back with a changed field asks whether to save; answering yes sends the new
		// purpose while the drive keeps running.
		startGolf().tap("drive_log").type("edit_text_purpose", "Visit supplier").back();
		device.tap(device.app.getString(R.string.yes));
		assertTrue(running());
		assertEquals("Visit supplier", info().get("purpose").getAsString());
	}

	@Test
	public void endMileageTypedOnTheRunningDriveOutlivesARecreation() {
		startGolf().tap("drive_log").type("edit_text_end_milage", "48260");
		// Recreating the activity must keep the end mileage, which has not been saved yet; settle
		// lets the new activity finish before the field is read.
		device.activity().recreate();
		assertEquals("48260", text(device.settle(), "edit_text_end_milage"));
	}

	@Test
	public void addPastDrive() {
		signIn().tap("drive_log").select("spinner_cars", GOLF).menu("Add").select("spinner_cars", GOLF).tap("checkbox_business");
		device.type("edit_text_end_milage", "48300").type("edit_text_route", "Linz").tap("btn_save");
		// The added drive takes its start mileage, 48210, from the car and is flagged as changed,
		// and no recording starts.
		assertEquals(48210, lastDrive().get("startMileage").getAsLong());
		assertEquals(48300, lastDrive().get("endMileage").getAsLong());
		assertTrue(lastDrive().get("business").getAsBoolean());
		assertTrue(lastDrive().get("changed").getAsBoolean());
		assertFalse(running());
		// the start screen under the add screen offers the new mileage
		assertEquals("48300", text(device, "edit_text_start_milage"));
	}

	@Test
	public void addWithoutAStoredStatusTakesAnHourFromNow() {
		signIn().tap("drive_log");
		((TimrApplication) device.app).getLocalRepository().deleteDriveLogRecordingStatus();
		device.menu("Add").select("spinner_cars", GOLF).type("edit_text_end_milage", "48300").tap("btn_save");
		// With no stored status, the past drive spans one hour: 60 * 60000 = 3,600,000 ms between
		// start and end.
		assertEquals(60 * 60000, lastDrive().get("endTime").getAsLong() - lastDrive().get("startTime").getAsLong());
	}

	@Test
	public void deleteTheRunningDrive() {
		startGolf().tap("drive_log").tap("btn_delete");
		assertFalse(running());
		// Deleting drops the running drive without storing an entry, and the status tab offers to
		// start a drive again.
		assertEquals(0, entries(this, "DriveLog").size());
		assertTrue(device.screen().contains(device.app.getString(R.string.main_menu_start_drive_log)));
	}

	@Test
	public void routeIsFilledFromThePositionsAddress() {
		signIn();
		autofillRoute();
		device.position(48.2085, 16.3721, "Stephansplatz 1, Vienna").tap("drive_log");
		assertEquals("Stephansplatz 1, Vienna", text(device, "edit_text_route"));
		device.tap("btn_start").position(48.3069, 14.2858, "Hauptplatz 1, Linz").tap("drive_log").tap("btn_stop");
		// The route joins the address at the start and the address at the stop with " - ".
		assertEquals("Stephansplatz 1, Vienna - Hauptplatz 1, Linz", lastDrive().get("route").getAsString());
	}

	@Test
	public void stopGoesOnAfterTheGeocoderDialogWhenTheGeocoderIsMissing() {
		signIn();
		autofillRoute();
		// A null address leaves the position without a geocoder result, so stopping shows the
		// geocoder dialog first.
		device.position(48.2085, 16.3721, null).tap("drive_log").tap("btn_start").tap("drive_log").tap("btn_stop");
		assertTrue(device.screen().contains("dialog: " + device.app.getString(R.string.dialog_geocoder_error_title)));
		// The drive keeps running until the dialog is confirmed; only then is it stopped and
		// stored as a single entry.
		assertTrue(running());
		device.tap(device.app.getString(android.R.string.ok));
		assertFalse(running());
		assertEquals(1, entries(this, "DriveLog").size());
	}
}
