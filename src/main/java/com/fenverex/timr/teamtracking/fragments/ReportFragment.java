package com.fenverex.timr.teamtracking.fragments;

import android.support.v4.app.Fragment;

/**
 * The fragment of the home screen's Reports tab. The tab creates it by class name, so it keeps
 * the public constructor without arguments.
 */
public class ReportFragment extends Fragment {

	public ReportFragment() {
	}
}
