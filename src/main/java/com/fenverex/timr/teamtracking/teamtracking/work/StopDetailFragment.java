/*
 * Lets a user edit the locally stored working copy of a work time recording before it is stopped.
 * onStart loads that copy for the user id held by the host activity, and initViews fills the date,
 * break, notes and work time type widgets from it. On save the edited values are written back into
 * the copy, which is stored again. Each field whose checkbox is ticked is then also written to the
 * recording status rows of the users picked by the activity's user selector. Between saves,
 * timeTick keeps the end date at the current time until a date is changed, and grows the break
 * while the recording is paused.
 */
package com.fenverex.timr.teamtracking.teamtracking.work;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.TimrApplication;
import com.fenverex.timr.teamtracking.base.AdapterKeyConstants;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingInfo;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingStatusWithId;
import com.fenverex.timr.teamtracking.provider.TimrAndroid;
import com.fenverex.timr.teamtracking.repository.LocalRepository;
import com.fenverex.timr.teamtracking.repository.WorkTimeTypesRepository;
import com.fenverex.timr.teamtracking.teamtracking.AsyncTeamTrackingActivity;
import com.fenverex.timr.teamtracking.teamtracking.DetailFragment;
import com.fenverex.timr.teamtracking.teamtracking.TeamDateTimeSelectDialogFragment;
import com.fenverex.timr.teamtracking.util.TimeUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class StopDetailFragment extends DetailFragment {
	/**
	 * Working copy loaded in onStart; save edits its info in place before handing it to the
	 * repository.
	 */
	WorkTimeRecordingStatusWithId workTimeRecordingStatus;

	TimrApplication application;
	AsyncTeamTrackingActivity activity;

	/**
	 * Read from the options in onStart; when false the four date and time buttons ignore clicks
	 * and the break field stays disabled.
	 */
	boolean changeAllowed;

	Spinner workTimeTypes;
	CheckBox checkBoxWorkTimeType;
	CheckBox checkBoxStartTime;
	CheckBox checkBoxEndTime;
	CheckBox checkBoxNotes;
	CheckBox checkBoxBreak;

	EditText edtxtBreak;
	EditText edtxtNotes;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.team_work_stop_detail, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();
		// initViews calls getView, so this setup relies on the view from onCreateView already
		// existing, which it does by onStart.
		activity = (AsyncTeamTrackingActivity) getActivity();
		application = (TimrApplication) getActivity().getApplication();

		Long userId = activity.userId;
		LocalRepository localRepository = application.getLocalRepository();
		workTimeRecordingStatus = localRepository.loadWorkCopyWorkTimeRecordingStatus(userId);
		changeAllowed = application.getOptions().isEditWorkTimeAllowed();
		initViews();
	}

	private void initViews() {
		View view = getView();
		view.findViewById(R.id.btn_save).setOnClickListener(this);
		view.findViewById(R.id.btn_cancel).setOnClickListener(this);

		// A recording already marked changed keeps its stored end time; otherwise the end time
		// starts at the current moment and timeTick keeps moving it.
		setStartDate(workTimeRecordingStatus.getInfo().getStartTime());
		if (workTimeRecordingStatus.getInfo().isChanged()) // setting old date.
		{
			setEndDate(workTimeRecordingStatus.getInfo().getEndTime());
		} else {
			setEndDate(new Date()); // setting current date if no updated happened.
		}

		//dates selection (1 = start date, 2 = start time, 3 = end date, 4 = end time)
		view.findViewById(R.id.btn_start_date).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each picker button opens the dialog seeded with the date it edits (start or
				// end), and only when editing is allowed.
				if (changeAllowed)
					showPickerDialog(TeamDateTimeSelectDialogFragment.DATE_START, startDate);
			}
		});

		view.findViewById(R.id.btn_start_time).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (changeAllowed)
					showPickerDialog(TeamDateTimeSelectDialogFragment.TIME_START, startDate);
			}
		});

		view.findViewById(R.id.btn_end_date).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (changeAllowed)
					showPickerDialog(TeamDateTimeSelectDialogFragment.DATE_END, endDate);
			}
		});
		view.findViewById(R.id.btn_end_time).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (changeAllowed)
					showPickerDialog(TeamDateTimeSelectDialogFragment.TIME_END, endDate);
			}
		});

		checkBoxWorkTimeType = (CheckBox) view.findViewById(R.id.checkbox_type);
		checkBoxStartTime = (CheckBox) view.findViewById(R.id.checkbox_start_time);
		checkBoxEndTime = (CheckBox) view.findViewById(R.id.checkbox_end_time);
		checkBoxNotes = (CheckBox) view.findViewById(R.id.checkbox_notes);
		checkBoxBreak = (CheckBox) view.findViewById(R.id.checkbox_break);

		edtxtNotes = (EditText) view.findViewById(R.id.edtxt_notes);
		edtxtNotes.addTextChangedListener(new TextWatcher() {

			// Shows the characters left out of the max_length resource, e.g. with a limit of 200
			// and 15 typed it shows "185/200"; an empty field clears the counter.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				TextView txtCounter = (TextView) getView().findViewById(R.id.txt_count);
				int maxLength = getActivity().getResources().getInteger(R.integer.max_length);
				if (s.length() > 0) {
					txtCounter.setText((maxLength - s.length()) + "/" + maxLength);
				} else {
					txtCounter.setText("");
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
		// Set after the watcher is attached, so an existing description also fills the counter.
		edtxtNotes.setText(workTimeRecordingStatus.getInfo().getDescription());

		edtxtBreak = (EditText) view.findViewById(R.id.edtxt_break);
		// The break field needs both edit permission and manual breaks; the break checkbox is
		// hidden entirely when manual breaks are off.
		edtxtBreak.setEnabled(changeAllowed && application.getOptions().isManualBreaksEnabled());

		checkBoxBreak.setVisibility(application.getOptions().isManualBreaksEnabled() ? View.VISIBLE : View.GONE);

		int breakTime = workTimeRecordingStatus.getInfo().getBreakTime();
		// While paused, the shown break adds the whole minutes since pausedAt to the stored break,
		// e.g. 10 stored and paused 5 minutes ago shows 15. A total of 0 leaves the field blank.
		if(workTimeRecordingStatus.isPaused()) {
			breakTime += TimeUtils.getDifferenceInMinutes(
					workTimeRecordingStatus.getInfo().getPausedAt().getTime(),
					System.currentTimeMillis());
			if (breakTime > 0) {
				edtxtBreak.setText(String.valueOf(breakTime));
			}
		} else {
			if (breakTime > 0) {
				edtxtBreak.setText(String.valueOf(breakTime));
			}
		}

		workTimeTypes = (Spinner) view.findViewById(R.id.work_time_type);
		
		String from[] = { AdapterKeyConstants.LABEL };
		int[] to = {android.R.id.text1};
		// Each entry is a map; the LABEL value is shown in text1 of the spinner row.
		SimpleAdapter adapter = new SimpleAdapter(getActivity(),new WorkTimeTypesRepository(getActivity()).getWorkingTimeTypes(), R.layout.spinner_item, from, to);
		
		workTimeTypes.setAdapter(adapter);
		initWorkItemTypeWidget(workTimeRecordingStatus.getInfo());
		
		}
	

	private void initWorkItemTypeWidget(WorkTimeRecordingInfo workTimeRecordingInfo) {
		if (workTimeRecordingInfo != null) {
			// Preselects the spinner entry whose ID matches the recorded work time type id.
			workTimeTypes.setSelection(getSelectedPosition(Long.valueOf(workTimeRecordingInfo.getWorkTimeTypeId())));
		}
	}

	/**
	 * Reloads the same type list the adapter uses and returns the index of the first entry with a
	 * label whose ID equals the given id. Entries without a label are still counted, so the index
	 * stays aligned with the adapter; returns -1 when nothing matches.
	 */
	private int getSelectedPosition(Long activeWorkTimeTypeId) {
		List<Map<String, ?>> workItemTypes = new WorkTimeTypesRepository(getActivity()).getWorkingTimeTypes();
		int i = 0;
		for (Map<String, ?> workItemType : workItemTypes) {
			if (workItemType.get(AdapterKeyConstants.LABEL) != null) {
				if (workItemType.get(AdapterKeyConstants.ID).equals(activeWorkTimeTypeId)) {
					return i;
				}
			}
			i++;
		}
		return -1;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_save:
			// Marking the info as changed makes initViews show the stored end time next time
			// instead of the current time.
			if (dateChanged) {
				workTimeRecordingStatus.getInfo().setChanged(true);
			}

			// The ID of the selected map entry is cast to Long.
			Long workTimeTypeId = (Long)((Map)workTimeTypes.getItemAtPosition(workTimeTypes.getSelectedItemPosition())).get(AdapterKeyConstants.ID);
			workTimeRecordingStatus.getInfo().setWorkTimeTypeId(workTimeTypeId);
			workTimeRecordingStatus.getInfo().setStartTime(startDate);
			workTimeRecordingStatus.getInfo().setEndTime(endDate);
			workTimeRecordingStatus.getInfo().setDescription(edtxtNotes.getText().toString());

			// An empty or non-numeric break field saves a break of 0.
			int breakTime = 0;
			try {
				breakTime = Integer.parseInt(edtxtBreak.getText().toString());
			} catch (NumberFormatException nfe) {
				// breakTime stays at 0
			}
			workTimeRecordingStatus.getInfo().setBreakTime(breakTime);

			LocalRepository localRepository = application.getLocalRepository();
			// The working copy is always stored; the checkbox branches below additionally push
			// single fields to the status rows of the users chosen by the StopActivity's user
			// selector.
			localRepository.updateWorkCopyWorkTimeRecordingInfo(workTimeRecordingStatus);
			// updates only if checkboxes were checked
			if (checkBoxStartTime.isChecked()) {
				localRepository.updateRecordingInfoStartTime(TimrAndroid.WorkTimeRecordingStatus.CONTENT_URI,
						workTimeRecordingStatus, ((StopActivity) getActivity()).getUserSelector());
			}
			if (checkBoxEndTime.isChecked()) {
				localRepository.updateRecordingInfoEndTime(TimrAndroid.WorkTimeRecordingStatus.CONTENT_URI,
						workTimeRecordingStatus, ((StopActivity) getActivity()).getUserSelector());
			}
			if (checkBoxWorkTimeType.isChecked()) {
				localRepository.updateWorkTimeRecordingWorkTimeType(TimrAndroid.WorkTimeRecordingStatus.CONTENT_URI,
						workTimeRecordingStatus, ((StopActivity) getActivity()).getUserSelector());
			}
			if (checkBoxNotes.isChecked()) {
				localRepository.updateRecordingInfoDescription(TimrAndroid.WorkTimeRecordingStatus.CONTENT_URI,
						workTimeRecordingStatus, ((StopActivity) getActivity()).getUserSelector());
			}
			if (checkBoxBreak.isChecked()) {
				localRepository.updateRecordingInfoBreakTime(TimrAndroid.WorkTimeRecordingStatus.CONTENT_URI,
						workTimeRecordingStatus, ((StopActivity) getActivity()).getUserSelector());
			}
			
			// Returns to the previous screen after saving, which pops this fragment when it was
			// added to the back stack.
			getActivity().onBackPressed();
			break;

		case R.id.btn_cancel:
			getActivity().onBackPressed();
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every options item, including the home button, acts as back and is reported as handled.
		getActivity().onBackPressed();
		return true;
	}

	/**
	 * Shows date selection dialog.
	 * @param field Type of the dialog.
	 */
	public void showPickerDialog(int field, Date dt) {
		// The field constant tells the dialog whether to edit the start or end date or time.
		DialogFragment newFragment = TeamDateTimeSelectDialogFragment.newInstance(field, dt);
		newFragment.show(getActivity().getSupportFragmentManager(), "picker");
	}

	@Override
	public void timeTick() {
		// The end date follows the clock only while no date has been changed by the user.
		if (!dateChanged) {
			setEndDate(new Date());
		}
		if(workTimeRecordingStatus.isPaused()) {
			int breakTime = 0;
			try {
				// Recomputes the break from pausedAt on each tick and adds the stored break, e.g.
				// 3 minutes paused plus 10 stored shows 13. When the recording is not paused, the
				// field is left as it is.
				breakTime = TimeUtils.getDifferenceInMinutes(
						workTimeRecordingStatus.getInfo().getPausedAt().getTime(),
						System.currentTimeMillis());
			} catch (NumberFormatException nfe) {
				// breakTime stays at 0
			}
			breakTime += workTimeRecordingStatus.getInfo().getBreakTime();
			if (breakTime > 0) {
				edtxtBreak.setText(String.valueOf(breakTime));
			}
		}
	}

}
