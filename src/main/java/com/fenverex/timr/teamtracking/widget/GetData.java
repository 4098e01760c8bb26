package com.fenverex.timr.teamtracking.widget;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.TimrApplication;
import com.fenverex.timr.teamtracking.TimrSync;
import com.fenverex.timr.teamtracking.json.model.AuthenticationException;
import com.fenverex.timr.teamtracking.json.model.AuthenticationResponse;
import com.fenverex.timr.teamtracking.json.model.DeviceInformation;
import com.fenverex.timr.teamtracking.json.service.TimrJsonApi;

/**
 * Thread that authenticates and syncs recording data for the widgets.
 */
public class GetData extends Thread {

    private Context context = null;
    private Widget widget = null;
    private TimrApplication application = null;
    private TimrJsonApi api = null;
    private AuthenticationResponse response = null;

    /**
     * Instantiates a new GetData thread.
     */
    public GetData(Context context) {
        super();
        this.context = context;
        widget = new Widget(context);
        // Throws ClassCastException unless the application context is a TimrApplication.
        application = (TimrApplication) context.getApplicationContext();
        api = new TimrJsonApi(application);
    }

    @Override
    public void run() {

        /* We have no network. Stop the loading state on all widgets. */
        if (!WidgetReceiver.isOnline(context)) {
            // Offline: loading is cleared and nothing is authenticated or synced.
            widget.setAllWidgetsState(false);
            /* If we have network - do something. */
        } else {
            /* Here we check that the widgets are not already loading. */
            if (!widget.areAllWidgetsLoading()) {
                /*
                 * Set loading state on all widgets.
                 */
                widget.setAllWidgetsState(true);

                // Name and platform are literals here, not the string resources
                // TimrUtils.createDeviceInformation reads.
                DeviceInformation info = new DeviceInformation();
                info.setName("timrandroid");
                info.setPlatform("Android");
                info.setCarrier(android.os.Build.BRAND);
                info.setDeviceName(android.os.Build.MODEL);
                info.setOsVersion(android.os.Build.VERSION.RELEASE);
                info.setVersion(getSoftwareVersion());

                try {
                    /*
                     * Only authenticate while authentication has not been
                     * disabled by an earlier failure.
                     */
                    if (!widget.getBoolean("authenticationDisabled")) {
                        response = api.authenticate(info);
                        if (response != null) {
                            TimrSync.syncRecordingData(response, context);
                        }
                    }
                    // Seq over, whether or not it authenticated. Stop loading.
                    widget.setAllWidgetsState(false);
                    /* Authentication failed. */
                } catch (AuthenticationException e) {
                    // Stored so following runs stop retrying with credentials the server rejected.
                    widget.putBoolean("authenticationDisabled", true);
                    widget.setAllErrorState(true);
                    widget.setErrorTextWorkTime(context.getString(R.string.authentication_err));
                    widget.setErrorTextBoth(context.getString(R.string.authentication_err));
                    widget.setErrorTextDriveLog(context.getString(R.string.authentication_err));
                    widget.setErrorTextProjectTime(context.getString(R.string.authentication_err));
                    // Loading is cleared last, after every widget has its error text.
                    widget.setAllWidgetsState(false);
                }
            }
        }
    }

    /**
     * Get software version.
     * @return the software version
     */
    private String getSoftwareVersion() {
        // "na" is returned when the package lookup fails.
        String version = "na";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException nnfe) {
        }
        return version;
    }
}
