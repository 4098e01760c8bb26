/*
 * Helpers that build slash-separated task paths from stored tasks, convert an Android Location
 * into a Position, and fill a DeviceInformation from string resources, build constants and the
 * installed package version. getTaskBreadcrumbs builds on getFullTaskName, and
 * createDeviceInformation builds on getSoftwareVersion.
 */
package com.fenverex.timr.teamtracking.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.widget.EditText;

import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.json.model.DeviceInformation;
import com.fenverex.timr.teamtracking.json.model.Position;
import com.fenverex.timr.teamtracking.json.model.Task;
import com.fenverex.timr.teamtracking.repository.LocalRepository;

public class TimrUtils {

    /**
     * Walks up the parent ids by recursion, with a parent id of 0 marking a root, so task C under
     * B under A gives "A/B/C"; a task id that is not stored gives null.
     */
    public static String getFullTaskName(long taskId, LocalRepository localRepository) {
        Task task = localRepository.loadProjectTimeTask(taskId);
        if (task != null) {
            if (task.getParentTaskId() != 0) {
                return getFullTaskName(task.getParentTaskId(), localRepository) + "/" + task.getName();
            } else {
                return task.getName();
            }
        }
        return null;
    }

    public static String getTaskBreadcrumbs(long taskId, LocalRepository localRepository) {
        String fullTaskName = getFullTaskName(taskId, localRepository);
        // Keeps everything before the last '/', e.g. "A/B/C" gives "A/B"; a top-level task, or one
        // not stored, gives "".
        int index = fullTaskName != null ? fullTaskName.lastIndexOf('/') : -1;
        if (index >= 0) return fullTaskName.substring(0, index);
        return "";
    }

    public static Position locationToPosition(Location location) {
        Position position = new Position();
        // Latitude and longitude are narrowed from double to float, which drops precision.
        position.setLatitude((float) location.getLatitude());
        position.setLongitude((float) location.getLongitude());
        position.setHorizontalAccuracy(location.getAccuracy());
        // Location gives one accuracy value here, so the same figure is stored as both horizontal
        // and vertical accuracy.
        position.setVerticalAccuracy(location.getAccuracy());
        return position;
    }

    public static DeviceInformation createDeviceInformation(Context context) {
        DeviceInformation devInfo = new DeviceInformation();
        devInfo.setName(context.getResources().getString(R.string.dev_info_name));
        devInfo.setPlatform(context.getResources().getString(R.string.dev_info_platform));
        devInfo.setOsVersion(android.os.Build.VERSION.RELEASE);
        devInfo.setVersion(getSoftwareVersion(context));
        // The carrier field holds the device brand, not a network operator.
        devInfo.setCarrier(android.os.Build.BRAND);
        devInfo.setDeviceName(android.os.Build.MODEL);
        return devInfo;
    }

    public static String getSoftwareVersion(Context context) {
        // "na" is kept when the package lookup throws NameNotFoundException.
        String s = "na";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            s = pi.versionName;
        } catch (PackageManager.NameNotFoundException nnfe) {
        }
        return s;
    }

    public static boolean isTextEmpty (EditText textField) {
        // True only when there are no characters at all, so text made only of spaces counts as not
        // empty.
        return textField.getText().length() < 1;
    }
}
