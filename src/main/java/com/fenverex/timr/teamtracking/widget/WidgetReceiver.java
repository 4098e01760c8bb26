/*
 * Drives the app's home-screen widgets for work time, project time and drive log recording, and
 * routes their broadcasts. onUpdate builds a fresh RemoteViews for each widget id and picks one of
 * four displays in priority order: a first-run prompt, an offline message, a loading text, or a
 * per-type rendering delegated to WorkTimeWidget, ProjectTimeWidget or DriveLogWidget.
 * handleOnReceive matches its own actions by string and passes any other action down a chain of
 * per-type handlers, falling back to the platform dispatch only when nothing claims it. Periodic
 * refresh is a self-renewing one-shot alarm: ACTION_ALARM runs actionUpdate and arms the next
 * alarm, and this continues only while the Widget alarm flag set in handleOnEnabled stays true.
 * Shared state is read and written through a new Widget built from the context on each call.
 */
package com.fenverex.timr.teamtracking.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import com.fenverex.timr.teamtracking.PreferencesActivity;
import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.StartActivity;
import com.fenverex.timr.teamtracking.TimrApplication;
import com.fenverex.timr.teamtracking.TimrHomeActivity;
import com.fenverex.timr.teamtracking.json.model.DriveLogRecordingStatus;
import com.fenverex.timr.teamtracking.json.model.DriveLogRecordingStatusWithId;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingStatus;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingStatusWithId;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingStatus;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingStatusWithId;
import com.fenverex.timr.teamtracking.notifications.TimrNotificationsController;
import com.fenverex.timr.teamtracking.util.TimeUtils;
import com.fenverex.timr.teamtracking.widget.both.BothWidget;
import com.fenverex.timr.teamtracking.widget.both.WidgetReceiverBoth;
import com.fenverex.timr.teamtracking.widget.drivelog.DriveLogWidget;
import com.fenverex.timr.teamtracking.widget.projecttime.ProjectTimeWidget;
import com.fenverex.timr.teamtracking.widget.worktime.WorkTimeWidget;

import java.util.Calendar;
import java.util.Date;

public class WidgetReceiver extends AppWidgetProvider {
    /**
     * Type codes returned by Widget.getWidgetById and switched on in onUpdate; an id with code -1
     * gets no per-type rendering at all.
     */
    public static final int WORKTIME_WIDGET = 0;
    public static final int PROJECTTIME_WIDGET = 1;
    public static final int DRIVELOG_WIDGET = 2;
    /**
     * Prefix for every action string below; handleOnReceive compares the full strings with equals,
     * and the per-type handlers are given the same action string.
     */
    public static final String PACKAGE_NAME = "com.fenverex.timr.teamtracking.widget";
    /**
     * None of the button actions from here through ACTION_BUTTON_PAUSE_RESUME_SECOND_BOTH is
     * matched directly in handleOnReceive; they can only be consumed by the per-type handlers
     * further down its chain.
     */
    public static final String ACTION_BUTTON_START_STOP_WORKTIME = PACKAGE_NAME + ".StartStopWorkTime";
    public static final String ACTION_BUTTON_PAUSE_RESUME_WORKTIME = PACKAGE_NAME + ".PauseResumeWorkTime";
    public static final String ACTION_BUTTON_START_STOP_PROJECTTIME = PACKAGE_NAME + ".StartStopProjectTime";
    public static final String ACTION_BUTTON_PAUSE_RESUME_PROJECTTIME = PACKAGE_NAME + ".PauseResumeProjectTime";
    public static final String ACTION_BUTTON_START_STOP_DRIVELOG = PACKAGE_NAME + ".StartStopDriveLog";
    public static final String ACTION_BUTTON_START_STOP_BOTH = PACKAGE_NAME + ".StartStopBoth";
    public static final String ACTION_BUTTON_PAUSE_RESUME_BOTH = PACKAGE_NAME + ".PauseResumeBoth";
    public static final String ACTION_BUTTON_START_STOP_SECOND_BOTH = PACKAGE_NAME + ".StartStopSecondBoth";
    public static final String ACTION_BUTTON_PAUSE_RESUME_SECOND_BOTH = PACKAGE_NAME + ".PauseResumeSecondBoth";
    public static final String ACTION_RELOAD = PACKAGE_NAME + ".Reload";
    public static final String ACTION_START_TIMR = PACKAGE_NAME + ".StartTimr";
    public static final String ACTION_START_PREFERENCES = PACKAGE_NAME + ".StartPreferences";
    public static final String ACTION_START_WELCOME_SCREEN = PACKAGE_NAME + ".StartWelcomeScreen";
    public static final String ACTION_UPDATE = PACKAGE_NAME + ".Update";
    public static final String ACTION_ALARM = PACKAGE_NAME + ".Alarm";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // One Widget is shared by the loop, so each id is looked up against the same stored state.
        Widget widget = new Widget(context);

        for (int widgetId : appWidgetIds) {
            int widgetType = widget.getWidgetById(widgetId);

            // A new RemoteViews for each id, so any view a branch below does not touch keeps the
            // value from the layout.
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_widget);

            if (remoteViews != null) {
                // Hidden first because setWidgetStateIcon only ever makes it visible; a widget
                // that is not recording therefore shows no state icon.
                remoteViews.setViewVisibility(R.id.widget_state, View.INVISIBLE);

                // The secondary line is blank in every branch unless a per-type handleOnUpdate or
                // setErrorText fills it.
                remoteViews.setTextViewText(R.id.widget_output_2, "");
                // Missing credentials take precedence over connectivity and widget type; the whole
                // widget then becomes a button to the welcome screen.
                if (firstTimeHere(context)) {
                    remoteViews.setTextViewText(R.id.widget_output, context.getString(R.string.first_time));

                    remoteViews.setViewVisibility(R.id.btn_start_stop, View.INVISIBLE);
                    remoteViews.setViewVisibility(R.id.btn_pause_resume, View.INVISIBLE);

                    Intent intent = new Intent(context, WidgetReceiver.class);
                    intent.setAction(ACTION_START_WELCOME_SCREEN);
                    // Request code 0 is also used by setErrorText, but the differing action makes
                    // Android treat these as separate PendingIntents.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

                    remoteViews.setOnClickPendingIntent(R.id.widget_view, pendingIntent);
                    remoteViews.setOnClickPendingIntent(R.id.widget_output, pendingIntent);
                    remoteViews.setOnClickPendingIntent(R.id.widget_output_2, pendingIntent);
                } else if (!isOnline(context)) {
                    remoteViews.setViewVisibility(R.id.btn_start_stop, View.INVISIBLE);
                    remoteViews.setViewVisibility(R.id.btn_pause_resume, View.INVISIBLE);

                    remoteViews.setTextViewText(R.id.widget_output, context.getString(R.string.user_offline));
                } else if (widgetType != -1) {
                    // Buttons start hidden here; showing them again is left to the per-type
                    // handleOnUpdate called below.
                    remoteViews.setViewVisibility(R.id.btn_start_stop, View.INVISIBLE);
                    remoteViews.setViewVisibility(R.id.btn_pause_resume, View.INVISIBLE);

                    // While all widgets are loading, only the loading text is set; the type icon
                    // and state icon are skipped.
                    if (!widget.areAllWidgetsLoading()) {
                        switch (widgetType) {
                            case WORKTIME_WIDGET:
                                remoteViews.setImageViewResource(R.id.widget_img, R.drawable.worktime);
                                // The pause flag only matters when recording is true, so a paused
                                // but stopped recording shows no icon.
                                remoteViews = setWidgetStateIcon(remoteViews, widget.isWorkTimeRecording(),
                                        widget.isWorkTimePause(), R.id.widget_state);

                                remoteViews = WorkTimeWidget.handleOnUpdate(context, remoteViews, widget);
                                break;

                            case PROJECTTIME_WIDGET:
                                remoteViews.setImageViewResource(R.id.widget_img, R.drawable.projecttime);
                                remoteViews = setWidgetStateIcon(remoteViews, widget.isProjectTimeRecording(),
                                        widget.isProjectTimePause(), R.id.widget_state);

                                remoteViews = ProjectTimeWidget.handleOnUpdate(context, remoteViews, widget);
                                break;

                            case DRIVELOG_WIDGET:
                                remoteViews.setImageViewResource(R.id.widget_img, R.drawable.drivelog);
                                // Drive log has no pause state, so only the recording icon can
                                // appear.
                                remoteViews = setWidgetStateIcon(remoteViews, widget.isDriveLogRecording(),
                                        false, R.id.widget_state);

                                remoteViews = DriveLogWidget.handleOnUpdate(context, remoteViews, widget);
                                break;
                        }
                    } else {
                        remoteViews.setTextViewText(R.id.widget_output, context.getString(R.string.loading_widget));
                    }
                }
                // Push update for this widget to the home screen
                appWidgetManager.updateAppWidget(widgetId, remoteViews);
            }
        }
        // Calls the base implementation after every widget has been pushed.
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    // method to set the icon for pause/recording
    public static RemoteViews setWidgetStateIcon(RemoteViews remoteViews, boolean isRecording, boolean isPaused, int widgetStateId) {
        // Does nothing when not recording, so callers must hide the icon beforehand, as onUpdate
        // does; returns the same object for chaining.
        if (isRecording) {
            remoteViews.setViewVisibility(widgetStateId, View.VISIBLE);
            if (isPaused) {
                remoteViews.setImageViewResource(widgetStateId, R.drawable.pause);
            } else {
                remoteViews.setImageViewResource(widgetStateId, R.drawable.recording);
            }
        }

        return remoteViews;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Actions consumed here never reach AppWidgetProvider.onReceive, so its built-in dispatch
        // to onUpdate, onEnabled, onDeleted and the rest only runs for unclaimed actions.
        if (!handleOnReceive(context, intent)) {
            super.onReceive(context, intent);
        }
    }

    /**
     * Returns true when the action was consumed and false for a null or unmatched action; static
     * and public, so it can run without a provider instance.
     */
    public static boolean handleOnReceive(Context context, Intent intent) {
        Widget widget = new Widget(context);

        String action = intent.getAction();

        if (action != null) {
            if (action.equals(ACTION_ALARM)) {
                actionAlarm(context, widget);
            } else if (action.equals(ACTION_RELOAD)) {
                actionReload(context, widget);
            } else if (action.equals(ACTION_START_TIMR)) {
                actionStartTimr(context);
            } else if (action.equals(ACTION_UPDATE)) {
                actionUpdate(context);
            } else if (action.equals(ACTION_START_PREFERENCES)) {
                actionStartPreferences(context, widget);
            } else if (action.equals(ACTION_START_WELCOME_SCREEN)) {
                actionShowWelcomeScreen(context);
            } else if (WorkTimeWidget.handleOnReceive(context, action, widget)) {
            } else if (ProjectTimeWidget.handleOnReceive(context, action, widget)) {
            } else if (DriveLogWidget.handleOnReceive(context, action, widget)) {
            } else if (BothWidget.handleOnReceive(context, action, widget)) {
            } else {
                // Reached only when all four per-type handlers returned false; the empty branches
                // above exist to stop the chain at the first delegate that returns true, so their
                // order decides which one wins a shared action.
                return false;
            }

            return true;
        }

        // An intent without an action is never consumed here.
        return false;
    }

    private static void actionShowWelcomeScreen(Context context) {
        Intent starterIntent = new Intent(context, StartActivity.class);
        // A receiver context is not an activity, so starting an activity from it needs a new task.
        starterIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(starterIntent);
    }

    private static void actionStartPreferences(Context context, Widget widget) {
        // Error flags are cleared before the settings screen opens.
        widget.setAllErrorState(false);
        Intent configActivity = new Intent(context, PreferencesActivity.class);
        // Marks this launch of the settings screen as coming from the widget.
        configActivity.putExtra("FROM_WIDGET", true);
        configActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(configActivity);
    }

    private static void actionUpdate(Context context) {
        // Refreshes both providers; each needs an instance only because callUpdate is an instance
        // method.
        new WidgetReceiver().callUpdate(context);
        new WidgetReceiverBoth().callUpdate(context);
    }

    private static void actionStartTimr(Context context) {
        Intent startTimrHome = new Intent(context, TimrHomeActivity.class);
        startTimrHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(startTimrHome);
    }

    private static void actionReload(Context context, Widget widget) {
        // All widget and error states are reset before GetData is started.
        widget.setAllWidgetState(false, false);
        widget.setAllErrorState(false);

        GetData getData = new GetData(context);
        getData.start();
    }

    private static void actionAlarm(Context context, Widget widget) {
        // The alarm is re-armed only while the flag is true; after handleOnDisabled clears it, the
        // next firing neither refreshes nor schedules another, which ends the loop.
        if (widget.widgetAlarmAvailable()) {
            actionUpdate(context);
            // create new alarm
            setupNewAlarm(context);
        }
    }

    /**
     * Helper to set TextView for error message
     */
    public static RemoteViews setErrorText(RemoteViews remoteViews, String output, Context context) {
        // The fixed error title goes on the first line and the given detail on the second.
        remoteViews.setTextViewText(R.id.widget_output, context.getString(R.string.error));
        remoteViews.setTextViewText(R.id.widget_output_2, output);

        // intent for the click action: welcome screen on authentication errors, reload otherwise
        Intent intent = new Intent(context, WidgetReceiver.class);
        // The detail is compared to the localized authentication message to choose the action, so
        // an authentication error sends the user to the welcome screen and any other error
        // reloads.
        if (output.equals(context.getString(R.string.authentication_err))) {
            intent.setAction(ACTION_START_WELCOME_SCREEN);
        } else {
            intent.setAction(ACTION_RELOAD);
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        remoteViews.setOnClickPendingIntent(R.id.widget_view, pendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.widget_output, pendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.widget_output_2, pendingIntent);

        return remoteViews;
    }

    public void callUpdate(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // Only widgets registered under this class are collected, not those of WidgetReceiverBoth.
        ComponentName thisWidget = new ComponentName(context.getPackageName(), WidgetReceiver.class.getName());

        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        TimrNotificationsController timrNotificationsController = new TimrNotificationsController(context);
        // Notifications are refreshed before the widgets are redrawn.
        timrNotificationsController.update();

        onUpdate(context, appWidgetManager, appWidgetIds);
    }

    public static boolean isOnline(Context context) {
        // Counts a connecting network as online; with no active network the result is false.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    public static String calculateTimeDifferenceToNow(Date given) {
        // Positive for past dates and negative for future ones. For example, a date 90 minutes
        // ahead gives -5,400,000 ms, so 5,400 seconds are formatted, "h" is appended and "-" is
        // put in front.
        long millisDiff = System.currentTimeMillis() - given.getTime();

        // The sign is applied after formatting because only the absolute value is passed in.
        String diff = TimeUtils.formatIntoHHMM((Math.abs(millisDiff)) / 1000);
        diff = diff + "h";
        if (millisDiff < 0) {
            diff = "-".concat(diff);
        }

        return diff;
    }

    @Override
    public void onEnabled(Context context) {
        // Static so the same start-up steps can run without a provider instance.
        handleOnEnabled(context);

        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {
        handleOnDisabled(context);

        super.onDisabled(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Widget widget = new Widget(context);

        // Each deleted id is removed from Widget so that getWidgetById no longer maps it to a
        // type.
        for (int id : appWidgetIds) {
            widget.removeWidgetById(id);
        }

        super.onDeleted(context, appWidgetIds);
    }

    public static void updateWorkTimeRecordingStatus(WorkTimeRecordingStatus workTimeRecordingStatus, Context context) {
        // Get old status
        Widget widget = new Widget(context);
        // Needs a stored status: the three fields below are written onto it, so everything else on
        // that object, such as its id, is kept.
        WorkTimeRecordingStatusWithId oldWorkTimeRecordingStatus = widget.getWorkTimeRecordingStatus();

        oldWorkTimeRecordingStatus.setCurrentlyRecording(workTimeRecordingStatus.isCurrentlyRecording());
        oldWorkTimeRecordingStatus.setPaused(workTimeRecordingStatus.isPaused());
        oldWorkTimeRecordingStatus.setInfo(workTimeRecordingStatus.getInfo());


        TimrApplication application = (TimrApplication) context.getApplicationContext();
        // The changed status is saved through the application's local repository.
        application.getLocalRepository().updateWorkCopyWorkTimeRecordingInfo(oldWorkTimeRecordingStatus);
    }

    public static void updateProjectTimeRecordingStatus(ProjectTimeRecordingStatus projectTimeRecordingStatus, Context context) {
        // Get old status
        Widget widget = new Widget(context);
        // Same merge as for work time: recording, pause and info are taken from the new status and
        // the rest is kept.
        ProjectTimeRecordingStatusWithId oldProjectTimeRecordingStatus = widget.getProjectTimeRecordingStatus();

        oldProjectTimeRecordingStatus.setCurrentlyRecording(projectTimeRecordingStatus.isCurrentlyRecording());
        oldProjectTimeRecordingStatus.setPaused(projectTimeRecordingStatus.isPaused());
        oldProjectTimeRecordingStatus.setInfo(projectTimeRecordingStatus.getInfo());

        TimrApplication application = (TimrApplication) context.getApplicationContext();
        application.getLocalRepository().updateWorkCopyProjectTimeRecordingInfo(oldProjectTimeRecordingStatus);
    }

    public static void updateDriveLogTimeRecordingStatus(DriveLogRecordingStatus driveLogRecordingStatus, Context context) {
        // Get old status
        Widget widget = new Widget(context);
        // Same merge for the drive log, which also copies the paused flag even though onUpdate
        // never shows a pause icon for this type.
        DriveLogRecordingStatusWithId oldDriveLogRecordingStatus = widget.getDriveLogRecordingStatus();

        oldDriveLogRecordingStatus.setCurrentlyRecording(driveLogRecordingStatus.isCurrentlyRecording());
        oldDriveLogRecordingStatus.setPaused(driveLogRecordingStatus.isPaused());
        oldDriveLogRecordingStatus.setInfo(driveLogRecordingStatus.getInfo());

        TimrApplication application = (TimrApplication) context.getApplicationContext();
        application.getLocalRepository().updateWorkCopyDriveLogRecordingInfo(oldDriveLogRecordingStatus);
    }

    public static void handleOnEnabled(Context context) {
        Widget widget = new Widget(context);
        // Stores the connectivity at the moment of enabling under "networkFlag".
        widget.putBoolean("networkFlag", isOnline(context));

        // The guard keeps a second enable from starting another alarm chain while one is already
        // marked as running.
        if (!widget.widgetAlarmAvailable()) {
            widget.setWidgetAlarmAvailable(true);
            setupNewAlarm(context);
        }

        // If any of the three stored statuses is missing, data is fetched, but only when
        // credentials exist; otherwise the widgets are just redrawn from the stored state.
        if (widget.getWorkTimeRecordingStatus() == null || widget.getProjectTimeRecordingStatus() == null
                || widget.getDriveLogRecordingStatus() == null) {
            if (!firstTimeHere(context)) {
                // status data missing -> load it
                GetData getData = new GetData(context);
                getData.start();
            }
        } else {
            // status data already present -> only refresh the widgets
            actionUpdate(context);
        }
    }

    public static boolean firstTimeHere(Context context) {
        // Absent keys read as empty strings, so this is true only when all three are empty or
        // absent; any single stored value makes it false.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String sharedPrefId = sharedPref.getString(PreferencesActivity.PREF_IDENTIFIER, "");
        String sharedPrefName = sharedPref.getString(PreferencesActivity.PREF_USERNAME, "");
        String sharedPrefPass = sharedPref.getString(PreferencesActivity.PREF_PASSWORD, "");

        return sharedPrefId.equals("") && sharedPrefName.equals("") && sharedPrefPass.equals("");
    }

    public static void setupNewAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent updateIntent = new Intent(context, WidgetReceiver.class);
        updateIntent.setAction(ACTION_ALARM);
        // The action, target and request code are the same every time, so each new alarm replaces
        // a pending one for this intent, and FLAG_ONE_SHOT allows it to be sent once.
        PendingIntent pendingUpdIntent = PendingIntent.getBroadcast(context, 0, updateIntent, PendingIntent.FLAG_ONE_SHOT);

        // RTC is a non-waking alarm, so while the device sleeps the refresh waits until it wakes.
        alarmManager.set(AlarmManager.RTC, new Date().getTime() + getMillisToNextMinute(), pendingUpdIntent);
    }

    /**
     * Get waiting time to next full minute
     *
     * @return time in milliseconds
     */
    public static long getMillisToNextMinute() {
        Calendar c = Calendar.getInstance();
        // Milliseconds already past in the current minute. For example, at 12:00:42.250 this is
        // 42,250, giving a wait of 17,750 ms.
        int idleMillis = ((c.get(Calendar.SECOND) * 1000) + c.get(Calendar.MILLISECOND));
        // With seconds 0–59 the wait falls between 1 and 60,000 ms.
        int waitingTime = 60000 - idleMillis;

        return (waitingTime == 0) ? 60000 : waitingTime;
    }

    public static void handleOnDisabled(Context context) {
        Widget widget = new Widget(context);
        // Clears the flag that actionAlarm checks, so the pending alarm becomes the last one.
        widget.setWidgetAlarmAvailable(false);

        // Unlike actionReload, which passes false for both arguments, this passes true as the
        // second argument.
        widget.setAllWidgetState(false, true);
    }
}
