/*
 * Shows or clears the app's single ongoing status notification, depending on which recordings the
 * widget reports as running. updateNotification checks the notifications preference and whether
 * any recording is active. If both hold, updateView builds the text through initStrings, picks an
 * icon and posts the notification under the controller's shared id, reusing the tap intent of the
 * template notification it was given.
 */
package com.fenverex.timr.teamtracking.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.widget.Widget;

public class TimrNotification {

    private String text;

    private String tickerText;

    private NotificationManager notificationManager;


    private Context context;
    private Widget widget;
    private Notification notification;

    public TimrNotification(Context context, Widget widget, NotificationManager notificationManager, Notification notification) {
        this.context = context;
        this.widget = widget;
        this.notificationManager = notificationManager;
        this.notification = notification;
    }

    public void updateNotification() {
        if (TimrNotificationsController.areNotificationsOn(context) && TimrNotificationsController.areSomeNotificationsRunning(widget)) {
            updateView();
        } else {
            // Removes every notification this app has posted, not only the one with
            // NOTIFICATION_ID, whenever notifications are off or nothing is recording.
            notificationManager.cancelAll();
        }
    }


    private void updateView() {
        initStrings();
        // The template only carries the tap intent, so a fresh builder is used and just that
        // intent is copied over.
        PendingIntent contentIntent = notification.contentIntent;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // Ongoing and not auto-cancelled, so the entry stays in place when tapped until
        // updateNotification cancels it.
        builder.setContentTitle(context.getString(R.string.app_name)).setWhen(0).setContentIntent(contentIntent).setContentText(text).setAutoCancel(false).setOngoing(true);
        // Project time together with work time or the drive log takes the project icon; for
        // example, work plus project recording yields notification_projecttime.
        if (widget.isWorkTimeRecording() && widget.isProjectTimeRecording() ||
            widget.isProjectTimeRecording() && widget.isDriveLogRecording() ||
            widget.isWorkTimeRecording() && widget.isProjectTimeRecording() && widget.isDriveLogRecording()) {
            builder.setSmallIcon(R.drawable.notification_projecttime);
        } else if (widget.isWorkTimeRecording() && widget.isDriveLogRecording()) {
            builder.setSmallIcon(R.drawable.notification_worktime);
        } else if (widget.isWorkTimeRecording()) {
            builder.setSmallIcon(R.drawable.notification_worktime);
        } else if (widget.isProjectTimeRecording()) {
            builder.setSmallIcon(R.drawable.notification_projecttime);
        } else {
            builder.setSmallIcon(R.drawable.notification_drivelog);
        }

        notificationManager.notify(TimrNotificationsController.NOTIFICATION_ID, builder.getNotification());
    }

    private void initStrings() {

        tickerText = context.getString(R.string.notification_ticker_text);
        String separator = ", ";
        StringBuilder infoString = new StringBuilder();
        if (widget.isWorkTimeRecording()) infoString.append(context.getString(R.string.worktime)).append(separator);
        if (widget.isProjectTimeRecording()) infoString.append(context.getString(R.string.projecttime)).append(separator);
        if (widget.isDriveLogRecording()) infoString.append(context.getString(R.string.drivelog));
        text = infoString.toString();
        // Every label except the drive log gets a trailing separator, so work and project alone
        // give "A, B, ", whose second-to-last character is ','; the last two characters are then
        // cut, leaving "A, B".
        if (text.length() > 0 && text.charAt(text.length() - separator.length()) == ',')
            text = text.substring(0, text.length() - separator.length());
    }
}
