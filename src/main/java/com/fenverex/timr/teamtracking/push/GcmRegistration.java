/*
 * Manages the Google Cloud Messaging registration id. The id is cached in a private
 * SharedPreferences file named after this class, together with the app versionCode it was obtained
 * under, and a flag records whether the timr server accepted it. registerInBackground reuses a
 * cached id that matches the current version; otherwise it fetches a new one on a background task,
 * stores it and posts it to the server through TimrJsonApi. A failed server post leaves the flag
 * false, so a later registerInBackground resends the stored id without a new GCM call. resetPushId
 * clears the cached id so the next run registers afresh.
 */
package com.fenverex.timr.teamtracking.push;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.fenverex.timr.teamtracking.TimrApplication;
import com.fenverex.timr.teamtracking.json.model.PushRegistrationInfo;
import com.fenverex.timr.teamtracking.json.service.TimrApi;
import com.fenverex.timr.teamtracking.json.service.TimrJsonApi;

import java.io.IOException;

public class GcmRegistration {

    static final String TAG = "timrandroidOffline - Push";

    private static final String PROPERTY_REG_ID = "registration_id";

    private static final String PROPERTY_APP_VERSION = "appVersion";

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Created lazily on the background task and reused by later registrations made through the
     * same instance.
     */
    GoogleCloudMessaging gcm;

    Context context;

    String SENDER_ID = "GCM_SENDER_ID_PLACEHOLDER";


    public GcmRegistration(Context context) {
        this.context = context;
    }


    /**
     * Returns the cached id, or an empty string when none is stored or the id was saved under
     * another versionCode; the empty string makes registerInBackground request a new one.
     */
    public String getRegistrationId() {

        final SharedPreferences prefs = getGCMPreferences();

        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.length() == 0) {
            Log.i(TAG, "Registration not found.");
            return "";
        }

        // Integer.MIN_VALUE as the default means an id stored without a version is treated as
        // stale.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion == currentVersion) {
            return registrationId;
        } else {
            Log.i(TAG, "App version changed.");
            return "";
        }
    }

    private SharedPreferences getGCMPreferences() {
        return context.getSharedPreferences(GcmRegistration.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Turns the checked lookup failure into an unchecked exception, so callers need no
            // handling.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public void registerInBackground() {

        String regId = getRegistrationId();


        if ("".equals(regId)) {
            // gcm.register does blocking network I/O, so it runs in doInBackground; the returned
            // string is empty on success and holds the error text otherwise.
            AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    String msg = "";
                    try {
                        if (gcm == null) {
                            gcm = GoogleCloudMessaging.getInstance(context);
                        }
                       String regId = gcm.register(SENDER_ID);
                        // Stored before the server call, so if that call fails the id is kept and
                        // the next registerInBackground takes the resend branch below.
                        storeRegistrationId(regId);
                        sendRegistrationIdToBackend(regId);
                    } catch (IOException ex) {
                        msg = "Error :" + ex.getMessage();
                        Log.w(TAG, msg, ex);
                    }
                    return msg;
                }

            };
            AsyncTaskInstrumentation.execute(task, new Void[0]);
        } else if (!isRegisteredOnTimrServer()) {
            // Runs on the calling thread, not on a background task.
            sendRegistrationIdToBackend(regId);
        }
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     */
    final void storeRegistrationId(String regId) {
        final SharedPreferences prefs = getGCMPreferences();
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    final void sendRegistrationIdToBackend(final String regId) {
    	final PushRegistrationInfo data = new PushRegistrationInfo(regId, context.getPackageName());
    	
    	final TimrApi api = new TimrJsonApi((TimrApplication)context.getApplicationContext());
    	
    	// Posts only when a push token is present; any exception from the API clears the
    	// registered flag so the id is resent later.
    	if(data.getPushToken() != null) {
    		try {
    			api.registerDeviceForPush(data);
                Log.d("SyncService", "registerDeviceForPush");

                this.setRegisteredOnTimrServer(true);
    		} catch(Exception e) {
                Log.d("SyncService", "push registration error: " + e.getMessage());
                this.setRegisteredOnTimrServer(false);
    		}
    	}
    }


    private static final String PROPERTY_REGISTERED_ON_TIMR_SERVER = "registered_on_timr_server";

    private boolean isRegisteredOnTimrServer() {
        // Defaults to true, so the resend in registerInBackground happens only after a failure has
        // been recorded.
        return getGCMPreferences().getBoolean(PROPERTY_REGISTERED_ON_TIMR_SERVER, true);
    }

    private void setRegisteredOnTimrServer(boolean registered) {
        getGCMPreferences().edit().putBoolean(PROPERTY_REGISTERED_ON_TIMR_SERVER, registered).commit();
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    public static boolean checkPlayServices(Activity activity) {
        // Returns false when Play Services is unusable. It shows the resolution dialog with
        // request code 9000 when the error is user-recoverable and finishes the activity
        // otherwise.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                activity.finish();
            }
            return false;
        }
        return true;
    }

    public void resetPushId() {
        final SharedPreferences prefs = getGCMPreferences();
        // Putting null removes the key, so getRegistrationId returns an empty string and the next
        // registerInBackground registers afresh.
        prefs.edit().putString(PROPERTY_REG_ID, null).commit();
    }

}
