/*
 * Maps the app's model objects to and from rows of a content provider reached through a
 * ContentResolver: work time types, project tasks, drive log cars, option flags, report users, and
 * per-user recording statuses for work time, project time and drive log. Store methods flatten
 * objects into ContentValues and insert, bulk insert or update them. Load methods query fixed
 * column lists and rebuild objects by column index, sorting the lists by name. Each recording
 * status is saved as two cross-linked rows, an original and a work copy told apart by the type
 * column, which the update, reset and time-tick methods later address by row id or by a where
 * clause. One date formatter and one resolver are shared, and every public method except
 * getContext is synchronized on the instance.
 */
package com.fenverex.timr.teamtracking.repository;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.fenverex.timr.teamtracking.TaskSearchActivity;
import com.fenverex.timr.teamtracking.TimrApplication;
import com.fenverex.timr.teamtracking.TimrHomeActivity;
import com.fenverex.timr.teamtracking.json.model.Car;
import com.fenverex.timr.teamtracking.json.model.DriveLogRecordingInfo;
import com.fenverex.timr.teamtracking.json.model.DriveLogRecordingStatus;
import com.fenverex.timr.teamtracking.json.model.DriveLogRecordingStatusWithId;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingInfo;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingStatus;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingStatusWithId;
import com.fenverex.timr.teamtracking.json.model.RecordingInfo;
import com.fenverex.timr.teamtracking.json.model.RecordingStatus;
import com.fenverex.timr.teamtracking.json.model.ReportUser;
import com.fenverex.timr.teamtracking.json.model.Task;
import com.fenverex.timr.teamtracking.json.model.TaskWithBreadcrumbs;
import com.fenverex.timr.teamtracking.json.model.TimrOptions;
import com.fenverex.timr.teamtracking.json.model.User;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingInfo;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingStatus;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingStatusWithId;
import com.fenverex.timr.teamtracking.json.model.WorkTimeType;
import com.fenverex.timr.teamtracking.provider.TimrAndroid;
import com.fenverex.timr.teamtracking.util.TimeUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Needs a Context whose resolver reaches the TimrAndroid provider. The store methods for work time
 * types, tasks and cars also cast that context to TimrApplication, so for those calls it must be
 * the application object or a ClassCastException is thrown.
 */
public class LocalRepository {

	/**
	 * Log tag for the error messages written when an insert, update or date parse fails.
	 */
	private static final String TAG = "LocalRepository";

	/**
	 * Day, month, four-digit year and 24-hour time with seconds, with no zone, so it formats and
	 * parses in the JVM default time zone. Time zones are kept in separate columns.
	 * SimpleDateFormat holds mutable state; every use in this class is reached through a
	 * synchronized method.
	 */
	private final SimpleDateFormat simpleDateFormat;
	/**
	 * Every query, insert, update and delete in the class goes through this resolver, taken once
	 * from the context in the constructor.
	 */
	private final ContentResolver contentResolver;
	/**
	 * Kept for the TimrApplication casts in the store methods and for getContext.
	 */
	private final Context context;
	/**
	 * Orders work time types by name without regard to case, by lowercasing both names with the US
	 * locale. A null name throws a NullPointerException during sorting.
	 */
	private final Comparator<WorkTimeType> mWorkTimeTypeComparator = new Comparator<WorkTimeType>() {
		@Override
		public int compare(WorkTimeType workTimeType1, WorkTimeType workTimeType2) {
			return workTimeType1.getName().toLowerCase(Locale.US).compareTo(workTimeType2.getName().toLowerCase(Locale.US));
		}
	};
	/**
	 * Same case-insensitive name order for tasks. It also sorts TaskWithBreadcrumbs lists in
	 * filterProjectTimeTasks, because that comparator accepts any Task.
	 */
	private final Comparator<Task> mTaskComparator = new Comparator<Task>() {
		@Override
		public int compare(Task task1, Task task2) {
			return task1.getName().toLowerCase(Locale.US).compareTo(task2.getName().toLowerCase(Locale.US));
		}
	};
	/**
	 * Case-insensitive name order for cars, used by loadDriveLogCars.
	 */
	private final Comparator<Car> mCarComparator = new Comparator<Car>() {
		@Override
		public int compare(Car car1, Car car2) {
			return car1.getName().toLowerCase(Locale.US).compareTo(car2.getName().toLowerCase(Locale.US));
		}
	};

	/**
	 * The formatter is created here with a fixed US locale, so stored date strings do not depend
	 * on the device language.
	 */
	public LocalRepository(Context context) {
		contentResolver = context.getContentResolver();
		simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US);
		this.context = context;
	}

	/**
	 * Clears the three recording status tables, then work time types, project tasks, cars and
	 * options, each with a null selection so every row goes. Report users are not touched here;
	 * deleteReportUsers clears them.
	 */
	public synchronized void deleteAll() {
		deleteWorkTimeRecordingStatus();
		deleteProjectTimeRecordingStatus();
		deleteDriveLogRecordingStatus();
		deleteWorkTimeTypes();
		deleteProjectTimeTasks();
		deleteDriveLogCars();
		deleteTimrOptions();
	}

	public synchronized void deleteWorkTimeTypes() {
		contentResolver.delete(TimrAndroid.WorkTimeType.CONTENT_URI, null, null);
	}

	/**
	 * Delegates to deleteProjectTimeTasks, so both names clear the same table.
	 */
	public synchronized void deleteProjectTasks() {
		deleteProjectTimeTasks();
	}

	public synchronized void deleteDriveLogCars() {
		contentResolver.delete(TimrAndroid.DriveLogCar.CONTENT_URI, null, null);
	}

	public synchronized void deleteProjectTimeTasks() {
		contentResolver.delete(TimrAndroid.ProjectTimeTask.CONTENT_URI, null, null);
	}

	public synchronized void deleteWorkTimeRecordingStatus() {
		contentResolver.delete(TimrAndroid.WorkTimeRecordingStatus.CONTENT_URI, null, null);
	}

	/**
	 * Keeps only the given user's rows. It deletes every row whose userId differs, so for userId 5
	 * the selection is userId!=5. The id is put into the SQL as text, and a null userId throws a
	 * NullPointerException at toString.
	 */
	public synchronized void deleteWorkTimeRecordingStatusWhere(Long userId) {
		contentResolver
				.delete(TimrAndroid.WorkTimeRecordingStatus.CONTENT_URI, "userId!=" + userId.toString(), null);
	}

	public synchronized void deleteProjectTimeRecordingStatus() {
		contentResolver.delete(TimrAndroid.ProjectTimeRecordingStatus.CONTENT_URI, null, null);
	}

	/**
	 * Same rule as the work time variant: rows of every user except userId are deleted from the
	 * project time status table.
	 */
	public synchronized void deleteProjectTimeRecordingStatusWhere(Long userId) {
		contentResolver.delete(TimrAndroid.ProjectTimeRecordingStatus.CONTENT_URI, "userId!=" + userId.toString(), null);
	}

	public synchronized void deleteDriveLogRecordingStatus() {
		contentResolver.delete(TimrAndroid.DriveLogRecordingStatus.CONTENT_URI, null, null);
	}

	/**
	 * Same rule for the drive log status table: only rows with this userId survive.
	 */
	public synchronized void deleteDriveLogRecordingStatusWhere(Long userId) {
		contentResolver.delete(TimrAndroid.DriveLogRecordingStatus.CONTENT_URI, "userId!=" + userId.toString(), null);
	}

	public synchronized void deleteTimrOptions() {
		contentResolver.delete(TimrAndroid.TimrOption.CONTENT_URI, null, null);
	}

	public synchronized void deleteReportUsers() {
		contentResolver.delete(TimrAndroid.ReportUser.CONTENT_URI, null, null);
	}

	/**
	 * Inserts the given work time types and reports whether the type of the running work time
	 * recording is among them. The result is true when no recording info is known. Otherwise it is
	 * true only if one of the given ids equals that recording's type id.
	 */
	public synchronized boolean storeWorkTimeTypes(List<WorkTimeType> workTimeTypes) {
		List<ContentValues> contentValuesList = new LinkedList<ContentValues>();
		long workingTimeTypeId = -1;
		boolean workingTimeTypeAvailable = true;

		// Reads the current work time status from the application object. With a status and info
		// present, the flag starts false and the loop must find the matching id to set it back to
		// true.
		WorkTimeRecordingStatusWithId status = ((TimrApplication) context).getWorkTimeStatus();
		if (status != null && status.getInfo() != null) {
			workingTimeTypeId = status.getInfo().getWorkTimeTypeId();
			workingTimeTypeAvailable = false;
		}

		try {
			for (WorkTimeType workTimeType : workTimeTypes) {
				ContentValues contentValues = new ContentValues();
				// Example: the recording uses type 7; for ids 3 and 7 this sets the flag and the
				// result is true, and for ids 3 and 5 it stays false. With no recording, the id
				// stays -1, and the flag was already true.
				if (workTimeType.getId() == workingTimeTypeId) {
					workingTimeTypeAvailable = true;
				}
				contentValues.put("_id", workTimeType.getId());
				contentValues.put("name", workTimeType.getName());
				contentValues.put("description", workTimeType.getDescription());
				contentValuesList.add(contentValues);
			}

			// One bulk insert for the whole list. An exception here or in the loop, such as a null
			// list, is logged and swallowed, and the flag computed so far is still returned.
			contentResolver.bulkInsert(TimrAndroid.WorkTimeType.CONTENT_URI, contentValuesList.toArray(new ContentValues[contentValuesList
					.size()]));
		} catch (Exception ex) {
			Log.e(TAG, "Could not insert work time type: " + ex.getMessage(), ex);
		}

		return workingTimeTypeAvailable;
	}

	/**
	 * Flattens a task tree into rows with parent ids and breadcrumb paths and inserts them in one
	 * bulk call. It returns whether the task of the running project time recording appears
	 * anywhere in the tree. The result is true when no such recording info exists.
	 */
	public synchronized boolean storeProjectTasks(List<Task> tasks, Long parentTaskId) {
		List<ContentValues> contentValuesList = new LinkedList<ContentValues>();

		long taskId = -1;
		boolean taskAvailable = true;

		ProjectTimeRecordingStatus status = ((TimrApplication) context).getProjectTimeStatus();
		if (status != null && status.getInfo() != null)
		{
			taskId = status.getInfo().getTaskId();
			taskAvailable = false;
		}

		// The recursive walk reports a match anywhere in the tree. OR-ing keeps true when no
		// recording was known, since taskAvailable then already started true.
		taskAvailable |= storeProjectTasksSub(tasks, parentTaskId, null, contentValuesList, taskId);

		// This bulk insert is not wrapped in a try, so a provider failure propagates to the
		// caller, unlike the per-task errors caught in storeProjectTasksSub.
		contentResolver.bulkInsert(TimrAndroid.ProjectTimeTask.CONTENT_URI, contentValuesList.toArray(new ContentValues[contentValuesList
				.size()]));

		return taskAvailable;
	}

	/**
	 * Depth-first walk that appends a row for each task before the rows of its subtasks, so a
	 * parent always precedes its children in contentValuesList. It returns true if recordingTaskId
	 * matches any task in this list or below it. A null list returns false, and null entries are
	 * skipped.
	 */
	private synchronized boolean storeProjectTasksSub(List<Task> tasks, Long parentTaskId, String breadcrumbs,
													  List<ContentValues> contentValuesList, long recordingTaskId) {
		boolean taskAvailableRetValue = false;

		if (tasks == null) {
			return taskAvailableRetValue;
		}

		for (Task task : tasks) {
			if (task == null) {
				continue;
			}
			try {
				ContentValues contentValues = new ContentValues();
				// The recording task id is -1 when no recording is known, so only a task with id
				// -1 could match it then.
				if (recordingTaskId == task.getId())
				{
					taskAvailableRetValue = true;
				}
				contentValues.put("_id", task.getId());
				contentValues.put("name", task.getName());
				// Top-level tasks get the parentTaskId passed to storeProjectTasks, which may be
				// null. Deeper tasks get their parent's id from the recursive call.
				contentValues.put("parentId", parentTaskId);
				contentValues.put("billable", task.isBillable());
				contentValues.put("bookable", task.isBookable());
				// the stored breadcrumbs are the parent path, the subtasks get the path including this task
				String newBreadcrumbs;
				if (breadcrumbs == null)
				{
					newBreadcrumbs = task.getName() + "/";
				}
				else
				{
					newBreadcrumbs = breadcrumbs + task.getName() + "/";
				}
				// The stored value is the path of ancestors only. Example: root A with child B
				// with child C stores null for A, "A/" for B and "A/B/" for C.
				// filterProjectTimeTasks matches search text against this column.
				contentValues.put("breadcrumbs", breadcrumbs);

				contentValuesList.add(contentValues);
				// An exception for one task is caught by the loop at this level. That task and its
				// whole subtree are then skipped, while its siblings are still processed.
				taskAvailableRetValue |= storeProjectTasksSub(task.getSubtasks(), task.getId(), newBreadcrumbs, contentValuesList, recordingTaskId);
			} catch (Exception ex) {
				Log.e(TAG, "Could not insert project time task: " + ex.getMessage(), ex);
			}
		}

		return taskAvailableRetValue;
	}

	/**
	 * Inserts the cars and returns whether the car of the running drive log recording is among
	 * them. The result is true when no recording info exists, with the same flag rule as
	 * storeWorkTimeTypes.
	 */
	public synchronized boolean storeDriveLogCars(List<Car> cars) {
		List<ContentValues> contentValuesList = new LinkedList<ContentValues>();
		long carId = -1;
		boolean carAvailable = true;

		DriveLogRecordingStatusWithId status = ((TimrApplication) context).getDriveLogStatus();
		if (status != null && status.getInfo() != null) {
			carId = status.getInfo().getCarId();
			carAvailable = false;
		}

		try {
			for (Car car : cars) {
				ContentValues contentValues = new ContentValues();
				// Example: recording car 4 and cars 2 and 4 give true; cars 2 and 3 give false.
				if (car.getId() == carId) {
					carAvailable = true;
				}
				contentValues.put("_id", car.getId());
				contentValues.put("name", car.getName());
				contentValues.put("plate", car.getPlate());
				contentValues.put("usable", car.isUsable());
				contentValues.put("lastEntry", car.getLastEntry());

				contentValuesList.add(contentValues);
			}

			// One bulk insert for all cars. Any exception is logged and swallowed, and the flag is
			// returned as computed so far.
			contentResolver.bulkInsert(TimrAndroid.DriveLogCar.CONTENT_URI, contentValuesList.toArray(new ContentValues[contentValuesList
					.size()]));
		} catch (Exception ex) {
			Log.e(TAG, "Could not insert drive log car: " + ex.getMessage(), ex);
		}

		return carAvailable;
	}

	/**
	 * Writes each flag of TimrOptions as one key/value row, nine rows in all. loadTimrOptions
	 * reads them back by the same key strings, so a key renamed in one method must be renamed in
	 * the other, or that option silently keeps its default.
	 */
	@SuppressWarnings("all")
	public synchronized void storeTimrOptions(TimrOptions options) {
		try {
			List<ContentValues> contentValuesList = new LinkedList<ContentValues>();

			ContentValues editWorkTime = new ContentValues();
			ContentValues editProjectTime = new ContentValues();
			ContentValues editDriveLog = new ContentValues();
			ContentValues billableChangeable = new ContentValues();
			ContentValues workTimeAllowed = new ContentValues();
			ContentValues projectTimeAllowed = new ContentValues();
			ContentValues driveLogAllowed = new ContentValues();
			ContentValues planExpired = new ContentValues();
			ContentValues addTaskAllowed = new ContentValues();

			editWorkTime.put("key", "editWorkTimeAllowed");
			editWorkTime.put("value", options.isEditWorkTimeAllowed());
			contentValuesList.add(editWorkTime);

			editProjectTime.put("key", "editProjectTimeAllowed");
			editProjectTime.put("value", options.isEditProjectTimeAllowed());
			contentValuesList.add(editProjectTime);

			editDriveLog.put("key", "editDriveLogAllowed");
			editDriveLog.put("value", options.isEditDriveLogAllowed());
			contentValuesList.add(editDriveLog);

			billableChangeable.put("key", "billableChangeable");
			billableChangeable.put("value", options.isBillableChangeable());
			contentValuesList.add(billableChangeable);

			workTimeAllowed.put("key", "workTimeAllowed");
			workTimeAllowed.put("value", options.isWorkTimeAllowed());
			contentValuesList.add(workTimeAllowed);

			projectTimeAllowed.put("key", "projectTimeAllowed");
			projectTimeAllowed.put("value", options.isProjectTimeAllowed());
			contentValuesList.add(projectTimeAllowed);

			driveLogAllowed.put("key", "driveLogAllowed");
			driveLogAllowed.put("value", options.isDriveLogAllowed());
			contentValuesList.add(driveLogAllowed);

			planExpired.put("key", "planExpired");
			planExpired.put("value", options.isPlanExpired());
			contentValuesList.add(planExpired);

			addTaskAllowed.put("key", "addTaskAllowed");
			addTaskAllowed.put("value", options.isAddTaskAllowed());
			contentValuesList.add(addTaskAllowed);

			// All nine rows go in one bulk insert. A null options object throws at the first
			// getter and is logged by the catch, so nothing is stored.
			contentResolver.bulkInsert(TimrAndroid.TimrOption.CONTENT_URI, contentValuesList.toArray(new ContentValues[contentValuesList
					.size()]));
		} catch (Exception ex) {
			Log.e(TAG, "Could not insert drive log car: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Stores id, first name and last name for each user. The first name goes to the name column
	 * and the last name to surname, which loadReportUsers maps back the same way. Failures,
	 * including a null list, are logged and nothing is inserted.
	 */
	public synchronized void storeReportUsers(List<User> reportUsers) {
		List<ContentValues> contentValuesList = new LinkedList<ContentValues>();
		try {
			for (User user : reportUsers) {
				ContentValues contentValues = new ContentValues();
				contentValues.put("_id", user.getId());
				contentValues.put("name", user.getFirstName());
				contentValues.put("surname", user.getLastName());
				contentValuesList.add(contentValues);
			}

			contentResolver.bulkInsert(TimrAndroid.ReportUser.CONTENT_URI, contentValuesList.toArray(new ContentValues[contentValuesList
					.size()]));
		} catch (Exception ex) {
			Log.e(TAG, "Could not insert report user: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Overwrites the stored row of one car with the car's current fields. If no row has that id,
	 * the update changes nothing and nothing is inserted.
	 */
	public synchronized void updateDriveLogForOneCar(Car car) {
		try {
			ContentValues contentValues = new ContentValues();
			contentValues.put("_id", car.getId());
			contentValues.put("name", car.getName());
			contentValues.put("plate", car.getPlate());
			contentValues.put("usable", car.isUsable());
			contentValues.put("lastEntry", car.getLastEntry());

			// The selection is built as text from the id. SQLite column names are
			// case-insensitive, so _ID matches the _id column written by storeDriveLogCars.
			contentResolver.update(TimrAndroid.DriveLogCar.CONTENT_URI, contentValues, "_ID=" + car.getId(), null);
		} catch (Exception ex) {
			Log.e(TAG, "Could not insert drive log car: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Inserts two rows for the user's work time status, an original and a work copy, and then
	 * links them: each row's reference column receives the other row's id. Both inserts must come
	 * first, because each link needs the id of the other row.
	 */
	public synchronized void storeWorkTimeRecordingStatus(User user, boolean isMainUser) {
		Uri contentUriOriginal, contentUriWorkCopy;
		contentUriOriginal = storeWorkTimeRecordingStatusOriginal(user, isMainUser);
		contentUriWorkCopy = storeWorkTimeRecordingStatusWorkCopy(user, isMainUser);
		ContentValues cv = new ContentValues();
		// The row id is read as the second path segment of the URI returned by insert. Example: if
		// the original was inserted as row 12 and the copy as row 13, the original gets reference
		// 13 and the copy gets reference 12.
		cv.put("reference", Long.parseLong(contentUriWorkCopy.getPathSegments().get(1)));
		contentResolver.update(contentUriOriginal, cv, null, null);
		// Writes to standard output, not to the Android log used elsewhere in the class.
		System.out.println("Stored WorkTimeRecordingInfo for " + user.getFullname() + " " + contentUriWorkCopy);
		ContentValues cv2 = new ContentValues();
		cv2.put("reference", Long.parseLong(contentUriOriginal.getPathSegments().get(1)));
		contentResolver.update(contentUriWorkCopy, cv2, null, null);
		System.out.println("Stored WorkTimeRecordingInfo for " + user.getFullname() + " " + contentUriOriginal);
	}

	/**
	 * Builds the original row from the shared work time values. When the recording has an end
	 * time, the original's start is moved to that end time and its end to 30 minutes later.
	 */
	private Uri storeWorkTimeRecordingStatusOriginal(User user, boolean isMainUser) {
		ContentValues contentValues;
		WorkTimeRecordingStatus workTimeRecordingStatus = user.getWorkTimeRecordingStatus();
		WorkTimeRecordingInfo workTimeRecordingInfo = (WorkTimeRecordingInfo) workTimeRecordingStatus.getRecordingInfo();

		contentValues = getContentValuesForWorkTimeRecordingStatusInsert(user, isMainUser);
		// The type column is what the loaders filter on: loadOriginal… selects type = 1 and
		// loadWorkCopy… selects type = 0.
		contentValues.put("type", TimrAndroid.RECORDING_TYPE_ORIGINAL);
		if (workTimeRecordingInfo != null)
		{
			if (workTimeRecordingInfo.getEndTime() != null)
			{
				// Putting a key again in ContentValues replaces the earlier value, so these
				// override the times set by the shared builder. Example: a recording ending at
				// 17:00 gives the original a start of 17:00 and an end of 17:30, while the work
				// copy keeps the recorded times.
				contentValues.put("startTime",
						simpleDateFormat.format(workTimeRecordingInfo.getEndTime()));
				contentValues.put("endTime",
						simpleDateFormat.format(TimeUtils.addMinutes(workTimeRecordingInfo.getEndTime(), 30)));
			}
		}
		return contentResolver.insert(TimrAndroid.WorkTimeRecordingStatus.CONTENT_URI, contentValues);
	}

	/**
	 * The work copy keeps exactly what the shared builder produced, including the recorded start
	 * and end times.
	 */
	private Uri storeWorkTimeRecordingStatusWorkCopy(User user, boolean isMainUser) {
		ContentValues contentValues;
		contentValues = getContentValuesForWorkTimeRecordingStatusInsert(user, isMainUser);
		contentValues.put("type", TimrAndroid.RECORDING_TYPE_WORK_COPY);
		return contentResolver.insert(TimrAndroid.WorkTimeRecordingStatus.CONTENT_URI, contentValues);
	}

	/**
	 * Same two-insert, cross-reference sequence as storeWorkTimeRecordingStatus, for project time
	 * rows, without the console output.
	 */
	public synchronized void storeProjectTimeRecordingStatus(User user, boolean isMainUser) {
		Uri contentUriOriginal, contentUriWorkCopy;
		contentUriOriginal = storeProjectTimeRecordingStatusOriginal(user, isMainUser);
		contentUriWorkCopy = storeProjectTimeRecordingStatusWorkCopy(user, isMainUser);
		ContentValues cv = new ContentValues();
		cv.put("reference", Long.parseLong(contentUriWorkCopy.getPathSegments().get(1)));
		contentResolver.update(contentUriOriginal, cv, null, null);
		ContentValues cv2 = new ContentValues();
		cv2.put("reference", Long.parseLong(contentUriOriginal.getPathSegments().get(1)));
		contentResolver.update(contentUriWorkCopy, cv2, null, null);
	}

	/**
	 * Project time original: as for work time, a known end time becomes the start and the end
	 * moves 30 minutes later.
	 */
	private Uri storeProjectTimeRecordingStatusOriginal(User user, boolean isMainUser) {
		ContentValues contentValues;
		ProjectTimeRecordingStatus projectTimeRecordingStatus = user.getProjectTimeRecordingStatus();
		ProjectTimeRecordingInfo projectTimeRecordingInfo = (ProjectTimeRecordingInfo) projectTimeRecordingStatus
				.getRecordingInfo();

		contentValues = getContentValuesForProjectTimeRecordingStatusInsert(user, isMainUser);
		contentValues.put("type", TimrAndroid.RECORDING_TYPE_ORIGINAL);
		if (projectTimeRecordingInfo != null)
		{
			if (projectTimeRecordingInfo.getEndTime() != null)
			{
				contentValues.put("startTime",
						simpleDateFormat.format(projectTimeRecordingInfo.getEndTime()));
				contentValues.put("endTime",
						simpleDateFormat.format(TimeUtils.addMinutes(projectTimeRecordingInfo.getEndTime(), 30)));
			}
		}
		return contentResolver.insert(TimrAndroid.ProjectTimeRecordingStatus.CONTENT_URI, contentValues);
	}

	private Uri storeProjectTimeRecordingStatusWorkCopy(User user, boolean isMainUser) {
		ContentValues contentValues;
		contentValues = getContentValuesForProjectTimeRecordingStatusInsert(user, isMainUser);
		contentValues.put("type", TimrAndroid.RECORDING_TYPE_WORK_COPY);
		return contentResolver.insert(TimrAndroid.ProjectTimeRecordingStatus.CONTENT_URI, contentValues);
	}

	/**
	 * Same two-insert, cross-reference sequence for drive log rows.
	 */
	public synchronized void storeDriveLogRecordingStatus(User user, boolean isMainUser) {
		Uri contentUriOriginal, contentUriWorkCopy;
		contentUriOriginal = storeDriveLogRecordingStatusOriginal(user, isMainUser);
		contentUriWorkCopy = storeDriveLogRecordingStatusWorkCopy(user, isMainUser);
		ContentValues cv = new ContentValues();
		cv.put("reference", Long.parseLong(contentUriWorkCopy.getPathSegments().get(1)));
		contentResolver.update(contentUriOriginal, cv, null, null);
		ContentValues cv2 = new ContentValues();
		cv2.put("reference", Long.parseLong(contentUriOriginal.getPathSegments().get(1)));
		contentResolver.update(contentUriWorkCopy, cv2, null, null);
	}

	/**
	 * Drive log originals follow the same rule but with a 60-minute span. A recording ending at
	 * 17:00 gives 17:00 to 18:00.
	 */
	private Uri storeDriveLogRecordingStatusOriginal(User user, boolean isMainUser) {
		ContentValues contentValues;
		DriveLogRecordingStatus driveLogRecordingStatus = user.getDriveLogRecordingStatus();
		DriveLogRecordingInfo driveLogRecordingInfo = driveLogRecordingStatus.getInfo();

		contentValues = getContentValuesForDriveLogRecordingStatusInsert(user, isMainUser);
		contentValues.put("type", TimrAndroid.RECORDING_TYPE_ORIGINAL);
		if (driveLogRecordingInfo != null)
		{
			if (driveLogRecordingInfo.getEndTime() != null)
			{
				contentValues.put("startTime",
						simpleDateFormat.format(driveLogRecordingInfo.getEndTime()));
				contentValues.put("endTime",
						simpleDateFormat.format(TimeUtils.addMinutes(driveLogRecordingInfo.getEndTime(), 60)));
			}
		}
		return contentResolver.insert(TimrAndroid.DriveLogRecordingStatus.CONTENT_URI, contentValues);
	}

	private Uri storeDriveLogRecordingStatusWorkCopy(User user, boolean isMainUser) {
		ContentValues contentValues;
		contentValues = getContentValuesForDriveLogRecordingStatusInsert(user, isMainUser);
		contentValues.put("type", TimrAndroid.RECORDING_TYPE_WORK_COPY);
		return contentResolver.insert(TimrAndroid.DriveLogRecordingStatus.CONTENT_URI, contentValues);
	}

	/**
	 * Columns common to the three kinds of status row: user id and names, the main-user flag and
	 * the recording flags, followed by recording info fields when info exists. The user and status
	 * must be non-null, since their getters are called without checks.
	 */
	private ContentValues getContentValuesForRecordingStatusInsert(User user, RecordingStatus recordingStatus,
																   boolean isMainUser) {
		ContentValues contentValues;
		RecordingInfo recordingInfo = recordingStatus.getRecordingInfo();

		contentValues = new ContentValues();
		contentValues.put("userId", user.getId());
		contentValues.put("firstName", user.getFirstName());
		contentValues.put("lastName", user.getLastName());
		contentValues.put("mainUser", isMainUser);
		contentValues.put("currentlyRecording", recordingStatus.isCurrentlyRecording());
		contentValues.put("paused", recordingStatus.isPaused());

		// Without recording info the row carries only the user fields and flags; times,
		// description and uuid stay unset.
		if (recordingInfo == null) {
			return contentValues;
		}

		// Null dates and null zones are left out of the insert rather than stored as null, so the
		// provider's defaults apply to them.
		contentValues.put("recordingUuid", recordingInfo.getRecordingUuid());

		contentValues.put("breakTime", recordingInfo.getBreakTime());
		contentValues.put("description", recordingInfo.getDescription());
		contentValues.put("changed", recordingInfo.isChanged());

		if (recordingInfo.getPausedAt() != null) {
			contentValues.put("pausedAt",
					simpleDateFormat.format(recordingInfo.getPausedAt()));
		}
		if (recordingInfo.getPausedAtTimeZone() != null) {
			contentValues.put("pausedAtTimezone",
					recordingInfo.getPausedAtTimeZone());
		}

		if (recordingInfo.getStartTime() != null) {
			contentValues.put("startTime",
					simpleDateFormat.format(recordingInfo.getStartTime()));
		}
		if (recordingInfo.getStartTimeZone() != null) {
			contentValues.put("startTimezone",
					recordingInfo.getStartTimeZone());
		}

		if (recordingInfo.getEndTime() != null) {
			contentValues.put("endTime",
					simpleDateFormat.format(recordingInfo.getEndTime()));
		}
		if (recordingInfo.getEndTimeZone() != null) {
			contentValues.put("endTimezone",
					recordingInfo.getEndTimeZone());
		}

		return contentValues;
	}

	/**
	 * Adds the work time type id to the common values when recording info exists.
	 */
	private ContentValues getContentValuesForWorkTimeRecordingStatusInsert(User user, boolean isMainUser) {
		ContentValues contentValues;
		WorkTimeRecordingStatus workTimeRecordingStatus = user.getWorkTimeRecordingStatus();
		WorkTimeRecordingInfo workTimeRecordingInfo = (WorkTimeRecordingInfo) workTimeRecordingStatus.getRecordingInfo();

		contentValues = getContentValuesForRecordingStatusInsert(user, workTimeRecordingStatus, isMainUser);

		if (workTimeRecordingInfo != null) {
			contentValues.put("workTimeTypeId", workTimeRecordingInfo.getWorkTimeTypeId());
		}
		return contentValues;
	}

	/**
	 * Adds task id and billable to the common values for project time rows when recording info
	 * exists.
	 */
	private ContentValues getContentValuesForProjectTimeRecordingStatusInsert(User user, boolean isMainUser) {
		ContentValues contentValues;

		ProjectTimeRecordingStatus projectTimeRecordingStatus = user.getProjectTimeRecordingStatus();
		ProjectTimeRecordingInfo projectTimeRecordingInfo = (ProjectTimeRecordingInfo) projectTimeRecordingStatus
				.getRecordingInfo();

		contentValues = getContentValuesForRecordingStatusInsert(user, projectTimeRecordingStatus, isMainUser);

		if (projectTimeRecordingInfo != null) {
			contentValues.put("taskId", projectTimeRecordingInfo.getTaskId());
			contentValues.put("billable", projectTimeRecordingInfo.isBillable());
		}

		return contentValues;
	}

	/**
	 * Adds the drive log fields when recording info exists. The column names carid, startmilage
	 * and endmilage are spelled the same way in the drive log loaders' projections, which read
	 * them back by position.
	 */
	private ContentValues getContentValuesForDriveLogRecordingStatusInsert(User user, boolean isMainUser) {
		ContentValues contentValues;
		DriveLogRecordingStatus driveLogRecordingStatus = user.getDriveLogRecordingStatus();
		DriveLogRecordingInfo driveLogRecordingInfo = driveLogRecordingStatus.getInfo();

		contentValues = getContentValuesForRecordingStatusInsert(user, driveLogRecordingStatus, isMainUser);

		if (driveLogRecordingInfo != null) {
			contentValues.put("business", driveLogRecordingInfo.isBusiness());
			contentValues.put("carid", driveLogRecordingInfo.getCarId());
			contentValues.put("startmilage", driveLogRecordingInfo.getStartMileage());
			contentValues.put("endmilage", driveLogRecordingInfo.getEndMileage());
			contentValues.put("purpose", driveLogRecordingInfo.getPurpose());
			contentValues.put("route", driveLogRecordingInfo.getRoute());
			contentValues.put("visited", driveLogRecordingInfo.getVisited());
		}

		return contentValues;
	}

	/**
	 * Takes the row id from the status object itself and updates that row with the status as it is
	 * now.
	 */
	public synchronized int updateWorkCopyWorkTimeRecordingInfo(WorkTimeRecordingStatusWithId workTimeRecordingStatus) {
		return updateWorkCopyWorkTimeRecordingInfo(workTimeRecordingStatus, workTimeRecordingStatus.getId());
	}

	/**
	 * Same as the three-argument variant, using the id held by the status object.
	 */
	public synchronized int updateOriginalWorkTimeRecordingInfo(WorkTimeRecordingStatusWithId workTimeRecordingStatus,
																boolean addingActive) {
		return updateOriginalWorkTimeRecordingInfo(workTimeRecordingStatus, workTimeRecordingStatus.getId(),
				addingActive);
	}

	/**
	 * Updates one original work time row by id. Three cases: addingActive false with a known end
	 * time moves the original to start at that end and run 30 minutes; addingActive true copies
	 * start and end as they are; otherwise the values from getContentValuesForUpdate stand.
	 * Returns the number of rows the provider reports as updated.
	 */
	public synchronized int updateOriginalWorkTimeRecordingInfo(WorkTimeRecordingStatus workTimeRecordingStatus, Long id,
																boolean addingActive) {
		ContentValues contentValues;

		// Base values come first so the time cases below can replace startTime and endTime in the
		// same ContentValues.
		contentValues = getContentValuesForUpdate(workTimeRecordingStatus);

		WorkTimeRecordingInfo info = workTimeRecordingStatus.getInfo();
		// With addingActive false and info present, only an existing end time triggers the shift;
		// without one, the recorded times from the base values are written unchanged.
		if ((info != null) & !addingActive)
		{
			if (info.getEndTime() != null)
			{
				contentValues.put("startTime",
						simpleDateFormat.format(info.getEndTime()));
				contentValues.put("endTime",
						simpleDateFormat.format(TimeUtils.addMinutes(info.getEndTime(), 30)));
			}
		}
		else if (addingActive) {
			// When addingActive is true, info and both its times must be non-null, because
			// formatting a null date throws a NullPointerException.
			contentValues.put("startTime",
					simpleDateFormat.format(info.getStartTime()));
			contentValues.put("endTime",
					simpleDateFormat.format(info.getEndTime()));

		}

		// The row is addressed by appending the id to the table URI, so no where clause is needed.
		return contentResolver.update(
				Uri.withAppendedPath(TimrAndroid.WorkTimeRecordingStatus.CONTENT_URI, id.toString()),
				contentValues, null, null);
	}

	/**
	 * Writes the status into the given row with no time shifting, which is how the work copy
	 * differs from the original.
	 */
	public synchronized int updateWorkCopyWorkTimeRecordingInfo(WorkTimeRecordingStatus workTimeRecordingStatus,
																Long id) {
		ContentValues contentValues;

		contentValues = getContentValuesForUpdate(workTimeRecordingStatus);

		return contentResolver.update(
				Uri.withAppendedPath(TimrAndroid.WorkTimeRecordingStatus.CONTENT_URI, id.toString()),
				contentValues, null, null);
	}

	/**
	 * Wrapper that takes the row id from the status object.
	 */
	public synchronized int updateWorkCopyProjectTimeRecordingInfo(ProjectTimeRecordingStatusWithId projectTimeRecordingStatus) {
		return updateWorkCopyProjectTimeRecordingInfo(projectTimeRecordingStatus, projectTimeRecordingStatus.getId());
	}

	public synchronized int updateOriginalProjectTimeRecordingInfo(ProjectTimeRecordingStatusWithId projectTimeRecordingStatus,
																   boolean addingActive) {
		return updateOriginalProjectTimeRecordingInfo(projectTimeRecordingStatus, projectTimeRecordingStatus.getId(),
				addingActive);
	}

	/**
	 * Project time version of the original update, with the same three cases: a 30-minute span
	 * after a known end time, the times copied as they are when addingActive is true, or the base
	 * values alone.
	 */
	public synchronized int updateOriginalProjectTimeRecordingInfo(ProjectTimeRecordingStatus projectTimeRecordingStatus,
																   Long id, boolean addingActive) {
		ContentValues contentValues;

		contentValues = getContentValuesForUpdate(projectTimeRecordingStatus);
		ProjectTimeRecordingInfo info = projectTimeRecordingStatus.getInfo();
		if (!addingActive && info != null)
		{
			if (info.getEndTime() != null)
			{
				contentValues.put("startTime",
						simpleDateFormat.format(info.getEndTime()));
				contentValues.put("endTime",
						simpleDateFormat.format(TimeUtils.addMinutes(info.getEndTime(), 30)));
			}
		}
		else if (addingActive) {
			contentValues.put("startTime",
					simpleDateFormat.format(info.getStartTime()));
			contentValues.put("endTime",
					simpleDateFormat.format(info.getEndTime()));
		}

		return contentResolver.update(Uri.withAppendedPath(TimrAndroid.ProjectTimeRecordingStatus.CONTENT_URI, id.toString()), contentValues, null, null);
	}

	/**
	 * Project time work copy update: the status is written as it is into the row with this id.
	 */
	public synchronized int updateWorkCopyProjectTimeRecordingInfo(ProjectTimeRecordingStatus projectTimeRecordingStatus,
																   Long id) {
		ContentValues contentValues;

		contentValues = getContentValuesForUpdate(projectTimeRecordingStatus);

		return contentResolver.update(
				Uri.withAppendedPath(TimrAndroid.ProjectTimeRecordingStatus.CONTENT_URI, id.toString()),
				contentValues, null, null);
	}

	/**
	 * Wrapper that takes the row id from the drive log status object.
	 */
	public synchronized int updateWorkCopyDriveLogRecordingInfo(DriveLogRecordingStatusWithId driveLogRecordingStatus) {
		return updateWorkCopyDriveLogRecordingInfo(driveLogRecordingStatus, driveLogRecordingStatus.getId());
	}

	/**
	 * The drive log original has no adding mode: whenever an end time is known, the row gets a
	 * 60-minute span starting at that end time.
	 */
	public synchronized int updateOriginalDriveLogRecordingInfo(DriveLogRecordingStatus driveLogRecordingStatus, Long id)
	{
		ContentValues contentValues;

		contentValues = getContentValuesForUpdate(driveLogRecordingStatus);

		DriveLogRecordingInfo info = driveLogRecordingStatus.getInfo();
		if (info != null)
		{
			if (info.getEndTime() != null)
			{
				contentValues.put("startTime",
						simpleDateFormat.format(info.getEndTime()));
				contentValues.put("endTime",
						simpleDateFormat.format(TimeUtils.addMinutes(info.getEndTime(), 60)));
			}
		}

		return contentResolver.update(Uri.withAppendedPath(TimrAndroid.DriveLogRecordingStatus.CONTENT_URI, id.toString()), contentValues, null, null);
	}

	/**
	 * Drive log work copy update, written without any time shifting.
	 */
	public synchronized int updateWorkCopyDriveLogRecordingInfo(DriveLogRecordingStatus driveLogRecordingStatus, Long id)
	{
		ContentValues contentValues;

		contentValues = getContentValuesForUpdate(driveLogRecordingStatus);

		return contentResolver.update(
				Uri.withAppendedPath(TimrAndroid.DriveLogRecordingStatus.CONTENT_URI, id.toString()),
				contentValues, null, null);
	}

	/**
	 * Update values shared by the three status kinds. Unlike the insert builder, it leaves out
	 * user fields, uuid, type and reference, so an update never touches the row's identity or its
	 * link to the other row.
	 */
	private ContentValues getBasicContentValues(RecordingStatus recordingStatus) {
		ContentValues contentValues = new ContentValues();
		RecordingInfo recordingInfo = recordingStatus.getRecordingInfo();
		if (recordingInfo != null) {
			if (recordingInfo.getStartTime() != null) {
				contentValues.put("startTime",
						simpleDateFormat.format(recordingInfo.getStartTime()));
			}
			if (recordingInfo.getStartTimeZone() != null) {
				contentValues.put("startTimezone",
						recordingInfo.getStartTimeZone());
			}
			if (recordingInfo.getEndTime() != null) {
				contentValues.put("endTime",
						simpleDateFormat.format(recordingInfo.getEndTime()));
			}
			if (recordingInfo.getEndTimeZone() != null) {
				contentValues.put("endTimezone",
						recordingInfo.getEndTimeZone());
			}

			// pausedAt is the one field written as null when absent, so an update clears a pause
			// time left in the row. Other null times and zones are left out and keep their stored
			// values.
			contentValues
					.put("pausedAt", recordingInfo.getPausedAt() != null ?
							simpleDateFormat.format(recordingInfo.getPausedAt()) : null);
			if (recordingInfo.getPausedAtTimeZone() != null) {
				contentValues.put("pausedAtTimezone",
						recordingInfo.getPausedAtTimeZone());
			}

			contentValues.put("breakTime", recordingInfo.getBreakTime());
			contentValues.put("description", recordingInfo.getDescription());
			contentValues.put("changed", recordingInfo.isChanged());
		}
		// The flags are written even without recording info, so a status with no info still
		// updates currentlyRecording and paused.
		contentValues.put("currentlyRecording",
				recordingStatus.isCurrentlyRecording());
		contentValues.put("paused", recordingStatus.isPaused());
		return contentValues;
	}

	/**
	 * Base values plus the work time type id when info exists.
	 */
	private ContentValues getContentValuesForUpdate(WorkTimeRecordingStatus workTimeRecordingStatus) {
		ContentValues contentValues = getBasicContentValues(workTimeRecordingStatus);
		WorkTimeRecordingInfo info = workTimeRecordingStatus.getInfo();
		if (info != null) {
			contentValues.put("workTimeTypeId",
					info.getWorkTimeTypeId());
		}
		return contentValues;
	}

	/**
	 * Base values plus task id and billable when info exists.
	 */
	private ContentValues getContentValuesForUpdate(ProjectTimeRecordingStatus projectTimeRecordingStatus) {
		ContentValues contentValues = getBasicContentValues(projectTimeRecordingStatus);
		ProjectTimeRecordingInfo info = projectTimeRecordingStatus.getInfo();
		if (info != null) {
			contentValues.put("taskId", info.getTaskId());
			contentValues.put("billable", info.isBillable());
		}
		return contentValues;
	}

	/**
	 * Base values plus the drive log fields when info exists, with the same column names as the
	 * insert builder.
	 */
	private ContentValues getContentValuesForUpdate(DriveLogRecordingStatus driveLogRecordingStatus) {
		ContentValues contentValues = getBasicContentValues(driveLogRecordingStatus);
		DriveLogRecordingInfo info = driveLogRecordingStatus.getInfo();
		if (info != null) {
			contentValues.put("business", info.isBusiness());
			contentValues.put("carid", info.getCarId());
			contentValues.put("startmilage", info.getStartMileage());
			contentValues.put("endmilage", info.getEndMileage());
			contentValues.put("purpose", info.getPurpose());
			contentValues.put("route", info.getRoute());
			contentValues.put("visited", info.getVisited());
		}
		return contentValues;
	}

	/**
	 * Clears break time, description and the changed flag in the rows of uri matching where. The
	 * start and end times are not touched.
	 */
	public synchronized int resetRecordingInfoForAdding(Uri uri, String where) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("breakTime", 0);
		contentValues.put("description", "");
		contentValues.put("changed", 0);
		return contentResolver.update(uri, contentValues, where, null);
	}

	/**
	 * Stamps the current time and the default zone as the end and clears changed, so the time-tick
	 * update may move this end time again later.
	 */
	public synchronized int resetRecordingInfoForStopping(Uri uri, String where) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("endTime", simpleDateFormat.format(new Date()));
		contentValues.put("endTimezone",
				TimeUtils.getTimezone(new Date(), TimeZone.getDefault()));
		contentValues.put("changed", false);
		return contentResolver.update(uri, contentValues, where, null);
	}

	/**
	 * Stamps the current time and zone as the start and resets break time, description and changed
	 * in the matched rows, ready for a new recording.
	 */
	public synchronized int resetRecordingInfoForStarting(Uri uri, String where) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("startTime", simpleDateFormat.format(new Date()));
		contentValues.put("startTimezone",
				TimeUtils.getTimezone(new Date(), TimeZone.getDefault()));
		contentValues.put("breakTime", 0);
		contentValues.put("description", "");
		contentValues.put("changed", false);
		return contentResolver.update(uri, contentValues, where, null);
	}

	/**
	 * Writes the status's start time and sets changed to true. Rows marked this way are skipped by
	 * both time-tick methods, whose selections require changed = 0. The recording info and its
	 * start time must be non-null.
	 */
	public synchronized int updateRecordingInfoStartTime(Uri uri, RecordingStatus recordingStatus, String where) {
		ContentValues contentValues = new ContentValues();
		RecordingInfo recordingInfo = recordingStatus.getRecordingInfo();
		contentValues.put("startTime",
				simpleDateFormat.format(recordingInfo.getStartTime()));
		contentValues.put("changed", true);
		return contentResolver.update(uri, contentValues, where, null);
	}

	/**
	 * Periodic start-time update that uses its own fixed selection and ignores any caller filter.
	 * Only rows that are unchanged, not recording, not paused and of type 0 are moved. The
	 * recording info and its start time must be non-null.
	 */
	public synchronized int updateRecordingInfoStartTimeOnTimeTick(Uri uri,
																   RecordingStatus recordingStatus) {
		ContentValues contentValues = new ContentValues();
		RecordingInfo recordingInfo = recordingStatus.getRecordingInfo();
		contentValues.put("startTime",
				simpleDateFormat.format(recordingInfo.getStartTime()));
		return contentResolver
				.update(
						uri,
						contentValues,
						"changed = 0 AND currentlyRecording = 0 AND paused = 0 AND type = 0", null);
	}

	/**
	 * Writes the end time and marks the rows as changed, which takes them out of later
	 * updateRecordingInfoEndTimeOnTimeTick runs.
	 */
	public synchronized int updateRecordingInfoEndTime(Uri uri, RecordingStatus recordingStatus, String where) {
		ContentValues contentValues = new ContentValues();
		RecordingInfo recordingInfo = recordingStatus.getRecordingInfo();
		contentValues.put("endTime",
				simpleDateFormat.format(recordingInfo.getEndTime()));
		contentValues.put("changed", true);
		return contentResolver.update(uri, contentValues, where, null);
	}

	/**
	 * Periodic end-time update limited to rows with changed = 0. Unlike the start-time tick, it
	 * does not filter on type, recording or pause state.
	 */
	public synchronized int updateRecordingInfoEndTimeOnTimeTick(Uri uri,
																 RecordingStatus recordingStatus) {
		ContentValues contentValues = new ContentValues();
		RecordingInfo recordingInfo = recordingStatus.getRecordingInfo();
		contentValues.put("endTime",
				simpleDateFormat.format(recordingInfo.getEndTime()));
		return contentResolver.update(uri, contentValues, "changed = 0", null);
	}

	/**
	 * Writes only the billable flag from the status's info, which must be non-null, into the rows
	 * of uri matching where.
	 */
	public synchronized int updateProjectTimeRecordingInfoBillable(Uri uri,
																   ProjectTimeRecordingStatusWithId projectTimeRecordingStatus, String where) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("billable",
				projectTimeRecordingStatus.getInfo().isBillable());
		return contentResolver.update(uri, contentValues, where, null);
	}

	/**
	 * where limits the rows within uri, as for the other fields.
	 */
	public synchronized int updateRecordingInfoBreakTime(Uri uri, RecordingStatus recordingStatus, String where) {
		ContentValues contentValues = new ContentValues();
		// The recording info must be non-null; only the breakTime column is written.
		contentValues.put("breakTime", recordingStatus
				.getRecordingInfo().getBreakTime());
		return contentResolver.update(uri, contentValues, where, null);
	}

	/**
	 * Writes only the description column, into the rows of uri matching where; the recording info
	 * must be non-null.
	 */
	public synchronized int updateRecordingInfoDescription(Uri uri, RecordingStatus recordingStatus, String where) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("description", recordingStatus
				.getRecordingInfo().getDescription());
		return contentResolver.update(uri, contentValues, where, null);
	}

	/**
	 * Always targets the whole project time status table; where alone decides which rows receive
	 * the task id.
	 */
	public synchronized int updateProjectTimeRecordingInfoTask(ProjectTimeRecordingStatusWithId projectTimeRecordingStatus,
															   String where) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("taskId", projectTimeRecordingStatus
				.getInfo().getTaskId());
		return contentResolver
				.update(TimrAndroid.ProjectTimeRecordingStatus.CONTENT_URI, contentValues, where, null);
	}

	/**
	 * Writes only the work time type id from the status's info into the rows of uri matching
	 * where.
	 */
	public synchronized int updateWorkTimeRecordingWorkTimeType(Uri uri,
																WorkTimeRecordingStatusWithId workTimeRecordingStatus, String where) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("workTimeTypeId",
				workTimeRecordingStatus.getInfo().getWorkTimeTypeId());
		return contentResolver.update(uri, contentValues, where, null);
	}

	/**
	 * Loads the drive log status rows of every user, originals and work copies alike.
	 */
	public synchronized List<User> loadDriveLogRecordingStatus() {
		return loadDriveLogRecordingStatus(null, null);
	}

	/**
	 * Returns one User per matching row, each holding a drive log status built from that row. The
	 * order is main users first and then last name ascending. Unlike the work and project time
	 * loaders, this sort is not declared NOCASE.
	 */
	public synchronized List<User> loadDriveLogRecordingStatus(String selection, String[] selectionArgs) {

		// The cursor indexes read below follow this column order exactly. Inserting or moving a
		// column shifts every later index.
		Cursor cursor = contentResolver.query(TimrAndroid.DriveLogRecordingStatus.CONTENT_URI, new String[] {
				"firstName",
				"lastName",
				"userId",
				"currentlyRecording",
				"paused",
				"description",
				"breakTime",
				"endTime",
				"endTimezone",
				"pausedAt",
				"pausedAtTimezone",
				"recordingUuid",
				"startTime",
				"startTimezone",
				"_id", "reference",
				"business",
				"carid",
				"startmilage",
				"endmilage",
				"purpose",
				"route",
				"visited",
				"changed" }, selection, selectionArgs,
				"mainUser DESC, lastName ASC");

		// A row whose date fails to parse is logged and left out, while the remaining rows are
		// still read. The cursor is closed in the finally block even if reading throws.
		List<User> users = new ArrayList<User>();
		try {
			if (cursor.moveToFirst()) {
				do {
					try {
						User user = new User();
						user.setFirstName(cursor.getString(0));
						user.setLastName(cursor.getString(1));
						user.setId(cursor.getLong(2));

						DriveLogRecordingStatusWithId driveLogRecordingStatus = new DriveLogRecordingStatusWithId();
						driveLogRecordingStatus.setCurrentlyRecording(cursor.getInt(3) != 0);
						driveLogRecordingStatus.setPaused(cursor.getInt(4) != 0);

						DriveLogRecordingInfo driveLogRecordingInfo = new DriveLogRecordingInfo();
						driveLogRecordingInfo.setDescription(cursor.getString(5));
						driveLogRecordingInfo.setBreakTime(cursor.getInt(6));
						driveLogRecordingInfo.setEndTime(parseDate(7, cursor));
						driveLogRecordingInfo.setEndTimeZone(cursor.getString(8));
						driveLogRecordingInfo.setPausedAt(parseDate(9, cursor));
						driveLogRecordingInfo.setPausedAtTimeZone(cursor.getString(10));
						driveLogRecordingInfo.setRecordingUuid(cursor.getString(11));
						driveLogRecordingInfo.setStartTime(parseDate(12, cursor));
						driveLogRecordingInfo.setStartTimeZone(cursor.getString(13));
						driveLogRecordingStatus.setId(cursor.getLong(14));
						// reference holds the id of the linked row, the original for a work copy
						// and the work copy for an original, as set by
						// storeDriveLogRecordingStatus.
						driveLogRecordingStatus.setReference(cursor.getLong(15));
						driveLogRecordingInfo.setBusiness(cursor.getInt(16) != 0);
						driveLogRecordingInfo.setCarId(cursor.getInt(17));
						driveLogRecordingInfo.setStartMileage(cursor.getInt(18));
						driveLogRecordingInfo.setEndMileage(cursor.getInt(19));
						driveLogRecordingInfo.setPurpose(cursor.getString(20));
						driveLogRecordingInfo.setRoute(cursor.getString(21));
						driveLogRecordingInfo.setVisited(cursor.getString(22));
						driveLogRecordingInfo.setChanged(cursor.getInt(23) != 0);

						driveLogRecordingStatus.setInfo(driveLogRecordingInfo);
						user.setDriveLogRecordingStatus(driveLogRecordingStatus);
						users.add(user);
					} catch (ParseException ex) {
						Log.e(TAG, "Could not parse date back to WorkTimeRecordingInfo: " + ex.getMessage(), ex);
					}
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return users;
	}

	/**
	 * The user id is put into the SQL as text; a null userId throws a NullPointerException.
	 */
	public synchronized DriveLogRecordingStatusWithId loadOriginalDriveLogRecordingStatus(Long userId) {
		return loadFirstDriveLogRecordingStatus(
				"userId = " + userId.toString() + " AND type = 1");
	}

	/**
	 * Selects the user's type 0 drive log row through the same loader as the original.
	 */
	public synchronized DriveLogRecordingStatusWithId loadWorkCopyDriveLogRecordingStatus(Long userId) {
		return loadFirstDriveLogRecordingStatus(
				"userId = " + userId.toString() + " AND type = 0");
	}

	/**
	 * where is raw SQL. Each matching row that parses replaces the previous result, so with several
	 * matches the status comes from the last such row read. With none, the result is null, as it
	 * is when the only row fails to parse.
	 */
	public synchronized DriveLogRecordingStatusWithId loadFirstDriveLogRecordingStatus(String where) {
		DriveLogRecordingStatusWithId driveLogRecordingStatus = null;
		Cursor cursor = contentResolver.query(TimrAndroid.DriveLogRecordingStatus.CONTENT_URI, new String[] {
				"firstName",
				"lastName",
				"userId",
				"currentlyRecording",
				"paused",
				"description",
				"breakTime",
				"endTime",
				"endTimezone",
				"pausedAt",
				"pausedAtTimezone",
				"recordingUuid",
				"startTime",
				"startTimezone",
				"_id", "reference",
				"business",
				"carid",
				"startmilage",
				"endmilage",
				"purpose",
				"route",
				"visited",
				"changed" }, where, null, null);

		try {
			if (cursor.moveToFirst()) {
				do {
					// Saved so that a parse failure on this row can restore the result from the
					// previous good row instead of keeping a half-filled object.
					DriveLogRecordingStatusWithId previous = driveLogRecordingStatus;
					try {
						User user = new User();
						user.setFirstName(cursor.getString(0));
						user.setLastName(cursor.getString(1));
						user.setId(cursor.getLong(2));

						driveLogRecordingStatus = new DriveLogRecordingStatusWithId();
						driveLogRecordingStatus.setCurrentlyRecording(cursor.getInt(3) != 0);
						driveLogRecordingStatus.setPaused(cursor.getInt(4) != 0);

						DriveLogRecordingInfo driveLogRecordingInfo = new DriveLogRecordingInfo();
						driveLogRecordingInfo.setDescription(cursor.getString(5));
						driveLogRecordingInfo.setBreakTime(cursor.getInt(6));
						driveLogRecordingInfo.setEndTime(parseDate(7, cursor));
						driveLogRecordingInfo.setEndTimeZone(cursor.getString(8));
						driveLogRecordingInfo.setPausedAt(parseDate(9, cursor));
						driveLogRecordingInfo.setPausedAtTimeZone(cursor.getString(10));
						driveLogRecordingInfo.setRecordingUuid(cursor.getString(11));
						driveLogRecordingInfo.setStartTime(parseDate(12, cursor));
						driveLogRecordingInfo.setStartTimeZone(cursor.getString(13));
						driveLogRecordingStatus.setId(cursor.getLong(14));
						driveLogRecordingStatus.setReference(cursor.getLong(15));
						driveLogRecordingInfo.setBusiness(cursor.getInt(16) != 0);
						driveLogRecordingInfo.setCarId(cursor.getInt(17));
						driveLogRecordingInfo.setStartMileage(cursor.getInt(18));
						driveLogRecordingInfo.setEndMileage(cursor.getInt(19));
						driveLogRecordingInfo.setPurpose(cursor.getString(20));
						driveLogRecordingInfo.setRoute(cursor.getString(21));
						driveLogRecordingInfo.setVisited(cursor.getString(22));
						driveLogRecordingInfo.setChanged(cursor.getInt(23) != 0);

						driveLogRecordingStatus.setInfo(driveLogRecordingInfo);
					} catch (ParseException ex) {
						Log.e(TAG, "Could not parse date back to DriveLogRecordingInfo: " + ex.getMessage(), ex);
						driveLogRecordingStatus = previous;
					}
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return driveLogRecordingStatus;
	}

	/**
	 * Loads the work time status rows of every user, originals and work copies alike.
	 */
	public synchronized List<User> loadWorkTimeRecordingStatus() {
		return loadWorkTimeRecordingStatus(null, null);
	}

	/**
	 * Same row-to-User mapping as the drive log loader, with work time fields. The order is main
	 * users first, then last names compared without case.
	 */
	public synchronized List<User> loadWorkTimeRecordingStatus(String selection, String[] selectionArgs) {

		Cursor cursor = contentResolver.query(TimrAndroid.WorkTimeRecordingStatus.CONTENT_URI, new String[] {
				"firstName",
				"lastName",
				"userId",
				"currentlyRecording",
				"paused",
				"description",
				"breakTime",
				"endTime",
				"endTimezone",
				"pausedAt",
				"pausedAtTimezone",
				"recordingUuid",
				"startTime",
				"startTimezone",
				"workTimeTypeId",
				"_id",
				"reference",
				"changed" }, selection, selectionArgs,
				"mainUser DESC, lastName COLLATE NOCASE ASC");

		// Rows whose dates fail to parse are logged and skipped; the rest are returned.
		List<User> users = new ArrayList<User>();
		try {
			if (cursor.moveToFirst()) {
				do {
					try {
						User user = new User();
						user.setFirstName(cursor.getString(0));
						user.setLastName(cursor.getString(1));
						user.setId(cursor.getLong(2));

						WorkTimeRecordingStatusWithId workTimeRecordingStatus = new WorkTimeRecordingStatusWithId();
						workTimeRecordingStatus.setCurrentlyRecording(cursor.getInt(3) != 0);
						workTimeRecordingStatus.setPaused(cursor.getInt(4) != 0);

						WorkTimeRecordingInfo workTimeRecordingInfo = new WorkTimeRecordingInfo();
						workTimeRecordingInfo.setDescription(cursor.getString(5));
						workTimeRecordingInfo.setBreakTime(cursor.getInt(6));
						workTimeRecordingInfo.setEndTime(parseDate(7, cursor));
						workTimeRecordingInfo.setEndTimeZone(cursor.getString(8));
						workTimeRecordingInfo.setPausedAt(parseDate(9, cursor));
						workTimeRecordingInfo.setPausedAtTimeZone(cursor.getString(10));
						workTimeRecordingInfo.setRecordingUuid(cursor.getString(11));
						workTimeRecordingInfo.setStartTime(parseDate(12, cursor));
						workTimeRecordingInfo.setStartTimeZone(cursor.getString(13));
						workTimeRecordingInfo.setWorkTimeTypeId(cursor.getLong(14));
						workTimeRecordingStatus.setId(cursor.getLong(15));
						workTimeRecordingStatus.setReference(cursor.getLong(16));
						workTimeRecordingInfo.setChanged(cursor.getInt(17) != 0);

						workTimeRecordingStatus.setInfo(workTimeRecordingInfo);
						user.setWorkTimeRecordingStatus(workTimeRecordingStatus);
						users.add(user);
					} catch (ParseException ex) {
						Log.e(TAG, "Could not parse date back to WorkTimeRecordingInfo: " + ex.getMessage(), ex);
					}
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return users;
	}

	/**
	 * Loads the project time status rows of every user, originals and work copies alike.
	 */
	public synchronized List<User> loadProjectTimeRecordingStatus() {
		return loadProjectTimeRecordingStatus(null, null);
	}

	/**
	 * Same mapping for project time rows, sorted like the work time loader: main users first, then
	 * last name without case.
	 */
	public synchronized List<User> loadProjectTimeRecordingStatus(String selection, String[] selectionArgs) {

		Cursor cursor = contentResolver.query(TimrAndroid.ProjectTimeRecordingStatus.CONTENT_URI, new String[] {
				"firstName",
				"lastName",
				"userId",
				"currentlyRecording",
				"paused",
				"billable",
				"description",
				"breakTime",
				"endTime",
				"endTimezone",
				"pausedAt",
				"pausedAtTimezone",
				"recordingUuid",
				"startTime",
				"startTimezone",
				"taskId",
				"_id",
				"reference",
				"changed" }, selection, selectionArgs,
				"mainUser DESC, lastName COLLATE NOCASE ASC");

		List<User> users = new ArrayList<User>();
		try {
			if (cursor.moveToFirst()) {
				do {
					try {
						User user = new User();
						user.setFirstName(cursor.getString(0));
						user.setLastName(cursor.getString(1));
						user.setId(cursor.getLong(2));

						ProjectTimeRecordingStatusWithId projectTimeRecordingStatus = new ProjectTimeRecordingStatusWithId();
						projectTimeRecordingStatus.setCurrentlyRecording(cursor.getInt(3) != 0);
						projectTimeRecordingStatus.setPaused(cursor.getInt(4) != 0);

						ProjectTimeRecordingInfo projectTimeRecordingInfo = new ProjectTimeRecordingInfo();
						// billable sits at index 5 in this projection, so every later project time
						// column sits one index higher than its work time counterpart.
						projectTimeRecordingInfo.setBillable(cursor.getInt(5) != 0);
						projectTimeRecordingInfo.setDescription(cursor.getString(6));
						projectTimeRecordingInfo.setBreakTime(cursor.getInt(7));
						projectTimeRecordingInfo.setEndTime(parseDate(8, cursor));
						projectTimeRecordingInfo.setEndTimeZone(cursor.getString(9));
						projectTimeRecordingInfo.setPausedAt(parseDate(10, cursor));
						projectTimeRecordingInfo.setPausedAtTimeZone(cursor.getString(11));
						projectTimeRecordingInfo.setRecordingUuid(cursor.getString(12));
						projectTimeRecordingInfo.setStartTime(parseDate(13, cursor));
						projectTimeRecordingInfo.setStartTimeZone(cursor.getString(14));
						projectTimeRecordingInfo.setTaskId(cursor.getInt(15));
						projectTimeRecordingStatus.setId(cursor.getLong(16));
						projectTimeRecordingStatus.setReference(cursor.getLong(17));
						projectTimeRecordingInfo.setChanged(cursor.getInt(18) != 0);

						projectTimeRecordingStatus.setInfo(projectTimeRecordingInfo);

						user.setProjectTimeRecordingStatus(projectTimeRecordingStatus);

						users.add(user);
					} catch (ParseException ex) {
						Log.e(TAG, "Could not parse date back to ProjectTimeRecordingInfo: " + ex.getMessage(), ex);
					}
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return users;
	}

	/**
	 * Selects the user's type 1 work time row; a null userId throws a NullPointerException at
	 * toString.
	 */
	public synchronized WorkTimeRecordingStatusWithId loadOriginalWorkTimeRecordingStatus(Long userId) {
		return loadFirstWorkTimeRecordingStatus(
				"userId = " + userId.toString() + " AND type = 1");
	}

	/**
	 * Selects the user's type 0 work time row through the same loader.
	 */
	public synchronized WorkTimeRecordingStatusWithId loadWorkCopyWorkTimeRecordingStatus(Long userId) {
		return loadFirstWorkTimeRecordingStatus(
				"userId = " + userId.toString() + " AND type = 0");

	}

	/**
	 * Each matching row that parses replaces the previous result, so several matches yield the
	 * last such row read, and no match yields null.
	 */
	private WorkTimeRecordingStatusWithId loadFirstWorkTimeRecordingStatus(String where) {
		WorkTimeRecordingStatusWithId workTimeRecordingStatusWithId = null;
		Cursor cursor = contentResolver.query(TimrAndroid.WorkTimeRecordingStatus.CONTENT_URI, new String[] {
				"firstName",
				"lastName",
				"userId",
				"currentlyRecording",
				"paused",
				"description",
				"breakTime",
				"endTime",
				"endTimezone",
				"pausedAt",
				"pausedAtTimezone",
				"recordingUuid",
				"startTime",
				"startTimezone",
				"workTimeTypeId",
				"_id",
				"reference",
				"changed" }, where, null, null);

		try {
			if (cursor.moveToFirst()) {
				do {
					// Restored in the catch below, so a row that fails to parse leaves the result
					// from the last good row.
					WorkTimeRecordingStatusWithId previous = workTimeRecordingStatusWithId;
					try {
						User user = new User();
						user.setFirstName(cursor.getString(0));
						user.setLastName(cursor.getString(1));
						user.setId(cursor.getLong(2));

						workTimeRecordingStatusWithId = new WorkTimeRecordingStatusWithId();
						workTimeRecordingStatusWithId.setCurrentlyRecording(cursor.getInt(3) != 0);
						workTimeRecordingStatusWithId.setPaused(cursor.getInt(4) != 0);

						WorkTimeRecordingInfo workTimeRecordingInfo = new WorkTimeRecordingInfo();
						workTimeRecordingInfo.setDescription(cursor.getString(5));
						workTimeRecordingInfo.setBreakTime(cursor.getInt(6));
						workTimeRecordingInfo.setEndTime(parseDate(7, cursor));
						workTimeRecordingInfo.setEndTimeZone(cursor.getString(8));
						workTimeRecordingInfo.setPausedAt(parseDate(9, cursor));
						workTimeRecordingInfo.setPausedAtTimeZone(cursor.getString(10));
						workTimeRecordingInfo.setRecordingUuid(cursor.getString(11));
						workTimeRecordingInfo.setStartTime(parseDate(12, cursor));
						workTimeRecordingInfo.setStartTimeZone(cursor.getString(13));
						workTimeRecordingInfo.setWorkTimeTypeId(cursor.getLong(14));
						workTimeRecordingStatusWithId.setId(cursor.getLong(15));
						workTimeRecordingStatusWithId.setReference(cursor.getLong(16));
						workTimeRecordingInfo.setChanged(cursor.getInt(17) != 0);

						// Relies on getUsers returning a list it can add to. The row's user is
						// attached to the info itself, which the drive log single-row loader does
						// not do.
						List<User> userList = workTimeRecordingInfo.getUsers();
						userList.add(user);
						workTimeRecordingStatusWithId.setInfo(workTimeRecordingInfo);

					} catch (ParseException ex) {
						Log.e(TAG, "Could not parse date back to WorkTimeRecordingInfo: " + ex.getMessage(), ex);
						workTimeRecordingStatusWithId = previous;
					}
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return workTimeRecordingStatusWithId;
	}

	/**
	 * Selects the user's type 1 project time row; a null userId throws a NullPointerException.
	 */
	public synchronized ProjectTimeRecordingStatusWithId loadOriginalProjectTimeRecordingStatus(Long userId) {
		return loadFirstProjectTimeRecordingStatus(
				"userId = " + userId.toString() + " AND type = 1");
	}

	/**
	 * Unlike the other single-row loaders, a null userId returns null here instead of throwing.
	 */
	public synchronized ProjectTimeRecordingStatusWithId loadWorkCopyProjectTimeRecordingStatus(Long userId) {
		return userId != null ? loadFirstProjectTimeRecordingStatus(
				"userId = " + userId.toString() + " AND type = 0") : null;
	}

	/**
	 * Where is raw SQL. Each matching row that parses replaces the previous result, so several
	 * matches yield the last such row read, and no match, or only unparsable rows, yields null.
	 * The row's user is added to the info's user list.
	 */
	private ProjectTimeRecordingStatusWithId loadFirstProjectTimeRecordingStatus(String where) {
		ProjectTimeRecordingStatusWithId projectTimeRecordingStatus = null;
		Cursor cursor = contentResolver.query(TimrAndroid.ProjectTimeRecordingStatus.CONTENT_URI, new String[] {
				"firstName",
				"lastName",
				"userId",
				"currentlyRecording",
				"paused",
				"billable",
				"description",
				"breakTime",
				"endTime",
				"endTimezone",
				"pausedAt",
				"pausedAtTimezone",
				"recordingUuid",
				"startTime",
				"startTimezone",
				"taskId",
				"_id",
				"reference",
				"changed" }, where, null, null);

		try {
			if (cursor.moveToFirst()) {
				do {
					ProjectTimeRecordingStatusWithId previous = projectTimeRecordingStatus;
					try {
						User user = new User();
						user.setFirstName(cursor.getString(0));
						user.setLastName(cursor.getString(1));
						user.setId(cursor.getLong(2));

						projectTimeRecordingStatus = new ProjectTimeRecordingStatusWithId();
						projectTimeRecordingStatus.setCurrentlyRecording(cursor.getInt(3) != 0);
						projectTimeRecordingStatus.setPaused(cursor.getInt(4) != 0);

						ProjectTimeRecordingInfo projectTimeRecordingInfo = new ProjectTimeRecordingInfo();
						projectTimeRecordingInfo.setBillable(cursor.getInt(5) != 0);
						projectTimeRecordingInfo.setDescription(cursor.getString(6));
						projectTimeRecordingInfo.setBreakTime(cursor.getInt(7));
						projectTimeRecordingInfo.setEndTime(parseDate(8, cursor));
						projectTimeRecordingInfo.setEndTimeZone(cursor.getString(9));
						projectTimeRecordingInfo.setPausedAt(parseDate(10, cursor));
						projectTimeRecordingInfo.setPausedAtTimeZone(cursor.getString(11));
						projectTimeRecordingInfo.setRecordingUuid(cursor.getString(12));
						projectTimeRecordingInfo.setStartTime(parseDate(13, cursor));
						projectTimeRecordingInfo.setStartTimeZone(cursor.getString(14));
						projectTimeRecordingInfo.setTaskId(cursor.getInt(15));
						projectTimeRecordingStatus.setId(cursor.getLong(16));
						projectTimeRecordingStatus.setReference(cursor.getLong(17));
						projectTimeRecordingInfo.setChanged(cursor.getInt(18) != 0);

						List<User> userList = projectTimeRecordingInfo.getUsers();
						userList.add(user);
						projectTimeRecordingStatus.setInfo(projectTimeRecordingInfo);

					} catch (ParseException ex) {
						Log.e(TAG, "Could not parse date back to ProjectTimeRecordingInfo: " + ex.getMessage(), ex);
						projectTimeRecordingStatus = previous;
					}
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}

		return projectTimeRecordingStatus;
	}

	/**
	 * Reads all work time types with id, name and description and returns them in case-insensitive
	 * name order.
	 */
	public synchronized List<WorkTimeType> loadWorkTimeTypes() {
		Cursor cursor = contentResolver.query(TimrAndroid.WorkTimeType.CONTENT_URI, new String[] { "_id", "name",
				"description" }, null, null, null);

		List<WorkTimeType> result = new ArrayList<WorkTimeType>();
		try {
			if (cursor.moveToFirst()) {
				do {
					WorkTimeType workTimeType = new WorkTimeType();
					workTimeType.setId(cursor.getLong(0));
					workTimeType.setName(cursor.getString(1));
					workTimeType.setDescription(cursor.getString(2));

					result.add(workTimeType);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}

		Collections.sort(result, mWorkTimeTypeComparator);
		return result;
	}

	/**
	 * Counts the project time status rows matching the raw SQL where by stepping through a cursor
	 * that fetches only _id. A null where counts every row.
	 */
	public synchronized int countProjectTimeRecordingStatuses(String where) {
		int counter = 0;
		Cursor cursor = contentResolver.query(TimrAndroid.ProjectTimeRecordingStatus.CONTENT_URI, new String[] {
				"_id" }, where, null, null);
		try {
			if (cursor.moveToFirst()) {
				do {
					counter++;
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}

		return counter;
	}

	/**
	 * Same cursor count for work time status rows.
	 */
	public synchronized int countWorkTimeRecordingStatuses(String where) {
		int counter = 0;
		Cursor cursor = contentResolver.query(TimrAndroid.WorkTimeRecordingStatus.CONTENT_URI, new String[] {
				"_id" }, where, null, null);
		try {
			if (cursor.moveToFirst()) {
				do {
					counter++;
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}

		return counter;
	}

	/**
	 * Rebuilds the task tree from flat rows: each task receives the tasks whose parentId equals
	 * its id, then only top-level tasks are kept. Example: A (id 1, parent 0), B (id 2, parent 1)
	 * and C (id 3, parent 2) give [A], with A holding B and B holding C.
	 */
	public synchronized List<Task> loadProjectTimeTasks() {
		Cursor cursor = contentResolver.query(TimrAndroid.ProjectTimeTask.CONTENT_URI, new String[] { "_id", "name",
				"parentId", "billable", "breadcrumbs", "bookable" }, null, null, null);

		List<Task> tasks = new ArrayList<Task>();
		try {
			if (cursor.moveToFirst()) {
				do {
					Task task = new Task();
					task.setId(cursor.getLong(0));
					task.setName(cursor.getString(1));
					task.setParentTaskId(cursor.getLong(2));
					task.setBillable(cursor.getInt(3) == 1);
					task.setBookable(cursor.getInt(5) == 1);

					tasks.add(task);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}

		// Subtask lists hold the same Task objects as the flat list, so links several levels deep
		// stay intact after the flat list is pruned.
		for (Task task : tasks) {
			task.setSubtasks(getSubTasksFor(task, tasks));
		}

		// only top level tasks remain, subtasks are reachable through their parents
		Iterator<Task> taskIterator = tasks.iterator();
		while (taskIterator.hasNext()) {
			Task task = taskIterator.next();
			// Tasks with a parent id above zero are dropped from the returned list. A task whose
			// parent was not stored becomes unreachable from the result.
			if (task.getParentTaskId() > 0) {
				taskIterator.remove();
			}
		}

		// Only top-level order is set here; getSubTasksFor already sorted each subtask list.
		Collections.sort(tasks, mTaskComparator);
		return tasks;
	}

	/**
	 * Searches tasks whose name or ancestor path contains the query. The text is bound through ?
	 * parameters, and the results come back as a flat list sorted by name, each task carrying its
	 * breadcrumbs.
	 */
	public synchronized List<TaskWithBreadcrumbs> filterProjectTimeTasks(String query, Activity act) {

		// The query sits between % wildcards. Any % or _ typed by the user also acts as a LIKE
		// wildcard, and SQLite's LIKE ignores case for ASCII letters.
		String queryWithWildcards = "%" + query + "%";
		Cursor cursor;
		// The home and task search screens see every matching task. Any other activity, including
		// a null one, sees only rows with bookable = 1.
		if(act instanceof TimrHomeActivity || act instanceof TaskSearchActivity) {
			cursor = contentResolver.query(
					TimrAndroid.ProjectTimeTask.CONTENT_URI,
					new String[] { "_id", "name", "parentId",
							"billable",
							"breadcrumbs",
							"bookable" },
					"name LIKE ? OR breadcrumbs LIKE ?",
					new String[] { queryWithWildcards, queryWithWildcards }, null);
		} else {
			cursor = contentResolver.query(
					TimrAndroid.ProjectTimeTask.CONTENT_URI,
					new String[] { "_id", "name", "parentId",
							"billable",
							"breadcrumbs",
							"bookable" },
					"bookable=1 AND (name LIKE ? OR breadcrumbs LIKE ?)",
					new String[] { queryWithWildcards, queryWithWildcards }, null);
		}

		List<TaskWithBreadcrumbs> tasks = new ArrayList<TaskWithBreadcrumbs>();
		try {
			if (cursor.moveToFirst()) {
				do {
					TaskWithBreadcrumbs task = new TaskWithBreadcrumbs();
					task.setId(cursor.getLong(0));
					task.setName(cursor.getString(1));
					task.setParentTaskId(cursor.getLong(2));
					task.setBillable(cursor.getInt(3) == 1);
					task.setTaskBreadcrumbs(cursor.getString(4));
					task.setBookable(cursor.getInt(5) == 1);

					tasks.add(task);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}

		Collections.sort(tasks, mTaskComparator);
		return tasks;
	}

	/**
	 * Returns null for a null or negative id and when no row exists. Only id and name are filled;
	 * the description stays unset.
	 */
	public synchronized WorkTimeType loadWorkTimeType(Long workTimeTypeId) {
		WorkTimeType workTimeType = null;
		if (workTimeTypeId == null || workTimeTypeId < 0) {
			return workTimeType;
		}
		Cursor cursor = contentResolver.query(Uri.withAppendedPath(TimrAndroid.WorkTimeType.CONTENT_URI,
				workTimeTypeId.toString()), new String[] { "_id", "name" }, null, null, null);

		try {
			if (cursor.moveToFirst()) {
				workTimeType = new WorkTimeType();
				workTimeType.setId(cursor.getLong(0));
				workTimeType.setName(cursor.getString(1));
			}
		} finally {
			cursor.close();
		}
		return workTimeType;
	}

	/**
	 * Returns null for a null or negative id or a missing row. The subtasks are not loaded, and
	 * the projection differs from loadProjectTimeTasks, so bookable is read at index 4 here.
	 */
	public synchronized Task loadProjectTimeTask(Long projectTimeTaskId) {
		Task task = null;
		if (projectTimeTaskId == null || projectTimeTaskId < 0) {
			return task;
		}
		Cursor cursor = contentResolver.query(Uri.withAppendedPath(TimrAndroid.ProjectTimeTask.CONTENT_URI,
				projectTimeTaskId.toString()), new String[] {"_id", "name", "parentId", "billable", "bookable"}, null, null, null);

		try {
			if (cursor.moveToFirst()) {
				task = new Task();
				task.setId(cursor.getLong(0));
				task.setName(cursor.getString(1));
				task.setParentTaskId(cursor.getLong(2));
				task.setBillable(cursor.getInt(3) == 1);
				task.setBookable(cursor.getInt(4) == 1);
			}
		} finally {
			cursor.close();
		}
		return task;
	}

	/**
	 * Returns null for a null or negative id or a missing row.
	 */
	public synchronized Car loadDriveLogCar(Long carId) {
		Car car = null;
		if (carId == null || carId < 0) {
			return car;
		}
		Cursor cursor = contentResolver.query(Uri.withAppendedPath(TimrAndroid.DriveLogCar.CONTENT_URI,
				carId.toString()), new String[] { "name" }, null, null, null);

		try {
			if (cursor.moveToFirst()) {
				car = new Car();
				// Only the name is read, so the returned car has no id, plate, usable flag or last
				// entry set.
				car.setName(cursor.getString(0));
			}
		} finally {
			cursor.close();
		}
		return car;
	}

	/**
	 * Linear scan of the flat list for tasks whose parent id equals this task's id, sorted by
	 * name. Called once per task, the loop in loadProjectTimeTasks does n times n comparisons.
	 */
	private List<Task> getSubTasksFor(Task task, List<Task> tasks) {
		List<Task> result = new ArrayList<Task>();

		for (Task possibleSubTask : tasks) {
			if (possibleSubTask.getParentTaskId() == task.getId()) {
				result.add(possibleSubTask);
			}
		}
		Collections.sort(result, mTaskComparator);

		return result;
	}

	/**
	 * Reads all cars with their full fields and returns them in case-insensitive name order.
	 */
	public synchronized List<Car> loadDriveLogCars() {
		Cursor cursor = contentResolver.query(TimrAndroid.DriveLogCar.CONTENT_URI, new String[] { "_id", "name",
				"plate", "usable", "lastEntry" }, null, null, null);

		List<Car> result = new ArrayList<Car>();
		try {
			if (cursor.moveToFirst()) {
				do {
					Car car = new Car();
					car.setId(cursor.getLong(0));
					car.setName(cursor.getString(1));
					car.setPlate(cursor.getString(2));
					car.setUsable(cursor.getInt(3) != 0);
					// lastEntry is read as a long, matching the value stored by storeDriveLogCars
					// and updateDriveLogForOneCar.
					car.setLastEntry(cursor.getLong(4));
					result.add(car);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}

		Collections.sort(result, mCarComparator);
		return result;
	}

	/**
	 * Starts from a fresh TimrOptions and applies each stored row whose key it knows, so keys that
	 * are missing keep the object's defaults and unknown keys are ignored. When a key appears more
	 * than once, the last row read wins.
	 */
	public synchronized TimrOptions loadTimrOptions() {
		Cursor cursor = contentResolver.query(TimrAndroid.TimrOption.CONTENT_URI, new String[] { "key", "value" },
				null, null, null);
		TimrOptions options = new TimrOptions();
		try {
			if (cursor.moveToFirst()) {
				do {
					String key = cursor.getString(0);
					boolean optionValue;
					// Booleans are stored as integers, so any non-zero value counts as true.
					if (cursor.getInt(1) == 0) {
						optionValue = false;
					} else {
						optionValue = true;
					}
					// A row with a null key throws a NullPointerException here, since equals is
					// called on the key.
					if (key.equals("editWorkTimeAllowed")) {
						options.setEditWorkTimeAllowed(optionValue);
					} else if (key.equals("editProjectTimeAllowed")) {
						options.setEditProjectTimeAllowed(optionValue);
					} else if (key.equals("editDriveLogAllowed")) {
						options.setEditDriveLogAllowed(optionValue);
					} else if (key.equals("billableChangeable")) {
						options.setBillableChangeable(optionValue);
					} else if (key.equals("workTimeAllowed")) {
						options.setWorkTimeAllowed(optionValue);
					} else if (key.equals("projectTimeAllowed")) {
						options.setProjectTimeAllowed(optionValue);
					} else if (key.equals("driveLogAllowed")) {
						options.setDriveLogAllowed(optionValue);
					} else if (key.equals("planExpired")) {
						options.setPlanExpired(optionValue);
					} else if (key.equals("addTaskAllowed")) {
						options.setAddTaskAllowed(optionValue);
					}
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}

		return options;
	}

	/**
	 * Returns report users sorted by surname without case. The id is read as an int, so a stored
	 * id above the int range would not come back unchanged.
	 */
	public synchronized List<ReportUser> loadReportUsers() {
		Cursor cursor = contentResolver.query(TimrAndroid.ReportUser.CONTENT_URI, new String[] { "_id", "name", "surname" }, null, null,
				"surname COLLATE NOCASE ASC");

		List<ReportUser> reportUsers = new LinkedList<>();
		try {
			if (cursor.moveToFirst()) {
				do {
					int userId = cursor.getInt(0);
					String name = cursor.getString(1);
					String surname = cursor.getString(2);

					ReportUser reportUser = new ReportUser();
					reportUser.setId(userId);
					reportUser.setFirstName(name);
					reportUser.setLastName(surname);

					reportUsers.add(reportUser);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}

		return reportUsers;
	}

	/**
	 * True if at least one type 0 work time row has currentlyRecording = 1; a single matching row
	 * is enough.
	 */
	public synchronized boolean isCurrentlyRecordingWorkTime() {
		boolean currentlyRecording = false;
		Cursor cursor = contentResolver.query(TimrAndroid.WorkTimeRecordingStatus.CONTENT_URI, new String[] {
				"_id" },
				"currentlyRecording = 1 AND type = 0", null, null);
		try {
			if (cursor.moveToFirst()) {
				currentlyRecording = true;
			}
		} finally {
			cursor.close();
		}

		return currentlyRecording;
	}

	/**
	 * Same check against the project time status table: any type 0 row that is currently
	 * recording.
	 */
	public synchronized boolean isCurrentlyRecordingProjectTime() {
		boolean currentlyRecording = false;
		Cursor cursor = contentResolver.query(TimrAndroid.ProjectTimeRecordingStatus.CONTENT_URI, new String[] {
				"_id" },
				"currentlyRecording = 1 AND type = 0", null, null);

		try {
			if (cursor.moveToFirst()) {
				currentlyRecording = true;
			}
		} finally {
			cursor.close();
		}

		return currentlyRecording;
	}

	/**
	 * Same check against the drive log status table.
	 */
	public synchronized boolean isCurrentlyRecordingDriveLog() {
		boolean currentlyRecording = false;
		Cursor cursor = contentResolver.query(TimrAndroid.DriveLogRecordingStatus.CONTENT_URI, new String[] {
				"_id" },
				"currentlyRecording = 1 AND type = 0", null, null);

		try {
			if (cursor.moveToFirst()) {
				currentlyRecording = true;
			}
		} finally {
			cursor.close();
		}

		return currentlyRecording;
	}

	/**
	 * Returns null for a null or empty column value; otherwise it parses with the shared
	 * formatter. A ParseException propagates, so the calling loader skips or restores that row.
	 */
	private Date parseDate(int column, Cursor cursor) throws ParseException {
		Date result = null;
		String value = cursor.getString(column);
		if (value != null && value.length() > 0) {
			result = simpleDateFormat.parse(value);
		}
		return result;
	}

	/**
	 * Searches the work time statuses, then the project time statuses, then the drive log
	 * statuses, and returns the full name of the first user with this id. Each table is fully
	 * loaded and parsed for the lookup. With no match the result is an empty string, never null.
	 */
	public synchronized String getUsernameById(long userId) {
		List<User> users = loadWorkTimeRecordingStatus();
		for (User user : users) {
			if (user.getId() == userId) return user.getFullname();
		}
		users = loadProjectTimeRecordingStatus();
		for (User user : users) {
			if (user.getId() == userId) return user.getFullname();
		}
		users = loadDriveLogRecordingStatus();
		for (User user : users) {
			if (user.getId() == userId) return user.getFullname();
		}
		return "";
	}

	/**
	 * Exposes the same context that was passed to the constructor.
	 */
	public Context getContext() {
		return context;
	}
}
