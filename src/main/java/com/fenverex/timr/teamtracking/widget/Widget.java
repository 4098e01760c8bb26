/*
 * Wraps one SharedPreferences file in typed getters and setters, with a fixed key for each flag
 * and text. Every write is committed before the setter returns. The loading setters go through
 * setLoading, which also broadcasts ACTION_UPDATE to WidgetReceiver. The error, alarm and plain
 * key setters do not broadcast, so after setting errors a caller has to trigger a redraw itself,
 * as setAuthError does by clearing loading last. The recording-status getters read through
 * TimrApplication and treat a null status as not recording or not paused.
 */
package com.fenverex.timr.teamtracking.widget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.TimrApplication;
import com.fenverex.timr.teamtracking.json.model.Car;
import com.fenverex.timr.teamtracking.json.model.DriveLogRecordingStatusWithId;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingStatusWithId;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingStatusWithId;
import com.fenverex.timr.teamtracking.json.model.WorkTimeType;
import com.fenverex.timr.teamtracking.repository.LocalRepository;
import com.fenverex.timr.teamtracking.util.TimrUtils;

/**
 * Stored widget state. A new instance is made for every broadcast and thread, so everything lives in
 * the "widget" SharedPreferences: the kind of each placed widget, the loading and error flags with
 * their texts, the alarm flag and free keys ("userId", "networkFlag", "authenticationDisabled").
 * The recording statuses are the main user's work copies in the LocalRepository.
 */
public class Widget {

    private Context context;
    private SharedPreferences sharedPreferences;

    public Widget(Context context) {
        this.context = context;
        // Every instance opens the same file by name, so state written by one instance is visible
        // to the next.
        sharedPreferences = context.getSharedPreferences("widget", Context.MODE_PRIVATE);
    }

    // widget id -> WidgetReceiver.WORKTIME_WIDGET, PROJECTTIME_WIDGET or DRIVELOG_WIDGET

    public int getWidgetById(int appWidgetId) {
        // -1 means no kind is stored for this widget id.
        return sharedPreferences.getInt("widget_" + appWidgetId, -1);
    }

    public void addWidget(int appWidgetId, int kind) {
        // commit() writes synchronously, so a Widget created right afterwards reads the new kind.
        sharedPreferences.edit().putInt("widget_" + appWidgetId, kind).commit();
    }

    public void removeWidgetById(int appWidgetId) {
        sharedPreferences.edit().remove("widget_" + appWidgetId).commit();
    }

    // key/value

    public boolean getBoolean(String key) {
        // An unset flag reads as false.
        return sharedPreferences.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).commit();
    }

    public long getLong(String key) {
        // An unset key reads as 0.
        return sharedPreferences.getLong(key, 0);
    }

    public void putLong(String key, long value) {
        sharedPreferences.edit().putLong(key, value).commit();
    }

    private String getString(String key) {
        // An unset text reads as "".
        return sharedPreferences.getString(key, "");
    }

    private void putString(String key, String value) {
        sharedPreferences.edit().putString(key, value).commit();
    }

    // loading; every change redraws the widgets (and the notification) with the Update broadcast

    private void setLoading(String key, boolean loading) {
        // The flag is committed before the broadcast, so the receiver redraws with the new value.
        putBoolean(key, loading);
        Intent intent = new Intent(context, WidgetReceiver.class);
        intent.setAction(WidgetReceiver.ACTION_UPDATE);
        context.sendBroadcast(intent);
    }

    public boolean areAllWidgetsLoading() {
        // True only when all four loading flags are set, which setAllWidgetsState(true) does in
        // one call.
        return isWorkTimeLoading() && isProjectTimeLoading() && isDriveLogLoading() && areBothLoading();
    }

    public void setAllWidgetsState(boolean loading) {
        // The first three flags are written quietly. The last goes through setLoading, so a single
        // broadcast follows once all four are stored.
        putBoolean("workTimeLoading", loading);
        putBoolean("projectTimeLoading", loading);
        putBoolean("driveLogLoading", loading);
        setLoading("bothLoading", loading);
    }

    /**
     * @param loading               loading state of all widgets
     * @param authenticationDisabled whether GetData may no longer authenticate
     */
    public void setAllWidgetState(boolean loading, boolean authenticationDisabled) {
        // Written before the loading change, so the redraw triggered by setAllWidgetsState already
        // sees it.
        putBoolean("authenticationDisabled", authenticationDisabled);
        setAllWidgetsState(loading);
    }

    public boolean areBothLoading() {
        return getBoolean("bothLoading");
    }

    public void setBothLoading(boolean loading) {
        setLoading("bothLoading", loading);
    }

    public boolean isWorkTimeLoading() {
        return getBoolean("workTimeLoading");
    }

    public void setWorkTimeLoading(boolean loading) {
        setLoading("workTimeLoading", loading);
    }

    public boolean isProjectTimeLoading() {
        return getBoolean("projectTimeLoading");
    }

    public void setProjectTimeLoading(boolean loading) {
        setLoading("projectTimeLoading", loading);
    }

    public boolean isDriveLogLoading() {
        return getBoolean("driveLogLoading");
    }

    // errors

    public void setAllErrorState(boolean error) {
        // None of these writes broadcasts; the widgets show the new error state only at the next
        // update.
        putBoolean("widgetErrorWorkTime", error);
        putBoolean("widgetErrorProjectTime", error);
        putBoolean("widgetErrorDriveLog", error);
        putBoolean("widgetErrorBoth", error);
    }

    public boolean isWidgetErrorWorkTime() {
        return getBoolean("widgetErrorWorkTime");
    }

    public void setWidgetErrorWorkTime(boolean error) {
        putBoolean("widgetErrorWorkTime", error);
    }

    public boolean isWidgetErrorProjectTime() {
        return getBoolean("widgetErrorProjectTime");
    }

    public void setWidgetErrorProjectTime(boolean error) {
        putBoolean("widgetErrorProjectTime", error);
    }

    public boolean isWidgetErrorDriveLog() {
        return getBoolean("widgetErrorDriveLog");
    }

    public boolean isWidgetErrorBoth() {
        return getBoolean("widgetErrorBoth");
    }

    public String getErrorTextWorkTime() {
        return getString("errorTextWorkTime");
    }

    public void setErrorTextWorkTime(String text) {
        putString("errorTextWorkTime", text);
    }

    public String getErrorTextProjectTime() {
        return getString("errorTextProjectTime");
    }

    public void setErrorTextProjectTime(String text) {
        putString("errorTextProjectTime", text);
    }

    public String getErrorTextDriveLog() {
        return getString("errorTextDriveLog");
    }

    public void setErrorTextDriveLog(String text) {
        putString("errorTextDriveLog", text);
    }

    public String getErrorTextBoth() {
        return getString("errorTextBoth");
    }

    public void setErrorTextBoth(String text) {
        putString("errorTextBoth", text);
    }

    /**
     * The server refused the credentials: stop authenticating and show the error on every widget.
     * Loading is cleared last, after every widget has its error text.
     */
    public static void setAuthError(Context context, Widget widget) {
        widget.putBoolean("authenticationDisabled", true);
        widget.setAllErrorState(true);
        widget.setErrorTextWorkTime(context.getString(R.string.authentication_err));
        widget.setErrorTextBoth(context.getString(R.string.authentication_err));
        widget.setErrorTextDriveLog(context.getString(R.string.authentication_err));
        widget.setErrorTextProjectTime(context.getString(R.string.authentication_err));
        // This call sends the only broadcast in setAuthError.
        widget.setAllWidgetsState(false);
    }

    // minute alarm

    public boolean widgetAlarmAvailable() {
        // False until setWidgetAlarmAvailable(true) has been called.
        return getBoolean("widgetAlarmAvailable");
    }

    public void setWidgetAlarmAvailable(boolean available) {
        putBoolean("widgetAlarmAvailable", available);
    }

    // recording state of the signed-in user ("userId")

    private TimrApplication getApplication() {
        // Assumes the application context is a TimrApplication.
        return (TimrApplication) context.getApplicationContext();
    }

    public WorkTimeRecordingStatusWithId getWorkTimeRecordingStatus() {
        return getApplication().getWorkTimeStatus();
    }

    public ProjectTimeRecordingStatusWithId getProjectTimeRecordingStatus() {
        return getApplication().getProjectTimeStatus();
    }

    public DriveLogRecordingStatusWithId getDriveLogRecordingStatus() {
        return getApplication().getDriveLogStatus();
    }

    public boolean isWorkTimeRecording() {
        WorkTimeRecordingStatusWithId status = getWorkTimeRecordingStatus();
        // A missing status counts as not recording.
        return status != null && status.isCurrentlyRecording();
    }

    public boolean isWorkTimePause() {
        WorkTimeRecordingStatusWithId status = getWorkTimeRecordingStatus();
        return status != null && status.isPaused();
    }

    public boolean isProjectTimeRecording() {
        ProjectTimeRecordingStatusWithId status = getProjectTimeRecordingStatus();
        return status != null && status.isCurrentlyRecording();
    }

    public boolean isProjectTimePause() {
        ProjectTimeRecordingStatusWithId status = getProjectTimeRecordingStatus();
        return status != null && status.isPaused();
    }

    public boolean isDriveLogRecording() {
        DriveLogRecordingStatusWithId status = getDriveLogRecordingStatus();
        return status != null && status.isCurrentlyRecording();
    }

    public String getWidgetWorkTimeType() {
        LocalRepository repository = getApplication().getLocalRepository();
        // Unlike the recording checks above, this does not check for null; a work time status must
        // exist before the widget text is built.
        WorkTimeType type = repository.loadWorkTimeType(Long.valueOf(getWorkTimeRecordingStatus().getInfo().getWorkTimeTypeId()));
        // null while a sync has deleted the stored types and not yet stored them again, as getFullTaskName
        return type == null ? null : type.getName();
    }

    public String getWidgetProjectTimeType() {
        LocalRepository repository = getApplication().getLocalRepository();
        // The task name and the null case are both left to TimrUtils.getFullTaskName.
        return TimrUtils.getFullTaskName(getProjectTimeRecordingStatus().getInfo().getTaskId(), repository);
    }

    public String getWidgetCarName() {
        LocalRepository repository = getApplication().getLocalRepository();
        // Assumes a drive log status exists. A car that is missing from local storage gives a null
        // name.
        Car car = repository.loadDriveLogCar(Long.valueOf(getDriveLogRecordingStatus().getInfo().getCarId()));
        return car == null ? null : car.getName();
    }
}
