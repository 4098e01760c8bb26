/*
 * Builds the team summary view from a layout and makes itself the click listener of both rows.
 * Each refresh reads three counts per recording kind from the local repository, and show formats
 * them into a text and an icon. A refresh runs on each resume and on each authentication update.
 * The fragment listens for those updates only between onResume and onPause.
 */
package com.fenverex.timr.teamtracking.teamtracking;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.TimrApplication;
import com.fenverex.timr.teamtracking.provider.TimrAndroid;
import com.fenverex.timr.teamtracking.receiver.AuthenticationUIUpdateController;
import com.fenverex.timr.teamtracking.receiver.AuthenticationUIUpdateListener;
import com.fenverex.timr.teamtracking.repository.LocalRepository;
import com.fenverex.timr.teamtracking.teamtracking.project.ProjectMenuActivity;
import com.fenverex.timr.teamtracking.teamtracking.work.WorkMenuActivity;

/**
 * The fragment of the home screen's Status tab while team tracking is on, the team counterpart of
 * {@link com.fenverex.timr.teamtracking.fragments.StatusFragment}: it shows how many team members
 * record work time and project time and opens the team menus. The tab creates it by class name,
 * so it keeps the public constructor without arguments.
 */
public class TeamStatusFragment extends SherlockFragment implements View.OnClickListener, AuthenticationUIUpdateListener {

	public TeamStatusFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.team_status_fragment, container, false);
		// Both rows share this listener; onClick tells them apart by view id.
		view.findViewById(R.id.work_time).setOnClickListener(this);
		view.findViewById(R.id.project_time).setOnClickListener(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The counts are read again on every resume because no updates arrive while the fragment
		// is paused. It then registers for updates.
		updateUI();
		AuthenticationUIUpdateController.instance().addListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Removing the listener here limits refreshes to the resumed fragment, which has an
		// activity and a view for updateUI and show to use.
		AuthenticationUIUpdateController.instance().removeListener(this);
	}

	@Override
	public void onClick(View view) {
		// Only the two rows wired in onCreateView reach this method, so any id other than
		// work_time is the project row.
		if (view.getId() == R.id.work_time) {
			startActivity(new Intent(getActivity(), WorkMenuActivity.class));
		} else {
			startActivity(new Intent(getActivity(), ProjectMenuActivity.class));
		}
	}

	@Override
	public void authenticationUpdateUI() {
		// Called by AuthenticationUIUpdateController while the fragment is registered; it re-reads
		// the counts.
		updateUI();
	}

	/** Counts the team's work copies: all, running and paused ones. */
	private void updateUI() {
		LocalRepository repository = ((TimrApplication) getActivity().getApplication()).getLocalRepository();
		// The arguments follow show's order (members, running, paused), so the pause selector
		// supplies the running count and the resume selector the paused count.
		show(R.id.txt_recorded_work_time, R.id.img_status_work_time,
				repository.countWorkTimeRecordingStatuses(TimrAndroid.RECORDING_STATUS_FOR_STATUS),
				repository.countWorkTimeRecordingStatuses(TimrAndroid.RECORDING_STATUS_FOR_PAUSE),
				repository.countWorkTimeRecordingStatuses(TimrAndroid.RECORDING_STATUS_FOR_RESUME));
		show(R.id.txt_recorded_project_time, R.id.img_status_project_time,
				repository.countProjectTimeRecordingStatuses(TimrAndroid.RECORDING_STATUS_FOR_STATUS),
				repository.countProjectTimeRecordingStatuses(TimrAndroid.RECORDING_STATUS_FOR_PAUSE),
				repository.countProjectTimeRecordingStatuses(TimrAndroid.RECORDING_STATUS_FOR_RESUME));
	}

	/**
	 * The summary receives running plus paused as the recording count, then members, then paused.
	 * For example, 5 members, 2 running and 1 paused give 3, 5 and 1. The icon is the recording
	 * one whenever anyone runs, else the pause one if anyone is paused. If neither, null clears
	 * the image.
	 */
	private void show(int text, int image, int members, int running, int paused) {
		((TextView) getView().findViewById(text)).setText(getString(R.string.team_status_summary, running + paused, members, paused));
		((ImageView) getView().findViewById(image)).setImageDrawable(running > 0 ? getResources().getDrawable(R.drawable.recording)
				: paused > 0 ? getResources().getDrawable(R.drawable.pause) : null);
	}
}
