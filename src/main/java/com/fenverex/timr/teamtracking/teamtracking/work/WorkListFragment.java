/*
 * Gives the work time team lists their users by asking the local repository for recording statuses
 * filtered by the host activity's user selector.
 */
package com.fenverex.timr.teamtracking.teamtracking.work;

import com.fenverex.timr.teamtracking.json.model.User;
import com.fenverex.timr.teamtracking.teamtracking.AsyncTeamTrackingActivity;
import com.fenverex.timr.teamtracking.teamtracking.TeamListFragment;

import java.util.List;

public abstract class WorkListFragment extends TeamListFragment {

	@Override
	protected List<User> getUsers() {
		return localRepository.loadWorkTimeRecordingStatus(((AsyncTeamTrackingActivity) getActivity()).getUserSelector(), null);
	}
}
