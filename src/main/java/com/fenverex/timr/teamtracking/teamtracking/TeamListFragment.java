/*
 * Abstract multi-select list of users for a team action: subclasses supply the users and the
 * recording info text for each user, and this class builds the adapter, the footer with cancel,
 * and a select-all toggle in the menu. When btn_action is clicked and at least one row is checked,
 * the list is handed to the AsyncTeamTrackingActivity host, which then runs performOperation; with
 * none checked a toast is shown instead.
 */
package com.fenverex.timr.teamtracking.teamtracking;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.TimrApplication;
import com.fenverex.timr.teamtracking.json.model.User;
import com.fenverex.timr.teamtracking.repository.LocalRepository;

import java.util.List;

public abstract class TeamListFragment extends SherlockListFragment implements OnClickListener {

    protected LocalRepository localRepository;

    /** Can be used by subclasses for adding a default OnClickListener to the users. */
    protected OnClickListener userOnClickListener = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout must contain the list and a btn_cancel button; cancel finishes the activity
        // via onClick.
        View view = inflater.inflate(R.layout.list_with_footer, container, false);

        Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        localRepository = ((TimrApplication) getActivity().getApplication()).getLocalRepository();

        this.setHasOptionsMenu(true);

        ListView listView = getListView();
        listView.setItemsCanFocus(false);
        listView.setTextFilterEnabled(false);
        listView.setScrollContainer(true);
        // Multiple choice mode is what gives getCheckedItemPositions and setItemChecked below
        // their meaning.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        setListAdapter(createUserListAdapter());
    }

    @Override
    public void onResume() {
        // Rows are redrawn on each resume so the recording info text is generated again.
        super.onResume();
        ((BaseAdapter) getListView().getAdapter()).notifyDataSetChanged();
    }

    /**
     * The adapter's recording info text is delegated to generateRecordingInfoText, and
     * userOnClickListener is passed as it stands, null unless a subclass assigns it before
     * onActivityCreated runs.
     */
    protected UserListAdapter createUserListAdapter() {

        return new UserListAdapter(getActivity(), getUsers(), userOnClickListener) {
            @Override
            protected String getRecordingInfoText(long userId) {
                return TeamListFragment.this.generateRecordingInfoText(userId);
            }
        };
    }

    public void onClick(View viewClicked) {
        switch (viewClicked.getId()) {
            case R.id.btn_action:
                // At least one user needs to be selected:
                boolean minOneChecked = false;

                // The array can hold false entries for rows that were checked and later unchecked,
                // so each value is tested rather than just the size.
                SparseBooleanArray checked = getListView().getCheckedItemPositions();

                for (int i = 0; i < checked.size(); i++) {

                    if (checked.valueAt(i)) {
                        minOneChecked = true;
                        break;
                    }
                }
                if (minOneChecked) {
                    AsyncTeamTrackingActivity activity = (AsyncTeamTrackingActivity) getActivity();
                    // Assigned before performOperation so the activity's field already holds this
                    // list when the operation starts.
                    activity.listView = getListView();
                    activity.performOperation();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.no_users_selected), Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.btn_cancel:
                getActivity().finish();
                break;
            default:
                break;
        }
    }

    protected abstract List<User> getUsers();

    protected abstract String generateRecordingInfoText(long userId);

    /**
     * Tracks only the menu toggle, not rows checked by hand: after every row is checked manually,
     * the next press still checks all rows if the flag is false.
     */
    private boolean allSelected;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(0, 0, 0, getString(R.string.select_all))
                .setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
            default:
                // Any item other than Up lands here. Example with three rows and the flag false:
                // all three are checked, the flag becomes true and the title reads deselect_all;
                // the next press unchecks all three and restores select_all.
                ListView list = getListView();
                boolean selected = false;

                if (!allSelected) {
                    selected = true;
                }

                for (int i = 0; i < getListAdapter().getCount(); i++) {
                    list.setItemChecked(i, selected);
                }

                allSelected = !allSelected;

                if (allSelected) {
                    item.setTitle(getString(R.string.deselect_all));
                } else {
                    item.setTitle(getString(R.string.select_all));
                }
                break;
        }
        return true;
    }
}
