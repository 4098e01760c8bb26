/*
 * Builds the start screen. initViews sets the activity's start date to now, fills the task spinner
 * and preselects the user's last task. It also wires the date and time buttons to the picker and
 * the notes field to a remaining-characters counter. Touching the spinner replaces this screen
 * with TaskSearchFragment instead of opening it. The chosen task comes back through the
 * application's task info, which onResume applies and then clears. ProjectStatusActivity reads the
 * spinner, checkbox and notes by id when start is pressed.
 */
package com.fenverex.timr.teamtracking.teamtracking.project;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.base.AdapterKeyConstants;
import com.fenverex.timr.teamtracking.fragments.TaskSearchFragment;
import com.fenverex.timr.teamtracking.repository.TaskRepository;
import com.fenverex.timr.teamtracking.teamtracking.StatusActivity;
import com.fenverex.timr.teamtracking.teamtracking.StatusDateTimeSelectDialogFragment;
import com.fenverex.timr.teamtracking.teamtracking.StatusStartFragment;
import com.fenverex.timr.teamtracking.util.TimrUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Screen for starting a project recording for activity.userId: start date and time, task (chosen
 * in TaskSearchFragment), billable flag and notes.
 */
public class ProjectStatusStartFragment extends StatusStartFragment {

    Spinner projectTasks;
    CheckBox checkBoxBillable;

    /**
     * A single touch delivers several events (down, move, up), and each would commit another
     * TaskSearchFragment transaction without this guard. It is reset in onResume, so returning to
     * the screen allows a new search.
     */
    boolean touched;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.projecttime_start, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        touched = false;
        // A task picked in TaskSearchFragment comes back through the application, once.
        if (application.hasTaskInfo()) {
            selectTask(application.getTaskId());
            // Applies the billable flag chosen in the search rather than the task's default.
            checkBoxBillable.setChecked(application.isBillable());
            // Clearing the flag makes the result apply once, so a later resume keeps whatever the
            // user selected since.
            application.setTaskInfo(false);
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        View view = getView();
        final StatusActivity activity = (StatusActivity) getActivity();
        // The start is reset to now each time the views are built, and the pickers open on this
        // value.
        activity.setStartDate(new Date());

        checkBoxBillable = (CheckBox) view.findViewById(R.id.checkbox_billable);
        // When the options forbid changing it, the checkbox only follows the task default and the
        // search result.
        checkBoxBillable.setEnabled(application.getOptions().isBillableChangeable());

        projectTasks = (Spinner) view.findViewById(R.id.spinner_project_tasks);
        // The adapter shows each map's LABEL in text1; the ID and BILLABLE entries are read by the
        // listener and by ProjectStatusActivity.
        projectTasks.setAdapter(new SimpleAdapter(getActivity(), new TaskRepository(getActivity()).getTasks(),
                R.layout.spinner_item, new String[]{AdapterKeyConstants.LABEL}, new int[]{android.R.id.text1}));
        projectTasks.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!touched) {
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragment_container, new TaskSearchFragment());
                    transaction.addToBackStack(null);
                    transaction.commit();
                    touched = true;
                }
                // Consuming every touch means the spinner's own dropdown never opens; tasks are
                // chosen only through the search.
                return true;
            }
        });
        projectTasks.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The row view may be null; then neither the label nor the billable flag is
                // touched.
                if (view != null) {
                    Map<String, ?> task = (Map<String, ?>) parent.getSelectedItem();
                    // The row is either the TextView itself or a layout holding text1. Its short
                    // label is replaced by the full task name built from the local repository.
                    TextView textView = view instanceof TextView ? (TextView) view : (TextView) view.findViewById(android.R.id.text1);
                    textView.setText(TimrUtils.getFullTaskName((Long) task.get(AdapterKeyConstants.ID), application.getLocalRepository()));
                    // Each selection sets the task's billable default.
                    checkBoxBillable.setChecked((Boolean) task.get(AdapterKeyConstants.BILLABLE));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The user's last task is preselected.
        selectTask(application.getLocalRepository().loadWorkCopyProjectTimeRecordingStatus(activity.userId).getInfo().getTaskId());

        View.OnClickListener startDateClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without edit permission taps do nothing and the start stays at now.
                if (application.getOptions().isEditWorkTimeAllowed()) {
                    // The tapped button's id picks the date picker or the time picker; both open
                    // on the activity's current start date.
                    showPickerDialog(v.getId() == R.id.btn_start_date ? StatusDateTimeSelectDialogFragment.DATE_START : StatusDateTimeSelectDialogFragment.TIME_START, activity.getStartDate());
                }
            }
        };
        view.findViewById(R.id.btn_start_date).setOnClickListener(startDateClickListener);
        view.findViewById(R.id.btn_start_time).setOnClickListener(startDateClickListener);

        ((EditText) view.findViewById(R.id.edit_text_notes)).addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the characters left. For example, if max_length were 200, 50 typed
                // characters show "150/200", and an empty field clears the counter.
                int maxLength = getActivity().getResources().getInteger(R.integer.max_length);
                ((TextView) getView().findViewById(R.id.txt_count)).setText(s.length() > 0 ? (maxLength - s.length()) + "/" + maxLength : "");
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Reloads the task list and selects the index whose ID equals taskId, comparing the boxed ids
     * by value. This relies on getTasks returning the same order as the list given to the adapter.
     * With no match the selection stays; the loop does not stop, so with repeated ids the last one
     * wins.
     */
    private void selectTask(long taskId) {
        List<Map<String, ?>> tasks = new TaskRepository(getActivity()).getTasks();
        for (int i = 0; i < tasks.size(); i++) {
            if (tasks.get(i).get(AdapterKeyConstants.ID).equals(taskId)) {
                projectTasks.setSelection(i);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes back; the add item opens ProjectStatusAddFragment.
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
            default:
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.fragment_container, new ProjectStatusAddFragment());
                // Added to the back stack so back returns here; the pop after a successful request
                // clears it along with the rest.
                ft.addToBackStack("");
                ft.commit();
                break;
        }
        // Returning true marks both the home item and the add item as handled.
        return true;
    }
}
