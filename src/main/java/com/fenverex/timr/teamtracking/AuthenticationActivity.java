/*
 * Starts a data sync with the server when the device is online and, once the sync finishes, sends
 * the user to the home screen on success or to the preferences screen with the error message on
 * failure. When the device is offline it goes straight to StartActivity instead. The activity
 * registers as a listener with the shared AuthenticationUIUpdateController while resumed. On each
 * notification, and again on every resume, it reads the result from the same TimrSync object, so a
 * result that arrived while the activity was paused is still picked up.
 */
package com.fenverex.timr.teamtracking;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.fenverex.timr.teamtracking.receiver.AuthenticationUIUpdateController;
import com.fenverex.timr.teamtracking.receiver.AuthenticationUIUpdateListener;
import com.fenverex.timr.teamtracking.util.TimrUtils;

public class AuthenticationActivity extends SherlockFragmentActivity implements AuthenticationUIUpdateListener {

	public static final String UUID = "uuid";
	
	private TimrSync sync;
	/**
	 * Set when the user backs out, so that a failed result arriving afterwards does not open the
	 * preferences screen.
	 */
	private boolean backPressed;

   @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.authentication);
        
        getSupportActionBar().setTitle("");
 		
 		// In the offline branch sync stays null, which is what onResume checks before asking for a
 		// result.
 		if (TimrSync.isOnline(this)) {
 			sync =  new TimrSync();
 			Bundle extras = getIntent().getExtras();
 			// Without extras, or without the flag, a normal (non-full) sync is run.
 			boolean fullRefresh = false;
 			if (extras != null)
 				fullRefresh = extras.getBoolean("fullRefresh");
 			sync.sync(this, fullRefresh, TimrUtils.createDeviceInformation(this));
 		} else {
 			startActivity(new Intent(this, StartActivity.class));
 	        finish();
 		}
 		
    }
   
   @Override
   protected void onPause() {
   	super.onPause();
   	// The listener is registered only between onResume and onPause, so updates sent while paused
   	// never reach this activity; onResume looks for a result that came meanwhile.
   	AuthenticationUIUpdateController.instance().removeListener(this);
   }
   
   @Override
   protected void onResume() {
   	super.onResume();
   	AuthenticationUIUpdateController.instance().addListener(this);
   	// Null only on the offline path, where the activity is already finishing.
   	if (sync != null) {
   		authenticationUpdateUI();
   	}
   }
   
   @Override
	public void onBackPressed() {
		// The flag is set before finish and cancel, so any failed result handled after this point
		// skips the preferences screen.
		backPressed = true;
		finish();
		sync.cancel();
	}
   
   @Override
	public void authenticationUpdateUI() {
		// Does nothing until the sync reports ready; the next notification or resume checks again.
		if (sync.isReady()) {
			onTaskCompleted(sync.isSuccess(), sync.getMessage());
		}
	}
   
   public void onTaskCompleted(boolean success, String message) {
		if (success) {
			Intent intentHome = new Intent(AuthenticationActivity.this, TimrHomeActivity.class);
			// CLEAR_TOP together with NEW_TASK starts home on top of a cleared back stack rather
			// than stacking another copy.
			intentHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intentHome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intentHome);
		} else {
			if (!backPressed) {
				backPressed = false;
				Intent intentPreferences = new Intent(this, PreferencesActivity.class);
				intentPreferences.putExtra("failed", true);
				// show error message
				intentPreferences.putExtra("errorMessage", message);
				startActivity(intentPreferences);
			}
		}
		// Runs in both branches, so this screen never stays open once a result has been handled.
		finish();
	}

}
