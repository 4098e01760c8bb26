/*
 * Pauses the running work-time recording on the server, stamped with the current time and the zone
 * that the device's default time zone gives for that instant. On success, the paused-at time and
 * zone from the response are copied into the widget's cached work-time status, and the response is
 * passed to WidgetReceiver. A RecordingException switches the widget to its work-time error state,
 * and an AuthenticationException is passed to Widget.setAuthError.
 */
package com.fenverex.timr.teamtracking.widget.worktime;

import android.content.Context;

import com.fenverex.timr.teamtracking.json.model.AuthenticationException;
import com.fenverex.timr.teamtracking.json.model.RecordingException;
import com.fenverex.timr.teamtracking.json.model.WorkTimePausingInfo;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingStatus;
import com.fenverex.timr.teamtracking.json.service.TimrApi;
import com.fenverex.timr.teamtracking.util.TimeUtils;
import com.fenverex.timr.teamtracking.widget.Widget;
import com.fenverex.timr.teamtracking.widget.WidgetReceiver;

import java.util.Date;
import java.util.TimeZone;

public class PauseWorkTime {

	public static void pause(Context context, Widget widget, TimrApi timrApi) {
		WorkTimePausingInfo pauseInfo = new WorkTimePausingInfo();
		pauseInfo.setDateTime(new Date());
		// The time zone is derived from the same stored Date, so both fields describe one instant.
		pauseInfo.setTimeZone(TimeUtils.getTimezone(pauseInfo.getDateTime(), TimeZone.getDefault()));
		try {
			WorkTimeRecordingStatus status = timrApi.pauseWorkTimeRecording(pauseInfo);
			// Only the two paused-at fields of the cached status are updated before the full
			// response is forwarded.
			widget.getWorkTimeRecordingStatus().getInfo().setPausedAt(status.getInfo().getPausedAt());
			widget.getWorkTimeRecordingStatus().getInfo().setPausedAtTimeZone(status.getInfo().getPausedAtTimeZone());

			WidgetReceiver.updateWorkTimeRecordingStatus(status, context);
		} catch (RecordingException e) {
			widget.setWidgetErrorWorkTime(true);
			widget.setErrorTextWorkTime(e.getMessage());
			// Loading is cleared so that handleOnUpdate, which checks loading before the error
			// flag, shows the error text.
			widget.setWorkTimeLoading(false);
		} catch (AuthenticationException e) {
			Widget.setAuthError(context, widget);
		}
	}
}
