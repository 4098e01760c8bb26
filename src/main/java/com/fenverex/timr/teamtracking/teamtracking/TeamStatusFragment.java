package com.fenverex.timr.teamtracking.teamtracking;

import android.support.v4.app.Fragment;

/**
 * The fragment of the home screen's Status tab while team tracking is on, the team counterpart of
 * {@link com.fenverex.timr.teamtracking.fragments.StatusFragment}. The tab creates it by class
 * name, so it keeps the public constructor without arguments.
 */
public class TeamStatusFragment extends Fragment {

	public TeamStatusFragment() {
	}
}
