/*
 * Builds adapter rows for project-time tasks held in the application's LocalRepository, as maps
 * keyed by AdapterKeyConstants. getTasks flattens the task tree depth-first, and addSubTasks
 * indents each subtask label by two spaces per level. getFilteredTasks returns a flat search
 * result that includes breadcrumbs, and getTaskById passes a single lookup straight through. Each
 * task row's toString yields its label, so views that render items through toString show the task
 * name.
 */
package com.fenverex.timr.teamtracking.repository;

import android.app.Activity;
import android.content.Context;

import com.fenverex.timr.teamtracking.TaskSearchActivity;
import com.fenverex.timr.teamtracking.TimrApplication;
import com.fenverex.timr.teamtracking.TimrHomeActivity;
import com.fenverex.timr.teamtracking.base.AdapterKeyConstants;
import com.fenverex.timr.teamtracking.json.model.Task;
import com.fenverex.timr.teamtracking.json.model.TaskWithBreadcrumbs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskRepository {

    /**
     * Resolved once in the constructor. The context must therefore be non-null, and its
     * application context must be a TimrApplication.
     */
    private LocalRepository localRepository;

    public TaskRepository(Context context) {
        assert context != null : "Parameter 'context' must not be null!";
        localRepository = ((TimrApplication) context.getApplicationContext()).getLocalRepository();
    }

    /**
     * Same as getTasks with no activity, so no placeholder row is added.
     */
    public List<Map<String, ?>> getTasks() {
        return getTasks(null);
    }

    public List<Map<String, ?>> getTasks(Activity act) {
        List<Map<String, ?>> result = new ArrayList<Map<String, ?>>();
        List<Task> assignedTasks = localRepository.loadProjectTimeTasks();
        // For the search and home screens, a placeholder row labelled "-----" with id -1 is placed
        // first and marked bookable and billable.
        if (act instanceof TaskSearchActivity || act instanceof TimrHomeActivity) {
            Map<String, Object> allTasks = new HashMap<String, Object>();
            allTasks.put(AdapterKeyConstants.LABEL, "-----");
            allTasks.put(AdapterKeyConstants.ID, -1L);
            allTasks.put(AdapterKeyConstants.BOOKABLE, true);
            allTasks.put(AdapterKeyConstants.BILLABLE, true);
            result.add(0, allTasks);
        }

        // With no stored tasks, the result becomes an immutable empty list, whatever activity was
        // passed.
        if (assignedTasks.isEmpty()) {
            result = Collections.<Map<String, ?>>emptyList();
        } else {
            for (Task task : assignedTasks) {
                // toString returns the label
                HashMap<String, Object> map = new HashMap<String, Object>() {
                    private static final long serialVersionUID = -7600683482007684481L;

                    @Override
                    public String toString() {
                        return (String) this.get(AdapterKeyConstants.LABEL);
                    }
                };

                map.put(AdapterKeyConstants.LABEL, task.getName());
                map.put(AdapterKeyConstants.ID, task.getId());
                map.put(AdapterKeyConstants.BILLABLE, task.isBillable());
                map.put(AdapterKeyConstants.BOOKABLE, task.isBookable());
                result.add(map);

                // The cast holds because, whenever this branch runs, result is the ArrayList
                // created above. Top-level labels carry no indent, so first-level subtasks start
                // with two spaces.
                addSubTasks((ArrayList<Map<String, ?>>) result, task, "  ");
            }
        }

        return result;
    }

    /**
     * Filtering by the query is delegated to LocalRepository together with the calling activity.
     * Each matching row also carries its breadcrumbs, and subtasks are not expanded here.
     */
    public List<Map<String, ?>> getFilteredTasks(String query, Activity act) {
        List<Map<String, ?>> result = new ArrayList<Map<String, ?>>();
        List<TaskWithBreadcrumbs> assignedTasks = localRepository.filterProjectTimeTasks(query, act);

        if (assignedTasks.isEmpty()) {
            result = Collections.<Map<String, ?>>emptyList();
        } else {
            for (TaskWithBreadcrumbs task : assignedTasks) {
                // toString returns the label
                HashMap<String, Object> map = new HashMap<String, Object>() {
                    private static final long serialVersionUID = -7600683482007684481L;

                    @Override
                    public String toString() {
                        return (String) this.get(AdapterKeyConstants.LABEL);
                    }
                };

                map.put(AdapterKeyConstants.LABEL, task.getName());
                map.put(AdapterKeyConstants.ID, task.getId());
                map.put(AdapterKeyConstants.BILLABLE, task.isBillable());
                map.put(AdapterKeyConstants.BOOKABLE, task.isBookable());
                map.put(AdapterKeyConstants.BREADCRUMBS, task.getTaskBreadcrumbs());
                result.add(map);
            }
        }

        return result;
    }

    /**
     * Walks the tree depth-first in pre-order: each subtask is appended right after its parent,
     * followed by its own subtasks with two more spaces. Example: a level of "  " under task "A",
     * whose subtask "B" holds "C", appends "  B" then "    C" after "A". Returns at once for a
     * null origin or one with no subtasks.
     */
    public void addSubTasks(ArrayList<Map<String, ?>> tasks, Task origin, String level) {
        if (origin == null || origin.getSubtasks() == null || origin.getSubtasks().isEmpty()) {
            return;
        }
        for (Task subtask : origin.getSubtasks()) {
            // toString returns the label
            HashMap<String, Object> map = new HashMap<String, Object>() {
                private static final long serialVersionUID = 3243444944266446490L;

                @Override
                public String toString() {
                    return (String) this.get(AdapterKeyConstants.LABEL);
                }
            };
            map.put(AdapterKeyConstants.LABEL, level + subtask.getName());
            map.put(AdapterKeyConstants.ID, subtask.getId());
            map.put(AdapterKeyConstants.BILLABLE, subtask.isBillable());
            map.put(AdapterKeyConstants.BOOKABLE, subtask.isBookable());
            tasks.add(map);

            addSubTasks(tasks, subtask, level + "  ");
        }
    }

    /**
     * Reads a single task by id directly from LocalRepository.
     */
    public Task getTaskById(long taskId) {
        return localRepository.loadProjectTimeTask(taskId);
    }

}
