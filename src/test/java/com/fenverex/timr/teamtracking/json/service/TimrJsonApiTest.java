/*
 * Runs TimrJsonApi against a local HTTP server that answers every path with the status code and
 * body kept in two fields, so each check sets those and then calls the API. Setup points the app's
 * enterprise host preferences at that server over plain http, and teardown stops it. failure turns
 * the outcome of one work time start into the exception's class name and message, so a single
 * string comparison covers the exception's type and its message.
 */
package com.fenverex.timr.teamtracking.json.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.preference.PreferenceManager;

import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.TimrApplication;
import com.fenverex.timr.teamtracking.json.model.AuthenticationException;
import com.fenverex.timr.teamtracking.json.model.DeviceInformation;
import com.fenverex.timr.teamtracking.json.model.DriveLogRecordingInfo;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingInfo;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingInfo;
import com.sun.net.httpserver.HttpServer;

/** How TimrJsonApi reads the server's answers: the errors it turns into messages, the recording infos it tells apart. */
@RunWith(RobolectricTestRunner.class)
public class TimrJsonApiTest {

	private final TimrApplication app = (TimrApplication) RuntimeEnvironment.getApplication();
	private final TimrJsonApi api = new TimrJsonApi(app);
	private HttpServer http;
	private int code;
	private String body;

	@Before
	public void answerWithCodeAndBody() throws Exception {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The handler reads code and body on each request, so changing the fields between calls
		// changes the next answer.
		http.createContext("/", ex -> {
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			// The declared length is the UTF-8 byte count, which differs from the character count
			// for non-ASCII text.
			ex.sendResponseHeaders(code, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		http.start();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("useEnterpriseSettings", true)
				.putString("host", "127.0.0.1:" + http.getAddress().getPort()).putBoolean("secure", false).commit();
	}

	@After
	public void stop() {
		http.stop(0);
	}

	private String failure(int code, String body) {
		this.code = code;
		this.body = body;
		try {
			api.startWorkTimeRecording(new WorkTimeRecordingInfo());
			return "no failure";
		} catch (Exception e) {
			return e.getClass().getSimpleName() + ": " + e.getMessage();
		}
	}

	@Test
	public void errorsBecomeTheMessagesTheAppShows() throws Exception {
		// A 401 becomes the credentials message whatever the body says; a JSON message on a 500 is
		// passed on as it stands.
		assertEquals("AuthenticationException: " + app.getString(R.string.check_your_credentials), failure(401, "{\"message\": \"no\"}"));
		assertEquals("RecordingException: Nothing runs", failure(500, "{\"message\": \"Nothing runs\"}"));
		// An HTML body on a 500 becomes a fixed text, while 404 and 503 are named by their status.
		assertEquals("RecordingException: internal server error", failure(500, "<html>crash</html>"));
		assertEquals("RecordingException: http error - not found", failure(404, "-"));
		assertEquals("RecordingException: unknown error - http status code 503", failure(503, "-"));
		// Even a 200 becomes a failure when its HTML contains the maintenance key.
		assertEquals("RecordingException: " + app.getString(R.string.server_maintenance_message),
				failure(200, "<html>" + app.getString(R.string.maintenance_key) + "</html>"));
		code = 500;
		body = "{\"message\": \"Try later\"}";
		try {
			// authenticate reports a server error as an AuthenticationException that carries the
			// server's message.
			api.authenticate(new DeviceInformation());
			fail();
		} catch (AuthenticationException e) {
			assertEquals("Try later", e.getMessage());
		}
		http.stop(0);
		// With the server stopped the connection fails, and that failure is wrapped as a
		// RecordingException.
		assertTrue(failure(200, "{}").startsWith("RecordingException: error in http connection"));
	}

	@Test
	public void recordingInfoIsToldApartByItsKeysOrItsWrapper() throws Exception {
		code = 200;
		// Keys such as workTimeTypeId mark a work time info, even with a null value, and startTime
		// is read as milliseconds.
		body = "{\"currentlyRecording\": true, \"info\": {\"workTimeTypeId\": null, \"startTime\": 1700000000000}}";
		assertEquals(1700000000000L, api.startWorkTimeRecording(new WorkTimeRecordingInfo()).getInfo().getStartTime().getTime());
		body = "{\"info\": {\"carId\": 31, \"startMileage\": 100}}";
		assertEquals(31, api.startDriveLogRecording(new DriveLogRecordingInfo()).getInfo().getCarId());
		body = "{\"info\": {\"taskId\": 23, \"billable\": true}}";
		assertEquals(23, api.startProjectTimeRecording(new ProjectTimeRecordingInfo()).getInfo().getTaskId());
		// The wrapper form names the info class under type and holds its fields under data.
		body = "{\"info\": {\"type\": \"" + WorkTimeRecordingInfo.class.getName() + "\", \"data\": {\"workTimeTypeId\": 12}}}";
		assertEquals(12, api.startWorkTimeRecording(new WorkTimeRecordingInfo()).getInfo().getWorkTimeTypeId());
	}
}
