/*
 * Detail editor for one user's original work time entry on the add screen. onStart loads the
 * original for the userId that AddFragment set on the activity, fills missing times and reads the
 * edit permission, then initViews fills the pickers, notes, break and type spinner. Save writes
 * every field to the original, runs a bulk repository update for each checked "for all" box, and
 * goes back to the list. Editing dates and break depends on changeAllowed, read in onStart before
 * the views are wired.
 */
package com.fenverex.timr.teamtracking.teamtracking.work;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.TimrApplication;
import com.fenverex.timr.teamtracking.base.AdapterKeyConstants;
import com.fenverex.timr.teamtracking.json.model.RecordingInfo;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingStatusWithId;
import com.fenverex.timr.teamtracking.provider.TimrAndroid;
import com.fenverex.timr.teamtracking.repository.LocalRepository;
import com.fenverex.timr.teamtracking.repository.WorkTimeTypesRepository;
import com.fenverex.timr.teamtracking.teamtracking.AsyncTeamTrackingActivity;
import com.fenverex.timr.teamtracking.teamtracking.DetailFragment;
import com.fenverex.timr.teamtracking.teamtracking.TeamDateTimeSelectDialogFragment;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Edits one user's original work time recording, the values the add screen sends for that user.
 * Save writes the original; each checked "for all" box copies its field to the originals of all
 * users listed in AddActivity. The twin of StopDetailFragment, on the original.
 */
public class AddDetailFragment extends DetailFragment {

	/**
	 * The original being edited. It is reloaded from the repository on each onStart.
	 */
	WorkTimeRecordingStatusWithId workTimeRecordingStatus;
	TimrApplication application;
	/**
	 * Taken from the options in onStart. It gates the date and time pickers and the break field.
	 */
	boolean changeAllowed;

	Spinner workTimeTypes;
	EditText edtxtBreak;
	EditText edtxtNotes;

	/** With no start, the entry is now to now plus 30 minutes; with no end, start plus 30 minutes. */
	static void setDefaultTimes(RecordingInfo info) {
		// When the start is missing, any stored end is replaced as well. For example, both times
		// missing at 14:10 gives 14:10 to 14:40, and a start of 08:00 with no end gives 08:00 to
		// 08:30.
		if (info.getStartTime() == null) {
			info.setStartTime(new Date());
			info.setEndTime(new Date(info.getStartTime().getTime() + 30 * DateUtils.MINUTE_IN_MILLIS));
		} else if (info.getEndTime() == null) {
			info.setEndTime(new Date(info.getStartTime().getTime() + 30 * DateUtils.MINUTE_IN_MILLIS));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only inflates the layout. The views are wired in onStart, once getView returns this
		// layout.
		return inflater.inflate(R.layout.team_work_stop_detail, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();
		application = (TimrApplication) getActivity().getApplication();
		// The userId is set on the activity by AddFragment's row listener before this fragment is
		// shown.
		workTimeRecordingStatus = application.getLocalRepository().loadOriginalWorkTimeRecordingStatus(((AsyncTeamTrackingActivity) getActivity()).userId);
		setDefaultTimes(workTimeRecordingStatus.getInfo());
		changeAllowed = application.getOptions().isEditWorkTimeAllowed();
		initViews();
	}

	private void initViews() {
		View view = getView();
		// Save, cancel and the four picker buttons all reach onClick below.
		for (int id : new int[] {R.id.btn_save, R.id.btn_cancel, R.id.btn_start_date, R.id.btn_start_time, R.id.btn_end_date, R.id.btn_end_time}) {
			view.findViewById(id).setOnClickListener(this);
		}
		setStartDate(workTimeRecordingStatus.getInfo().getStartTime());
		setEndDate(workTimeRecordingStatus.getInfo().getEndTime());

		edtxtNotes = (EditText) view.findViewById(R.id.edtxt_notes);
		edtxtNotes.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Shows the remaining characters out of max_length, for example "185/200" after 15
				// characters with a maximum of 200, and nothing when the field is empty.
				int maxLength = getActivity().getResources().getInteger(R.integer.max_length);
				((TextView) getView().findViewById(R.id.txt_count)).setText(s.length() > 0 ? (maxLength - s.length()) + "/" + maxLength : "");
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
		// The text is set after the watcher is added, so existing notes fill the counter
		// immediately.
		edtxtNotes.setText(workTimeRecordingStatus.getInfo().getDescription());

		edtxtBreak = (EditText) view.findViewById(R.id.edtxt_break);
		// Break is editable only when editing is allowed and manual breaks are on. Without manual
		// breaks, its "for all" box is hidden as well.
		edtxtBreak.setEnabled(changeAllowed && application.getOptions().isManualBreaksEnabled());
		view.findViewById(R.id.checkbox_break).setVisibility(application.getOptions().isManualBreaksEnabled() ? View.VISIBLE : View.GONE);
		// A break of zero or less leaves the field empty, and an empty field saves as 0.
		if (workTimeRecordingStatus.getInfo().getBreakTime() > 0) {
			edtxtBreak.setText(String.valueOf(workTimeRecordingStatus.getInfo().getBreakTime()));
		}

		workTimeTypes = (Spinner) view.findViewById(R.id.work_time_type);
		List<Map<String, ?>> types = new WorkTimeTypesRepository(getActivity()).getWorkingTimeTypes();
		workTimeTypes.setAdapter(new SimpleAdapter(getActivity(), types, R.layout.spinner_item,
				new String[] {AdapterKeyConstants.LABEL}, new int[] {android.R.id.text1}));
		// The type id is compared with equals. With no match, including a null id, the spinner
		// keeps its first item.
		for (int i = 0; i < types.size(); i++) {
			if (types.get(i).get(AdapterKeyConstants.ID).equals(workTimeRecordingStatus.getInfo().getWorkTimeTypeId())) {
				workTimeTypes.setSelection(i);
			}
		}
	}

	/**
	 * Reads whether the "for all" checkbox with the given id is ticked.
	 */
	private boolean checked(int id) {
		return ((CheckBox) getView().findViewById(id)).isChecked();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_start_date:
			case R.id.btn_start_time:
			case R.id.btn_end_date:
			case R.id.btn_end_time:
				// Picker ids: 1 = start date, 2 = start time, 3 = end date, 4 = end time.
				if (changeAllowed) {
					// DATE_START and TIME_START are 1 and 2, so field < 3 gives the picker
					// startDate, and the end fields get endDate.
					int field = v.getId() == R.id.btn_start_date ? TeamDateTimeSelectDialogFragment.DATE_START : v.getId() == R.id.btn_start_time ? TeamDateTimeSelectDialogFragment.TIME_START
							: v.getId() == R.id.btn_end_date ? TeamDateTimeSelectDialogFragment.DATE_END : TeamDateTimeSelectDialogFragment.TIME_END;
					TeamDateTimeSelectDialogFragment.newInstance(field, field < 3 ? startDate : endDate)
							.show(getActivity().getSupportFragmentManager(), "picker");
				}
				break;
			case R.id.btn_save:
				// The changed flag is only ever set here, never cleared, so a value already true
				// stays true.
				if (dateChanged) {
					workTimeRecordingStatus.getInfo().setChanged(true);
				}
				workTimeRecordingStatus.getInfo().setWorkTimeTypeId((Long) ((Map) workTimeTypes.getSelectedItem()).get(AdapterKeyConstants.ID));
				workTimeRecordingStatus.getInfo().setStartTime(startDate);
				workTimeRecordingStatus.getInfo().setEndTime(endDate);
				workTimeRecordingStatus.getInfo().setDescription(edtxtNotes.getText().toString());
				// Empty or non-numeric input ("" or "abc") saves a break of 0.
				int breakTime = 0;
				try {
					breakTime = Integer.parseInt(edtxtBreak.getText().toString());
				} catch (NumberFormatException nfe) {
					// breakTime stays at 0
				}
				workTimeRecordingStatus.getInfo().setBreakTime(breakTime);

				LocalRepository localRepository = application.getLocalRepository();
				// The original is written first. The bulk updates below take their values from
				// this same filled-in status.
				localRepository.updateOriginalWorkTimeRecordingInfo(workTimeRecordingStatus, true);
				// Each checked field is copied to every row of the add selector, the edited user
				// included.
				String users = ((AddActivity) getActivity()).getUserSelector();
				if (checked(R.id.checkbox_start_time)) {
					localRepository.updateRecordingInfoStartTime(TimrAndroid.WorkTimeRecordingStatus.CONTENT_URI, workTimeRecordingStatus, users);
				}
				if (checked(R.id.checkbox_end_time)) {
					localRepository.updateRecordingInfoEndTime(TimrAndroid.WorkTimeRecordingStatus.CONTENT_URI, workTimeRecordingStatus, users);
				}
				if (checked(R.id.checkbox_type)) {
					localRepository.updateWorkTimeRecordingWorkTimeType(TimrAndroid.WorkTimeRecordingStatus.CONTENT_URI, workTimeRecordingStatus, users);
				}
				if (checked(R.id.checkbox_notes)) {
					localRepository.updateRecordingInfoDescription(TimrAndroid.WorkTimeRecordingStatus.CONTENT_URI, workTimeRecordingStatus, users);
				}
				if (checked(R.id.checkbox_break)) {
					localRepository.updateRecordingInfoBreakTime(TimrAndroid.WorkTimeRecordingStatus.CONTENT_URI, workTimeRecordingStatus, users);
				}
				// Returns to the list through the back stack entry that AddFragment pushed.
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
