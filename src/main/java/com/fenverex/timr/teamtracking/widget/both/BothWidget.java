/*
 * Fills the RemoteViews of the combined work-time and project-time widget and turns its button
 * broadcasts into actions. handleOnUpdate picks one of four text and button arrangements from
 * whether work time and project time are recording. It then attaches the start/stop and
 * pause/resume broadcasts and finally lets a loading or error state override the result.
 * handleOnReceive maps the four button actions either to opening an activity or to starting a
 * PauseBoth or ResumeBoth thread, which does the server call off the calling thread. Every
 * decision reads the recording and pause flags of the passed Widget at the moment of the call.
 */
package com.fenverex.timr.teamtracking.widget.both;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.fenverex.timr.teamtracking.ProjectTimeActivity;
import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.TimrApplication;
import com.fenverex.timr.teamtracking.WorkAndProjectTimeActivity;
import com.fenverex.timr.teamtracking.WorkTimeActivity;
import com.fenverex.timr.teamtracking.widget.Widget;
import com.fenverex.timr.teamtracking.widget.WidgetReceiver;

public class BothWidget {
    /**
     * Expects RemoteViews whose state icons and button visibilities the caller has already set. It
     * changes that same object and returns it, unless the loading or error step swaps in the
     * result of hideAll.
     */
    public static RemoteViews handleOnUpdate(Context context, RemoteViews remoteViews, Widget widget) {
        RemoteViews layout;

        // The bottom row and the line start out visible, and the two single-recording branches
        // hide them again, so these defaults must come before the branch.
        remoteViews.setViewVisibility(R.id.widget_bottom_row, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.widget_line, View.VISIBLE);

        // Example: work time recording and project time not gives
        // remoteViewsJustWorkTimeRecording, and neither recording gives the nothing-recording
        // text.
        if (widget.isWorkTimeRecording()) {
            if (widget.isProjectTimeRecording()) {
                layout = remoteViewsAllRecording(remoteViews, widget, context);
            } else {
                layout = remoteViewsJustWorkTimeRecording(remoteViews, widget, context);
            }
        } else if (widget.isProjectTimeRecording()) {
            layout = remoteViewsJustProjectTimeRecording(remoteViews, widget, context);
        } else {
            layout = remoteViewsNothingRecording(remoteViews, context);
        }

        // Click intents are bound before the loading and error check, so they stay attached even
        // when that check hides the buttons. The returned intent is reused there for the open-app
        // action.
        Intent intent = setOnClickIntents(context, layout, widget);

        layout = handleLoadingAndWidgetErrors(context, layout, widget, intent);

        return layout;
    }

    /**
     * Loading takes precedence over an error. Only when neither applies do the six text views and
     * both images get the open-app broadcast.
     */
    private static RemoteViews handleLoadingAndWidgetErrors(Context context, RemoteViews remoteViews, Widget widget, Intent intent) {
        RemoteViews layout;

        if (widget.areBothLoading()) {
            layout = remoteViewsAllLoading(remoteViews, widget, context);
        } else if (widget.isWidgetErrorBoth()) {
            layout = remoteViewsWidgetErrorBoth(remoteViews, widget, context);
        } else {
            // The intent from setOnClickIntents still targets WidgetReceiverBoth, and only its
            // action is replaced, so a tap reaches that receiver's onReceive with
            // ACTION_START_TIMR.
            intent.setAction(WidgetReceiver.ACTION_START_TIMR);
            PendingIntent openTimr = PendingIntent.getBroadcast(context, 0, intent, 0);
            layout = WidgetReceiverBoth.setAllTextViewPendingIntent(remoteViews, openTimr);

            layout.setOnClickPendingIntent(R.id.widget_both_img, openTimr);
            layout.setOnClickPendingIntent(R.id.widget_both_img_2, openTimr);
        }
        return layout;
    }

    /**
     * All broadcasts share the target and request code 0 and differ only by action, which is what
     * tells the four buttons apart in handleOnReceive. The intent is returned so the caller can
     * reuse it.
     */
    private static Intent setOnClickIntents(Context context, RemoteViews remoteViews, Widget widget) {
        Intent intent = new Intent(context, WidgetReceiverBoth.class);
        PendingIntent pendingIntent;

        intent.setAction(WidgetReceiver.ACTION_BUTTON_START_STOP_BOTH);
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        remoteViews.setOnClickPendingIntent(R.id.btn_start_stop, pendingIntent);


        intent.setAction(WidgetReceiver.ACTION_BUTTON_START_STOP_SECOND_BOTH);
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        remoteViews.setOnClickPendingIntent(R.id.btn_start_stop_second, pendingIntent);


        // While nothing is recording, the pause/resume buttons get no click handler here.
        if (widget.isWorkTimeRecording() || widget.isProjectTimeRecording()) {
            intent.setAction(WidgetReceiver.ACTION_BUTTON_PAUSE_RESUME_BOTH);
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            remoteViews.setOnClickPendingIntent(R.id.btn_pause_resume, pendingIntent);

            intent.setAction(WidgetReceiver.ACTION_BUTTON_PAUSE_RESUME_SECOND_BOTH);
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            remoteViews.setOnClickPendingIntent(R.id.btn_pause_resume_second, pendingIntent);
        }
        return intent;
    }

    /**
     * Only the first and third rows carry text. Both state icons are set INVISIBLE, so they keep
     * their space in the layout.
     */
    private static RemoteViews remoteViewsNothingRecording(RemoteViews remoteViews, Context context) {
        remoteViews.setTextViewText(R.id.widget_output, context.getString(R.string.no_worktime_record_running));
        remoteViews.setTextViewText(R.id.widget_output_1_1, "");

        remoteViews.setTextViewText(R.id.widget_output_2, "");
        remoteViews.setTextViewText(R.id.widget_output_2_1, "");

        remoteViews.setTextViewText(R.id.widget_output_3, context.getString(R.string.start_work) + " " + context.getString(R.string.project));
        remoteViews.setTextViewText(R.id.widget_output_3_1, "");

        remoteViews.setViewVisibility(R.id.widget_state, View.INVISIBLE);
        remoteViews.setViewVisibility(R.id.widget_state_2, View.INVISIBLE);
        return remoteViews;
    }

    /**
     * Blank state used by the loading, error, offline and first-run views: text cleared, line and
     * state views GONE. setAllButtonState hides the pause/resume pair only while something is
     * recording, so otherwise those two keep their current visibility.
     */
    public static RemoteViews hideAll(RemoteViews remoteViews, Widget widget) {
        remoteViews = WidgetReceiverBoth.setAllButtonState(remoteViews, View.GONE, widget);
        remoteViews = WidgetReceiverBoth.setWidgetStateView(remoteViews, View.GONE);

        remoteViews.setViewVisibility(R.id.widget_line, View.GONE);

        int[] outputs = {R.id.widget_output, R.id.widget_output_1_1, R.id.widget_output_2, R.id.widget_output_2_1, R.id.widget_output_3, R.id.widget_output_3_1};
        for (int id : outputs) {
            remoteViews.setTextViewText(id, "");
        }

        return remoteViews;
    }


    /**
     * INVISIBLE rather than GONE keeps the bottom row's space, so the widget keeps its height
     * while the loading text sits in the middle row.
     */
    private static RemoteViews remoteViewsAllLoading(RemoteViews remoteViews, Widget widget, Context context) {
        remoteViews = hideAll(remoteViews, widget);
        remoteViews.setViewVisibility(R.id.widget_bottom_row, View.INVISIBLE);
        remoteViews.setTextViewText(R.id.widget_output_2, context.getString(R.string.loading_widget));
        return remoteViews;
    }

    private static RemoteViews remoteViewsWidgetErrorBoth(RemoteViews remoteViews, Widget widget, Context context) {
        remoteViews = hideAll(remoteViews, widget);
        remoteViews.setViewVisibility(R.id.widget_bottom_row, View.INVISIBLE);
        // The error text comes from the widget state, and WidgetReceiver.setErrorText writes it
        // into the cleared views.
        return WidgetReceiver.setErrorText(remoteViews, widget.getErrorTextBoth(), context);
    }


    /**
     * Only project time runs. The first row reports no work time, and the second shows the project
     * type and the time elapsed since the project recording started. The first start/stop button
     * shows the start icon, the second shows the stop icon, and the first pause button is hidden.
     */
    private static RemoteViews remoteViewsJustProjectTimeRecording(RemoteViews remoteViews, Widget widget, Context context) {
        remoteViews.setViewVisibility(R.id.widget_bottom_row, View.GONE);
        remoteViews.setViewVisibility(R.id.widget_line, View.GONE);

        remoteViews.setViewVisibility(R.id.btn_pause_resume, View.INVISIBLE);

        remoteViews = WidgetReceiverBoth.setStartStopImages(remoteViews, R.id.btn_start_stop, false);
        remoteViews = WidgetReceiverBoth.setStartStopImages(remoteViews, R.id.btn_start_stop_second, true);
        remoteViews = WidgetReceiverBoth.setPauseResumeImages(remoteViews, R.id.btn_pause_resume_second, widget.isProjectTimePause());

        remoteViews.setTextViewText(R.id.widget_output, context.getString(R.string.no_worktime_record_running));
        remoteViews.setTextViewText(R.id.widget_output_1_1, "");

        remoteViews.setTextViewText(R.id.widget_output_2, widget.getWidgetProjectTimeType());
        remoteViews.setTextViewText(R.id.widget_output_2_1, WidgetReceiver.calculateTimeDifferenceToNow(widget.getProjectTimeRecordingStatus().getRecordingInfo().getStartTime()));
        return remoteViews;
    }

    /**
     * Only work time runs. The first row shows the work type and the elapsed time, and the second
     * row reports no project time. The second pause button is hidden, and only the first
     * start/stop shows the stop icon.
     */
    private static RemoteViews remoteViewsJustWorkTimeRecording(RemoteViews remoteViews, Widget widget, Context context) {
        remoteViews.setViewVisibility(R.id.widget_bottom_row, View.GONE);
        remoteViews.setViewVisibility(R.id.widget_line, View.GONE);

        remoteViews.setViewVisibility(R.id.btn_pause_resume_second, View.INVISIBLE);

        remoteViews = WidgetReceiverBoth.setStartStopImages(remoteViews, R.id.btn_start_stop, true);
        remoteViews = WidgetReceiverBoth.setPauseResumeImages(remoteViews, R.id.btn_pause_resume, widget.isWorkTimePause());
        remoteViews = WidgetReceiverBoth.setStartStopImages(remoteViews, R.id.btn_start_stop_second, false);


        remoteViews.setTextViewText(R.id.widget_output, widget.getWidgetWorkTimeType());
        remoteViews.setTextViewText(R.id.widget_output_1_1, WidgetReceiver.calculateTimeDifferenceToNow(widget.getWorkTimeRecordingStatus().getRecordingInfo().getStartTime()));

        remoteViews.setTextViewText(R.id.widget_output_2, context.getString(R.string.no_projecttime_record_running));
        remoteViews.setTextViewText(R.id.widget_output_2_1, "");

        return remoteViews;
    }

    /**
     * Both recordings run, so both start/stop buttons show stop. The first pause button mirrors
     * the project time's pause flag, matching buttonPauseResumeOne, which acts on project time in
     * this case.
     */
    private static RemoteViews remoteViewsAllRecording(RemoteViews remoteViews, Widget widget, Context context) {


        remoteViews = WidgetReceiverBoth.setStartStopImages(remoteViews, R.id.btn_start_stop, true);
        remoteViews = WidgetReceiverBoth.setStartStopImages(remoteViews, R.id.btn_start_stop_second, true);
        remoteViews = WidgetReceiverBoth.setPauseResumeImages(remoteViews, R.id.btn_pause_resume, widget.isProjectTimePause());

        /**
         * zweiter pause/resume Button nur, wenn die stati von workTime und projectTime gleich sind
         */
        if (widget.isWorkTimePause() == widget.isProjectTimePause()) {
            // With equal flags, one combined action can pause or resume both, and
            // buttonPauseResumeTwo chooses that action by the work-time flag. Example: work paused
            // and project running gives unequal flags, so the button is hidden.
            remoteViews = WidgetReceiverBoth.setPauseResumeImages(remoteViews, R.id.btn_pause_resume_second, widget.isWorkTimePause());
        } else {
            remoteViews.setViewVisibility(R.id.btn_pause_resume_second, View.INVISIBLE);
        }


        remoteViews.setTextViewText(R.id.widget_output, widget.getWidgetWorkTimeType());
        remoteViews.setTextViewText(R.id.widget_output_1_1, WidgetReceiver.calculateTimeDifferenceToNow(widget.getWorkTimeRecordingStatus().getRecordingInfo().getStartTime()));

        remoteViews.setTextViewText(R.id.widget_output_2, widget.getWidgetProjectTimeType());
        remoteViews.setTextViewText(R.id.widget_output_2_1, WidgetReceiver.calculateTimeDifferenceToNow(widget.getProjectTimeRecordingStatus().getRecordingInfo().getStartTime()));

        // The third row only carries a label in this state, and its second cell is cleared.
        remoteViews.setTextViewText(R.id.widget_output_3, context.getString(R.string.txtboth));
        remoteViews.setTextViewText(R.id.widget_output_3_1, "");

        return remoteViews;
    }

    /**
     * Starting an activity from a non-Activity context such as a broadcast receiver's requires
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private static void openActivity(Context context, Class<?> cls) {
        Intent your_activity_intent = new Intent(context, cls);
        your_activity_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(your_activity_intent);
    }


    /**
     * @param context context
     * @param action  intent action
     * @param widget  widget state
     * @return true if the action was handled
     */
    public static boolean handleOnReceive(Context context, String action, Widget widget) {
        // Assumes the application object is a TimrApplication; the cast fails otherwise.
        TimrApplication timrApplication = (TimrApplication) context.getApplicationContext();

        // The action must be non-null because equals is called on it. An unmatched action returns
        // false so the caller can handle it elsewhere.
        if (action.equals(WidgetReceiver.ACTION_BUTTON_START_STOP_BOTH)) {
            buttonStartStopOne(context, widget, timrApplication);

        } else if (action.equals(WidgetReceiver.ACTION_BUTTON_PAUSE_RESUME_BOTH)) {
            buttonPauseResumeOne(context, widget);
        } else if (action.equals(WidgetReceiver.ACTION_BUTTON_START_STOP_SECOND_BOTH)) {
            buttonStartStopTwo(context, widget, timrApplication);
        } else if (action.equals(WidgetReceiver.ACTION_BUTTON_PAUSE_RESUME_SECOND_BOTH)) {
            buttonPauseResumeTwo(context, widget);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Both recording: pauses or resumes both, chosen by the work pause flag, which equals the
     * project flag whenever this button is shown. Only project recording: acts on project time
     * alone. Only work recording or nothing: does nothing.
     */
    private static void buttonPauseResumeTwo(Context context, Widget widget) {
        if (widget.isWorkTimeRecording()) {
            if (widget.isProjectTimeRecording()) {

                if (widget.isWorkTimePause()) {
                    new ResumeBoth(context, true, true).start();
                } else {
                    new PauseBoth(context, true, true).start();
                }
            }
        } else {
            if (widget.isProjectTimeRecording()) {
                if (widget.isProjectTimePause()) {
                    new ResumeBoth(context, false, true).start();
                } else {
                    new PauseBoth(context, false, true).start();
                }
            }
        }
    }

    /**
     * Both recording opens the combined activity, one recording opens the project-time activity,
     * and nothing recording opens the combined activity so both can be started.
     */
    private static void buttonStartStopTwo(Context context, Widget widget, TimrApplication timrApplication) {
        if (widget.isWorkTimeRecording()) {
            if (widget.isProjectTimeRecording()) {
                openActivity(context, WorkAndProjectTimeActivity.class);
            } else {
                openActivity(context, ProjectTimeActivity.class);
            }

        } else {
            if (widget.isProjectTimeRecording()) {
                openActivity(context, ProjectTimeActivity.class);
            } else {
                openActivity(context, WorkAndProjectTimeActivity.class);
            }
        }
    }

    /**
     * Both recording: acts on project time only. Only work recording: acts on work time. Only
     * project recording: acts on project time. Nothing recording: does nothing.
     */
    private static void buttonPauseResumeOne(Context context, Widget widget) {
        if (widget.isWorkTimeRecording()) {
            if (widget.isProjectTimeRecording()) {

                if (widget.isProjectTimePause()) {
                    new ResumeBoth(context, false, true).start();
                } else {
                    new PauseBoth(context, false, true).start();
                }
            } else {
                if (widget.isWorkTimePause()) {
                    new ResumeBoth(context, true, false).start();
                } else {
                    new PauseBoth(context, true, false).start();
                }
            }
        } else {
            if (widget.isProjectTimeRecording()) {
                if (widget.isProjectTimePause()) {
                    new ResumeBoth(context, false, true).start();
                } else {
                    new PauseBoth(context, false, true).start();
                }
            }

        }
    }

    /**
     * Opens the project-time activity only when both run; in every other case it opens the
     * work-time activity.
     */
    private static void buttonStartStopOne(Context context, Widget widget, TimrApplication timrApplication) {
        if (widget.isWorkTimeRecording()) {

            if (widget.isProjectTimeRecording()) {
                openActivity(context, ProjectTimeActivity.class);
            } else {
                openActivity(context, WorkTimeActivity.class);
            }
        } else {
            openActivity(context, WorkTimeActivity.class);
        }
    }
}
