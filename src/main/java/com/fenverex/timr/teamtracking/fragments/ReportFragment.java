package com.fenverex.timr.teamtracking.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenverex.timr.teamtracking.DriveLogReportActivity;
import com.fenverex.timr.teamtracking.ProjectTimeReportActivity;
import com.fenverex.timr.teamtracking.R;

/**
 * The fragment of the home screen's Reports tab: it lists the two report forms and opens them.
 * The tab creates it by class name, so it keeps the public constructor without arguments.
 */
public class ReportFragment extends Fragment implements View.OnClickListener {

	public ReportFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.report_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getView().findViewById(R.id.project_time_report).setOnClickListener(this);
		getView().findViewById(R.id.drive_log_report).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.project_time_report:
				startActivity(new Intent(getActivity(), ProjectTimeReportActivity.class));
				break;
			case R.id.drive_log_report:
				startActivity(new Intent(getActivity(), DriveLogReportActivity.class));
				break;
			default:
				break;
		}
	}
}
