/*
 * Background thread that resumes work time, project time or both for the combined widget. It
 * mirrors PauseBoth: the constructor builds the API client and a Widget state object, and run()
 * checks connectivity and loading flags before calling ResumeWorkTime and then ResumeProjectTime
 * on this thread.
 */
package com.fenverex.timr.teamtracking.widget.both;

import android.content.Context;

import com.fenverex.timr.teamtracking.TimrApplication;
import com.fenverex.timr.teamtracking.json.service.TimrJsonApi;
import com.fenverex.timr.teamtracking.widget.Widget;
import com.fenverex.timr.teamtracking.widget.WidgetReceiver;
import com.fenverex.timr.teamtracking.widget.projecttime.ResumeProjectTime;
import com.fenverex.timr.teamtracking.widget.worktime.ResumeWorkTime;

public class ResumeBoth extends Thread {
    private Context context;
    private TimrJsonApi api;
    private Widget widget;
    private boolean resumeWorkTime;
    private boolean resumeProjectTime;

    /**
     * Example: (true, false) resumes only work time, and (true, true) resumes both.
     */
    public ResumeBoth(Context ctx, boolean resumeWt, boolean resumePt) {
        context = ctx;
        TimrApplication timrApplication = (TimrApplication) context.getApplicationContext();
        api = new TimrJsonApi(timrApplication);
        widget = new Widget(context);
        resumeWorkTime = resumeWt;
        resumeProjectTime = resumePt;
    }

    @Override
    public void run() {

        // Without a connection, the widget state and error flags are reset and nothing is sent.
        if (!WidgetReceiver.isOnline(context)) {

            widget.setAllWidgetsState(false);
            widget.setAllErrorState(false);

        } else {

            /**
             * Nur wenn keine der angeforderten Zeiten (workTime, projectTime) gerade geladen wird
             */
            if (widget.isProjectTimeLoading() ? (widget.isWorkTimeLoading() ? (!resumeWorkTime && !resumeProjectTime) : (!resumeProjectTime)) : (!widget.isWorkTimeLoading() || (!resumeWorkTime))) {


                // Gate passed: for instance resumePt true passes when project time is idle, even
                // if work time is loading, as long as resumeWt is false.
                widget.setBothLoading(true);

                // Resuming is sequential, with work time first. The bothLoading flag stays set
                // until both requested calls have returned.
                if (resumeWorkTime) {
                    widget.setWorkTimeLoading(true);
                    ResumeWorkTime.resume(context, widget, api);
                    widget.setWorkTimeLoading(false);
                }

                if (resumeProjectTime) {
                    widget.setProjectTimeLoading(true);
                    ResumeProjectTime.resume(context, widget, api);
                    widget.setProjectTimeLoading(false);
                }

                widget.setBothLoading(false);

            }
        }
    }
}
