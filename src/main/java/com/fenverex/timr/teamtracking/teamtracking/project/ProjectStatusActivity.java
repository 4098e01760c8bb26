package com.fenverex.timr.teamtracking.teamtracking.project;

// TEMPORARY placeholder so that the core compiles; the team-tracking work replaces it.
public class ProjectStatusActivity extends android.support.v4.app.FragmentActivity {
}
