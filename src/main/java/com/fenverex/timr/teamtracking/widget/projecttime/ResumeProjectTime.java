/*
 * Resumes a paused project-time recording on the server, stamped with the current time and the
 * zone that the device's default time zone gives for that instant. On success, only the break time
 * from the response is copied into the widget's cached status, and the full response is passed to
 * WidgetReceiver. A RecordingException sets the project-time error state, and an
 * AuthenticationException goes to Widget.setAuthError.
 */
package com.fenverex.timr.teamtracking.widget.projecttime;

import android.content.Context;

import com.fenverex.timr.teamtracking.json.model.AuthenticationException;
import com.fenverex.timr.teamtracking.json.model.ProjectTimePausingInfo;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingStatus;
import com.fenverex.timr.teamtracking.json.model.RecordingException;
import com.fenverex.timr.teamtracking.json.service.TimrJsonApi;
import com.fenverex.timr.teamtracking.util.TimeUtils;
import com.fenverex.timr.teamtracking.widget.Widget;
import com.fenverex.timr.teamtracking.widget.WidgetReceiver;

import java.util.Date;
import java.util.TimeZone;

public class ResumeProjectTime {

	public static void resume(Context context, Widget widget, TimrJsonApi timrApi) {

		ProjectTimePausingInfo resumeInfo = new ProjectTimePausingInfo();
		resumeInfo.setDateTime(new Date());

		// The zone is computed for the exact Date stored above, so the time and its zone offset
		// match.
		resumeInfo.setTimeZone(TimeUtils.getTimezone(resumeInfo.getDateTime(), TimeZone.getDefault()));

		try {
			ProjectTimeRecordingStatus status = timrApi.resumeProjectTimeRecording(resumeInfo);
			// Only breakTime is written into the cached status; its other fields stay as they were
			// until WidgetReceiver processes the response.
			widget.getProjectTimeRecordingStatus().getInfo().setBreakTime(status.getInfo().getBreakTime());
            WidgetReceiver.updateProjectTimeRecordingStatus(status, context);
		} catch (RecordingException e) {
			widget.setWidgetErrorProjectTime(true);
			widget.setErrorTextProjectTime(e.getMessage());
			// Clearing loading lets the error layout show, because handleOnUpdate tests loading
			// first.
			widget.setProjectTimeLoading(false);
		} catch (AuthenticationException e) {
			Widget.setAuthError(context, widget);
		}
	}
}
