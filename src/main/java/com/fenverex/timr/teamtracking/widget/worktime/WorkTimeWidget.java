/*
 * Renders the work-time state into the widget and dispatches its button taps. handleOnUpdate
 * chooses the start/stop and pause/resume icons from the recording and pause flags, and wires both
 * buttons to WidgetReceiver broadcasts. It then applies the loading, error or normal layout, in
 * that priority. handleOnReceive opens WorkTimeActivity on a start/stop tap. On a pause/resume tap
 * it starts a PauseBoth or ResumeBoth thread, but only while a work-time recording is running. Any
 * other action returns false so the caller can try other handlers.
 */
package com.fenverex.timr.teamtracking.widget.worktime;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.WorkTimeActivity;
import com.fenverex.timr.teamtracking.widget.Widget;
import com.fenverex.timr.teamtracking.widget.WidgetReceiver;
import com.fenverex.timr.teamtracking.widget.both.PauseBoth;
import com.fenverex.timr.teamtracking.widget.both.ResumeBoth;

public class WorkTimeWidget {

	public static RemoteViews handleOnUpdate(Context context,
			RemoteViews remoteViews, Widget widget) {
		remoteViews.setImageViewResource(R.id.btn_start_stop,
				widget.isWorkTimeRecording() ? R.drawable.widget_stop
						: R.drawable.widget_start);
		// The resume icon shows while paused, and the pause icon otherwise.
		remoteViews.setImageViewResource(R.id.btn_pause_resume,
				widget.isWorkTimePause() ? R.drawable.widget_resume
						: R.drawable.widget_pause);
		
		// The returned Intent still holds the pause/resume action until layoutNormal overwrites
		// it.
		Intent intent = setOnClickPendingIntents(context, remoteViews);

		// Loading takes precedence over error, and error takes precedence over the normal layout.
		if (!widget.isWorkTimeLoading()) {
			if (!widget.isWidgetErrorWorkTime()) {
				layoutNormal(context, remoteViews, widget, intent);
			} else {
				layoutError(context, remoteViews, widget);
			}
		} else {
			layoutLoading(context, remoteViews);
		}

		return remoteViews;
	}

	@SuppressWarnings("deprecation")
	private static void layoutLoading(Context context, RemoteViews remoteViews) {
		remoteViews.setViewVisibility(R.id.widget_state, View.INVISIBLE);

		remoteViews.setTextViewText(R.id.widget_output,
				context.getString(R.string.loading_widget));
	}

	private static void layoutError(Context context,
			RemoteViews remoteViews, Widget widget) {
		remoteViews.setViewVisibility(R.id.widget_state, View.INVISIBLE);
		WidgetReceiver.setErrorText(remoteViews, widget.getErrorTextWorkTime(), context);
	}

	private static void layoutNormal(Context context,
			RemoteViews remoteViews, Widget widget,
			Intent intent) {
		// The shared Intent is retargeted so that taps on the text or image broadcast
		// ACTION_START_TIMR.
		intent.setAction(WidgetReceiver.ACTION_START_TIMR);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
				0, intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.widget_output, pendingIntent);
		remoteViews
				.setOnClickPendingIntent(R.id.widget_output_2, pendingIntent);
		remoteViews.setOnClickPendingIntent(R.id.widget_img, pendingIntent);
		remoteViews.setViewVisibility(R.id.btn_start_stop, View.VISIBLE);
		remoteViews.setViewVisibility(R.id.btn_pause_resume, View.VISIBLE);

		// While recording, the first line shows the work-time type and the second shows the
		// elapsed time since the start. That time is calculated at this update and is fixed until
		// the next redraw.
		if(widget.isWorkTimeRecording()){
			remoteViews.setTextViewText(R.id.widget_output, widget.getWidgetWorkTimeType());
			remoteViews
					.setTextViewText(
							R.id.widget_output_2,
							WidgetReceiver.calculateTimeDifferenceToNow(widget.getWorkTimeRecordingStatus()
									.getRecordingInfo().getStartTime()));
		} else {
            remoteViews.setTextViewText(R.id.widget_output, context.getString(R.string.no_worktime_record_running));
			// The pause/resume button is hidden when idle, consistent with handleOnReceive
			// ignoring pause/resume taps unless a recording is running.
			remoteViews.setViewVisibility(R.id.btn_pause_resume, View.INVISIBLE);
		}
    }

	private static Intent setOnClickPendingIntents(Context context,
			RemoteViews remoteViews) {
		Intent intent = new Intent(context, WidgetReceiver.class);
		intent.setAction(WidgetReceiver.ACTION_BUTTON_START_STOP_WORKTIME);
		// Both PendingIntents use request code 0 and no flags, and are distinguished only by the
		// action set on the Intent.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.btn_start_stop, pendingIntent);

		// The action is changed on the same Intent after the start/stop PendingIntent has been
		// built.
		intent.setAction(WidgetReceiver.ACTION_BUTTON_PAUSE_RESUME_WORKTIME);
		pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.btn_pause_resume,
				pendingIntent);
		
		return intent;
	}

	public static boolean handleOnReceive(Context context, String action, Widget widget) {
		boolean handledAction =true;
		
		if (action.equals(WidgetReceiver.ACTION_BUTTON_START_STOP_WORKTIME)) {
			buttonStartStop(context);
		} else if (action.equals(WidgetReceiver.ACTION_BUTTON_PAUSE_RESUME_WORKTIME)) {
			// Pause/resume taps without a running recording are ignored, but the method still
			// reports them as handled.
			if (widget.isWorkTimeRecording()) {
				buttonPauseResume(context, widget);
			}
		} else {
			handledAction =false;
		}
		
		return handledAction;
	}

	private static void buttonPauseResume(Context context, Widget widget) {

		// Not paused starts a PauseBoth thread, and paused starts a ResumeBoth thread. Both
		// receive the arguments true, false, the reverse of what the project-time widget passes.
		if (!widget.isWorkTimePause()) {
			Thread thread = new PauseBoth(context, true, false);
			thread.start();
		} else {
			Thread thread = new ResumeBoth(context, true, false);
			thread.start();
		}

	}

	/**
	 * Opens the work-time screen. FLAG_ACTIVITY_NEW_TASK is set because this runs from a receiver
	 * context rather than from an activity.
	 */
	private static void buttonStartStop(Context context) {
        Intent intent = new Intent(context, WorkTimeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
	}
}
