/*
 * Holds the app-wide state shared by the activities: cached options, the current user,
 * team-tracking and task flags, the home activity and a search fragment, plus a LocalRepository
 * and a time-tick receiver that are both created once in onCreate. onCreate sets up crash
 * reporting and monitoring, default preferences and a listener that clears the stored uuid when
 * credentials change. Location updates are switched on and off by the home activity through
 * registerLocationUpdates and unregisterLocationUpdates, and getLocation then reads the last known
 * fixes. The status getters look up the user id kept by Widget and load that user's copies from
 * the repository.
 */
package com.fenverex.timr.teamtracking;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.crashlytics.android.Crashlytics;
import com.newrelic.agent.android.NewRelic;
import com.fenverex.timr.teamtracking.json.model.DriveLogRecordingStatusWithId;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingStatusWithId;
import com.fenverex.timr.teamtracking.json.model.TimrOptions;
import com.fenverex.timr.teamtracking.json.model.User;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingStatusWithId;
import com.fenverex.timr.teamtracking.receiver.TimeTickListener;
import com.fenverex.timr.teamtracking.receiver.TimeTickReceiver;
import com.fenverex.timr.teamtracking.repository.LocalRepository;
import com.fenverex.timr.teamtracking.util.TimeUtils;
import com.fenverex.timr.teamtracking.widget.Widget;

import io.fabric.sdk.android.Fabric;

/**
 * The {@link TimrApplication} encapsulates the global state of the app.
 */
public class TimrApplication extends Application {

    /**
     * Preference key name; not read by any code in this class.
     */
    private static final String VERSION_CODE = "appVersion";
    private boolean teamTrackingEnabled;
    private boolean billable;
    private Long taskId;
    private boolean taskInfo;
    private boolean isUpdate;
    private boolean hasMultipleUsers;
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly, so a
     * listener referenced nowhere else could be garbage-collected and stop receiving changes.
     */
    private OnSharedPreferenceChangeListener sharedPreferenceChangeListener;

    public boolean hasMultipleUsers() {
        return hasMultipleUsers;
    }

    public void setHasMultipleUsers(boolean hasMultipleUsers) {
        this.hasMultipleUsers = hasMultipleUsers;
    }

    public boolean isUpdate() {
        return isUpdate;
    }

    public void updateHandled() {
        isUpdate = false;
    }

    /**
     * Set by the add-task flow; TimrHomeActivity detaches it and clears this field when the
     * add-task tab is left.
     */
    private Fragment searchFragment;

    /**
     * Set only after a registration attempt that did not throw, so a failed request leaves it
     * false and onResume tries again.
     */
    private boolean locationServiceRegistered;
    private LocationManager locationManager;
    private TimrLocationListener locationListener;
    private TimeTickReceiver timeTickReceiver;
    private TimrOptions options;
    private TimrHomeActivity homeActivity;
    private User user;
    private LocalRepository localRepository;

    @Override
    public void onCreate() {
        super.onCreate();

        // Disable Connection Reuse for pre-Froyo devices
        disableConnectionReuseIfNecessary();

        registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

        // Initialize New Relic Agent
        NewRelic.withApplicationToken(getString(R.string.new_relic_api_key)).start(this);

        // Initialize Crashlytics
        Fabric.with(this, new Crashlytics.Builder().disabled(false).build());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Show user in Crashlytics dashboard
        Crashlytics.setUserIdentifier(prefs.getString(PreferencesActivity.PREF_IDENTIFIER, null));
        // Both values are read before the default preferences are applied below, so on a first
        // start they are null.
        Crashlytics.setUserName(prefs.getString(PreferencesActivity.PREF_USERNAME, null));

        // Register for time ticks
        timeTickReceiver = new TimeTickReceiver();
        registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        locationListener = new TimrLocationListener();

        // Must exist before any status, options or repository getter is called, as those all go
        // through it.
        localRepository = new LocalRepository(getApplicationContext());
        // Creating default preferences
        PreferenceManager.setDefaultValues(this, R.xml.preferences, true);
        // readAgain is true, so defaults from both XML files are applied to any key that has no
        // value yet, and existing user values are not overwritten.
        PreferenceManager.setDefaultValues(this, R.xml.preferences_advanced, true);

        // Set team tracking
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Read once at startup; later changes only take effect through setTeamTrackingEnabled.
        teamTrackingEnabled = sharedPref.getBoolean(PreferencesActivity.PREF_TEAMTRACKING, false);

        sharedPreferenceChangeListener = new OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Any change to identifier, username or password invalidates the stored uuid.
                if (PreferencesActivity.PREF_IDENTIFIER.equals(key) || PreferencesActivity.PREF_USERNAME.equals(key) || PreferencesActivity.PREF_PASSWORD.equals(key)) {
                    // Putting null removes the "uuid" entry; commit writes it synchronously before
                    // the callback returns.
                    sharedPreferences.edit().putString("uuid", null).commit();
                }
            }
        };

        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        unregisterReceiver(timeTickReceiver);
    }

    /**
     * True when all three credentials are stored but the team-tracking flag has never been
     * written.
     */
    private boolean justTeamTrackingMissing(SharedPreferences prefs) {
        return !prefs.contains(PreferencesActivity.PREF_TEAMTRACKING)
                && prefs.contains(PreferencesActivity.PREF_IDENTIFIER)
                && prefs.contains(PreferencesActivity.PREF_USERNAME)
                && prefs.contains(PreferencesActivity.PREF_PASSWORD);
    }

    /**
     * True only when none of the three credential keys exists at all; a key holding an empty
     * string still counts as set.
     */
    private boolean noPreferencesSet(SharedPreferences prefs) {
        return !prefs.contains(PreferencesActivity.PREF_IDENTIFIER)
                && !prefs.contains(PreferencesActivity.PREF_USERNAME)
                && !prefs.contains(PreferencesActivity.PREF_PASSWORD);
    }

    public void registerLocationUpdates() {
        try {
            // Defaults to true here, while getLocation defaults the same key to false, so an unset
            // preference registers updates but yields no location.
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PreferencesActivity.PREF_LOCATIONSERVICE, true)) {
                // Requests fixes every 1000 ms with a 0 m minimum distance; callbacks go to
                // TimrLocationListener, whose methods are empty, and getLocation reads the last
                // known fixes instead.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);
            }
            // Set even when the preference is off and nothing was requested, so the home activity
            // does not retry on every resume.
            locationServiceRegistered = true;
        } catch (Exception e) {
        }
    }

    public void unregisterLocationUpdates() {
        locationManager.removeUpdates(locationListener);
        locationServiceRegistered = false;
    }

    public boolean isLocationServiceRegistered() {
        return locationServiceRegistered;
    }

    public WorkTimeRecordingStatusWithId getWorkTimeStatus() {
        Widget widget = new Widget(this);
        // The user id comes from the Widget store under "userId"; the same lookup is used by the
        // two getters below and by getCurrentUser.
        return localRepository.loadWorkCopyWorkTimeRecordingStatus(widget.getLong("userId"));
    }

    public ProjectTimeRecordingStatusWithId getProjectTimeStatus() {
        Widget widget = new Widget(this);
        return localRepository.loadWorkCopyProjectTimeRecordingStatus(widget.getLong("userId"));
    }

    public DriveLogRecordingStatusWithId getDriveLogStatus() {
        Widget widget = new Widget(this);
        return localRepository.loadWorkCopyDriveLogRecordingStatus(widget.getLong("userId"));
    }

    public User getCurrentUser() {
        User returnUser;
        // Without a cached user, a fresh User carrying only the stored id is built on each call
        // and is not cached.
        if (user != null) {
            returnUser = user;
        } else {
            returnUser = new User();
            returnUser.setId(new Widget(this).getLong("userId"));
        }
        return returnUser;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public TimeTickReceiver getTimeTickReceiver() {
        return timeTickReceiver;
    }

    public void registerForTimeTick(TimeTickListener timeTickListener) {
        timeTickReceiver.addTimeTickReceiver(timeTickListener);
    }

    public void unregisterFromTimeTick(TimeTickListener timeTickListener) {
        timeTickReceiver.removeTimeTickReceiver(timeTickListener);
    }

    public TimrOptions getOptions() {
        // Without cached options the repository is read again on every call; the loaded value is
        // not stored back into the field.
        return options != null ? options : localRepository.loadTimrOptions();
    }

    public void setOptions(TimrOptions options) {
        this.options = options;
    }

    public Location getLocation() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        Location location = null;

        // GPS must be enabled even to use the network fallback; if either check fails the result
        // is null.
        if (sharedPref.getBoolean(PreferencesActivity.PREF_LOCATIONSERVICE, false) && isGPSEnabled()) {
            int locationTimeThresholdInMinutes = getResources().getInteger(R.integer.location_threshold_minutes);

            // try to get location from precise location service (gps)
            Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // A fix is used only if it is at most the threshold old: with a threshold of 5, a fix
            // 3 minutes old is taken, and one 7 minutes old falls through to the network provider.
            if (gpsLocation != null && TimeUtils.getDifferenceInMinutes(gpsLocation.getTime(), System.currentTimeMillis()) <= locationTimeThresholdInMinutes) {
                location = gpsLocation;
            }

            // try to get location from coarse location service (network)
            if (location == null) {
                // Tried only when there is no recent GPS fix; if both are missing or too old, null
                // is returned.
                Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (networkLocation != null && TimeUtils.getDifferenceInMinutes(networkLocation.getTime(), System.currentTimeMillis()) <= locationTimeThresholdInMinutes) {
                    location = networkLocation;
                }
            }
        }
        return location;
    }

    public boolean isGPSEnabled() {
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public boolean isTeamTrackingEnabled() {
        return teamTrackingEnabled;
    }

    public void setTeamTrackingEnabled(boolean teamTrackingEnabled) {
        this.teamTrackingEnabled = teamTrackingEnabled;
    }

    public boolean isBillable() {
        return billable;
    }

    public void setBillable(boolean billable) {
        this.billable = billable;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public boolean hasTaskInfo() {
        return taskInfo;
    }

    public void setTaskInfo(boolean taskInfo) {
        this.taskInfo = taskInfo;
    }

    public Fragment getSearchFragment() {
        return searchFragment;
    }

    public void setSearchFragment(Fragment searchFragment) {
        this.searchFragment = searchFragment;
    }

    public LocalRepository getLocalRepository() {
        return localRepository;
    }

    private class TimrLocationListener implements LocationListener {

        public void onLocationChanged(Location location) {
        }

        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        public void onProviderEnabled(String s) {
        }

        public void onProviderDisabled(String s) {
        }

    }

    /**
     * A network that is still connecting also counts as online; no active network gives false.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Disables HTTP keep-alive on devices before Froyo.
     */
    private void disableConnectionReuseIfNecessary() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    public TimrHomeActivity getHomeActivity() {
        return homeActivity;
    }

    public void setHomeActivity(TimrHomeActivity homeActivity) {
        this.homeActivity = homeActivity;
    }

    public boolean authenticationDataAvailable() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing key reads as "", so all three credentials must be stored and non-empty.
        return !"".equals(sharedPref.getString(PreferencesActivity.PREF_IDENTIFIER, "")) &&
                !"".equals(sharedPref.getString(PreferencesActivity.PREF_USERNAME, "")) &&
                !"".equals(sharedPref.getString(PreferencesActivity.PREF_PASSWORD, ""));
    }

}
