/*
 * Shows the project times that match a ProjectTimeCriteria passed in the intent as an expandable
 * list, grouped by calendar day with the newest day first, and can turn the shown entries into a
 * PDF report. onCreate wires the adapter and starts FilterProjectTimesForReportAsyncTask, or
 * reuses the running task or loaded list kept across a configuration change by
 * onRetainNonConfigurationInstance. Both background tasks report back through onTaskCompleted,
 * which either feeds the list to retainExpandableListView or writes and opens the PDF.
 * retainExpandableListView fills projectTimeIds, and createReport sends those ids to the server,
 * so a report covers the entries of the last loaded list.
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
import com.fenverex.timr.teamtracking.json.model.ProjectTime;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeCriteria;
import com.fenverex.timr.teamtracking.json.service.TimrJsonApi;
import com.fenverex.timr.teamtracking.util.TimeUtils;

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

public class ProjectTimeReportFilterActivity extends AsyncReportActivity {

    /**
     * Current result list; it starts empty and is replaced by the task result or the retained
     * list. onCreate and onResume test whether it is empty to decide whether to fetch again.
     */
    List<ProjectTime> projectTimes;
    private TextView headerTextView;
    private ProjectTimeCriteria projectTimeCriteria;
    /**
     * Ids of the loaded project times in list order, filled by retainExpandableListView and sent
     * to the server by createReport.
     */
    private Long projectTimeIds[];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// setup action bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("");

        projectTimes = new ArrayList<ProjectTime>();

        // Without criteria there is nothing to filter, so the activity closes at once and the rest
        // of setup is skipped.
        projectTimeCriteria = (ProjectTimeCriteria) getIntent().getSerializableExtra("projectTimeCriteria");

        if (projectTimeCriteria == null) {
            finish();
        } else {
            // The header view is added before setListAdapter is called; it later shows the total
            // sum and the billable sum.
            headerTextView = (TextView) getLayoutInflater().inflate(R.layout.general_report_header, null, false);
            getExpandableListView().addHeaderView(headerTextView);

            final ProjectTimeExpandableListAdapter adapter = new ProjectTimeExpandableListAdapter(getLayoutInflater());
            setListAdapter(adapter);

            getExpandableListView().setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    boolean returnValue = false;
                    // getChild returns null for a child position past the end of its group, and
                    // the click is then left unhandled by returning false.
                    ProjectTime projectTime = adapter.getChild(groupPosition, childPosition);

                    if (projectTime != null) {
                        Intent intent = new Intent(ProjectTimeReportFilterActivity.this,
                                ProjectTimeReportDetailActivity.class);
                        intent.putExtra("projectTime", projectTime);
                        startActivity(intent);
                        returnValue = true;
                    }

                    return returnValue;
                }
            });

            // restore running report task
            Object retained = getLastNonConfigurationInstance();
            if (retained instanceof ReportAsyncTask) {
                mTask = (ReportAsyncTask) retained;
                mTask.setActivity(this);

                // shows again dialog when activity was recreated by Android OS
                // (e.g. orientation change)
                showProgressDialog(this);
            } else if (retained instanceof List<?>){
                projectTimes = (List<ProjectTime>) retained;
                if (projectTimes.isEmpty()) {
                    mTask = new FilterProjectTimesForReportAsyncTask(this);
                    mTask.execute(projectTimeCriteria);
                }else{
                    retainExpandableListView();
                }
            }else{
                mTask = new FilterProjectTimesForReportAsyncTask(this);
                mTask.execute(projectTimeCriteria);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fetch starts here only when no list is loaded and no task is running, so a resume
        // right after onCreate, whose task is still set, does not start a second request.
        if (projectTimes.isEmpty() && mTask == null) {
            mTask = new FilterProjectTimesForReportAsyncTask(this);
            mTask.execute(projectTimeCriteria);
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // A running task is handed over with its dialog dismissed and its activity reference
        // cleared, so the recreated activity can reattach it. Otherwise the loaded list is handed
        // over so it need not be fetched again.
        if (mTask != null) {
            dismissProgressDialog();
            mTask.setActivity(null);
            return mTask;
        } else {
            return projectTimes;
        }
    }

    /**
     * Bricht die Zeiten in Sekunden um und zieht die Pausenzeiten ab.
     *
     * @param projectTimes
     * @return Summe der uebergebenen Projektzeiten in Sekunden.
     */
    private long sumUpProjectTimes(List<ProjectTime> projectTimes) {
        // The duration is divided by 1000 to whole seconds, truncating. The break time, in
        // minutes, times 60 is then subtracted. For example, 5,400,000 with a 15-minute break
        // gives 5400 - 900 = 4500 seconds; an empty list gives 0.
        long sum = 0;
        for (ProjectTime pt : projectTimes) {
            sum += (pt.getDuration() / 1000 - pt.getBreakTime() * 60);
        }
        return sum;
    }

    /**
     * Bricht die Zeiten in Sekunden um und zieht die Pausenzeiten ab. Beruecksichtigt
     * nur die Projektzeiten, welche billable sind.
     *
     * @param projectTimes
     * @return Summe der uebergebenen Projektzeiten in Sekunden.
     */
    private long sumUpProjectTimesOnlyBillables(List<ProjectTime> projectTimes) {
        long sum = 0;
        for (ProjectTime pt : projectTimes) {
            // The per-entry arithmetic matches sumUpProjectTimes, but non-billable entries add
            // nothing. For example, 4500 s billable plus 3600 s non-billable sums to 4500.
            if (pt.isBillable()) {
                sum += (pt.getDuration() / 1000 - pt.getBreakTime() * 60);
            }
        }
        return sum;
    }

    @Override
    public void onTaskCompleted(boolean success, String message, boolean isPdf, byte[] pdf, List result) {
        if (success) {
            // A list result (isPdf false) redraws the list; a PDF result is saved to a file and
            // opened.
            if (!isPdf) {
                projectTimes = (List<ProjectTime>) result;
                retainExpandableListView();
            } else {

                // The file goes to the root of external storage and its name includes the current
                // time in milliseconds, so successive reports get separate files instead of
                // overwriting one.
                File file = new File(Environment.getExternalStorageDirectory(), "report"
                        + System.currentTimeMillis() + ".pdf");
                try (BufferedOutputStream reportFileStream = new BufferedOutputStream(new FileOutputStream(file))) {
                    reportFileStream.write(pdf);
                } catch (IOException ex) {
                    // On a write error the same cleanup as at the end of the method runs and the
                    // method returns, so no viewer is launched.
                    Toast.makeText(getApplicationContext(), "FAIL", Toast.LENGTH_LONG).show();
                    mTask = null;
                    dismissProgressDialog();
                    return;
                }

                // open the report in a PDF viewer
                Uri path = Uri.fromFile(file);
                Intent pdfViewerIntent = new Intent(Intent.ACTION_VIEW);
                pdfViewerIntent.setDataAndType(path, "application/pdf");
                pdfViewerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                try {
                    startActivity(pdfViewerIntent);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getApplicationContext(), "NO PDF VIEWER AVAILABLE", Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            // A failed list request leaves nothing to show, so the activity closes; a failed PDF
            // request keeps the list open. In both cases the task's message is shown.
            if (!isPdf) {
                finish();
            }
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }

        // finish the task
        mTask = null;
        dismissProgressDialog();
    }

    private void retainExpandableListView() {
        // An empty result, including the empty list substituted for a null API result, shows a
        // toast and closes the activity instead of showing an empty list.
        if (projectTimes.isEmpty()) {
            Toast.makeText(this, getString(R.string.no_records_found),
                    Toast.LENGTH_LONG).show();
            this.finish();
        } else {
            final ProjectTimeExpandableListAdapter groupingListAdapter = (ProjectTimeExpandableListAdapter) getExpandableListAdapter();
            // Reverse key order makes the newest day group 0. For example, entries starting on day
            // 3 and day 5 of a month give group 0 for day 5 and group 1 for day 3.
            TreeMap<Date, List<ProjectTime>> groupedProjectTimes = new TreeMap<Date, List<ProjectTime>>(Collections.reverseOrder());
            projectTimeIds = new Long[projectTimes.size()];
            for (int i = 0 ; i< projectTimes.size() ; i++) {
                projectTimeIds[i] = projectTimes.get(i).getId();
                // Each key is the start time with hour, minute, second and millisecond set to 0 in
                // the default time zone. For example, 14:35:12.345 becomes 00:00:00.000 of the same
                // date.
                Date startTime = (Date) projectTimes.get(i).getStartTime().clone();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(startTime);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                startTime = calendar.getTime();

                // Entries of the same day share one list and keep their original order.
                if(!groupedProjectTimes.containsKey(startTime)){
                    groupedProjectTimes.put(startTime, new ArrayList<ProjectTime>());
                }
                groupedProjectTimes.get(startTime).add(projectTimes.get(i));
            }

            // pass results to listAdapter
            groupingListAdapter.setObjects(groupedProjectTimes);

            // expand all groups
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int nogroup = groupingListAdapter.getGroupCount();
                    for (int n = 0; n < nogroup; n++) {
                        getExpandableListView().expandGroup(n);
                    }

                    // sum up project time duration
                    StringBuilder builder = new StringBuilder();
                    // The header holds the sum label and the total net time, then the billable
                    // label and the billable net time in parentheses. Both sums cover the whole
                    // loaded list.
                    builder.append(getString(R.string.sum)).append(" ");
                    builder.append(TimeUtils.formatIntoHHMM(sumUpProjectTimes(projectTimes)))
                            .append(" (");
                    builder.append(getString(R.string.sum_only_billables)).append(" ");
                    builder.append(TimeUtils.formatIntoHHMM(sumUpProjectTimesOnlyBillables(projectTimes)))
                            .append(")");

                    headerTextView.setText(builder.toString());
                }
            });
        }
    }

    @Override
    public void createReport() {
        // Wrapping the Long[] in an Object[] keeps it as the single params[0]. Passed directly to
        // the varargs execute, the array itself would become params, and params[0] would be its
        // first Long.
        mTask = new CreateProjectTimeReport(this);
        mTask.execute(new Object[] {projectTimeIds});
    }

    /**
     * Inner class to filter project times for report.
     */
    private class FilterProjectTimesForReportAsyncTask extends ReportAsyncTask<Object, Integer, List<ProjectTime>> {

        public FilterProjectTimesForReportAsyncTask(AsyncReportActivity activity) {
            super(activity);
        }

        @Override
        protected List<ProjectTime> doInBackground(Object... params) {
            // The list stays null if the API call throws, and that null reaches the activity along
            // with success false.
            List<ProjectTime> projectTimes = null;
            try {
                TimrJsonApi timrJsonApi = new TimrJsonApi(((TimrApplication) getApplication()));
                projectTimes = timrJsonApi.filterProjectTimes((ProjectTimeCriteria) params[0]);
                setSuccessful(true);
                // A null result means no matching entries. It becomes an empty list, which
                // retainExpandableListView then reports as no records found.
                if (projectTimes == null) {
                    // es gibt keine filtered projectTimes
                    projectTimes = Collections.emptyList();
                }
            } catch (Exception e) {
                setSuccessful(false);
                setMessage(e.getMessage());
            }
            return projectTimes;
        }

        @Override
        protected void onPostExecute(List<ProjectTime> projectTimes) {
            // This task hands back false, an empty byte array and the list, whereas
            // CreateProjectTimeReport passes true, the PDF bytes and null.
            notifyActivityTaskCompleted(false, new byte[0], projectTimes);
        }
    }

    /**
     * Inner class to create report.
     */
    private class CreateProjectTimeReport extends ReportAsyncTask<Object, Integer, byte[]> {

        public CreateProjectTimeReport(AsyncReportActivity activity) {
            super(activity);
        }

        @Override
        protected byte[] doInBackground(Object... params) {
            byte[] report = null;
            TimrJsonApi timrJsonApi = new TimrJsonApi(((TimrApplication) getApplication()));
            try {
                // Success is set before the call and reset to false in the catch, so report is
                // null whenever success is false.
                setSuccessful(true);
                report = timrJsonApi.getProjectTimeReport((Long[])params[0]);
            } catch (Exception e) {
                setSuccessful(false);
                setMessage(e.getMessage());
            }
            return report;
        }

        @Override
        protected void onPostExecute(byte[] report) {
            notifyActivityTaskCompleted(true, report, null);
        }
    }

    /**
     * Inner class for {@link com.fenverex.timr.teamtracking.ProjectTimeReportFilterActivity} which defines how
     * to show {@link com.fenverex.timr.teamtracking.json.model.ProjectTime}s in a
     * {@link android.widget.ExpandableListView}.
     */
    public class ProjectTimeExpandableListAdapter extends BaseExpandableListAdapter {

        /**
         * The map starts empty, so all counts are 0 before setObjects. After that it holds the
         * TreeMap from retainExpandableListView, whose iteration order defines the group
         * positions.
         */
        private Map<Date, List<ProjectTime>> objects = new HashMap<Date, List<ProjectTime>>();

        private final LayoutInflater layoutInflater;

        /**
         * Constructs the {@link com.fenverex.timr.teamtracking.ProjectTimeReportFilterActivity.ProjectTimeExpandableListAdapter}
         * with the {@link android.view.LayoutInflater} used to inflate the group and child views.
         *
         * @param layoutInflater A {@link android.view.LayoutInflater} for the group and child views
         */
        public ProjectTimeExpandableListAdapter(LayoutInflater layoutInflater) {
            this.layoutInflater = layoutInflater;
        }

        /**
         * The method walks the keys in map iteration order until it reaches the position, so each
         * lookup takes time linear in the group count. It returns null when the position is out of
         * range. getValue walks the values in the same order, so one position yields the matching
         * key and list.
         */
        private Date getKey(int position){
            Date key = null;
            int index = 0;
            for(Date date : objects.keySet()){
                if (index == position) {
                    key = date;
                    break;
                }
                index++;
            }
            return key;
        }

        private List<ProjectTime> getValue(int position){
            // An out-of-range position yields an empty list, so getChildrenCount gives 0 instead
            // of failing.
            List<ProjectTime> value = Collections.emptyList();
            int index = 0;
            for(List<ProjectTime> projectTimeList : objects.values()){
                if (index == position) {
                    value = projectTimeList;
                    break;
                }
                index++;
            }
            return value;
        }

        /**
         * Sets the collection of {@link com.fenverex.timr.teamtracking.json.model.ProjectTime}s which identifies the order of children and the collection
         * elements.
         *
         * @param objects A map with a {@link java.util.Date} object and list of {@link com.fenverex.timr.teamtracking.json.model.ProjectTime}s which
         *                indicates order of list
         */
        public void setObjects(Map<Date, List<ProjectTime>> objects) {
            this.objects = objects;
            // The map is kept as given, not copied. notifyDataSetChanged makes the list redraw
            // with the new groups.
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
        public List<ProjectTime> getGroup(int groupPosition) {
            return getValue(groupPosition);
        }

        @Override
        public ProjectTime getChild(int groupPosition, int childPosition) {
            List<ProjectTime> projectTimesOfGroup = getValue(groupPosition);
			// A childPosition past the group's last index returns null instead of throwing. For
			// example, a group of 2 gives entries for 0 and 1 and null for 2.
			return projectTimesOfGroup.size()-1 >= childPosition ? projectTimesOfGroup.get(childPosition) : null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            Date date = getKey(groupPosition);
            // The group id is the start of the day in epoch milliseconds, or -1 when no key exists
            // at that position.
            return date != null ? date.getTime() : -1;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            ProjectTime pt = getChild(groupPosition, childPosition);
            // The child id is the project time's id, or -1 when the child is missing.
            return pt != null ?  pt.getId() : -1;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            // A recycled convertView is reused as a TextView; only when none is offered is the
            // group header layout inflated.
            TextView textView = (TextView) convertView;

            if (convertView == null) {
                textView = (TextView) layoutInflater.inflate(R.layout.general_report_group_header, parent, false);
            }

            // The group text is the day's date, formatted for the device locale, followed by that
            // day's net sum in parentheses.
            textView.setText(DateUtils.formatDateTime(ProjectTimeReportFilterActivity.this, getKey(groupPosition).getTime(), DateUtils.FORMAT_SHOW_DATE) + " (" + TimeUtils.formatIntoHHMM(sumUpProjectTimes(getValue(groupPosition))) + ")" );

            return textView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            TwoLineListItem item = (TwoLineListItem) convertView;
            if (item == null) {
                item = (TwoLineListItem) layoutInflater.inflate(R.layout.general_report_child_item, parent, false);
            }

            ProjectTime projectTime = getChild(groupPosition, childPosition);

            TextView text1 = (TextView) item.findViewById(android.R.id.text1);
            TextView text2 = (TextView) item.findViewById(android.R.id.text2);
            TextView text3 = (TextView) item.findViewById(R.id.text3);

            if (projectTime != null) {
                text1.setText(projectTime.getUser().getFullname());
                text2.setText(projectTime.getTask().getName());
                // The same net-seconds arithmetic as sumUpProjectTimes, applied to a single entry.
                long duration = (projectTime.getDuration() / 1000 - projectTime.getBreakTime() * 60);
                text3.setText(TimeUtils.formatIntoHHMM(duration));
            } else {
                // A missing child gets blank texts, so a recycled view shows nothing from its
                // earlier use.
                text1.setText("");
                text2.setText("");
                text3.setText("");
            }

            return item;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
}
