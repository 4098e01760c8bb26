/*
 * Base for the project-time list screens; its users come from the local repository, filtered by
 * the hosting activity's selector, so the host must be an AsyncTeamTrackingActivity.
 */
package com.fenverex.timr.teamtracking.teamtracking.project;

import com.fenverex.timr.teamtracking.json.model.User;
import com.fenverex.timr.teamtracking.teamtracking.AsyncTeamTrackingActivity;
import com.fenverex.timr.teamtracking.teamtracking.TeamListFragment;

import java.util.List;

public abstract class ProjectListFragment extends TeamListFragment
{
    @Override
    protected List<User> getUsers()
    {
        return localRepository.loadProjectTimeRecordingStatus(((AsyncTeamTrackingActivity) getActivity()).getUserSelector(), null);
    }
}
