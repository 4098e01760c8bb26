/*
 * Status list fragment that finishes the host activity for every menu item, Up included, and
 * reports the item as handled.
 */
package com.fenverex.timr.teamtracking.teamtracking;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.MenuItem;

public class StatusFragment extends SherlockListFragment {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        getActivity().finish();
        return true;
    }

}
