/*
 * Holds the shared pieces for the app's status notification: the system NotificationManager, a
 * Widget that reads recording state, and a template notification whose only content is a tap
 * intent opening StartActivity in a new task. Each update call hands these to a new
 * TimrNotification, which decides whether to post or cancel.
 */
package com.fenverex.timr.teamtracking.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.fenverex.timr.teamtracking.PreferencesActivity;
import com.fenverex.timr.teamtracking.StartActivity;
import com.fenverex.timr.teamtracking.widget.Widget;

public class TimrNotificationsController {

    /**
     * Used both as the notification id and as the request code of the tap PendingIntent.
     */
    public static final int NOTIFICATION_ID = 0;

    private Widget widget;

    private Notification notification;

    private NotificationManager notificationManager;
    private Context context;

    public TimrNotificationsController(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        widget = new Widget(context);
        Intent notificationIntent = new Intent(context, StartActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, notificationIntent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentIntent(contentIntent);
        notification = builder.getNotification();
    }

    public static boolean areNotificationsOn(Context context) {
        // Defaults to true, so notifications stay on until the user stores false.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PreferencesActivity.PREF_NOTIFICATIONS, true);
    }

    public void update() {
        new TimrNotification(context, widget, notificationManager, notification).updateNotification();
    }


    /**
     * True if at least one of the three recording kinds is active; TimrNotification uses it to
     * choose between posting and cancelling.
     */
    public static boolean areSomeNotificationsRunning(Widget widget) {
        return widget.isWorkTimeRecording() || widget.isProjectTimeRecording() || widget.isDriveLogRecording();
    }
}
