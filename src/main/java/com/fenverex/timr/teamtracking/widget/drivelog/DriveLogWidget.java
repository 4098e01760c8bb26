/*
 * Renders the drive-log state into a home-screen widget's RemoteViews and routes the widget's
 * start/stop tap. handleOnUpdate sets the start/stop icon and its click broadcast. It then picks
 * one of three layouts: loading takes priority over error, and error takes priority over normal.
 * handleOnReceive reacts only to the drive-log start/stop action, which it handles by opening
 * DriveLogActivity. It returns false for any other action so the caller can try other handlers.
 * The Widget object is only read here and is never modified.
 */
package com.fenverex.timr.teamtracking.widget.drivelog;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.fenverex.timr.teamtracking.DriveLogActivity;
import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.widget.Widget;
import com.fenverex.timr.teamtracking.widget.WidgetReceiver;

public class DriveLogWidget {

	public static RemoteViews handleOnUpdate(Context context,
			RemoteViews remoteViews, Widget widget) {
		
		remoteViews.setImageViewResource(R.id.btn_start_stop,
				widget.isDriveLogRecording() ? R.drawable.widget_stop
						: R.drawable.widget_start);
		// The pause/resume button is hidden for drive logs in every state, and none of the layouts
		// below makes it visible again.
		remoteViews.setViewVisibility(R.id.btn_pause_resume, View.INVISIBLE);
		
		// This same Intent object is later passed to layoutNormal, which sets a different action
		// on it after the start/stop PendingIntent has been created.
		Intent intent = new Intent(context, WidgetReceiver.class);
		intent.setAction(WidgetReceiver.ACTION_BUTTON_START_STOP_DRIVELOG);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.btn_start_stop, pendingIntent);

		// Loading is checked before the error flag, so an error stays hidden until loading is
		// cleared.
		if (!widget.isDriveLogLoading()) {
			if (!widget.isWidgetErrorDriveLog()) {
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
		// Hides the state view so that only the loading text shows.
		remoteViews.setViewVisibility(R.id.widget_state, View.INVISIBLE);
		remoteViews.setTextViewText(R.id.widget_output,
				context.getString(R.string.loading_widget));
	}

	private static void layoutError(Context context,
			RemoteViews remoteViews, Widget widget) {
		remoteViews.setViewVisibility(R.id.widget_state, View.INVISIBLE);
		WidgetReceiver.setErrorText(remoteViews, widget.getErrorTextDriveLog(), context);
	}

	private static void layoutNormal(Context context,
			RemoteViews remoteViews, Widget widget,
			Intent intent) {
		// After this, a tap on either text line or the image broadcasts ACTION_START_TIMR to
		// WidgetReceiver instead of the start/stop action.
		intent.setAction(WidgetReceiver.ACTION_START_TIMR);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
				0, intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.widget_output, pendingIntent);
		remoteViews
				.setOnClickPendingIntent(R.id.widget_output_2, pendingIntent);
		remoteViews.setOnClickPendingIntent(R.id.widget_img, pendingIntent);

		remoteViews.setViewVisibility(R.id.btn_start_stop, View.VISIBLE);
		// The second line is the elapsed time since the recording's start, calculated once when
		// the update runs. The shown value therefore changes only when the widget is redrawn.
		if(widget.isDriveLogRecording()){
			remoteViews.setTextViewText(R.id.widget_output, widget.getWidgetCarName());
			remoteViews
					.setTextViewText(
							R.id.widget_output_2,
							WidgetReceiver.calculateTimeDifferenceToNow(widget.getDriveLogRecordingStatus()
									.getRecordingInfo().getStartTime()));
		} else {
            remoteViews.setTextViewText(R.id.widget_output, context.getString(R.string.no_drivelog_record_running));
			remoteViews.setViewVisibility(R.id.btn_pause_resume, View.INVISIBLE);
		}
    }

	/**
	 * Returns true only for the drive-log start/stop action. The action must not be null, because
	 * equals is called on it.
	 */
	public static boolean handleOnReceive(Context context, String action, Widget widget) {
		boolean handledAction =true;

		if (action.equals(WidgetReceiver.ACTION_BUTTON_START_STOP_DRIVELOG)) {
			Intent intent = new Intent(context, DriveLogActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
		else {
			handledAction =false;
		}

		return handledAction;
	}

}
