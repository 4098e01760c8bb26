/*
 * Checks the Reports tab's project time and drive log report forms against entries created through
 * the server's HTTP API. record posts a finished entry for a team member as the team leader, then
 * sets its office status directly in the server's JSON; at builds times within the current month.
 * Each test fills in a form and filters. It then reads the result list, the criteria the form
 * passes to the result activity in its intent, an entry's detail screen, or the PDF written from
 * the results. Expected dates are formatted through the app's context, so they follow the same
 * format as the app's own.
 */
package com.fenverex.timr.teamtracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.widget.Button;
import android.widget.Spinner;

import com.fenverex.timr.teamtracking.json.model.DriveLogCriteria;
import com.fenverex.timr.teamtracking.json.model.DriveLogStatus;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeCriteria;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeStatus;
import com.google.gson.JsonArray;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

/** The Reports tab: the project time and drive log report forms, their result lists, entries and PDFs. */
public class ReportsTest extends AppTest {

	/**
	 * Task fields merged into project time records: Design is billable and Meetings is not.
	 */
	private static final String DESIGN = "\"taskId\":23,\"billable\":true", MEETINGS = "\"taskId\":27,\"billable\":false";
	/**
	 * Car fields of drive log records, left open after business so that each record appends true
	 * or false and then its own mileages.
	 */
	private static final String GOLF = "\"carId\":31,\"business\":", TRANSIT = "\"carId\":32,\"business\":";

	/** A finished entry of a team member, recorded by the team leader, with the status the office gave it. */
	private void record(String kind, long userId, String status, long start, long end, String fields) throws Exception {
		// Posts directly to the server's create endpoint for the kind, without going through the
		// app, using Basic authentication as the team leader.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/timr/timrapi/create" + kind + "Record").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("anna@demo.worktracker.example:anna1".getBytes(StandardCharsets.UTF_8)));
		// The body names the user by id only; fields is appended unchanged after the times, so it
		// must be JSON members with no leading comma.
		c.getOutputStream().write(("{\"users\":[{\"id\":" + userId + "}],\"startTime\":" + start + ",\"endTime\":" + end + "," + fields + "}").getBytes(StandardCharsets.UTF_8));
		assertEquals(200, c.getResponseCode());
		JsonArray entries = server.account("demo").getAsJsonObject("entries").getAsJsonArray(kind);
		// The status goes onto the last entry of the kind, which is the one this request is
		// expected to have appended.
		entries.get(entries.size() - 1).getAsJsonObject().addProperty("status", status);
	}

	/** A time of this month's given day (0: today). */
	private static long at(int day, int hour, int minute, int millis) {
		// Keeps today's year and month, and day 0 also keeps today's date; seconds are always
		// zeroed and millis are set, so at(1, 8, 0, 123) is 08:00:00.123 on the first of the
		// month.
		Calendar c = Calendar.getInstance();
		if (day > 0) {
			c.set(Calendar.DAY_OF_MONTH, day);
		}
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, millis);
		return c.getTimeInMillis();
	}

	private String day(long time) {
		return DateUtils.formatDateTime(device.app, time, DateUtils.FORMAT_SHOW_DATE);
	}

	private void openForm(String report) {
		signIn();
		device.tab("Reports").tap(report);
	}

	@Test
	public void projectTimeListGroupsTheDaysNewestFirstWithTheirSums() throws Exception {
		int last = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);
		// Entries on the first and the last day of the month, which never coincide because every
		// month has at least 28 days; the 15-minute break shortens the first entry from 02:00 to
		// 01:45.
		record("ProjectTime", 1, "CHANGEABLE", at(1, 8, 0, 123), at(1, 10, 0, 123), DESIGN + ",\"breakTime\":15");
		record("ProjectTime", 2, "CHANGEABLE", at(last, 9, 0, 456), at(last, 10, 0, 456), MEETINGS);
		record("ProjectTime", 1, "CHANGEABLE", at(last, 13, 0, 789), at(last, 13, 30, 789), DESIGN);
		openForm("project_time_report");
		device.select("spinner_time_span", "This month").menu("Filter");

		String screen = device.screen();
		// The total is 01:45 + 01:00 + 00:30 = 03:15, and billable covers only Design, 01:45 +
		// 00:30 = 02:15. Days are listed newest first, and within the last day the 13:00 entry
		// comes above the 09:00 one. The six rows are the total, two day headers and three
		// entries.
		assertTrue(screen, screen.contains("list 6 rows\n    - Total: 03:15 (billable: 02:15)\n"
				+ "    - " + day(at(last, 0, 0, 0)) + " (01:30)\n    - 00:30 | Anna Berger | Design\n    - 01:00 | Ben Huber | Meetings\n"
				+ "    - " + day(at(1, 0, 0, 0)) + " (01:45)\n    - 01:45 | Anna Berger | Design\n"));
	}

	@Test
	public void projectTimeFormMapsStatusesBillableAndUsersIntoTheFilter() throws Exception {
		// One entry for each status, each for a different user and an hour apart today, so each
		// filter picks out a known user.
		record("ProjectTime", 1, "CHANGEABLE", at(0, 8, 0, 0), at(0, 9, 0, 0), DESIGN);
		record("ProjectTime", 2, "LOCKED", at(0, 9, 0, 0), at(0, 10, 0, 0), DESIGN);
		record("ProjectTime", 3, "CLEARED", at(0, 10, 0, 0), at(0, 11, 0, 0), MEETINGS);
		record("ProjectTime", 4, "CLOSED", at(0, 11, 0, 0), at(0, 12, 0, 0), MEETINGS);
		openForm("project_time_report");
		// With two statuses ticked, the spinner's face shows them joined by a comma.
		device.tap("spinner_statuses").tap("Locked").tap("Closed").tap("OK");
		assertEquals("Locked, Closed", ((Spinner) device.find("spinner_statuses")).getSelectedItem());

		device.select("spinner_billable", "Not billable").menu("Filter");
		ProjectTimeCriteria criteria = (ProjectTimeCriteria) device.activity().getIntent().getSerializableExtra("projectTimeCriteria");
		assertEquals(Arrays.asList(ProjectTimeStatus.LOCKED, ProjectTimeStatus.CLOSED), criteria.getStatuses());
		assertEquals(false, criteria.getBillable());
		assertTrue(criteria.getUsers().isEmpty());
		// Locked or closed and not billable leaves only user 4's closed Meetings hour; with no
		// user picked, the criteria's user list stays empty.
		assertTrue(device.screen().contains("list 3 rows\n    - Total: 01:00 (billable: 00:00)\n    - " + day(at(0, 0, 0, 0)) + " (01:00)\n    - 01:00 | David Fuchs | Meetings\n"));

		device.back().select("spinner_billable", "Billable").menu("Filter");
		assertEquals(true, ((ProjectTimeCriteria) device.activity().getIntent().getSerializableExtra("projectTimeCriteria")).getBillable());
		// Switching to billable shows user 2's locked Design hour instead.
		assertTrue(device.screen().contains("    - 01:00 | Ben Huber | Design\n"));

		// only Anna: her entry is changeable, so nothing matches (Ben's would without the user)
		device.back().tap("spinner_select_users").tap("Anna Berger").tap("OK").menu("Filter");
		// When nothing matches, the app shows a toast and stays on the form instead of opening the
		// result list.
		assertEquals(Collections.singletonList("No records found."), device.toasts());
		assertTrue(device.activity() instanceof ProjectTimeReportActivity);

		// untick all: the face says all again and nothing is selected
		device.tap("spinner_statuses").tap("Locked").tap("Closed").tap("OK");
		assertEquals("All", ((Spinner) device.find("spinner_statuses")).getSelectedItem());
		// Unticking the two statuses leaves all four flags false, and the face shows All again.
		assertTrue(Arrays.equals(new boolean[4], ((MultiSpinner) device.find("spinner_statuses")).getSelected()));
	}

	@Test
	public void timeSpanSetsTheDatesAndAPickedDateMakesItCustom() {
		openForm("project_time_report");
		Calendar c = Calendar.getInstance();
		// Steps back to Monday: DAY_OF_WEEK is 1 on Sunday and 2 on Monday, so (d + 5) % 7 gives 6
		// on Sunday, 0 on Monday and 2 on Wednesday; six days later is the Sunday.
		c.add(Calendar.DAY_OF_YEAR, -((c.get(Calendar.DAY_OF_WEEK) + 5) % 7));
		Date monday = c.getTime();
		c.add(Calendar.DAY_OF_YEAR, 6);
		device.select("spinner_time_span", "This week");
		assertDates(monday, c.getTime());

		c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH, 1);
		Date first = c.getTime();
		c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
		device.select("spinner_time_span", "This month");
		assertDates(first, c.getTime());

		device.tap("button_date_to");
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2031, Calendar.MARCH, 9);
		device.tap("OK");
		c.set(2031, Calendar.MARCH, 9);
		assertDates(first, c.getTime());
		// A picked date keeps the from date but switches the time span to custom.
		assertEquals("Custom period", ((Spinner) device.find("spinner_time_span")).getSelectedItem());
	}

	private void assertDates(Date from, Date to) {
		// The buttons' dates are compared in the date format the app's context gives.
		java.text.DateFormat format = DateFormat.getDateFormat(device.app);
		assertEquals(format.format(from), ((Button) device.find("button_date_from")).getText().toString());
		assertEquals(format.format(to), ((Button) device.find("button_date_to")).getText().toString());
	}

	@Test
	public void driveLogFormFiltersCarBusinessAndStatusAndShowsAnEntry() throws Exception {
		// Five drives: only the first two are of the car with id 31, business and changeable; the
		// locked drive, the private one and the other car's drive are filtered out.
		record("DriveLog", 1, "CHANGEABLE", at(0, 8, 0, 0), at(0, 9, 0, 0), GOLF
				+ "true,\"startMileage\":48210,\"endMileage\":48260,\"route\":\"Depot - Linz\",\"purpose\":\"Delivery\",\"visited\":\"Bakery\"");
		record("DriveLog", 2, "CHANGEABLE", at(0, 10, 0, 500), at(0, 11, 0, 500), GOLF + "true,\"startMileage\":48260,\"endMileage\":48290");
		record("DriveLog", 1, "LOCKED", at(0, 11, 0, 0), at(0, 12, 0, 0), GOLF + "true,\"startMileage\":48290,\"endMileage\":48300");
		record("DriveLog", 2, "CHANGEABLE", at(0, 12, 0, 0), at(0, 13, 0, 0), GOLF + "false,\"startMileage\":48300,\"endMileage\":48310");
		record("DriveLog", 3, "CHANGEABLE", at(0, 14, 0, 0), at(0, 15, 0, 0), TRANSIT + "true,\"startMileage\":103550,\"endMileage\":103570");
		openForm("drive_log_report");
		device.select("spinner_cars", "VW Golf - W-12345A").select("spinner_business", "Business");
		device.tap("spinner_statuses").tap("Changeable").tap("OK").menu("Filter");

		DriveLogCriteria criteria = (DriveLogCriteria) device.activity().getIntent().getSerializableExtra("driveLogCriteria");
		assertEquals(31, criteria.getCars().get(0).getId());
		assertEquals(true, criteria.getBusiness());
		assertEquals(Arrays.asList(DriveLogStatus.CHANGEABLE), criteria.getStatuses());
		// Distances are end minus start mileage, 48260 - 48210 = 50 and 48290 - 48260 = 30, for a
		// total of 80; the 10:00 drive is listed above the 08:00 one.
		assertTrue(device.screen().contains("list 4 rows\n    - Total: 80\n    - " + day(at(0, 0, 0, 0)) + " (80)\n    - 30 | Ben Huber | VW Golf\n    - 50 | Anna Berger | VW Golf\n"));

		String screen = device.tap("Anna Berger").screen();
		for (String field : new String[] {"user Anna Berger", "car VW Golf - W-12345A", "start_mileage 48210", "end_mileage 48260", "distance 50",
				"route Depot - Linz", "purpose Delivery", "visited Bakery", "business Yes", "status Changeable", "duration 01:00", "changed No",
				"start " + DateUtils.formatDateTime(device.app, at(0, 8, 0, 0), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME)}) {
			// Each detail line is matched with its two-space indent and its line end, so the whole
			// line must be exactly the label and the value.
			assertTrue(field + " in " + screen, screen.contains("  " + field + "\n"));
		}
	}

	@Test
	public void projectTimeEntryShowsEveryField() throws Exception {
		// Two hours less the 30-minute break gives the 01:30 duration, shown next to pause 00:30.
		record("ProjectTime", 2, "CLEARED", at(0, 8, 0, 0), at(0, 10, 0, 0), DESIGN + ",\"breakTime\":30,\"description\":\"Mock-ups\"");
		openForm("project_time_report");
		String screen = device.menu("Filter").tap("Ben Huber").screen();
		for (String field : new String[] {"user Ben Huber", "task Design", "pause 00:30", "duration 01:30", "billable Yes", "status Cleared",
				"description Mock-ups", "changed No", "end " + DateUtils.formatDateTime(device.app, at(0, 10, 0, 0), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME)}) {
			assertTrue(field + " in " + screen, screen.contains("  " + field + "\n"));
		}
	}

	@Test
	public void createPdfWritesTheReportAndHandsItToAViewer() throws Exception {
		record("ProjectTime", 2, "CHANGEABLE", at(0, 8, 0, 0), at(0, 10, 0, 0), DESIGN
				+ ",\"description\":\"Mock-ups of the start page, the product pages, the shop and the checkout, for the customer's approval\"");
		openForm("project_time_report");
		// Reading the toasts here empties them, so the later checks see only what Create PDF
		// shows.
		device.menu("Filter").toasts();
		// With checkActivities on, Robolectric throws when no activity handles an intent, so the
		// first Create PDF finds no viewer and the app shows a toast.
		shadowOf(device.app).checkActivities(true);
		device.menu("Create PDF");
		assertEquals(Collections.singletonList("NO PDF VIEWER AVAILABLE"), device.toasts());

		ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.ViewActivity");
		shadowOf(device.app.getPackageManager()).addActivityIfNotPresent(viewer);
		IntentFilter pdfs = new IntentFilter(Intent.ACTION_VIEW);
		pdfs.addDataType("application/pdf");
		pdfs.addDataScheme("file");
		pdfs.addCategory(Intent.CATEGORY_DEFAULT);
		// Registers a viewer for file URIs of type application/pdf, so the second attempt starts
		// it without a toast.
		shadowOf(device.app.getPackageManager()).addIntentFilterForActivity(viewer, pdfs);
		device.menu("Create PDF");
		assertEquals(Collections.emptyList(), device.toasts());
		// The intent sent to the viewer is the last one the device recorded leaving the app, and
		// its path is where the report was written.
		Intent view = device.outside.get(device.outside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		File file = new File(view.getData().getPath());
		// The file must start with the PDF header, and its text must hold the entry, including the
		// last word of the long description.
		assertEquals("%PDF", new String(Files.readAllBytes(file.toPath()), 0, 4, StandardCharsets.US_ASCII));
		try (PDDocument pdf = Loader.loadPDF(file)) {
			String text = new PDFTextStripper().getText(pdf);
			assertTrue(text, text.contains("Ben Huber") && text.contains("Design") && text.contains("Mock-ups") && text.contains("approval"));
		}
	}

	@Test
	public void aFailedPdfWriteClosesTheProgressDialog() throws Exception {
		record("ProjectTime", 2, "CHANGEABLE", at(0, 8, 0, 0), at(0, 10, 0, 0), DESIGN);
		record("DriveLog", 2, "CHANGEABLE", at(0, 10, 0, 0), at(0, 11, 0, 0), GOLF + "true,\"startMileage\":48260,\"endMileage\":48290");
		// the storage is a file, not a folder, so the report cannot be written
		ShadowEnvironment.setExternalStorageDirectory(File.createTempFile("storage", null).toPath());
		openForm("project_time_report");
		device.menu("Filter").toasts();
		device.menu("Create PDF");
		assertEquals(Collections.singletonList("FAIL"), device.toasts());
		// After the failure toast the progress dialog must be closed; the same is checked for the
		// drive log report.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// The two backs return from the result list and the project time form to the Reports tab.
		device.back().back().tap("drive_log_report").menu("Filter").toasts();
		device.menu("Create PDF");
		assertEquals(Collections.singletonList("FAIL"), device.toasts());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
