/*
 * Exposes eight SQLite tables through Android's ContentProvider interface: three recording-status
 * tables for work time, project time and drive log, plus lookup tables for work time types,
 * project time tasks, drive log cars, options and report users. A static UriMatcher turns each
 * incoming URI into an integer code. The query, type and write methods switch on that code to pick
 * the table and, for URIs ending in a number, to restrict the statement to that _id.
 * DatabaseHelper creates the schema; when the stored version is older than DATABASE_VERSION it
 * drops and recreates every table and clears the stored uuid preference. Each write runs in one
 * transaction per call and then notifies observers, and query registers the passed URI on its
 * cursor so those notifications reach it.
 */
package com.fenverex.timr.teamtracking;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import com.fenverex.timr.teamtracking.provider.TimrAndroid;

import java.util.HashMap;

/**
 * Provides access to the database of Timr Android.
 */
public class TimrAndroidProvider extends ContentProvider {

	/**
	 * Log tag for the warning that DatabaseHelper writes when it wipes the database during an
	 * upgrade.
	 */
	private static final String TAG = "TimrAndroidProvider";

	/**
	 * File name handed to SQLiteOpenHelper, which keeps the file in the app's private database
	 * directory. Changing the name makes the helper open a new, empty file rather than carry over
	 * the old one.
	 */
	private static final String DATABASE_NAME = "timr_android.db";
	/**
	 * Schema version passed to SQLiteOpenHelper. If an installed database carries a lower version,
	 * the first open runs onUpgrade, which here discards every table and all rows. Raising this
	 * number therefore wipes local data on the next open after an update. A fresh install goes
	 * straight to onCreate and is stored at this version.
	 */
	private static final int DATABASE_VERSION = 41;
	/**
	 * Table names used in the CREATE and DROP statements and in every switch. The URI paths in the
	 * static block are separate string literals that spell the same words, so renaming a table
	 * here does not change the URIs clients use.
	 */
	private static final String WORK_TIME_RECORDING_STATUS_TABLE_NAME = "worktimerecordingstatus";
	private static final String PROJECT_TIME_RECORDING_STATUS_TABLE_NAME = "projecttimerecordingstatus";
	private static final String DRIVE_LOG_RECORDING_STATUS_TABLE_NAME = "drivelogrecordingstatus";
	private static final String REPORT_USER_TABLE_NAME = "reportuser";
	private static final String WORK_TIME_TYPE_TABLE_NAME = "worktimetype";
	private static final String PROJECT_TIME_TASK_TABLE_NAME = "projecttimetask";
	private static final String DRIVE_LOG_CAR_TABLE_NAME = "drivelogcar";
	private static final String TIMR_OPTIONS_TABLE_NAME = "timroptions";

	/**
	 * Per-table projection maps for SQLiteQueryBuilder, filled in the static block, each mapping
	 * its table's columns to the same names. With a map set, requested column names are translated
	 * through it, and a null projection selects every mapped column.
	 */
	private static HashMap<String, String> sWorkTimeRecordingStatusProjectionMap;
	private static HashMap<String, String> sProjectTimeRecordingStatusProjectionMap;
	private static HashMap<String, String> sDriveLogRecordingStatusProjectionMap;
	/**
	 * Despite its name, this map is the one used for the worktimetype table in query.
	 */
	private static HashMap<String, String> sWorkItemTypeProjectionMap;
	private static HashMap<String, String> sProjectTimeTaskProjectionMap;
	private static HashMap<String, String> sDriveLogCarProjectionMap;
	private static HashMap<String, String> sReportUserProjectionMap;

    private static HashMap<String, String> sTimrOptionsProjectionMap;

	/**
	 * Match codes returned by sUriMatcher; each table has a collection code and a single-row code.
	 * For the first six tables the collection code is the odd one and the single-row code follows
	 * it. For options and report users, the static block registers the bare path under
	 * TIMR_OPTION_VALUE and REPORT_USER_VALUE and the numbered path under TIMR_OPTION_KEY and
	 * REPORT_USER_KEY. Codes must stay distinct and must differ from UriMatcher.NO_MATCH, which
	 * lands in the default branches.
	 */
	private static final int WORK_TIME_RECORDING_STATUSES = 1;
	private static final int WORK_TIME_RECORDING_ID = 2;
	private static final int PROJECT_TIME_RECORDING_STATUSES = 3;
	private static final int PROJECT_TIME_RECORDING_ID = 4;
	private static final int DRIVE_LOG_RECORDING_STATUSES = 5;
	private static final int DRIVE_LOG_RECORDING_ID = 6;
	private static final int WORK_TIME_TYPES = 7;
	private static final int WORK_TIME_TYPE_ID = 8;
	private static final int PROJECT_TIME_TASKS = 9;
	private static final int PROJECT_TIME_TASK_ID = 10;
	private static final int DRIVE_LOG_CARS = 11;
	private static final int DRIVE_LOG_CAR_ID = 12;
	private static final int TIMR_OPTION_KEY = 13;
	private static final int TIMR_OPTION_VALUE = 14;
	private static final int REPORT_USER_KEY = 15;
	private static final int REPORT_USER_VALUE = 16;
	
	/**
	 * Filled once when the class loads and only read afterwards, through match().
	 */
	private static final UriMatcher sUriMatcher;

    /**
     * Public process-wide flag, set to true only inside onUpgrade, when an existing database at an
     * older version is wiped. This class never sets it back to false. Because it is a static
     * field, it starts false again in each new process.
     */
    public static boolean DB_UPDATED = false;
	
	/**
	 * This class helps open, create, and upgrade the database file.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		/**
		 * Kept so that onUpgrade can reach the default SharedPreferences, since the
		 * SQLiteOpenHelper callbacks receive only the database.
		 */
		private Context context;

		/**
		 * Opens nothing: SQLiteOpenHelper defers creating or opening the file, and running
		 * onCreate or onUpgrade, until the first getReadableDatabase or getWritableDatabase call.
		 * The null argument selects the default cursor factory.
		 */
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			this.context = context;
		}
		
		/**
		 * Runs for a database file that does not exist yet, and again at the end of onUpgrade
		 * after the drops. The three recording-status tables use AUTOINCREMENT, so SQLite never
		 * reuses an _id, even after the newest row is deleted. The five lookup tables use a plain
		 * INTEGER PRIMARY KEY: an _id supplied in the ContentValues is stored as given, and
		 * otherwise SQLite picks one, normally one above the current largest.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Column list must stay in step with sWorkTimeRecordingStatusProjectionMap. A column
			// added here but not to the map is not in the default projection of query and cannot
			// be requested by name.
			SQLiteInstrumentation.execSQL(db, "CREATE TABLE " + WORK_TIME_RECORDING_STATUS_TABLE_NAME + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "recordingUuid TEXT,"
					+ "userId INTEGER,"
					+ "firstName TEXT,"
					+ "lastName TEXT,"
					+ "mainUser INTEGER,"
					+ "workTimeTypeId INTEGER,"
					+ "currentlyRecording INTEGER,"
                    + "paused INTEGER,"
					+ "startPosition TEXT,"
					+ "endPosition TEXT,"
					+ "startTime TEXT,"
					+ "startTimezone TEXT,"
					+ "endTime TEXT,"
					+ "endTimezone TEXT,"
					+ "pausedAt TEXT,"
					+ "pausedAtTimezone TEXT,"
					+ "breakTime TEXT,"
					+ "description TEXT,"
					+ "reference INTEGER,"
					+ "type INTEGER,"
					+ "changed INTEGER"
					+ ");");
			// Same recording columns as the work time table, with taskId and billable in place of
			// workTimeTypeId; keep in step with sProjectTimeRecordingStatusProjectionMap.
			SQLiteInstrumentation.execSQL(db, "CREATE TABLE " + PROJECT_TIME_RECORDING_STATUS_TABLE_NAME + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "recordingUuid TEXT,"
					+ "userId INTEGER,"
					+ "firstName TEXT,"
					+ "lastName TEXT,"
					+ "mainUser INTEGER,"
					+ "taskId INTEGER,"
					+ "billable INTEGER,"
					+ "currentlyRecording INTEGER,"
					+ "paused INTEGER,"
					+ "startPosition TEXT,"
					+ "endPosition TEXT,"
					+ "startTime TEXT,"
					+ "startTimezone TEXT,"
					+ "endTime TEXT,"
					+ "endTimezone TEXT,"
					+ "pausedAt TEXT,"
					+ "pausedAtTimezone TEXT,"
					+ "breakTime TEXT,"
					+ "description TEXT,"
					+ "reference INTEGER,"
					+ "type INTEGER,"
					+ "changed INTEGER"
					+ ");");
			// Work time columns without workTimeTypeId, plus business, carid, startmilage,
			// endmilage, purpose, route and visited; keep in step with
			// sDriveLogRecordingStatusProjectionMap.
			SQLiteInstrumentation.execSQL(db, "CREATE TABLE " + DRIVE_LOG_RECORDING_STATUS_TABLE_NAME + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "recordingUuid TEXT,"
					+ "userId INTEGER,"
					+ "firstName TEXT,"
					+ "lastName TEXT,"
					+ "mainUser INTEGER,"
					+ "currentlyRecording INTEGER,"
                    + "paused INTEGER,"
					+ "startPosition TEXT,"
					+ "endPosition TEXT,"
					+ "startTime TEXT,"
					+ "startTimezone TEXT,"
					+ "endTime TEXT,"
					+ "endTimezone TEXT,"
					+ "pausedAt TEXT,"
					+ "pausedAtTimezone TEXT,"
					+ "breakTime TEXT,"
					+ "description TEXT,"
					+ "reference INTEGER,"
					+ "type INTEGER,"
					+ "business INTEGER,"
					+ "carid INTEGER,"
					+ "startmilage INTEGER,"
					+ "endmilage INTEGER,"
					+ "purpose TEXT,"
					+ "route TEXT,"
					+ "visited TEXT,"
					+ "changed INTEGER"
					+ ");");
			// Lookup table whose _id may be supplied by the inserting caller; insert and
			// bulkInsert use name as the null-column argument for it.
			SQLiteInstrumentation.execSQL(db, "CREATE TABLE " + WORK_TIME_TYPE_TABLE_NAME + " ("
					+ "_id INTEGER PRIMARY KEY,"
					+ "name TEXT,"
					+ "description TEXT"
					+ ");");
			// Lookup table whose rows carry a parentId as an INTEGER column; this class attaches
			// no meaning to it and only stores and returns it.
			SQLiteInstrumentation.execSQL(db, "CREATE TABLE " + PROJECT_TIME_TASK_TABLE_NAME + " ("
					+ "_id INTEGER PRIMARY KEY,"
					+ "name TEXT,"
					+ "breadcrumbs TEXT,"
					+ "parentId INTEGER,"
					+ "billable INTEGER,"
					+ "bookable INTEGER"
					+ ");");
			// Car lookup table; insert and bulkInsert use name as its null-column argument as
			// well.
			SQLiteInstrumentation.execSQL(db, "CREATE TABLE " + DRIVE_LOG_CAR_TABLE_NAME + " ("
					+ "_id INTEGER PRIMARY KEY,"
					+ "plate TEXT,"
					+ "name TEXT,"
					+ "usable INTEGER,"
					+ "lastEntry INTEGER"
					+ ");");

            // Key and value pairs. The value column is declared INTEGER, but SQLite's type
            // affinity still stores a value it cannot convert exactly as given.
            SQLiteInstrumentation.execSQL(db, "CREATE TABLE " + TIMR_OPTIONS_TABLE_NAME + " ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "key TEXT,"
                    + "value INTEGER"
                    + ");");
			
			// Report user table; insert and bulkInsert use surname as its null-column argument.
			SQLiteInstrumentation.execSQL(db, "CREATE TABLE " + REPORT_USER_TABLE_NAME + " ("
					+ "_id INTEGER PRIMARY KEY,"
					+ "name TEXT,"
					+ "surname TEXT"
					+ ");");
		}
		
		/**
		 * Called by SQLiteOpenHelper, inside the transaction it opens for schema changes, when the
		 * stored version is lower than DATABASE_VERSION. oldVersion and newVersion only feed the
		 * log line, so every upgrade path behaves the same: all local data is replaced by empty
		 * tables.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");

            DB_UPDATED = true;
            // putString with a null value removes the uuid key from the default preferences.
            // commit writes synchronously, so the key is gone before the tables below are dropped.
            // A fresh install never runs this method, so the key is cleared only on upgrade.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putString("uuid", null);
            editor.commit();

			// Drops all eight tables. IF EXISTS lets the drop succeed even when one of them is
			// absent. Any table added to onCreate must also be dropped here; otherwise its plain
			// CREATE TABLE fails on upgrade because the table still exists.
			SQLiteInstrumentation.execSQL(db, "DROP TABLE IF EXISTS " + WORK_TIME_RECORDING_STATUS_TABLE_NAME);
			SQLiteInstrumentation.execSQL(db, "DROP TABLE IF EXISTS " + PROJECT_TIME_RECORDING_STATUS_TABLE_NAME);
			SQLiteInstrumentation.execSQL(db, "DROP TABLE IF EXISTS " + WORK_TIME_TYPE_TABLE_NAME);
			SQLiteInstrumentation.execSQL(db, "DROP TABLE IF EXISTS " + PROJECT_TIME_TASK_TABLE_NAME);
			SQLiteInstrumentation.execSQL(db, "DROP TABLE IF EXISTS " + DRIVE_LOG_CAR_TABLE_NAME);
            SQLiteInstrumentation.execSQL(db, "DROP TABLE IF EXISTS " + TIMR_OPTIONS_TABLE_NAME);
			SQLiteInstrumentation.execSQL(db, "DROP TABLE IF EXISTS " + DRIVE_LOG_RECORDING_STATUS_TABLE_NAME);
			SQLiteInstrumentation.execSQL(db, "DROP TABLE IF EXISTS " + REPORT_USER_TABLE_NAME);
			// Rebuilds the current schema within the same helper transaction, so the database is
			// left either fully recreated or unchanged if a statement throws.
			onCreate(db);
		}
	}

	/**
	 * Set in onCreate and shared by every call. The helper caches the database it opens, so later
	 * calls get the same connection instead of reopening the file.
	 */
	private DatabaseHelper mOpenHelper;

	/**
	 * Returns true without touching the file, so provider start stays cheap. Creation and upgrade
	 * happen on the first query or write.
	 */
	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	static {
		// With NO_MATCH as the root code, an unregistered URI makes match return -1, which every
		// switch rejects. The # wildcard matches only a segment of digits: drivelogcar/7 maps to
		// DRIVE_LOG_CAR_ID, while drivelogcar/abc matches nothing and is rejected.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(TimrAndroid.AUTHORITY, "worktimerecordingstatus", WORK_TIME_RECORDING_STATUSES);
		sUriMatcher.addURI(TimrAndroid.AUTHORITY, "worktimerecordingstatus/#", WORK_TIME_RECORDING_ID);
		sUriMatcher.addURI(TimrAndroid.AUTHORITY, "projecttimerecordingstatus", PROJECT_TIME_RECORDING_STATUSES);
		sUriMatcher.addURI(TimrAndroid.AUTHORITY, "projecttimerecordingstatus/#", PROJECT_TIME_RECORDING_ID);
		sUriMatcher.addURI(TimrAndroid.AUTHORITY, "drivelogrecordingstatus", DRIVE_LOG_RECORDING_STATUSES);
		sUriMatcher.addURI(TimrAndroid.AUTHORITY, "drivelogrecordingstatus/#", DRIVE_LOG_RECORDING_ID);
		sUriMatcher.addURI(TimrAndroid.AUTHORITY, "worktimetype", WORK_TIME_TYPES);
		sUriMatcher.addURI(TimrAndroid.AUTHORITY, "worktimetype/#", WORK_TIME_TYPE_ID);
		sUriMatcher.addURI(TimrAndroid.AUTHORITY, "projecttimetask", PROJECT_TIME_TASKS);
		sUriMatcher.addURI(TimrAndroid.AUTHORITY, "projecttimetask/#", PROJECT_TIME_TASK_ID);
		sUriMatcher.addURI(TimrAndroid.AUTHORITY, "drivelogcar", DRIVE_LOG_CARS);
		sUriMatcher.addURI(TimrAndroid.AUTHORITY, "drivelogcar/#", DRIVE_LOG_CAR_ID);
        // The bare options path maps to TIMR_OPTION_VALUE and the numbered path to
        // TIMR_OPTION_KEY. Every switch below uses the same pairing, as do the report user codes.
        sUriMatcher.addURI(TimrAndroid.AUTHORITY, "timroptions", TIMR_OPTION_VALUE);
        sUriMatcher.addURI(TimrAndroid.AUTHORITY, "timroptions/#", TIMR_OPTION_KEY);
		sUriMatcher.addURI(TimrAndroid.AUTHORITY, "reportuser", REPORT_USER_VALUE);
		sUriMatcher.addURI(TimrAndroid.AUTHORITY, "reportuser/#", REPORT_USER_KEY);

		// Maps each of the 22 work time columns created in onCreate to itself; add a new column
		// here as well as to the CREATE statement.
		sWorkTimeRecordingStatusProjectionMap = new HashMap<String, String>();
		sWorkTimeRecordingStatusProjectionMap.put("_id", "_id");
		sWorkTimeRecordingStatusProjectionMap.put("recordingUuid", "recordingUuid");
		sWorkTimeRecordingStatusProjectionMap.put("userId", "userId");
		sWorkTimeRecordingStatusProjectionMap.put("firstName", "firstName");
		sWorkTimeRecordingStatusProjectionMap.put("lastName", "lastName");
		sWorkTimeRecordingStatusProjectionMap.put("mainUser", "mainUser");
		sWorkTimeRecordingStatusProjectionMap.put("breakTime", "breakTime");
		sWorkTimeRecordingStatusProjectionMap.put("currentlyRecording", "currentlyRecording");
		sWorkTimeRecordingStatusProjectionMap.put("endPosition", "endPosition");
		sWorkTimeRecordingStatusProjectionMap.put("endTime", "endTime");
		sWorkTimeRecordingStatusProjectionMap.put("endTimezone", "endTimezone");
        sWorkTimeRecordingStatusProjectionMap.put("paused", "paused");
        sWorkTimeRecordingStatusProjectionMap.put("pausedAt", "pausedAt");
        sWorkTimeRecordingStatusProjectionMap.put("pausedAtTimezone", "pausedAtTimezone");
		sWorkTimeRecordingStatusProjectionMap.put("startPosition", "startPosition");
		sWorkTimeRecordingStatusProjectionMap.put("startTime", "startTime");
		sWorkTimeRecordingStatusProjectionMap.put("startTimezone", "startTimezone");
		sWorkTimeRecordingStatusProjectionMap.put("workTimeTypeId", "workTimeTypeId");
		sWorkTimeRecordingStatusProjectionMap.put("description", "description");
		sWorkTimeRecordingStatusProjectionMap.put("reference", "reference");
		sWorkTimeRecordingStatusProjectionMap.put("type", "type");
		sWorkTimeRecordingStatusProjectionMap.put("changed", "changed");
		
		// All 23 project time columns, mapped to themselves.
		sProjectTimeRecordingStatusProjectionMap = new HashMap<String, String>();
		sProjectTimeRecordingStatusProjectionMap.put("_id", "_id");
		sProjectTimeRecordingStatusProjectionMap.put("recordingUuid", "recordingUuid");
		sProjectTimeRecordingStatusProjectionMap.put("userId", "userId");
		sProjectTimeRecordingStatusProjectionMap.put("firstName", "firstName");
		sProjectTimeRecordingStatusProjectionMap.put("lastName", "lastName");
		sProjectTimeRecordingStatusProjectionMap.put("mainUser", "mainUser");
		sProjectTimeRecordingStatusProjectionMap.put("breakTime", "breakTime");
		sProjectTimeRecordingStatusProjectionMap.put("currentlyRecording", "currentlyRecording");
		sProjectTimeRecordingStatusProjectionMap.put("endPosition", "endPosition");
		sProjectTimeRecordingStatusProjectionMap.put("endTime", "endTime");
		sProjectTimeRecordingStatusProjectionMap.put("endTimezone", "endTimezone");
        sProjectTimeRecordingStatusProjectionMap.put("paused", "paused");
        sProjectTimeRecordingStatusProjectionMap.put("pausedAt", "pausedAt");
        sProjectTimeRecordingStatusProjectionMap.put("pausedAtTimezone", "pausedAtTimezone");
		sProjectTimeRecordingStatusProjectionMap.put("startPosition", "startPosition");
		sProjectTimeRecordingStatusProjectionMap.put("startTime", "startTime");
		sProjectTimeRecordingStatusProjectionMap.put("startTimezone", "startTimezone");
		sProjectTimeRecordingStatusProjectionMap.put("taskId", "taskId");
		sProjectTimeRecordingStatusProjectionMap.put("billable", "billable");
		sProjectTimeRecordingStatusProjectionMap.put("description", "description");
		sProjectTimeRecordingStatusProjectionMap.put("reference", "reference");
		sProjectTimeRecordingStatusProjectionMap.put("type", "type");
		sProjectTimeRecordingStatusProjectionMap.put("changed", "changed");

		// All 28 drive log columns, mapped to themselves.
		sDriveLogRecordingStatusProjectionMap = new HashMap<String, String>();
		sDriveLogRecordingStatusProjectionMap.put("_id", "_id");
		sDriveLogRecordingStatusProjectionMap.put("recordingUuid", "recordingUuid");
		sDriveLogRecordingStatusProjectionMap.put("userId", "userId");
		sDriveLogRecordingStatusProjectionMap.put("firstName", "firstName");
		sDriveLogRecordingStatusProjectionMap.put("lastName", "lastName");
		sDriveLogRecordingStatusProjectionMap.put("mainUser", "mainUser");
		sDriveLogRecordingStatusProjectionMap.put("breakTime", "breakTime");
		sDriveLogRecordingStatusProjectionMap.put("currentlyRecording", "currentlyRecording");
		sDriveLogRecordingStatusProjectionMap.put("endPosition", "endPosition");
		sDriveLogRecordingStatusProjectionMap.put("endTime", "endTime");
		sDriveLogRecordingStatusProjectionMap.put("endTimezone", "endTimezone");
        sDriveLogRecordingStatusProjectionMap.put("paused", "paused");
        sDriveLogRecordingStatusProjectionMap.put("pausedAt", "pausedAt");
        sDriveLogRecordingStatusProjectionMap.put("pausedAtTimezone", "pausedAtTimezone");
		sDriveLogRecordingStatusProjectionMap.put("startPosition", "startPosition");
		sDriveLogRecordingStatusProjectionMap.put("startTime", "startTime");
		sDriveLogRecordingStatusProjectionMap.put("startTimezone", "startTimezone");
		sDriveLogRecordingStatusProjectionMap.put("description", "description");
		sDriveLogRecordingStatusProjectionMap.put("reference", "reference");
		sDriveLogRecordingStatusProjectionMap.put("type", "type");
		sDriveLogRecordingStatusProjectionMap.put("business", "business");
		sDriveLogRecordingStatusProjectionMap.put("carid", "carid");
		sDriveLogRecordingStatusProjectionMap.put("startmilage", "startmilage");
		sDriveLogRecordingStatusProjectionMap.put("endmilage", "endmilage");
		sDriveLogRecordingStatusProjectionMap.put("purpose", "purpose");
		sDriveLogRecordingStatusProjectionMap.put("route", "route");
		sDriveLogRecordingStatusProjectionMap.put("visited", "visited");
		sDriveLogRecordingStatusProjectionMap.put("changed", "changed");

		// The three worktimetype columns; query uses this map for both work time type codes.
		sWorkItemTypeProjectionMap = new HashMap<String, String>();
		sWorkItemTypeProjectionMap.put("_id", "_id");
		sWorkItemTypeProjectionMap.put("name", "name");
		sWorkItemTypeProjectionMap.put("description", "description");

		sProjectTimeTaskProjectionMap = new HashMap<String, String>();
		sProjectTimeTaskProjectionMap.put("_id", "_id");
		sProjectTimeTaskProjectionMap.put("name", "name");
		sProjectTimeTaskProjectionMap.put("parentId", "parentId");
		sProjectTimeTaskProjectionMap.put("billable", "billable");
		sProjectTimeTaskProjectionMap.put("breadcrumbs", "breadcrumbs");
		sProjectTimeTaskProjectionMap.put("bookable", "bookable");

		sDriveLogCarProjectionMap = new HashMap<String, String>();
		sDriveLogCarProjectionMap.put("_id", "_id");
		sDriveLogCarProjectionMap.put("name", "name");
		sDriveLogCarProjectionMap.put("plate", "plate");
		sDriveLogCarProjectionMap.put("usable", "usable");
		sDriveLogCarProjectionMap.put("lastEntry", "lastEntry");

		// The options table's _id, key and value; query uses it for both option codes.
		sTimrOptionsProjectionMap = new HashMap<String, String>();
		sTimrOptionsProjectionMap.put("_id", "_id");
		sTimrOptionsProjectionMap.put("key", "key");
		sTimrOptionsProjectionMap.put("value", "value");
		
		// The report user table's _id, name and surname.
		sReportUserProjectionMap = new HashMap<String, String>();
		sReportUserProjectionMap.put("_id", "_id");
		sReportUserProjectionMap.put("surname", "surname");
		sReportUserProjectionMap.put("name", "name");
	}

	/**
	 * Builds one SELECT with SQLiteQueryBuilder. The URI code picks the table and projection map,
	 * the single-row codes add a fixed _id filter, and the caller's projection, selection,
	 * arguments and sort order are passed through. An unknown URI throws before any database is
	 * opened.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		
		// A new builder per call, because setTables, setProjectionMap and appendWhere change its
		// state and must not carry over between requests.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		switch (sUriMatcher.match(uri)) {
			case WORK_TIME_RECORDING_STATUSES: 
				qb.setTables(WORK_TIME_RECORDING_STATUS_TABLE_NAME);
				qb.setProjectionMap(sWorkTimeRecordingStatusProjectionMap);
				break;
	
			case WORK_TIME_RECORDING_ID:
				qb.setTables(WORK_TIME_RECORDING_STATUS_TABLE_NAME);
				qb.setProjectionMap(sWorkTimeRecordingStatusProjectionMap);
				// For worktimerecordingstatus/12, getPathSegments() is [worktimerecordingstatus,
				// 12], so get(1) is "12" and the builder receives _id=12. The matcher's # rule
				// guarantees the segment is digits. The builder ANDs this clause with the caller's
				// selection, so a selection can narrow the single-row result but not widen it.
				qb.appendWhere("_id=" + uri.getPathSegments().get(1));
				break;
			case PROJECT_TIME_RECORDING_STATUSES:
				qb.setTables(PROJECT_TIME_RECORDING_STATUS_TABLE_NAME);
				qb.setProjectionMap(sProjectTimeRecordingStatusProjectionMap);
				break;
			case PROJECT_TIME_RECORDING_ID:
				qb.setTables(PROJECT_TIME_RECORDING_STATUS_TABLE_NAME);
				qb.setProjectionMap(sProjectTimeRecordingStatusProjectionMap);
				qb.appendWhere("_id=" + uri.getPathSegments().get(1));
				break;
			case DRIVE_LOG_RECORDING_STATUSES:
				qb.setTables(DRIVE_LOG_RECORDING_STATUS_TABLE_NAME);
				qb.setProjectionMap(sDriveLogRecordingStatusProjectionMap);
				break;
			case DRIVE_LOG_RECORDING_ID:
				qb.setTables(DRIVE_LOG_RECORDING_STATUS_TABLE_NAME);
				qb.setProjectionMap(sDriveLogRecordingStatusProjectionMap);
				qb.appendWhere("_id=" + uri.getPathSegments().get(1));
				break;
			case WORK_TIME_TYPES:
				qb.setTables(WORK_TIME_TYPE_TABLE_NAME);
				qb.setProjectionMap(sWorkItemTypeProjectionMap);
				break;
			case WORK_TIME_TYPE_ID:
				qb.setTables(WORK_TIME_TYPE_TABLE_NAME);
				qb.setProjectionMap(sWorkItemTypeProjectionMap);
				qb.appendWhere("_id=" + uri.getPathSegments().get(1));
				break;
			case PROJECT_TIME_TASKS:
				qb.setTables(PROJECT_TIME_TASK_TABLE_NAME);
				qb.setProjectionMap(sProjectTimeTaskProjectionMap);
				break;
			case PROJECT_TIME_TASK_ID:
				qb.setTables(PROJECT_TIME_TASK_TABLE_NAME);
				qb.setProjectionMap(sProjectTimeTaskProjectionMap);
				qb.appendWhere("_id=" + uri.getPathSegments().get(1));
				break;
			case DRIVE_LOG_CARS:
				qb.setTables(DRIVE_LOG_CAR_TABLE_NAME);
				qb.setProjectionMap(sDriveLogCarProjectionMap);
				break;
			case DRIVE_LOG_CAR_ID:
				qb.setTables(DRIVE_LOG_CAR_TABLE_NAME);
				qb.setProjectionMap(sDriveLogCarProjectionMap);
				qb.appendWhere("_id=" + uri.getPathSegments().get(1));
				break;
            // The bare options path; returns the whole table, filtered only by the caller's
            // selection.
            case TIMR_OPTION_VALUE:
                qb.setTables(TIMR_OPTIONS_TABLE_NAME);
                qb.setProjectionMap(sTimrOptionsProjectionMap);
                break;
            // The numbered options path, restricted to the _id in the last segment, as for the
            // other single-row codes.
            case TIMR_OPTION_KEY:
                qb.setTables(TIMR_OPTIONS_TABLE_NAME);
                qb.setProjectionMap(sTimrOptionsProjectionMap);
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
			case REPORT_USER_VALUE:
				qb.setTables(REPORT_USER_TABLE_NAME);
				qb.setProjectionMap(sReportUserProjectionMap);
				break;
			case REPORT_USER_KEY:
				qb.setTables(REPORT_USER_TABLE_NAME);
				qb.setProjectionMap(sReportUserProjectionMap);
				qb.appendWhere("_id=" + uri.getPathSegments().get(1));
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		// Get the database and run the query
		String orderBy;
		
		// A null or empty sortOrder falls back to the highest _id first. For the AUTOINCREMENT
		// recording tables this lists the newest inserts first.
		if (TextUtils.isEmpty(sortOrder)) {
            orderBy = "_id DESC";
        } else {
            orderBy = sortOrder;
        }

		// The first open of the process happens here or in a write method, and that is when
		// onCreate or onUpgrade runs.
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		// groupBy and having are null. selectionArgs fill only the ? placeholders in the caller's
		// selection, since the appended _id filter contains none.
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);

		// Tell the cursor what uri to watch, so it knows when its
		// source data changes
		c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
	}

	/**
	 * The collection code of each table returns its vnd.android.cursor.dir type string, the
	 * single-row code its vnd.android.cursor.item type string.
	 */
	@Override
	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {
			case WORK_TIME_RECORDING_STATUSES:
				return TimrAndroid.WorkTimeRecordingStatus.CONTENT_TYPE;
	
			case WORK_TIME_RECORDING_ID:
				return TimrAndroid.WorkTimeRecordingStatus.CONTENT_ITEM_TYPE;
				
			case PROJECT_TIME_RECORDING_STATUSES:
				return TimrAndroid.ProjectTimeRecordingStatus.CONTENT_TYPE;
	
			case PROJECT_TIME_RECORDING_ID:
				return TimrAndroid.ProjectTimeRecordingStatus.CONTENT_ITEM_TYPE;
				
			case DRIVE_LOG_RECORDING_STATUSES:
				return TimrAndroid.DriveLogRecordingStatus.CONTENT_TYPE;
	
			case DRIVE_LOG_RECORDING_ID:
				return TimrAndroid.DriveLogRecordingStatus.CONTENT_ITEM_TYPE;
			case WORK_TIME_TYPES:
				return TimrAndroid.WorkTimeType.CONTENT_TYPE;
	
			case WORK_TIME_TYPE_ID:
				return TimrAndroid.WorkTimeType.CONTENT_ITEM_TYPE;
				
			case PROJECT_TIME_TASKS:
				return TimrAndroid.ProjectTimeTask.CONTENT_TYPE;
	
			case PROJECT_TIME_TASK_ID:
				return TimrAndroid.ProjectTimeTask.CONTENT_ITEM_TYPE;
				
			case DRIVE_LOG_CARS:
				return TimrAndroid.DriveLogCar.CONTENT_TYPE;
	
			case DRIVE_LOG_CAR_ID:
				return TimrAndroid.DriveLogCar.CONTENT_ITEM_TYPE;

            // The numbered options path reports the single-item type and the bare path the
            // directory type, in line with how the static block paired the two option codes.
            case TIMR_OPTION_KEY:
                return TimrAndroid.TimrOption.CONTENT_ITEM_TYPE;

            case TIMR_OPTION_VALUE:
                return TimrAndroid.TimrOption.CONTENT_TYPE;
				
			// The same pairing applies to report users: REPORT_USER_KEY is the numbered path.
			case REPORT_USER_KEY:
				return TimrAndroid.ReportUser.CONTENT_ITEM_TYPE;

			case REPORT_USER_VALUE:
				return TimrAndroid.ReportUser.CONTENT_TYPE;
				
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * Accepts only the eight collection codes. Single-row and unknown URIs throw before the
	 * database is opened. match is called once per comparison, but it depends only on the URI, so
	 * every call returns the same code.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		
		if(sUriMatcher.match(uri) != WORK_TIME_RECORDING_STATUSES
        && sUriMatcher.match(uri) != PROJECT_TIME_RECORDING_STATUSES
        && sUriMatcher.match(uri) != DRIVE_LOG_RECORDING_STATUSES
        && sUriMatcher.match(uri) != WORK_TIME_TYPES
        && sUriMatcher.match(uri) != PROJECT_TIME_TASKS
        && sUriMatcher.match(uri) != DRIVE_LOG_CARS
        && sUriMatcher.match(uri) != TIMR_OPTION_VALUE
		&& sUriMatcher.match(uri) != REPORT_USER_VALUE)
			throw new IllegalArgumentException("Unknown URI " + uri);

		// Each call runs one transaction on the helper's shared database, which stays open for
		// cursors that are still being read.
		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// Counts inserts that returned a row id other than -1. A rejected row is skipped without
		// undoing the rows around it.
		int count = 0;
		// One transaction spans the whole array, so all accepted rows become visible together on
		// commit instead of being committed one by one.
		db.beginTransaction();
	    try {
	    	// No default branch is needed here: the guard above already limited the code to the
	    	// eight collection codes.
	    	switch (sUriMatcher.match(uri)) {
		    	case WORK_TIME_RECORDING_STATUSES:
			    	// Example: three ContentValues where the second is rejected give ids n, -1 and
			    	// m, so count ends at 2 and two rows are committed.
			    	for(ContentValues cv : values) {
						// lastName is the null-column argument. With an empty ContentValues,
						// SQLite still needs one named column, so such a row is inserted with
						// lastName NULL.
						if (SQLiteInstrumentation.insert(db, WORK_TIME_RECORDING_STATUS_TABLE_NAME, "lastName", cv) != -1) count++;
			    	}
		    		db.setTransactionSuccessful();
		    		break;
				case PROJECT_TIME_RECORDING_STATUSES:
					for(ContentValues cv : values) {
						if (SQLiteInstrumentation.insert(db, PROJECT_TIME_RECORDING_STATUS_TABLE_NAME, "lastName", cv) != -1) count++;
					}
					db.setTransactionSuccessful();
					break;
	    		case DRIVE_LOG_RECORDING_STATUSES:
			    	for(ContentValues cv : values) {
						if (SQLiteInstrumentation.insert(db, DRIVE_LOG_RECORDING_STATUS_TABLE_NAME, "lastName", cv) != -1) count++;
			    	}
		    		db.setTransactionSuccessful();
		    		break;
				case WORK_TIME_TYPES:
		    		for(ContentValues cv : values) {
						// The lookup tables use name as the null-column argument, options use key
						// and report users use surname, as in insert.
						if (SQLiteInstrumentation.insert(db, WORK_TIME_TYPE_TABLE_NAME, "name", cv) != -1) count++;
		    		}
					db.setTransactionSuccessful();
					break;
	    		case PROJECT_TIME_TASKS:
			    	for(ContentValues cv : values) {
						if (SQLiteInstrumentation.insert(db, PROJECT_TIME_TASK_TABLE_NAME, "name", cv) != -1) count++;
			    	}
		    		db.setTransactionSuccessful();
		    		break;
	    		case DRIVE_LOG_CARS:
			    	for(ContentValues cv : values) {
						if (SQLiteInstrumentation.insert(db, DRIVE_LOG_CAR_TABLE_NAME, "name", cv) != -1) count++;
			    	}
		    		db.setTransactionSuccessful();
		    		break;
                case TIMR_OPTION_VALUE:
                    for(ContentValues cv: values) {
						if (SQLiteInstrumentation.insert(db, TIMR_OPTIONS_TABLE_NAME, "key",cv) != -1) count++;
                    }
                    db.setTransactionSuccessful();
                    break;

				case REPORT_USER_VALUE:
					for(ContentValues cv: values) {
						if (SQLiteInstrumentation.insert(db, REPORT_USER_TABLE_NAME, "surname",cv) != -1) count++;
					}
					db.setTransactionSuccessful();
					break;
	    	}
	    } finally {
	    	// endTransaction commits only if setTransactionSuccessful ran. If the loop throws, for
	    	// example on a null array, every row inserted so far is rolled back, and the exception
	    	// also skips the notification below.
	    	db.endTransaction();
	    }
		// Counts the rows inserted; observers of the URI as passed in are told, as for delete and
		// update.
		getContext().getContentResolver().notifyChange(uri, null);
		// An empty array commits an empty transaction, still notifies observers and returns 0.
		return count;
	}
	
    /**
     * Inserts one row through a collection URI. The returned URI is built from the table's
     * TimrAndroid CONTENT_URI constant plus the new row id, not from the URI passed in. The method
     * returns null when no row id above zero comes back.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Validate the requested uri
        if(sUriMatcher.match(uri) != WORK_TIME_RECORDING_STATUSES 
        		&&  sUriMatcher.match(uri) != PROJECT_TIME_RECORDING_STATUSES
        		&&  sUriMatcher.match(uri) != DRIVE_LOG_RECORDING_STATUSES
        		&&  sUriMatcher.match(uri) != WORK_TIME_TYPES
        		&&  sUriMatcher.match(uri) != PROJECT_TIME_TASKS
        		&&  sUriMatcher.match(uri) != DRIVE_LOG_CARS
        		&&  sUriMatcher.match(uri) != TIMR_OPTION_VALUE
				&&  sUriMatcher.match(uri) != REPORT_USER_VALUE)
            throw new IllegalArgumentException("Unknown URI " + uri);

        // The caller's values are copied, and a null argument becomes an empty set, so the insert
        // always receives its own ContentValues.
        ContentValues values;
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        // Each single insert gets its own transaction on the helper's cached connection.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
	        // No default branch is needed, because the guard above admits only the eight
	        // collection codes.
	        switch (sUriMatcher.match(uri)) {
		        case WORK_TIME_RECORDING_STATUSES:
			        long rowId = SQLiteInstrumentation.insert(db, WORK_TIME_RECORDING_STATUS_TABLE_NAME, "lastName", values);
			    	// Marked successful before the id is checked. A return inside try still runs
			    	// the finally block, so the commit happens after the URI is built.
			    	db.setTransactionSuccessful();
		            // A failed insert yields -1, so rowId > 0 separates success. Example: row 15
		            // gives the work time CONTENT_URI with /15 appended, and observers of that row
		            // URI are notified.
		            if (rowId > 0) {
		                Uri workTimeUri = ContentUris.withAppendedId(TimrAndroid.WorkTimeRecordingStatus.CONTENT_URI, rowId);
		                getContext().getContentResolver().notifyChange(workTimeUri, null);
		                return workTimeUri;
		            }
			        // Reached only when the insert failed. Control leaves the switch with the
			        // transaction still marked successful, nothing is notified, and the method
			        // returns null.
			        break;
		        case PROJECT_TIME_RECORDING_STATUSES:
			        rowId = SQLiteInstrumentation.insert(db, PROJECT_TIME_RECORDING_STATUS_TABLE_NAME, "lastName", values);
			    	db.setTransactionSuccessful();
		            if (rowId > 0) {
		                Uri projectTimeUri = ContentUris.withAppendedId(TimrAndroid.ProjectTimeRecordingStatus.CONTENT_URI, rowId);
		                getContext().getContentResolver().notifyChange(projectTimeUri, null);
		                return projectTimeUri;
		            }
			        break;
		        case DRIVE_LOG_RECORDING_STATUSES:
					rowId = SQLiteInstrumentation.insert(db, DRIVE_LOG_RECORDING_STATUS_TABLE_NAME, "lastName", values);
			    	db.setTransactionSuccessful();
		            if (rowId > 0) {
		                Uri driveLogUri = ContentUris.withAppendedId(TimrAndroid.DriveLogRecordingStatus.CONTENT_URI, rowId);
		                getContext().getContentResolver().notifyChange(driveLogUri, null);
		                return driveLogUri;
		            }
			        break;
		        case WORK_TIME_TYPES:
					rowId = SQLiteInstrumentation.insert(db, WORK_TIME_TYPE_TABLE_NAME, "name", values);
			    	db.setTransactionSuccessful();
		            if (rowId > 0) {
		                Uri workItemTypeUri = ContentUris.withAppendedId(TimrAndroid.WorkTimeType.CONTENT_URI, rowId);
		                getContext().getContentResolver().notifyChange(workItemTypeUri, null);
		                return workItemTypeUri;
		            }
			        break;
		        case PROJECT_TIME_TASKS:
					rowId = SQLiteInstrumentation.insert(db, PROJECT_TIME_TASK_TABLE_NAME, "name", values);
			    	db.setTransactionSuccessful();
		            if (rowId > 0) {
		                Uri projectTimeTaskUri = ContentUris.withAppendedId(TimrAndroid.ProjectTimeTask.CONTENT_URI, rowId);
		                getContext().getContentResolver().notifyChange(projectTimeTaskUri, null);
		                return projectTimeTaskUri;
		            }
			        break;
		        case DRIVE_LOG_CARS:
					rowId = SQLiteInstrumentation.insert(db, DRIVE_LOG_CAR_TABLE_NAME, "name", values);
			    	db.setTransactionSuccessful();
		            if (rowId > 0) {
		                Uri driveLogCarUri = ContentUris.withAppendedId(TimrAndroid.DriveLogCar.CONTENT_URI, rowId);
		                getContext().getContentResolver().notifyChange(driveLogCarUri, null);
		                return driveLogCarUri;
		            }
			        break;
                case TIMR_OPTION_VALUE:
                    // key is the null-column argument for the options table, so an empty insert
                    // stores a row with key NULL.
                    rowId = SQLiteInstrumentation.insert(db, TIMR_OPTIONS_TABLE_NAME, "key",values);
                    db.setTransactionSuccessful();
                    if(rowId > 0) {
                        Uri timrOptionsUri = ContentUris.withAppendedId(TimrAndroid.TimrOption.CONTENT_URI, rowId);
                        getContext().getContentResolver().notifyChange(timrOptionsUri, null);
                        return timrOptionsUri;
                    }
                    break;
				case REPORT_USER_VALUE:
					// surname is the null-column argument, so an empty insert stores a report user
					// row with surname NULL.
					rowId = SQLiteInstrumentation.insert(db, REPORT_USER_TABLE_NAME, "surname",values);
					db.setTransactionSuccessful();
					if(rowId > 0) {
						Uri reportUserUri = ContentUris.withAppendedId(TimrAndroid.ReportUser.CONTENT_URI, rowId);
						getContext().getContentResolver().notifyChange(reportUserUri, null);
						return reportUserUri;
					}
					break;
	        }
        } finally {
        	db.endTransaction();
        }

        // Reached for a failed insert in any of the eight tables. Unknown URIs never get here,
        // because they throw at the top.
        return null;
    }

    /**
     * Deletes from the table chosen by the URI. Collection codes pass where and whereArgs
     * unchanged, so a null where removes every row of that table. Single-row codes put the _id
     * from the URI in front of any caller clause. Returns the row count reported by the delete.
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
    	// The database is opened, and a first open may run onCreate or onUpgrade, before the URI
    	// is checked.
    	SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		db.beginTransaction();
		String genericId;
		String idSelection;
		String selection;
		int count = 0;
		try {
			switch (sUriMatcher.match(uri)) {
				case WORK_TIME_RECORDING_STATUSES:
					count = SQLiteInstrumentation.delete(db, WORK_TIME_RECORDING_STATUS_TABLE_NAME, where, whereArgs);
					db.setTransactionSuccessful();
					break;
				case WORK_TIME_RECORDING_ID:
					// The last path segment; the matcher's # rule ensures it holds only digits.
					genericId = uri.getPathSegments().get(1);
					idSelection = "_id=" + genericId;
					// Example: worktimerecordingstatus/3 with where changed=? and args [1] gives
					// _id=3 AND (changed=?). The parentheses stop an OR inside the caller's clause
					// from escaping the _id restriction, and whereArgs bind only the caller's
					// placeholders.
					selection = idSelection + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
					count = SQLiteInstrumentation.delete(db, WORK_TIME_RECORDING_STATUS_TABLE_NAME, selection, whereArgs);
					db.setTransactionSuccessful();
					break;
				case PROJECT_TIME_RECORDING_STATUSES:
					count = SQLiteInstrumentation.delete(db, PROJECT_TIME_RECORDING_STATUS_TABLE_NAME, where, whereArgs);
					db.setTransactionSuccessful();
					break;
				case PROJECT_TIME_RECORDING_ID:
					genericId = uri.getPathSegments().get(1);
					idSelection = "_id=" + genericId;
					selection = idSelection + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
					count = SQLiteInstrumentation.delete(db, PROJECT_TIME_RECORDING_STATUS_TABLE_NAME, selection, whereArgs);
					db.setTransactionSuccessful();
					break;
				case DRIVE_LOG_RECORDING_STATUSES:
					count = SQLiteInstrumentation.delete(db, DRIVE_LOG_RECORDING_STATUS_TABLE_NAME, where, whereArgs);
					db.setTransactionSuccessful();
					break;
				case DRIVE_LOG_RECORDING_ID:
					genericId = uri.getPathSegments().get(1);
					idSelection = "_id=" + genericId;
					selection = idSelection + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
					count = SQLiteInstrumentation.delete(db, DRIVE_LOG_RECORDING_STATUS_TABLE_NAME, selection, whereArgs);
					db.setTransactionSuccessful();
					break;
				case WORK_TIME_TYPES:
					count = SQLiteInstrumentation.delete(db, WORK_TIME_TYPE_TABLE_NAME, where, whereArgs);
					db.setTransactionSuccessful();
					break;
				case WORK_TIME_TYPE_ID:
					genericId = uri.getPathSegments().get(1);
					idSelection = "_id=" + genericId;
					selection = idSelection + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
					count = SQLiteInstrumentation.delete(db, WORK_TIME_TYPE_TABLE_NAME, selection, whereArgs);
					db.setTransactionSuccessful();
					break;
				case PROJECT_TIME_TASKS:
					count = SQLiteInstrumentation.delete(db, PROJECT_TIME_TASK_TABLE_NAME, where, whereArgs);
					db.setTransactionSuccessful();
					break;
				case PROJECT_TIME_TASK_ID:
					genericId = uri.getPathSegments().get(1);
					idSelection = "_id=" + genericId;
					selection = idSelection + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
					count = SQLiteInstrumentation.delete(db, PROJECT_TIME_TASK_TABLE_NAME, selection, whereArgs);
					db.setTransactionSuccessful();
					break;
				case DRIVE_LOG_CARS:
					count = SQLiteInstrumentation.delete(db, DRIVE_LOG_CAR_TABLE_NAME, where, whereArgs);
					db.setTransactionSuccessful();
					break;
				case DRIVE_LOG_CAR_ID:
					genericId = uri.getPathSegments().get(1);
					idSelection = "_id=" + genericId;
					selection = idSelection + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
					count = SQLiteInstrumentation.delete(db, DRIVE_LOG_CAR_TABLE_NAME, selection, whereArgs);
					db.setTransactionSuccessful();
					break;
                // The bare options path deletes across the whole table, limited only by where.
                case TIMR_OPTION_VALUE:
                    count = SQLiteInstrumentation.delete(db, TIMR_OPTIONS_TABLE_NAME, where, whereArgs);
                    db.setTransactionSuccessful();
                    break;
                // The numbered options path removes at most the row with that _id.
                case TIMR_OPTION_KEY:
                    genericId = uri.getPathSegments().get(1);
                    idSelection = "_id=" + genericId;
                    selection = idSelection + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
                    count = SQLiteInstrumentation.delete(db, TIMR_OPTIONS_TABLE_NAME, selection, whereArgs);
                    db.setTransactionSuccessful();
                    break;

				// The bare report user path; a null where clears the table.
				case REPORT_USER_VALUE:
					count = SQLiteInstrumentation.delete(db, REPORT_USER_TABLE_NAME, where, whereArgs);
					db.setTransactionSuccessful();
					break;
				case REPORT_USER_KEY:
					genericId = uri.getPathSegments().get(1);
					idSelection = "_id=" + genericId;
					selection = idSelection + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
					count = SQLiteInstrumentation.delete(db, REPORT_USER_TABLE_NAME, selection, whereArgs);
					db.setTransactionSuccessful();
					break;
				default:
					// Unknown URIs are rejected only after the database is opened. The finally
					// block still ends the transaction.
					throw new IllegalArgumentException("Unknown URI " + uri);
			}
		} finally {
			// Commits only when the matched branch reached setTransactionSuccessful; an exception
			// from the delete rolls everything back.
			db.endTransaction();
		}

        // Reached only when no exception left the switch. Observers of the URI as passed are told
        // even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

	/**
	 * Follows the same pattern as delete: the same codes, the same _id-plus-caller clause for
	 * single-row URIs, one transaction, and a notification on the passed URI afterwards. Returns
	 * the row count reported by the update.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {		
    	SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		db.beginTransaction();
		String genericId;
		String idSelection;
		String selection;
		// Stays 0 only if the matched update changed no rows.
		int count = 0;
		try {
			switch (sUriMatcher.match(uri)) {
				case WORK_TIME_RECORDING_STATUSES:
					count = SQLiteInstrumentation.update(db, WORK_TIME_RECORDING_STATUS_TABLE_NAME, values, where, whereArgs);
					db.setTransactionSuccessful();
					break;
				case WORK_TIME_RECORDING_ID:
					genericId = uri.getPathSegments().get(1);
					idSelection = "_id=" + genericId;
					selection = idSelection + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
					// Example: worktimerecordingstatus/4 with values {changed=1} and a null where;
					// TextUtils.isEmpty treats null as empty, so the selection is just _id=4 and
					// at most one row changes.
					count = SQLiteInstrumentation.update(db, WORK_TIME_RECORDING_STATUS_TABLE_NAME, values, selection, whereArgs);
					db.setTransactionSuccessful();
					break;
				case PROJECT_TIME_RECORDING_STATUSES:
					count = SQLiteInstrumentation.update(db, PROJECT_TIME_RECORDING_STATUS_TABLE_NAME, values, where, whereArgs);
					db.setTransactionSuccessful();
					break;
				case PROJECT_TIME_RECORDING_ID:
					genericId = uri.getPathSegments().get(1);
					idSelection = "_id=" + genericId;
					selection = idSelection + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
					count = SQLiteInstrumentation.update(db, PROJECT_TIME_RECORDING_STATUS_TABLE_NAME, values, selection, whereArgs);
					db.setTransactionSuccessful();
					break;
				case DRIVE_LOG_RECORDING_STATUSES:
					count = SQLiteInstrumentation.update(db, DRIVE_LOG_RECORDING_STATUS_TABLE_NAME, values, where, whereArgs);
					db.setTransactionSuccessful();
					break;
				case DRIVE_LOG_RECORDING_ID:
					genericId = uri.getPathSegments().get(1);
					idSelection = "_id=" + genericId;
					selection = idSelection + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
					count = SQLiteInstrumentation.update(db, DRIVE_LOG_RECORDING_STATUS_TABLE_NAME, values, selection, whereArgs);
					db.setTransactionSuccessful();
					break;
				case WORK_TIME_TYPES:
					count = SQLiteInstrumentation.update(db, WORK_TIME_TYPE_TABLE_NAME, values, where, whereArgs);
					db.setTransactionSuccessful();
					break;
				case WORK_TIME_TYPE_ID:
					genericId = uri.getPathSegments().get(1);
					idSelection = "_id=" + genericId;
					selection = idSelection + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
					count = SQLiteInstrumentation.update(db, WORK_TIME_TYPE_TABLE_NAME, values, selection, whereArgs);
					db.setTransactionSuccessful();
					break;
				case PROJECT_TIME_TASKS:
					count = SQLiteInstrumentation.update(db, PROJECT_TIME_TASK_TABLE_NAME, values, where, whereArgs);
					db.setTransactionSuccessful();
					break;
				case PROJECT_TIME_TASK_ID:
					genericId = uri.getPathSegments().get(1);
					idSelection = "_id=" + genericId;
					selection = idSelection + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
					count = SQLiteInstrumentation.update(db, PROJECT_TIME_TASK_TABLE_NAME, values, selection, whereArgs);
					db.setTransactionSuccessful();
					break;
				// With a null where, every car row receives the given values.
				case DRIVE_LOG_CARS:
					count = SQLiteInstrumentation.update(db, DRIVE_LOG_CAR_TABLE_NAME, values, where, whereArgs);
					db.setTransactionSuccessful();
					break;
				case DRIVE_LOG_CAR_ID:
					genericId = uri.getPathSegments().get(1);
					idSelection = "_id=" + genericId;
					selection = idSelection + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
					count = SQLiteInstrumentation.update(db, DRIVE_LOG_CAR_TABLE_NAME, values, selection, whereArgs);
					db.setTransactionSuccessful();
					break;

                case TIMR_OPTION_VALUE:
                    // With a null where, every row of the options table receives the given values.
                    count = SQLiteInstrumentation.update(db, TIMR_OPTIONS_TABLE_NAME, values, where, whereArgs);
                    db.setTransactionSuccessful();
                    break;
                case TIMR_OPTION_KEY:
                    genericId = uri.getPathSegments().get(1);
                    idSelection = "_id=" + genericId;
                    selection = idSelection + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
                    // Restricted to the numbered row, and further narrowed by where when one is
                    // given.
                    count = SQLiteInstrumentation.update(db, TIMR_OPTIONS_TABLE_NAME, values, selection, whereArgs);
                    db.setTransactionSuccessful();
                    break;

				case REPORT_USER_VALUE:
					// With a null where, every report user row receives the given values.
					count = SQLiteInstrumentation.update(db, REPORT_USER_TABLE_NAME, values, where, whereArgs);
					db.setTransactionSuccessful();
					break;
				case REPORT_USER_KEY:
					genericId = uri.getPathSegments().get(1);
					idSelection = "_id=" + genericId;
					selection = idSelection + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
					count = SQLiteInstrumentation.update(db, REPORT_USER_TABLE_NAME, values, selection, whereArgs);
					db.setTransactionSuccessful();
					break;
				
				default:
					// Rejected after the transaction has begun. The finally block rolls back.
					throw new IllegalArgumentException("Unknown URI " + uri);
			}
		} finally {
	    	db.endTransaction();
		}

        // Sent after endTransaction, only when no exception left the switch, and also when no row
        // changed.
        getContext().getContentResolver().notifyChange(uri, null);

        // The count comes from the single update that matched the code.
        return count;		
	}
}
