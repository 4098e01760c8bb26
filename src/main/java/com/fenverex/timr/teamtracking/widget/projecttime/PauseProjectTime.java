/*
 * Pauses the running project-time recording on the server, stamped with the current time and the
 * zone that the device's default time zone gives for that instant. On success, the paused-at time
 * and zone from the response are written into the widget's cached status, and the full response is
 * handed to WidgetReceiver. A RecordingException puts the widget into the project-time error
 * state. An AuthenticationException is passed to Widget.setAuthError.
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

public class PauseProjectTime {

	public static void pause(Context context, Widget widget, TimrJsonApi timrApi) {
		ProjectTimePausingInfo pauseInfo = new ProjectTimePausingInfo();
		pauseInfo.setDateTime(new Date());
		// The zone is derived from the same Date that was just stored, so the time and the zone
		// describe one instant.
		pauseInfo.setTimeZone(TimeUtils.getTimezone(pauseInfo.getDateTime(), TimeZone.getDefault()));
		try {
			ProjectTimeRecordingStatus status = timrApi.pauseProjectTimeRecording(pauseInfo);
			// Only the paused-at fields are copied into the existing cached status; the other
			// cached fields keep their old values.
			widget.getProjectTimeRecordingStatus().getInfo()
                    .setPausedAt(status.getInfo().getPausedAt());
			widget.getProjectTimeRecordingStatus().getInfo()
                    .setPausedAtTimeZone(status.getInfo().getPausedAtTimeZone());
			WidgetReceiver.updateProjectTimeRecordingStatus(status, context);
		} catch (RecordingException e) {
			widget.setWidgetErrorProjectTime(true);
			widget.setErrorTextProjectTime(e.getMessage());
			// Loading must be cleared, because handleOnUpdate checks loading before the error flag
			// and would otherwise keep showing the loading text.
			widget.setProjectTimeLoading(false);
		} catch (AuthenticationException e) {
			Widget.setAuthError(context, widget);
		}
	}
}
