package com.fenverex.timr.teamtracking.widget;

import android.app.Activity;
import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.fenverex.timr.teamtracking.R;

/**
 * Configuration screen the launcher opens when a single widget is placed. The list position is the
 * widget kind (WidgetReceiver.WORKTIME_WIDGET, PROJECTTIME_WIDGET, DRIVELOG_WIDGET);
 * WidgetConfigureItemListener stores it and finishes.
 */
public class WidgetConfigure extends ListActivity {

    /**
     * Result returned to the launcher; the item listener sets RESULT_OK.
     */
    int myResultValue = Activity.RESULT_CANCELED;

    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        // order = widget kind: 0 work time, 1 project time, 2 drive log
        String[] kinds = {getString(R.string.worktime), getString(R.string.projecttime), getString(R.string.drivelog)};
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, kinds));
        getListView().setOnItemClickListener(new WidgetConfigureItemListener(this));
    }

    @Override
    public void finish() {
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(myResultValue, resultValue);

        if (myResultValue == Activity.RESULT_OK) {
            // a provider with a configure activity gets no first update: draw the new widget now
            Intent intent = new Intent(this, WidgetReceiver.class);
            intent.setAction(WidgetReceiver.ACTION_UPDATE);
            sendBroadcast(intent);
        }
        super.finish();
    }
}
