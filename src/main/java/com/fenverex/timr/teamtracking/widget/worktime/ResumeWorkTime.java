/*
 * Resumes a paused work-time recording on the server, stamped with the current time and the zone
 * that the device's default time zone gives for that instant. On success, the break time from the
 * response is copied into the widget's cached work-time status, and the response is passed to
 * WidgetReceiver. A RecordingException marks a work-time error with its message. An
 * AuthenticationException is passed to Widget.setAuthError.
 */
package com.fenverex.timr.teamtracking.widget.worktime;

import android.content.Context;

import com.fenverex.timr.teamtracking.json.model.AuthenticationException;
import com.fenverex.timr.teamtracking.json.model.RecordingException;
import com.fenverex.timr.teamtracking.json.model.WorkTimePausingInfo;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingStatus;
import com.fenverex.timr.teamtracking.json.service.TimrJsonApi;
import com.fenverex.timr.teamtracking.util.TimeUtils;
import com.fenverex.timr.teamtracking.widget.Widget;
import com.fenverex.timr.teamtracking.widget.WidgetReceiver;

import java.util.Date;
import java.util.TimeZone;

public class ResumeWorkTime {

	public static void resume(Context context, Widget widget, TimrJsonApi timrApi) {

		WorkTimePausingInfo resumeInfo = new WorkTimePausingInfo();
		resumeInfo.setDateTime(new Date());

		// The zone is looked up for the stored Date itself, so the time and its offset belong
		// together.
		resumeInfo.setTimeZone(TimeUtils.getTimezone(resumeInfo.getDateTime(), TimeZone.getDefault()));

		try {
			WorkTimeRecordingStatus status = timrApi.resumeWorkTimeRecording(resumeInfo);
			// Only breakTime is copied into the cached status here.
			widget.getWorkTimeRecordingStatus().getInfo().setBreakTime(status.getInfo().getBreakTime());
			WidgetReceiver.updateWorkTimeRecordingStatus(status, context);
		} catch (RecordingException e) {
			widget.setWidgetErrorWorkTime(true);
			widget.setErrorTextWorkTime(e.getMessage());
			// Without clearing loading, the error would stay hidden, because handleOnUpdate shows
			// the loading layout first.
			widget.setWorkTimeLoading(false);
		} catch (AuthenticationException e) {
			Widget.setAuthError(context, widget);
		}
	}
}
