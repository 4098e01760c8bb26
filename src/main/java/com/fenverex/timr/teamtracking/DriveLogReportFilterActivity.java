/*
 * Loads the drive logs that match the criteria passed in the intent, groups them by calendar day
 * with the newest day first, and shows them in an expandable list with per-day and overall
 * distance totals. It can also fetch a PDF report of the shown logs. onCreate starts
 * FilterDriveLogsForReportAsyncTask, or reattaches a task retained across a configuration change.
 * Its result reaches onTaskCompleted, which stores driveLogs and calls retainExpandableListView to
 * build the day map for DriveLogExpandableListAdapter. createReport sends the collected
 * driveLogIds through CreateDriveLogReport, and onTaskCompleted writes the returned bytes to
 * external storage and opens a viewer; mTask holds the running task and is cleared there.
 */
package com.fenverex.timr.teamtracking;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.TwoLineListItem;

import com.actionbarsherlock.app.ActionBar;
import com.fenverex.timr.teamtracking.base.ReportAsyncTask;
import com.fenverex.timr.teamtracking.baseclasses.AsyncReportActivity;
import com.fenverex.timr.teamtracking.json.model.DriveLog;
import com.fenverex.timr.teamtracking.json.model.DriveLogCriteria;
import com.fenverex.timr.teamtracking.json.service.TimrJsonApi;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DriveLogReportFilterActivity extends AsyncReportActivity {

  /**
   * Filter read from the "driveLogCriteria" intent extra; when it is missing, onCreate finishes
   * without building the list.
   */
  private DriveLogCriteria driveLogCriteria;

  /**
   * Ids of every loaded log in load order, filled by retainExpandableListView and sent by
   * createReport; null until the first non-empty load.
   */
  public Long[] driveLogIds;

  /**
   * Logs from the last filter result; it starts empty so that onResume and the retained-instance
   * check can tell nothing has loaded yet.
   */
  List<DriveLog> driveLogs;

  /**
   * Header row above the list that shows the total distance of all loaded logs.
   */
  private TextView headerTextView;

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setTitle("");

    driveLogs = new ArrayList<DriveLog>();

    driveLogCriteria = (DriveLogCriteria) this.getIntent().getSerializableExtra("driveLogCriteria");

    if (driveLogCriteria == null) {
      finish();
    } else {
      // The header view is added before setListAdapter is called below.
      headerTextView = (TextView) getLayoutInflater().inflate(R.layout.general_report_header, null, false);
      getExpandableListView().addHeaderView(headerTextView);

      final DriveLogExpandableListAdapter adapter = new DriveLogExpandableListAdapter(getLayoutInflater());
      setListAdapter(adapter);

      getExpandableListView().setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
          // getChild returns null for an out-of-range child, and then the click is not consumed.
          DriveLog driveLog = adapter.getChild(groupPosition, childPosition);

          boolean result = false;
          if (driveLog != null) {
            Intent intent = new Intent(DriveLogReportFilterActivity.this, DriveLogReportDetailActivity.class);
            intent.putExtra("driveLog", driveLog);
            startActivity(intent);
            result = true;
          }

          return result;
        }
      });

      // There are three cases: a task retained mid-run is bound to this instance and its progress
      // dialog shown again; a retained list is reused and refetched only if empty; anything else
      // starts a fresh fetch.
      Object retained = getLastNonConfigurationInstance();
      if (retained instanceof ReportAsyncTask) {
        mTask = (ReportAsyncTask) retained;
        mTask.setActivity(this);
        showProgressDialog(this);
      } else if (retained instanceof List) {
        driveLogs = (List<DriveLog>)retained;
        if (driveLogs.isEmpty()) {
          mTask = new FilterDriveLogsForReportAsyncTask(this);
          mTask.execute(driveLogCriteria);
        } else {
            retainExpandableListView();
        }
      } else {
        mTask = new FilterDriveLogsForReportAsyncTask(this);
        mTask.execute(driveLogCriteria);
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Refetches only when no logs are loaded and no task is running, so it never starts a second
    // concurrent fetch.
    if (driveLogs.isEmpty() && mTask == null) {
      mTask = new FilterDriveLogsForReportAsyncTask(this);
      mTask.execute(driveLogCriteria);
    }
  }

  /**
   * A running task is detached before being handed on, so it cannot call back into this instance,
   * and this instance's dialog is dismissed. With no task, the loaded logs are passed on instead
   * for onCreate to reuse.
   */
  public Object onRetainNonConfigurationInstance() {
    if (mTask != null) {
      dismissProgressDialog();
      mTask.setActivity(null);
      return mTask;
    } else {
      return driveLogs;
    }
  }

  /**
   * Adds up the distance of every given log and returns 0 for an empty list; used for the header
   * total and for each day's group label.
   */
  private long sumUpDriveLogs(List<DriveLog> driveLogs) {
    long distance = 0L;

    for (DriveLog dl : driveLogs) {
      distance += dl.getDistance();
    }

    return distance;
  }

  @Override
  public void onTaskCompleted(boolean successful, String message, boolean isPdf, byte[] pdf, List report) {
    if (successful) {
      if (!isPdf) {
        driveLogs = report;
        retainExpandableListView();
      } else {
        // The file name includes the current time in milliseconds, so each report is written to a
        // new file.
        File reportFile = new File(Environment.getExternalStorageDirectory(), "report" + System.currentTimeMillis() + ".pdf");

        try (BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(reportFile))) {
          bufferedOutputStream.write(pdf);
        } catch (IOException e) {
          Toast.makeText(getApplicationContext(), "FAIL", Toast.LENGTH_LONG).show();
          mTask = null;
          dismissProgressDialog();
          return;
        }

        Uri path = Uri.fromFile(reportFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(path, "application/pdf");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        dismissProgressDialog();

        try {
          startActivity(intent);
        } catch (ActivityNotFoundException e) {
          Toast.makeText(getApplicationContext(), "NO PDF VIEWER AVAILABLE", Toast.LENGTH_SHORT).show();
        }
      }
    } else {
      // A failed list fetch leaves nothing to show, so the activity closes; a failed PDF keeps the
      // list on screen. The message toast is shown in both cases.
      if (!isPdf) {
        finish(); // we cannot do anything without data
      }
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    // Shared cleanup for every path except the write-failure return above.
    mTask = null;
    dismissProgressDialog();
  }

  /**
   * Builds a TreeMap keyed by midnight of each log's start day and sorted newest day first by the
   * reverse comparator, then hands it to the adapter. For example, logs starting at 14:35 and
   * 09:10 on the same day share one group. An empty list shows a toast and closes the activity
   * instead.
   */
  private void retainExpandableListView() {
    if (driveLogs.isEmpty()) {
      Toast.makeText(this, getString(R.string.no_records_found), Toast.LENGTH_LONG).show();
      finish();
    } else {
      final DriveLogExpandableListAdapter groupingListAdapter = (DriveLogExpandableListAdapter) getExpandableListAdapter();
      TreeMap<Date, List<DriveLog>> groupedDriveLogTimes = new TreeMap<Date, List<DriveLog>>(Collections.<Date>reverseOrder());

      // Rebuilt on every call so it matches the current driveLogs; createReport sends exactly
      // these ids.
      driveLogIds = new Long[driveLogs.size()];

      for (int i = 0; i < driveLogs.size(); i++) {
        driveLogIds[i] = driveLogs.get(i).getId();
        Date startTime = (Date) driveLogs.get(i).getStartTime().clone();

        // Hours, minutes, seconds and milliseconds are zeroed in the default time zone, e.g.
        // 14:35:20.123 becomes 00:00:00.000 of the same day.
        Calendar temp = Calendar.getInstance();
        temp.setTime(startTime);
        temp.set(Calendar.HOUR_OF_DAY, 0);
        temp.set(Calendar.MINUTE, 0);
        temp.set(Calendar.SECOND, 0);
        temp.set(Calendar.MILLISECOND, 0);

        startTime = temp.getTime();

        if (!groupedDriveLogTimes.containsKey(startTime)) {
          groupedDriveLogTimes.put(startTime, new ArrayList<DriveLog>());
        }

        groupedDriveLogTimes.get(startTime).add(driveLogs.get(i));
      }

      groupingListAdapter.setObjects(groupedDriveLogTimes);

      // Expanding the groups and setting the header text change views, so they are posted to the
      // UI thread.
      runOnUiThread(new Runnable() {
        public void run() {
          int nogroup = groupingListAdapter.getGroupCount();

          for (int n = 0; n < nogroup; n++) {
            getExpandableListView().expandGroup(n);
          }

          StringBuilder builder = new StringBuilder();
          builder.append(getString(R.string.sum)).append(" ");
          builder.append(sumUpDriveLogs(driveLogs));

          headerTextView.setText(builder.toString());
        }
      });
    }
  }

  @Override
  public void createReport() {
    mTask = new CreateDriveLogReport(DriveLogReportFilterActivity.this);
    // The ids are wrapped in an Object[] so the whole Long[] arrives as params[0]; passed
    // directly, the Long[] would itself serve as the varargs array and params[0] would be a single
    // Long.
    mTask.execute(new Object[] { driveLogIds });
  }

  /**
   * Adapter over a Date-to-logs map: each group is one map entry in the map's iteration order, and
   * its children are that entry's logs. It starts with an empty HashMap, so the list shows nothing
   * until setObjects is called.
   */
  public class DriveLogExpandableListAdapter extends BaseExpandableListAdapter {
    private final LayoutInflater layoutInflater;

    private Map<Date, List<DriveLog>> objects;

    public DriveLogExpandableListAdapter(LayoutInflater layoutInflater) {
      this.objects = new HashMap<Date, List<DriveLog>>();
      this.layoutInflater = layoutInflater;
    }

    /**
     * Walks the key set up to the position-th key, so each lookup costs time proportional to
     * position; returns null when position is past the end.
     */
    private Date getKey(int position) {
      Date result = null;

      int j=0;
      for(Date k : objects.keySet()) {
        if (j == position) {
          result = k;
          break;
        }
        j++;
      }

      return result;
    }

    /**
     * Walks the values in the same order that getKey walks the keys; an out-of-range position
     * yields an empty list rather than null.
     */
    private List<DriveLog> getValue(int position) {
      List<DriveLog> result = Collections.emptyList();

      int j=0;
      for(List<DriveLog> v : objects.values()) {
        if (j == position) {
          result = v;
          break;
        }
        j++;
      }

      return result;
    }

    /**
     * Replaces the whole map and tells the list to redraw.
     */
    public void setObjects(Map<Date, List<DriveLog>> logsOfMonth) {
      this.objects = logsOfMonth;

      notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
      return objects.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
      return getValue(groupPosition).size();
    }

    @Override
    public List<DriveLog> getGroup(int groupPosition) {
      return getValue(groupPosition);
    }

    @Override
    public DriveLog getChild(int groupPosition, int childPosition) {
      DriveLog result;
      List<DriveLog> times = getValue(groupPosition);

      // A childPosition past the group's size gives null instead of an exception; for example,
      // with 3 logs, position 3 fails the check 2 >= 3.
      if (times.size() - 1 >= childPosition) {
        result = times.get(childPosition);
      } else {
        result = null;
      }

      return result;
    }

    @Override
    public long getGroupId(int groupPosition) {
      // The group id is the day's midnight timestamp in milliseconds, or -1 when no key exists at
      // that position.
      Date date = getKey(groupPosition);
      return date != null ? date.getTime() : -1;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
      DriveLog dl = getChild(groupPosition, childPosition);
      return dl != null ? dl.getId() : -1;
    }

    @Override
    public boolean hasStableIds() {
      return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
      TextView textView = (TextView) convertView;

      if (convertView == null) {
        textView = (TextView) layoutInflater.inflate(R.layout.general_report_group_header, parent, false);
      }

      // The label is the formatted date followed by the day's total distance in parentheses; a day
      // with distances 12 and 30 shows the date, then " (42)".
      textView.setText(DateUtils.formatDateTime(DriveLogReportFilterActivity.this, getKey(groupPosition).getTime(), DateUtils.FORMAT_SHOW_DATE) + " (" + Long.toString(sumUpDriveLogs(getValue(groupPosition))) +")");

      return textView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
      TwoLineListItem twoLineListItem = (TwoLineListItem) convertView;

      if (twoLineListItem == null) {
        twoLineListItem = (TwoLineListItem) layoutInflater.inflate(R.layout.general_report_child_item, parent, false);
      }

      DriveLog child = getChild(groupPosition, childPosition);

      TextView text1 = (TextView) twoLineListItem.findViewById(android.R.id.text1);
      TextView text2 = (TextView) twoLineListItem.findViewById(android.R.id.text2);
      TextView text3 = (TextView) twoLineListItem.findViewById(R.id.text3);

      // Blank texts for a missing child stop a recycled row from showing stale values.
      if (child != null) {
        text1.setText(child.getUser().getFullname());
        text2.setText(child.getCar().getName());
        text3.setText(Long.toString(child.getDistance()));
      } else {
        text1.setText("");
        text2.setText("");
        text3.setText("");
      }

      return twoLineListItem;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
      return true;
    }
  }

  private class CreateDriveLogReport extends ReportAsyncTask<Object, Integer, byte[]> {
    public CreateDriveLogReport(AsyncReportActivity activity) {
      super(activity);
    }

    @Override
    protected byte[] doInBackground(Object... params) {
      TimrJsonApi timrApi = new TimrJsonApi((TimrApplication) getApplication());

      byte[] result;

      try {
        // Success is set before the call and reset in the catch, so a thrown exception yields null
        // bytes together with the exception's message.
        setSuccessful(true);
        result = timrApi.getDriveLogReport((Long[]) params[0]);
      } catch (Exception e) {
        result = null;
        setSuccessful(false);
        setMessage(e.getMessage());
      }

      return result;
    }

    @Override
    protected void onPostExecute(byte[] result) {
      // Forwards the PDF bytes with a null list; the filter task instead passes false and an empty
      // byte array.
      notifyActivityTaskCompleted(true, result, null);
    }
  }

  private class FilterDriveLogsForReportAsyncTask extends ReportAsyncTask<Object, Integer, List<DriveLog>> {
    public FilterDriveLogsForReportAsyncTask(AsyncReportActivity activity) {
      super(activity);
    }

    @Override
    protected List<DriveLog> doInBackground(Object... params) {
      List<DriveLog> result = null;

      try {
        TimrJsonApi timrApi = new TimrJsonApi((TimrApplication) getApplication());
        result = timrApi.filterDriveLogs((DriveLogCriteria) params[0]);
        setSuccessful(true);

        // A null response becomes an empty list, which retainExpandableListView reports as no
        // records found. On an exception, result stays null and the failure flag and message are
        // set.
        if (result == null) {
          result = Collections.emptyList();
        }
      } catch (Exception e) {
        setSuccessful(false);
        setMessage(e.getMessage());
      }

      return result;
    }

    @Override
    protected void onPostExecute(List<DriveLog> result) {
      notifyActivityTaskCompleted(false, new byte[0], result);
    }
  }
}
