package com.fenverex.timr.teamtracking.widget;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

/**
 * Listen to selector list items clicked on first config.
 */
class WidgetConfigureItemListener implements AdapterView.OnItemClickListener {

    /**
     * Parent activity; its result value and widget id are read and written directly.
     */
    final WidgetConfigure widgetConfigure;

    /**
     * @param widgetConfigure Parent view
     */
    WidgetConfigureItemListener(WidgetConfigure widgetConfigure) {
        this.widgetConfigure = widgetConfigure;
    }

    /**
     * When item clicked extract its position so we can attach proper receiver
     * to widget on launcher.
     *
     * @param parent the parent view
     * @param view the view
     * @param position the item position
     * @param id the id
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        /*
         * This is important. Otherwise widget on launcher won't be added.
         */
        widgetConfigure.myResultValue = Activity.RESULT_OK;

        /*
         * Instantiate Widget class, put widget through proper config action
         * and finish activity.
         */
        Widget widget = new Widget(widgetConfigure);
        // The clicked list position is passed unchanged, so the list order decides what gets
        // configured for this widget id.
        widget.addWidget(widgetConfigure.mAppWidgetId, position);
        // Finishing returns the RESULT_OK set above to the launcher.
        widgetConfigure.finish();
    }
}
