package com.fenverex.timr.teamtracking.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class TimrAndroid {

    /**
     * Content provider authority.
     */
    public static final String AUTHORITY = "com.fenverex.timr.teamtracking.provider.TimrAndroid";

    /**
     * Stored in RecordingStatus.TYPE; every status selection below filters on it.
     */
    public static final int RECORDING_TYPE_WORK_COPY = 0;

    public static final int RECORDING_TYPE_ORIGINAL = 1;

    /**
     * Selection clauses for content provider queries. All status actions act only on work copy
     * rows.
     */
    public static final String RECORDING_STATUS_FOR_STATUS = RecordingStatus.TYPE + " = " + RECORDING_TYPE_WORK_COPY;

    public static final String RECORDING_STATUS_FOR_ADD = RecordingStatus.TYPE + " = " + RECORDING_TYPE_ORIGINAL;

    /**
     * Evaluates to "currentlyRecording = 0 AND paused = 0 AND type = 0": start is allowed only
     * when idle.
     */
    public static final String RECORDING_STATUS_FOR_START = RecordingStatus.CURRENTLY_RECORDING + " = 0 AND " + RecordingStatus.PAUSED + " = 0 AND " + RecordingStatus.TYPE + " = " + RECORDING_TYPE_WORK_COPY;

    /**
     * Pause needs a running recording that is not already paused.
     */
    public static final String RECORDING_STATUS_FOR_PAUSE = RecordingStatus.CURRENTLY_RECORDING + " = 1 AND " + RecordingStatus.PAUSED + " = 0 AND " + RecordingStatus.TYPE + " = " + RECORDING_TYPE_WORK_COPY;

    /**
     * Resume needs a recording that is both running and paused.
     */
    public static final String RECORDING_STATUS_FOR_RESUME = RecordingStatus.CURRENTLY_RECORDING + " = 1 AND " + RecordingStatus.PAUSED + " = 1 AND " + RecordingStatus.TYPE + " = " + RECORDING_TYPE_WORK_COPY;

    /**
     * Parentheses are required because SQL binds AND tighter than OR; without them any running row
     * of any type would match.
     */
    public static final String RECORDING_STATUS_FOR_STOP = "(" + RecordingStatus.CURRENTLY_RECORDING + " = 1 OR " + RecordingStatus.PAUSED + " = 1) AND " + RecordingStatus.TYPE + " = " + RECORDING_TYPE_WORK_COPY;

    /**
     * Same clause as RECORDING_STATUS_FOR_STOP: a row may be deleted while running or paused.
     */
    public static final String RECORDING_STATUS_FOR_DELETE = "(" + RecordingStatus.CURRENTLY_RECORDING + " = 1 OR " + RecordingStatus.PAUSED + " = 1) AND " + RecordingStatus.TYPE + " = " + RECORDING_TYPE_WORK_COPY;

    /**
     * Same clause as RECORDING_STATUS_FOR_ADD: the report lists original rows.
     */
    public static final String RECORDING_STATUS_FOR_USER_SELECTION_IN_REPORT = RecordingStatus.TYPE + " = " + RECORDING_TYPE_ORIGINAL;

    /**
     * Represents an DriveLog Recording Status Data
     */
    public static final class DriveLogRecordingStatus implements BaseColumns {

        public static final String START_MILAGE = "startmilage";

        public static final String END_MILAGE = "endmilage";

        public static final String CAR_ID = "carid";

        public static final String BUSINESS = "business";

        public static final String ROUTE = "route";

        public static final String PURPOSE = "purpose";

        public static final String VISITED = "visited";

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * DriveLog entries.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.timr.drivelogrecordingstatus";

        /**
         * The MIME type of a {@link #CONTENT_URI} item representing a single
         * DriveLog Recording Status.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.timr.drivelogrecordingstatus";

        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/drivelogrecordingstatus");

    }

    /**
     * Represents an WorkTime Recording Status Data
     */
    public static final class WorkTimeRecordingStatus extends RecordingStatus {

		public static final String WORK_TIME_TYPE_ID = "workTimeTypeId";

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * WorkTime entries.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.timr.worktime";

        /**
         * The MIME type of a {@link #CONTENT_URI} item representing a single
         * WorkTime Recording Status.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.timr.worktime";

        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/worktimerecordingstatus");

    }

    /**
     * Represents an ProjectTime Recording Status Data
     */
    public static final class ProjectTimeRecordingStatus extends RecordingStatus {

		public static final String TASK_ID = "taskId";

		public static final String BILLABLE = "billable";

		public static final String TASK_BREADCRUMBS = "taskBreadcrumbs";

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * ProjectTime entries.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.timr.projecttime";

        /**
         * The MIME type of a {@link #CONTENT_URI} item representing a single
         * ProjectTime Recording Status.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.timr.projecttime";

        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/projecttimerecordingstatus");

    }

    /**
     * Represents an Recording Status Data
     */
    public static class RecordingStatus implements BaseColumns {

        public static final String USER_ID = "userId";

		public static final String CURRENTLY_RECORDING = "currentlyRecording";

        public static final String PAUSED = "paused";

        public static final String PAUSED_AT = "pausedAt";

        public static final String PAUSED_AT_TIMEZONE = "pausedAtTimezone";

		public static final String START_TIME = "startTime";

		public static final String START_TIMEZONE = "startTimezone";

		public static final String START_POSITION = "startPosition";

		public static final String END_TIME = "endTime";

		public static final String END_TIMEZONE = "endTimezone";

		public static final String END_POSITION = "endPosition";

		public static final String BREAK_TIME = "breakTime";

		public static final String DESCRIPTION = "description";

		public static final String REFERENCE = "reference";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = _ID + " DESC";

        /**
         * Holds RECORDING_TYPE_WORK_COPY or RECORDING_TYPE_ORIGINAL.
         */
        public static final String TYPE = "type";

        public static final String MAIN__USER = "mainUser";

        public static final String FIRST_NAME = "firstName";

        public static final String LAST_NAME = "lastName";

        public static final String CHANGED = "changed";

        public static final String RECORDING_UUID = "recordingUuid";

    }

    /**
     * Represents an WorkTimeType Data
     */
    public static final class WorkTimeType implements BaseColumns {

        public static final String DESCRIPTION = "description";

        public static final String NAME = "name";

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * WorkTimeType entries.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.timr.worktimetype";

        /**
         * The MIME type of a {@link #CONTENT_URI} item representing a single
         * WorkTimeType.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.timr.worktimetype";

        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/worktimetype");

    }

    /**
     * Represents an ProjectTimeTask Data
     */
    public static final class ProjectTimeTask implements BaseColumns {

        public static final String NAME = "name";

        public static final String BILLABLE = "billable";

        public static final String BOOKABLE = "bookable";

        public static final String BREADCRUMBS = "breadcrumbs";

        public static final String PARENT_ID = "parentId";

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * ProjectTimeTask entries.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.timr.projecttimetask";

        /**
         * The MIME type of a {@link #CONTENT_URI} item representing a single
         * ProjectTimeTask.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.timr.projecttimetask";

        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/projecttimetask");

    }

    /**
     * Represents an DrivelogCar Data
     */
    public static final class DriveLogCar implements BaseColumns {

        public static final String NAME = "name";

        public static final String PLATE = "plate";

        public static final String LAST_ENTRY = "lastEntry";

        public static final String USABLE = "usable";

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * DrivelogCar entries.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.timr.drivelogcar";

        /**
         * The MIME type of a {@link #CONTENT_URI} item representing a single
         * DrivelogCar.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.timr.drivelogcar";

        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/drivelogcar");

    }


    /**
     * Represents an Mapping Object
     */
    public static final class TimrOption implements BaseColumns {

        public static final String KEY = "key";

        public static final String VALUE = "value";

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * timr options.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.timr.timroptions";

        /**
         * The MIME type of a {@link #CONTENT_URI} item representing a single
         * Option.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.timr.timroptions";

        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/timroptions");

    }

    /**
     * Represents an ReportUser Data
     */
    public static final class ReportUser implements BaseColumns {

        public static final String NAME = "name";

        public static final String SURNAME = "surname";

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * ReportUser entries.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.timr.reportuser";

        /**
         * The MIME type of a {@link #CONTENT_URI} item representing a single
         * ReportUser.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.timr.reportuser";

        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/reportuser");

    }

}
