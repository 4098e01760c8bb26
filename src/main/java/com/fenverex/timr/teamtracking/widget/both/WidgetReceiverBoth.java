/*
 * Home-screen widget provider for the combined work and project widget. onUpdate picks a layout by
 * how many recordings run, then shows a first-run prompt, an offline notice or the normal view,
 * handing the normal case to BothWidget.handleOnUpdate. Broadcasts go first to
 * WidgetReceiver.handleOnReceive and reach the AppWidgetProvider dispatch only if not handled
 * there. The static helpers set icons, visibilities and click intents, and BothWidget uses them
 * too.
 */
package com.fenverex.timr.teamtracking.widget.both;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.widget.Widget;
import com.fenverex.timr.teamtracking.widget.WidgetReceiver;

public class WidgetReceiverBoth extends AppWidgetProvider {


    /**
     * Example: work recording and project not makes the XOR true, so the one-on layout is used;
     * both true makes the XOR false, so the all-on layout is used.
     */
    private RemoteViews getRemoteView(Widget widget, Context context) {
        RemoteViews remoteViews;

        // if nothing is Running
        if (!widget.isWorkTimeRecording() && !widget.isProjectTimeRecording()) {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_widget_both_all_off);
        }
        // if one is running
        else if (widget.isWorkTimeRecording() ^ widget.isProjectTimeRecording()) {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_widget_both_one_on);
        }
        // if both are running
        else {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_widget_both_all_on);
        }
        return remoteViews;
    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        RemoteViews remoteViews;
        Widget widget = new Widget(context);


        // One Widget state is read for all instances, but each instance gets freshly inflated
        // RemoteViews. The first-run check takes precedence over the online check.
        for (int appWidgetId : appWidgetIds) {

            remoteViews = getRemoteView(widget, context);

            if (remoteViews != null) {
                if (WidgetReceiver.firstTimeHere(context)) {
                    remoteViews = layoutFirstTimeHere(context, widget, remoteViews);
                } else {

                    if (!WidgetReceiver.isOnline(context)) {
                        remoteViews = layoutOffline(context, widget, remoteViews);
                    } else {
                        remoteViews = layoutNormal(context, widget, remoteViews);
                    }

                }
                appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
            }

        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    private RemoteViews layoutNormal(Context context, Widget widget, RemoteViews remoteViews) {

        // State views are made visible first; the icons below and BothWidget may hide single ones
        // again.
        remoteViews = setWidgetStateView(remoteViews, View.VISIBLE);

        if (widget.isWorkTimeRecording() || widget.isProjectTimeRecording()) {

            remoteViews = WidgetReceiver.setWidgetStateIcon(remoteViews, widget.isWorkTimeRecording(), widget.isWorkTimePause(), R.id.widget_state);

            remoteViews = WidgetReceiver.setWidgetStateIcon(remoteViews, widget.isProjectTimeRecording(), widget.isProjectTimePause(), R.id.widget_state_2);


            // When only one recording runs, the other's state icon is hidden; when both run, both
            // icons stay visible.
            if (!widget.isWorkTimeRecording()) {
                remoteViews.setViewVisibility(R.id.widget_state, View.INVISIBLE);
            } else if (!widget.isProjectTimeRecording()) {
                remoteViews.setViewVisibility(R.id.widget_state_2, View.INVISIBLE);
            }
        }
        // Buttons are shown before handleOnUpdate, whose branches hide the pause button that does
        // not apply.
        remoteViews = setAllButtonState(remoteViews, View.VISIBLE, widget);
        return BothWidget.handleOnUpdate(context, remoteViews, widget);
    }

    private RemoteViews layoutOffline(Context context, Widget widget, RemoteViews remoteViews) {

        remoteViews = BothWidget.hideAll(remoteViews, widget);
        remoteViews.setTextViewText(R.id.widget_output_2, context.getString(R.string.user_offline));
        return remoteViews;
    }

    /**
     * Clears the widget and makes the whole widget and every text view send
     * ACTION_START_WELCOME_SCREEN to WidgetReceiver.
     */
    private RemoteViews layoutFirstTimeHere(Context context, Widget widget, RemoteViews remoteViews) {
        remoteViews = BothWidget.hideAll(remoteViews, widget);
        Intent welcomeScreen = new Intent(context, WidgetReceiver.class);
        welcomeScreen.setAction(WidgetReceiver.ACTION_START_WELCOME_SCREEN);
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, welcomeScreen, 0);
        remoteViews.setOnClickPendingIntent(R.id.widget_view, pending);
        return setAllTextViewPendingIntent(remoteViews, pending);
    }

    /**
     * A paused recording shows the resume icon, so the button shows the action a tap offers.
     */
    public static RemoteViews setPauseResumeImages(RemoteViews remoteViews, int id, boolean isPause) {

        if (isPause) {
            remoteViews.setImageViewResource(id, R.drawable.widget_resume);
        } else {
            remoteViews.setImageViewResource(id, R.drawable.widget_pause);
        }
        return remoteViews;
    }


    /**
     * A running recording shows stop; otherwise it shows start.
     */
    public static RemoteViews setStartStopImages(RemoteViews remoteViews, int id, boolean isRecording) {

        if (isRecording) {
            remoteViews.setImageViewResource(id, R.drawable.widget_stop);
        } else {
            remoteViews.setImageViewResource(id, R.drawable.widget_start);
        }
        return remoteViews;
    }

    /**
     * Sets both images and both state icons together; a caller that needs them to differ adjusts
     * them afterwards.
     */
    public static RemoteViews setWidgetStateView(RemoteViews remoteViews, int visible) {

        remoteViews.setViewVisibility(R.id.widget_both_img, visible);
        remoteViews.setViewVisibility(R.id.widget_both_img_2, visible);


        remoteViews.setViewVisibility(R.id.widget_state, visible);
        remoteViews.setViewVisibility(R.id.widget_state_2, visible);


        return remoteViews;
    }

    public static RemoteViews setAllTextViewPendingIntent(RemoteViews remoteViews, PendingIntent pendingIntent) {
        // Uses the same six output ids that hideAll clears.
        int[] outputs = {R.id.widget_output, R.id.widget_output_1_1, R.id.widget_output_2, R.id.widget_output_2_1, R.id.widget_output_3, R.id.widget_output_3_1};
        for (int id : outputs) {
            remoteViews.setOnClickPendingIntent(id, pendingIntent);
        }

        return remoteViews;
    }

    /**
     * The pause/resume pair changes only while something is recording; otherwise it keeps whatever
     * visibility the layout or an earlier call gave it.
     */
    public static RemoteViews setAllButtonState(RemoteViews remoteViews, int visible, Widget widget) {

        remoteViews.setViewVisibility(R.id.btn_start_stop, visible);
        remoteViews.setViewVisibility(R.id.btn_start_stop_second, visible);
        if (widget.isWorkTimeRecording() || widget.isProjectTimeRecording()) {

            remoteViews.setViewVisibility(R.id.btn_pause_resume, visible);
            remoteViews.setViewVisibility(R.id.btn_pause_resume_second, visible);

        }

        return remoteViews;
    }


    @Override
    public void onReceive(Context context, Intent intent) {

        // AppWidgetProvider.onReceive dispatches the update, enable and disable broadcasts to the
        // methods here, so those work only for actions that WidgetReceiver does not consume.
        if (!WidgetReceiver.handleOnReceive(context, intent)) {

            super.onReceive(context, intent);
        }
    }


    /**
     * Finds every placed instance of this provider and redraws them all directly through onUpdate.
     */
    public void callUpdate(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisAppWidget = new ComponentName(context.getPackageName(), WidgetReceiverBoth.class.getName());
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
        onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Called when the first instance of this widget is placed; the shared setup is left to
     * WidgetReceiver.
     */
    @Override
    public void onEnabled(Context context) {

        WidgetReceiver.handleOnEnabled(context);
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {
        // Called when the last instance is removed; WidgetReceiver does the matching cleanup.
        WidgetReceiver.handleOnDisabled(context);
        super.onDisabled(context);
    }

}
