/*
 * Runs on the server's data as it loads, with the plan expired and recordings already running. A
 * work time recording that is already running can still be stopped. Starting a new recording or
 * adding a task is refused with the plan-expired toast.
 */
package com.fenverex.timr.teamtracking;

import static com.fenverex.timr.teamtracking.ProjectTimeTest.entries;
import static com.fenverex.timr.teamtracking.ProjectTimeTest.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Plan checks: on the server's data the plan has expired; the recordings already running can be stopped. */
public class PlanTest extends AppTest {

	@Override
	protected boolean onTheServersData() {
		// Returning true makes the base class skip its paid-plan setup.
		return true;
	}

	@Test
	public void anExpiredPlanStartsNoRecordingAndAddsNoTask() {
		String expired = device.app.getString(R.string.plan_expired_message);
		signIn().tap("work_time").tap("btn_stop");
		assertEquals(1, entries(this, "WorkTime").size());
		device.tap("work_time").tap("btn_start");
		assertTrue(device.toasts().contains(expired));
		assertFalse(status(this, "workTime").get("currentlyRecording").getAsBoolean());

		// Keeps the tasks JSON as a string, so any task the app managed to add would make the
		// later comparison fail.
		String tasks = server.account("demo").get("tasks").toString();
		device.back().tab("Add task").type("edit_text_name", "Testing").tap("btn_add_task");
		assertTrue(device.toasts().contains(expired));
		assertEquals(tasks, server.account("demo").get("tasks").toString());
	}
}
