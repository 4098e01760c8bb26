/*
 * Builds a report filter screen for project times: a task spinner, a multi-select status spinner
 * and a billable spinner, whose choices are joined with the inherited date range and user ids into
 * a ProjectTimeCriteria and passed to ProjectTimeReportFilterActivity. Touching the task spinner
 * opens TaskSearchActivity instead of the dropdown. The chosen task comes back through the
 * application object, which onResume reads to set the spinner selection and then clears. The
 * touched flag limits each resume to a single search screen.
 */
package com.fenverex.timr.teamtracking;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.fenverex.timr.teamtracking.base.AdapterKeyConstants;
import com.fenverex.timr.teamtracking.baseclasses.ReportActivity;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeCriteria;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingInfo;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeStatus;
import com.fenverex.timr.teamtracking.json.model.Task;
import com.fenverex.timr.teamtracking.repository.LocalRepository;
import com.fenverex.timr.teamtracking.repository.TaskRepository;
import com.fenverex.timr.teamtracking.util.TimrUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProjectTimeReportActivity extends ReportActivity {
	/**
	 * Set on the first touch so that the several touch events of one gesture start
	 * TaskSearchActivity only once; onResume resets it so the next visit can open the search
	 * again.
	 */
	boolean touched;

	Spinner spinnerTasks;
	Spinner spinnerBillable;
	MultiSpinner spinnerStatuses;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.project_report);
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("");

		application = (TimrApplication) getApplication();
		initViews();

	}

	@Override
	protected void onResume() {
		super.onResume();

		touched = false;
		// Clearing the flag after applying the task keeps a later resume from reapplying the same
		// selection.
		if (application.hasTaskInfo()) {
			ProjectTimeRecordingInfo ptri = new ProjectTimeRecordingInfo();
			ptri.setTaskId(application.getTaskId());

			initProjectTaskWidget(ptri);
			application.setTaskInfo(false);
		}
	}

	@Override
	public void initViews() {
		super.initViews();

		spinnerTasks = (Spinner) findViewById(R.id.spinner_tasks);
		List<Map<String, ?>> tasks = new TaskRepository(this).getTasks();
		// The "all" row with id -1 is added only when tasks exist, and negative ids mean no task
		// filter elsewhere; with no tasks the spinner stays empty, its selected position is
		// negative, and filterRecordings shows the no-records toast.
		if (tasks.size() > 0) {
			Map<String, Object> allWorkItems = new HashMap<String, Object>();
			allWorkItems.put(AdapterKeyConstants.LABEL,
					getString(R.string.report_all_types));
			allWorkItems.put(AdapterKeyConstants.ID, -1L);
			tasks.add(0, allWorkItems);
		}
		spinnerTasks.setAdapter(new SimpleAdapter(this, tasks,
				R.layout.spinner_item, new String[] { AdapterKeyConstants.LABEL },
				new int[] { android.R.id.text1 }));

		spinnerTasks.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!touched) {
					startActivity(new Intent(ProjectTimeReportActivity.this,
							TaskSearchActivity.class));
					touched = true;
				}
				// Consuming every touch keeps the spinner's own dropdown from ever opening.
				return true;
			}
		});

		spinnerTasks.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (view != null) {
                    TextView textView;
                    // The item view may be the TextView itself or a container holding text1, so
                    // both shapes are handled.
                    if (!(view instanceof TextView))
                    {
                         textView = (TextView) view.findViewById(android.R.id.text1);
                    }
                    else textView = (TextView) view;
                    Map<String, ?> data = (Map<String, ?>) parent.getItemAtPosition(parent.getSelectedItemPosition());
                    long taskid = (Long) data.get(AdapterKeyConstants.ID);

                    final LocalRepository localRepo = application.getLocalRepository();
                    String taskLabelWithBreadcrumbs = TimrUtils.getFullTaskName(taskid, localRepo);

                    // Real tasks show their full name built by TimrUtils.getFullTaskName, while
                    // the "all" row keeps its own label, only trimmed.
                    if (taskid < 0) {
                        // for "all", don't add the breadcrumbs
                        String label = textView.getText().toString();
                        label = label.trim();
                        textView.setText(label);
                    }
                    else {
                        textView.setText(taskLabelWithBreadcrumbs);
                    }
                }
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				return;
			}
		});


		spinnerStatuses = (MultiSpinner) findViewById(R.id.spinner_statuses);
        List<String> statuses = new ArrayList<>();
        for (String status : getResources().getStringArray(R.array.project_time_statuses))
        {
            statuses.add(status);
        }
		// setStatusForSelection reads selections by index, so this array's order decides which
		// ProjectTimeStatus each entry maps to.
		spinnerStatuses.setItems(statuses, getString(R.string.all));

		spinnerBillable = (Spinner) findViewById(R.id.spinner_billable);
		ArrayAdapter<CharSequence> adapterBillable = ArrayAdapter
				.createFromResource(this, R.array.project_billable,
						R.layout.spinner_item);
		spinnerBillable.setAdapter(adapterBillable);

	}

	@Override
	public void filterRecordings() {
		ProjectTimeCriteria criteria = new ProjectTimeCriteria();
		addUserIdsToCriteria(criteria);

		// Without both dates no criteria are sent and no activity is started.
		if (dateFrom == null || dateTo==null) {
			Toast.makeText(this, getString(R.string.select_valid_dates), Toast.LENGTH_LONG)
					.show();
			return;
		}
		criteria.setStartTime(dateFrom);
		criteria.setEndTime(dateTo);

		// Position 0 gives null (no billable filter), 1 gives true and 2 gives false.
		criteria.setBillable(getBooleanValueForSelection(spinnerBillable
				.getSelectedItemPosition()));

		List<ProjectTimeStatus> statuses = new ArrayList<>();
		setStatusForSelection(statuses);
		criteria.setStatuses(statuses);

		// a negative position means no task is selected
		if (spinnerTasks.getSelectedItemPosition() >= 0) {
			Map<String, ?> rawData = (Map<String, ?>) spinnerTasks
					.getItemAtPosition(spinnerTasks.getSelectedItemPosition());
			Long taskId = (Long) rawData.get(AdapterKeyConstants.ID);

			// For the "all" row the task stays unset, so no single task restricts the report.
			if (taskId >= 0) // id is "-1" for "all"
			{
				Task t = new Task();
				t.setId(taskId);
				criteria.setTask(t);
			}

			Intent intent = new Intent(this,
					ProjectTimeReportFilterActivity.class);
			// The filter activity reads the criteria back under this key.
			intent.putExtra("projectTimeCriteria", criteria);
			startActivity(intent);
		} else {
			Toast.makeText(this, getString(R.string.no_records_found), Toast.LENGTH_LONG)
					.show();
		}
	}

	private Boolean getBooleanValueForSelection(int selection) {
		switch (selection) {
		case 1:
			return true;
		case 2:
			return false;
		default:
			return null;
		}
	}

	/**
	 * Index i of the selection array matches entry i of project_time_statuses, and at least four
	 * entries are read. For example, {true, false, true, false} yields [CHANGEABLE, CLEARED], and
	 * nothing selected leaves the list empty.
	 */
	private void setStatusForSelection(List<ProjectTimeStatus> statuses) {
		MultiSpinner spinnerStatus = (MultiSpinner) findViewById(R.id.spinner_statuses);
		boolean[] valueFilter = spinnerStatus.getSelected();
		if (valueFilter[0])
			statuses.add(ProjectTimeStatus.CHANGEABLE);
		if (valueFilter[1])
			statuses.add(ProjectTimeStatus.LOCKED);
		if (valueFilter[2])
			statuses.add(ProjectTimeStatus.CLEARED);
		if (valueFilter[3])
			statuses.add(ProjectTimeStatus.CLOSED);
	}

	private void initProjectTaskWidget(
			ProjectTimeRecordingInfo projectTimeRecordingInfo) {
		if (projectTimeRecordingInfo != null) {
			spinnerTasks
					.setSelection(getSelectedPosition(Long.valueOf(projectTimeRecordingInfo
							.getTaskId())));
		}
	}

	/**
	 * Looks the id up in the list returned by getTasks(new TaskSearchActivity()), which is a
	 * different call from the one that filled the spinner, and returns its index or -1 when no
	 * entry matches.
	 */
	private int getSelectedPosition(Long id) {
		List<Map<String, ?>> projectTasks = new TaskRepository(this)
				.getTasks(new TaskSearchActivity());

		int i = 0;
		for (Map<String, ?> task : projectTasks) {
			// Entries without a label are skipped but still counted, so i stays equal to the list
			// position.
			if (task.get(AdapterKeyConstants.LABEL) != null) {
				if (task.get(AdapterKeyConstants.ID).equals(id)) {
					return i;
				}
			}
			i++;
		}
		return -1;
	}
}
