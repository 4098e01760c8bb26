package com.fenverex.timr.teamtracking.repository;

import android.content.Context;

import com.fenverex.timr.teamtracking.TimrApplication;
import com.fenverex.timr.teamtracking.base.AdapterKeyConstants;
import com.fenverex.timr.teamtracking.json.model.ReportUser;
import com.fenverex.timr.teamtracking.json.model.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds list rows of report users from local storage.
 */
public class UserRepository {

    private final Context context;

    public UserRepository(Context context) {
        this.context = context;
    }

    /**
     * Each row holds the user's full name as the label and the user id, in the stored order.
     */
    public List<Map<String, ?>> getReportUsers() {
        List<Map<String, ?>> result = new ArrayList<Map<String, ?>>();

        TimrApplication application = (TimrApplication) context.getApplicationContext();
        LocalRepository localRepository = application.getLocalRepository();
        List<ReportUser> reportUsers = localRepository.loadReportUsers();

        // With no report users an immutable empty list is returned, so callers must not add to the
        // result.
        if (reportUsers.isEmpty()) {
            result = Collections.emptyList();
        } else {
            for (User user : reportUsers) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put(AdapterKeyConstants.LABEL, user.getFullname());
                map.put(AdapterKeyConstants.ID, user.getId());
                result.add(map);
            }
        }

        return result;
    }

}
