/*
 * Background thread that pauses work time, project time or both for the combined widget. The
 * constructor builds a TimrJsonApi and a fresh Widget from the application context. run() checks
 * connectivity and the loading flags before calling PauseWorkTime and then PauseProjectTime on
 * this thread.
 */
package com.fenverex.timr.teamtracking.widget.both;

import android.content.Context;

import com.fenverex.timr.teamtracking.TimrApplication;
import com.fenverex.timr.teamtracking.json.service.TimrJsonApi;
import com.fenverex.timr.teamtracking.widget.Widget;
import com.fenverex.timr.teamtracking.widget.WidgetReceiver;
import com.fenverex.timr.teamtracking.widget.projecttime.PauseProjectTime;
import com.fenverex.timr.teamtracking.widget.worktime.PauseWorkTime;

public class PauseBoth extends Thread {

    private Context context;
    private TimrJsonApi api;
    private Widget widget;
    private boolean pauseWorkTime;
    private boolean pauseProjectTime;

    /**
     * The two flags choose what is paused: for example (true, true) pauses both, and (false, true)
     * pauses only project time.
     */
    public PauseBoth(Context ctx, boolean pauseWt, boolean pausePt) {
        context = ctx;
        TimrApplication timrApplication = (TimrApplication) context.getApplicationContext();
        api = new TimrJsonApi(timrApplication);
        widget = new Widget(context);
        pauseWorkTime = pauseWt;
        pauseProjectTime = pausePt;
    }

    @Override
    public void run() {

        // Offline: both state flags are reset and no pause request is sent.
        if (!WidgetReceiver.isOnline(context)) {

            widget.setAllWidgetsState(false);
            widget.setAllErrorState(false);

        } else {

            /**
             * Nur wenn keine der angeforderten Zeiten (workTime, projectTime) gerade geladen wird
             */
            if (widget.isProjectTimeLoading() ? (widget.isWorkTimeLoading() ? (!pauseWorkTime && !pauseProjectTime) : (!pauseProjectTime)) : (!widget.isWorkTimeLoading() || (!pauseWorkTime))) {


                // Reached only if no requested part is already loading. Example: pauseWt true and
                // pausePt false passes with project time loading and work time idle, but is
                // skipped once work time is loading.
                widget.setBothLoading(true);

                // Work time is paused before project time. Each loading flag is set only around
                // its own blocking call.
                if (pauseWorkTime) {
                    widget.setWorkTimeLoading(true);
                    PauseWorkTime.pause(context, widget, api);
                    widget.setWorkTimeLoading(false);
                }

                if (pauseProjectTime) {
                    widget.setProjectTimeLoading(true);
                    PauseProjectTime.pause(context, widget, api);
                    widget.setProjectTimeLoading(false);
                }

                widget.setBothLoading(false);

            }
        }

    }
}
