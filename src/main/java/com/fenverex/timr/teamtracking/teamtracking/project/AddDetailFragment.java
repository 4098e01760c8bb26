/*
 * Edits one user's original project recording for the add screen. onStart loads the original for
 * the activity's userId, fills missing times and builds the views from it. Tapping the task
 * spinner opens TaskSearchFragment. The picked task and billable flag come back through the
 * application and are applied in onResume, which runs after onStart. The date and time buttons
 * open TeamDateTimeSelectDialogFragment. Save writes every field back to the original, then each
 * checked for-all box copies its field to all users of the add selector, and the screen goes back.
 */
package com.fenverex.timr.teamtracking.teamtracking.project;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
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

import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.TimrApplication;
import com.fenverex.timr.teamtracking.base.AdapterKeyConstants;
import com.fenverex.timr.teamtracking.fragments.TaskSearchFragment;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingStatusWithId;
import com.fenverex.timr.teamtracking.json.model.RecordingInfo;
import com.fenverex.timr.teamtracking.provider.TimrAndroid;
import com.fenverex.timr.teamtracking.repository.LocalRepository;
import com.fenverex.timr.teamtracking.repository.TaskRepository;
import com.fenverex.timr.teamtracking.teamtracking.AsyncTeamTrackingActivity;
import com.fenverex.timr.teamtracking.teamtracking.DetailFragment;
import com.fenverex.timr.teamtracking.teamtracking.TeamDateTimeSelectDialogFragment;
import com.fenverex.timr.teamtracking.util.TimrUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Editor for one user's original project recording, the values the add screen sends for that
 * user. Save writes the original; each checked "for all" box copies its field to the originals of
 * all users listed in AddActivity. The twin of StopDetailFragment, on the original.
 */
public class AddDetailFragment extends DetailFragment {

    /**
     * Reloaded from storage on every onStart, including the return from the task search.
     */
    ProjectTimeRecordingStatusWithId projectTimeRecordingStatus;
    TimrApplication application;
    /**
     * Read from the edit-work-time option; it gates the date and time pickers and, with the
     * manual-break option, the break field.
     */
    boolean changeAllowed;

    Spinner projectTasks;
    CheckBox checkBoxBillable;
    EditText edtxtNotes;
    EditText edtxtBreak;

    /** With no start, the entry is now to now plus 30 minutes; with no end, start plus 30 minutes. */
    static void setDefaultTimes(RecordingInfo info) {
        if (info.getStartTime() == null) {
            info.setStartTime(new Date());
            info.setEndTime(new Date(info.getStartTime().getTime() + 30 * DateUtils.MINUTE_IN_MILLIS));
        } else if (info.getEndTime() == null) {
            info.setEndTime(new Date(info.getStartTime().getTime() + 30 * DateUtils.MINUTE_IN_MILLIS));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the same layout as the stop detail, so both screens share their view ids.
        return inflater.inflate(R.layout.team_project_stop_detail, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        application = (TimrApplication) getActivity().getApplication();
        projectTimeRecordingStatus = application.getLocalRepository().loadOriginalProjectTimeRecordingStatus(((AsyncTeamTrackingActivity) getActivity()).userId);
        // The defaults live only in memory until Save stores them.
        setDefaultTimes(projectTimeRecordingStatus.getInfo());
        changeAllowed = application.getOptions().isEditWorkTimeAllowed();
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing touched lets the next touch on the spinner open the task search again.
        touched = false;
        // A task picked in TaskSearchFragment comes back through the application, once.
        if (application.hasTaskInfo()) {
            // Runs after initViews has selected the original's task, so the picked task overrides
            // it.
            selectTask(application.getTaskId());
            checkBoxBillable.setChecked(application.isBillable());
            application.setTaskInfo(false);
        }
    }

    private void initViews() {
        View view = getView();
        // All six buttons route to onClick, which tells them apart by id.
        for (int id : new int[] {R.id.btn_save, R.id.btn_cancel, R.id.btn_start_date, R.id.btn_start_time, R.id.btn_end_date, R.id.btn_end_time}) {
            view.findViewById(id).setOnClickListener(this);
        }
        // Dates picked before the task search are kept, as in ProjectTimeRunningFragment.
        setStartDate(dateChanged ? startDate : projectTimeRecordingStatus.getInfo().getStartTime());
        setEndDate(dateChanged ? endDate : projectTimeRecordingStatus.getInfo().getEndTime());

        // The for-all billable box and the billable box are both clickable only when the
        // billable-changeable option is on.
        view.findViewById(R.id.checkbox_all_billable).setClickable(application.getOptions().isBillableChangeable());
        checkBoxBillable = (CheckBox) view.findViewById(R.id.checkbox_billable);
        checkBoxBillable.setChecked(projectTimeRecordingStatus.getInfo().isBillable());
        checkBoxBillable.setClickable(application.getOptions().isBillableChangeable());

        // Built before when the detail comes back from the task search.
        boolean built = edtxtNotes != null;
        edtxtNotes = (EditText) view.findViewById(R.id.edtxt_notes);
        edtxtNotes.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The counter shows characters left over the maximum. With a maximum of 200, 15
                // typed characters show 185/200; an empty field shows nothing.
                int maxLength = getActivity().getResources().getInteger(R.integer.max_length);
                ((TextView) getView().findViewById(R.id.txt_count)).setText(s.length() > 0 ? (maxLength - s.length()) + "/" + maxLength : "");
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The stored notes fill the field when it is first built; after the task search the notes
        // stay as the user left them, set again for the counter.
        edtxtNotes.setText(built ? edtxtNotes.getText().toString() : projectTimeRecordingStatus.getInfo().getDescription());
        edtxtBreak = (EditText) view.findViewById(R.id.edtxt_break);
        // The break field can be edited only when editing is allowed and manual breaks are on;
        // with manual breaks off, the for-all break box is hidden.
        edtxtBreak.setEnabled(changeAllowed && application.getOptions().isManualBreaksEnabled());
        view.findViewById(R.id.checkbox_break).setVisibility(application.getOptions().isManualBreaksEnabled() ? View.VISIBLE : View.GONE);
        // A break of 0 leaves the field empty; Save reads empty text back as 0.
        if (projectTimeRecordingStatus.getInfo().getBreakTime() > 0) {
            edtxtBreak.setText(String.valueOf(projectTimeRecordingStatus.getInfo().getBreakTime()));
        }

        projectTasks = (Spinner) view.findViewById(R.id.project_task);
        // Each task is a map: the LABEL entry is shown, and the ID entry is read on selection and
        // on Save.
        projectTasks.setAdapter(new SimpleAdapter(getActivity(), new TaskRepository(getActivity()).getTasks(),
                R.layout.spinner_item, new String[]{AdapterKeyConstants.LABEL}, new int[]{android.R.id.text1}));
        // The task is chosen in TaskSearchFragment; the spinner's own dropdown never opens.
        projectTasks.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // One gesture sends several touch events, and touched keeps them to a single
                // transaction. Returning true consumes every event, so the dropdown stays closed.
                if (!touched) {
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragment_container, new TaskSearchFragment());
                    transaction.addToBackStack(null);
                    transaction.commit();
                    touched = true;
                }
                return true;
            }
        });
        projectTasks.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selected row's text is replaced with the name getFullTaskName builds for the
                // selected id; view can be null, and then nothing is set.
                if (view != null) {
                    TextView textView = view instanceof TextView ? (TextView) view : (TextView) view.findViewById(android.R.id.text1);
                    textView.setText(TimrUtils.getFullTaskName((Long) ((Map<String, ?>) parent.getSelectedItem()).get(AdapterKeyConstants.ID),
                            application.getLocalRepository()));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        selectTask(projectTimeRecordingStatus.getInfo().getTaskId());
    }

    private void selectTask(long taskId) {
        // The task list is queried again on every call.
        List<Map<String, ?>> tasks = new TaskRepository(getActivity()).getTasks();
        for (int i = 0; i < tasks.size(); i++) {
            // The int taskId is boxed to Long for equals. If no task matches, the selection stays
            // as it was; if several match, the last one is selected.
            if (tasks.get(i).get(AdapterKeyConstants.ID).equals(taskId)) {
                projectTasks.setSelection(i);
            }
        }
    }

    private boolean checked(int id) {
        return ((CheckBox) getView().findViewById(id)).isChecked();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_start_date:
            case R.id.btn_start_time:
            case R.id.btn_end_date:
            case R.id.btn_end_time:
                // Picker ids: 1 = start date, 2 = start time, 3 = end date, 4 = end time.
                if (changeAllowed) {
                    // Maps the button to its picker constant; field < 3 means a start picker,
                    // which starts from startDate, and the end pickers start from endDate. Without
                    // changeAllowed, the buttons do nothing.
                    int field = view.getId() == R.id.btn_start_date ? TeamDateTimeSelectDialogFragment.DATE_START : view.getId() == R.id.btn_start_time ? TeamDateTimeSelectDialogFragment.TIME_START
                            : view.getId() == R.id.btn_end_date ? TeamDateTimeSelectDialogFragment.DATE_END : TeamDateTimeSelectDialogFragment.TIME_END;
                    TeamDateTimeSelectDialogFragment.newInstance(field, field < 3 ? startDate : endDate)
                            .show(getActivity().getSupportFragmentManager(), "picker");
                }
                break;
            case R.id.btn_save:
                if (dateChanged) {
                    projectTimeRecordingStatus.getInfo().setChanged(true);
                }
                // Needs a selected task: with an empty task list getSelectedItem returns null and
                // this line throws.
                projectTimeRecordingStatus.getInfo().setTaskId((Long) ((Map<String, ?>) projectTasks.getSelectedItem()).get(AdapterKeyConstants.ID));
                projectTimeRecordingStatus.getInfo().setStartTime(startDate);
                projectTimeRecordingStatus.getInfo().setEndTime(endDate);
                projectTimeRecordingStatus.getInfo().setDescription(edtxtNotes.getText().toString());
                projectTimeRecordingStatus.getInfo().setBillable(checkBoxBillable.isChecked());
                // Empty or non-numeric text gives a break of 0 minutes; "15" gives 15.
                int breakTime = 0;
                try {
                    breakTime = Integer.parseInt(edtxtBreak.getText().toString());
                } catch (NumberFormatException e) {
                }
                projectTimeRecordingStatus.getInfo().setBreakTime(breakTime);

                LocalRepository localRepository = application.getLocalRepository();
                // The original is saved first. Each for-all update below then gets the same
                // in-memory status, which now holds the saved values, and applies one field to
                // every user of the add selector.
                localRepository.updateOriginalProjectTimeRecordingInfo(projectTimeRecordingStatus, true);
                String users = ((AddActivity) getActivity()).getUserSelector();
                if (checked(R.id.checkbox_start_time)) {
                    localRepository.updateRecordingInfoStartTime(TimrAndroid.ProjectTimeRecordingStatus.CONTENT_URI, projectTimeRecordingStatus, users);
                }
                if (checked(R.id.checkbox_end_time)) {
                    localRepository.updateRecordingInfoEndTime(TimrAndroid.ProjectTimeRecordingStatus.CONTENT_URI, projectTimeRecordingStatus, users);
                }
                if (checked(R.id.checkbox_task)) {
                    // The task box also copies billable along with the task, whether or not the
                    // all-billable box is checked.
                    localRepository.updateProjectTimeRecordingInfoTask(projectTimeRecordingStatus, users);
                    localRepository.updateProjectTimeRecordingInfoBillable(TimrAndroid.ProjectTimeRecordingStatus.CONTENT_URI, projectTimeRecordingStatus, users);
                }
                if (checked(R.id.checkbox_notes)) {
                    localRepository.updateRecordingInfoDescription(TimrAndroid.ProjectTimeRecordingStatus.CONTENT_URI, projectTimeRecordingStatus, users);
                }
                if (checked(R.id.checkbox_all_billable)) {
                    localRepository.updateProjectTimeRecordingInfoBillable(TimrAndroid.ProjectTimeRecordingStatus.CONTENT_URI, projectTimeRecordingStatus, users);
                }
                if (checked(R.id.checkbox_break)) {
                    localRepository.updateRecordingInfoBreakTime(TimrAndroid.ProjectTimeRecordingStatus.CONTENT_URI, projectTimeRecordingStatus, users);
                }
                // Returns to the user list once all updates are written.
                getActivity().onBackPressed();
                break;
            case R.id.btn_cancel:
                getActivity().onBackPressed();
                break;
        }
    }

    @Override
    public void timeTick() {
        // The entry to add lies in the past: its times do not follow the clock.
    }
}
