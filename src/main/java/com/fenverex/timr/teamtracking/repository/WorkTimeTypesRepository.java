package com.fenverex.timr.teamtracking.repository;

import android.content.Context;

import com.fenverex.timr.teamtracking.TimrApplication;
import com.fenverex.timr.teamtracking.base.AdapterKeyConstants;
import com.fenverex.timr.teamtracking.json.model.WorkTimeType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds list rows of work time types from local storage.
 */
public class WorkTimeTypesRepository {

    private final Context context;

    public WorkTimeTypesRepository(Context context) {
        this.context = context;
    }

    /**
     * Each row holds the type name as the label and its id, in the stored order.
     */
    public List<Map<String, ?>> getWorkingTimeTypes() {
        List<Map<String, ?>> result = new ArrayList<Map<String, ?>>();
        TimrApplication application = (TimrApplication) context.getApplicationContext();
        LocalRepository localRepository = application.getLocalRepository();
        List<WorkTimeType> workTimeTypes = localRepository.loadWorkTimeTypes();

        // With no work time types an immutable empty list is returned, so callers must not add to
        // the result.
        if (workTimeTypes.isEmpty()) {
            result = Collections.emptyList();
        } else {
            for (WorkTimeType workTimeType : workTimeTypes) {

                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put(AdapterKeyConstants.LABEL, workTimeType.getName());
                map.put(AdapterKeyConstants.ID, workTimeType.getId());
                result.add(map);
            }
        }

        return result;
    }

}
