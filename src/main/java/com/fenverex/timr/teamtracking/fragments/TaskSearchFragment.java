/*
 * Lets the user pick a task from a list narrowed by a typed search term. All tasks are shown at
 * first, and each text change swaps in a new adapter built from the repository. A click on a row
 * stores that row's id and billable flag on the application object, then leaves the screen with a
 * back press. While attached, the fragment is registered on the application, and that reference is
 * cleared when a task is picked or the fragment detaches. The soft keyboard is opened once the
 * view exists and hidden again on pause.
 */
package com.fenverex.timr.teamtracking.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.TaskSearchActivity;
import com.fenverex.timr.teamtracking.TimrApplication;
import com.fenverex.timr.teamtracking.TimrHomeActivity;
import com.fenverex.timr.teamtracking.base.AdapterKeyConstants;
import com.fenverex.timr.teamtracking.baseclasses.RecordingActivity;
import com.fenverex.timr.teamtracking.repository.TaskRepository;
import com.fenverex.timr.teamtracking.teamtracking.AsyncTeamTrackingActivity;
import com.fenverex.timr.teamtracking.teamtracking.project.ProjectStatusActivity;

import java.util.Map;

public class TaskSearchFragment extends SherlockListFragment {

    /**
     * Created in onCreateView before the watcher is added, so every keystroke handled below has a
     * repository to query.
     */
    TaskRepository taskRepository;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.task_search, container, false);

        taskRepository = new TaskRepository(getActivity());

        // Get Widget Instances
        EditText searchTerm = (EditText) view.findViewById(R.id.txt_search_term);

        searchTerm.addTextChangedListener(new TextWatcher() {

            // Builds a new adapter on every change. Empty text gives the full list as one-line
            // label rows. Any other text gives filtered rows with the label and breadcrumbs on two
            // lines. For example, typing "ab" then deleting both characters ends back at the full
            // list. With text present but no activity, listAdapter stays null and the list is
            // emptied.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                SimpleAdapter listAdapter = null;
                if (s.length() < 1) {
                    listAdapter = new SimpleAdapter(getActivity(), taskRepository.getTasks(getActivity()), android.R.layout.simple_list_item_1,
                            new String[]{AdapterKeyConstants.LABEL}, new int[]{android.R.id.text1});
                } else if (getActivity() != null) {
                    listAdapter = new SimpleAdapter(getActivity(),
                            taskRepository.getFilteredTasks(s.toString(), getActivity()),
                            android.R.layout.simple_list_item_2,
                            new String[]{AdapterKeyConstants.LABEL, AdapterKeyConstants.BREADCRUMBS},
                            new int[]{android.R.id.text1, android.R.id.text2}
                    );
                }
                // The adapter is replaced, not filtered in place, so onListItemClick always reads
                // row maps from the most recent query.
                setListAdapter(listAdapter);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }

        });

        // Initial list containing all tasks
        SimpleAdapter listAdapter = new SimpleAdapter(getActivity(), taskRepository.getTasks(getActivity()), android.R.layout.simple_list_item_1,
                new String[]{AdapterKeyConstants.LABEL}, new int[]{android.R.id.text1});
        // Fills the list before any typing so the full task list is visible on entry.
        setListAdapter(listAdapter);

        return view;
    }

    @Override
    public void onViewCreated(View view,
                              Bundle savedInstanceState) {
        // Focus has to be on the field before showSoftInput, which opens the keyboard for the
        // focused view; SHOW_IMPLICIT lets the system decline the request.
        super.onViewCreated(view, savedInstanceState);

        EditText searchTerm = (EditText) view.findViewById(R.id.txt_search_term);
        searchTerm.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchTerm, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Registers this fragment with the application. The reference is cleared again once a task
        // is picked, or when the fragment leaves its activity without one (onDetach).
        TimrApplication application = (TimrApplication) getActivity().getApplication();
        // setHasOptionsMenu makes the host call onCreateOptionsMenu and onOptionsItemSelected on
        // this fragment.
        application.setSearchFragment(this);

        // Create Options Menu
        setHasOptionsMenu(true);
    }

    @Override
    public void onDetach() {
        ((TimrApplication) getActivity().getApplication()).setSearchFragment(null);
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Under these two hosts, every menu item, the home button included, just acts as back.
        // Other hosts get the default handling.
        if (getActivity() instanceof AsyncTeamTrackingActivity || getActivity() instanceof ProjectStatusActivity) {
            getActivity().onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (getActivity() instanceof RecordingActivity) {
            // Hides the first menu item only in recording hosts; the size check keeps getItem(0)
            // from running on an empty menu.
            if (menu.size() > 0) {
                MenuItem cogItem = menu.getItem(0);
                if (cogItem != null) {
                    cogItem.setVisible(false);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        EditText searchTerm = (EditText) getView().findViewById(R.id.txt_search_term);

        InputMethodManager mgr =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the search field's window token to close the keyboard opened in onViewCreated.
        mgr.hideSoftInputFromWindow(searchTerm.getWindowToken(),
                0);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Each row is a Map whose BOOKABLE, ID and BILLABLE values are boxed and are unboxed by
        // these casts. A non-bookable task is refused with a toast unless the host is
        // TaskSearchActivity or TimrHomeActivity, which accept any task.
        boolean bookable = (Boolean) ((Map<String, Object>) getListAdapter().getItem(position)).get(AdapterKeyConstants.BOOKABLE);
        if (!bookable && !(getActivity() instanceof TaskSearchActivity) && !(getActivity() instanceof TimrHomeActivity)) {
            Toast.makeText(getActivity(), getString(R.string.toast_not_bookable), Toast.LENGTH_LONG).show();
        } else {
            long taskId = (Long) ((Map<String, Object>) getListAdapter().getItem(position)).get(AdapterKeyConstants.ID);
            boolean billable = (Boolean) ((Map<String, Object>) getListAdapter().getItem(position)).get(AdapterKeyConstants.BILLABLE);

            // Id, billable flag and the task-info marker are written before onBackPressed leaves
            // this screen; the fragment reference is cleared last.
            TimrApplication application = (TimrApplication) getActivity().getApplication();
            application.setTaskId(taskId);
            application.setBillable(billable);
            application.setTaskInfo(true);
            getActivity().onBackPressed();
            application.setSearchFragment(null);
        }
    }
}
