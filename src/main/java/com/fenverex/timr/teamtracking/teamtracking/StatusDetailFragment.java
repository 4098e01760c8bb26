/*
 * Empty common base for the status add, running and start fragments; adds no behaviour.
 */
package com.fenverex.timr.teamtracking.teamtracking;

import com.actionbarsherlock.app.SherlockFragment;

public class StatusDetailFragment extends SherlockFragment {

}
