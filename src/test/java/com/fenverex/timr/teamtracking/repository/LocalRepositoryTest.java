/*
 * Stores users, tasks and recording statuses through LocalRepository and reads them back through
 * it and through the content resolver. user builds a user with a work and a project status and an
 * empty drive log status, store writes all three statuses for that user, and task builds a task
 * tree. The checks cover the work copy and original rows kept for each status, the reference
 * linking each pair, bulk task storage with its change notice, and task breadcrumbs.
 */
package com.fenverex.timr.teamtracking.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;

import com.fenverex.timr.teamtracking.TimrApplication;
import com.fenverex.timr.teamtracking.json.model.DriveLogRecordingStatus;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingInfo;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingStatus;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingStatusWithId;
import com.fenverex.timr.teamtracking.json.model.Task;
import com.fenverex.timr.teamtracking.json.model.User;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingInfo;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingStatus;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingStatusWithId;
import com.fenverex.timr.teamtracking.provider.TimrAndroid;
import com.fenverex.timr.teamtracking.util.TimrUtils;

/** The recording statuses of a sync, stored through TimrAndroidProvider and loaded back. */
@RunWith(RobolectricTestRunner.class)
public class LocalRepositoryTest {

	/**
	 * Milliseconds in a minute.
	 */
	private static final long MINUTE = 60000;

	private final TimrApplication app = (TimrApplication) RuntimeEnvironment.getApplication();
	private final LocalRepository repository = app.getLocalRepository();

	/**
	 * running sets both currently recording and paused, so every running user built here is paused
	 * too.
	 */
	private static User user(long id, String lastName, WorkTimeRecordingInfo work, boolean running, ProjectTimeRecordingInfo project) {
		User user = new User();
		user.setId(id);
		user.setFirstName("A");
		user.setLastName(lastName);
		WorkTimeRecordingStatus w = new WorkTimeRecordingStatus();
		w.setCurrentlyRecording(running);
		w.setPaused(running);
		w.setInfo(work);
		user.setWorkTimeRecordingStatus(w);
		ProjectTimeRecordingStatus p = new ProjectTimeRecordingStatus();
		p.setInfo(project);
		user.setProjectTimeRecordingStatus(p);
		user.setDriveLogRecordingStatus(new DriveLogRecordingStatus());
		return user;
	}

	/**
	 * main marks the signed-in user, and the same flag goes to all three stores.
	 */
	private void store(User user, boolean main) {
		repository.storeWorkTimeRecordingStatus(user, main);
		repository.storeProjectTimeRecordingStatus(user, main);
		repository.storeDriveLogRecordingStatus(user, main);
	}

	private static Task task(long id, String name, Task... subtasks) {
		Task task = new Task();
		task.setId(id);
		task.setName(name);
		task.setSubtasks(Arrays.asList(subtasks));
		return task;
	}

	@Test
	public void tasksStoredInBulkAreCountedAndAnnouncedWhileACursorIsRead() {
		final boolean[] changed = {false};
		// A null handler delivers onChange on the notifying thread, and true also counts changes
		// below the URI.
		app.getContentResolver().registerContentObserver(TimrAndroid.ProjectTimeTask.CONTENT_URI, true, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				changed[0] = true;
			}
		});
		repository.storeProjectTasks(Arrays.asList(task(1, "Customer", task(2, "Website"))), null);
		// The cursor is opened before the bulk insert and must still read the first task
		// afterwards.
		Cursor c = app.getContentResolver().query(TimrAndroid.ProjectTimeTask.CONTENT_URI, new String[] {"name"}, null, null, "_id");
		ContentValues a = new ContentValues(), b = new ContentValues();
		a.put("_id", 3);
		b.put("_id", 4);
		// bulkInsert returns the number of rows written, 2 here.
		assertEquals(2, app.getContentResolver().bulkInsert(TimrAndroid.ProjectTimeTask.CONTENT_URI, new ContentValues[] {a, b}));
		assertTrue(changed[0]);
		assertTrue(c.moveToFirst());
		assertEquals("Customer", c.getString(0));
		c.close();
	}

	@Test
	public void breadcrumbsAreTheParentPathAndEmptyForATaskNotStored() {
		repository.storeProjectTasks(Arrays.asList(task(1, "Customer", task(2, "Website"))), null);
		// Task 2's breadcrumbs are the names of its parents, here only "Customer"; task 5 was
		// never stored, so the text is empty.
		assertEquals("Customer", TimrUtils.getTaskBreadcrumbs(2, repository));
		assertEquals("", TimrUtils.getTaskBreadcrumbs(5, repository));
	}

	@Test
	public void syncedStatusesAreKeptAsOriginalAndWorkCopy() {
		// The start is 1700000000000 ms, the pause 45 minutes later and the end 60 minutes later.
		Date start = new Date(1700000000000L), paused = new Date(start.getTime() + 45 * MINUTE), end = new Date(start.getTime() + 60 * MINUTE);
		WorkTimeRecordingInfo work = new WorkTimeRecordingInfo();
		work.setStartTime(start);
		work.setStartTimeZone("+01:00");
		work.setPausedAt(paused);
		work.setBreakTime(10);
		work.setDescription("Planning");
		work.setWorkTimeTypeId(12);
		ProjectTimeRecordingInfo project = new ProjectTimeRecordingInfo();
		project.setStartTime(start);
		project.setEndTime(end);
		project.setTaskId(23);
		project.setBillable(true);
		// The other user is stored first, so the main user coming first below does not follow from
		// the insertion order.
		store(user(2, "Zeller", null, false, null), false);
		store(user(1, "Berger", work, true, project), true);

		WorkTimeRecordingStatusWithId copy = repository.loadWorkCopyWorkTimeRecordingStatus(1L);
		assertTrue(copy.isCurrentlyRecording() && copy.isPaused());
		assertEquals(start, copy.getInfo().getStartTime());
		assertEquals(paused, copy.getInfo().getPausedAt());
		assertEquals(10, copy.getInfo().getBreakTime());
		assertEquals("Planning", copy.getInfo().getDescription());
		assertEquals(12, copy.getInfo().getWorkTimeTypeId());
		// While recording, the original keeps the same start as the work copy.
		assertEquals(start, repository.loadOriginalWorkTimeRecordingStatus(1L).getInfo().getStartTime());

		// a finished recording: the copy keeps it, the original holds the next add window
		ProjectTimeRecordingStatusWithId projectCopy = repository.loadWorkCopyProjectTimeRecordingStatus(1L);
		ProjectTimeRecordingStatusWithId original = repository.loadOriginalProjectTimeRecordingStatus(1L);
		assertEquals(end, projectCopy.getInfo().getEndTime());
		assertEquals(23, projectCopy.getInfo().getTaskId());
		assertTrue(projectCopy.getInfo().isBillable());
		assertEquals(end, original.getInfo().getStartTime());
		// The window runs from the end to the end plus 30 minutes.
		assertEquals(new Date(end.getTime() + 30 * MINUTE), original.getInfo().getEndTime());

		// the team member apart, the main user first
		List<User> copies = repository.loadWorkTimeRecordingStatus("type = 0", null);
		// One work copy for each of the two users.
		assertEquals(2, copies.size());
		assertEquals(1, copies.get(0).getId());
		assertFalse(repository.loadWorkCopyWorkTimeRecordingStatus(2L).isCurrentlyRecording());
		// The empty drive log status is stored with no start.
		assertNull(repository.loadWorkCopyDriveLogRecordingStatus(1L).getInfo().getStartTime());

		// each row of a pair names the other
		Map<Long, Long> reference = new HashMap<Long, Long>();
		Cursor c = app.getContentResolver().query(TimrAndroid.WorkTimeRecordingStatus.CONTENT_URI, new String[] {"_id", "reference"}, null, null, null);
		while (c.moveToNext()) {
			reference.put(c.getLong(0), c.getLong(1));
		}
		c.close();
		// Four rows: a work copy and an original for each of the two users.
		assertEquals(4, reference.size());
		for (Map.Entry<Long, Long> row : reference.entrySet()) {
			// Each row's reference is the other row's id, so following it twice leads back to the
			// row.
			assertEquals(row.getKey(), reference.get(row.getValue()));
		}
	}
}
