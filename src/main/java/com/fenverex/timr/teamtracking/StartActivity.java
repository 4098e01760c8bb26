/*
 * Decides where the app goes on launch, and otherwise shows a welcome screen with connect and
 * register buttons. onCreate checks these cases in order: no network shows the offline dialog, and
 * disabled GPS with location service on shows the GPS dialog. An unfinished setup wizard opens the
 * wizard, and push with stored credentials and a GCM registration opens the home screen. Stored
 * credentials alone open PIN entry; only otherwise does the welcome screen stay. The public
 * on...Click methods open system settings, skip the GPS check by relaunching with the reload extra
 * set to false, or close the screen.
 */
package com.fenverex.timr.teamtracking;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.fenverex.timr.teamtracking.analytics.AnalyticsConstants;
import com.fenverex.timr.teamtracking.baseclasses.TrackedSherlockFragmentActivity;
import com.fenverex.timr.teamtracking.fragments.TimrAlertDialogFragment;
import com.fenverex.timr.teamtracking.push.GcmRegistration;
import com.fenverex.timr.teamtracking.wizard.SetupWizardActivity;

/**
 * An {@link android.app.Activity} which contains 2 {@link android.widget.Button}s. The first redirects
 * to {@link com.fenverex.timr.teamtracking.PreferencesActivity} and the second one to the play store for
 * downloading the mobile app.
 */
public class StartActivity
		extends
			TrackedSherlockFragmentActivity
		implements
			View.OnClickListener {

    /** A {@link android.content.SharedPreferences} object for storing the AppConfig */
	SharedPreferences sp;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start_screen);

		findViewById(R.id.button_connect).setOnClickListener(this);
		findViewById(R.id.button_register).setOnClickListener(this);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(getString(R.string.welcome_to_timr));
		
		// onStart reads sp as well and relies on onCreate having set it.
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		
		final TimrApplication app = (TimrApplication) getApplication();

		if(!app.isOnline()){
			showTimrDialog(TimrAlertDialogFragment.DIALOG_MISSING_INTERNET_CONNECTION);
		} else if(!app.isGPSEnabled() && sp.getBoolean(PreferencesActivity.PREF_LOCATIONSERVICE, true) && getIntent().getBooleanExtra("reload", true)){
			showTimrDialog(TimrAlertDialogFragment.DIALOG_GPS_PROVIDER_DISABLED);
		} else {
			// check if setup wizard is completed
			if(!sp.getBoolean(SetupWizardActivity.WIZARD_COMPLETED, true)) {
				// A missing wizard flag counts as completed because the default is true, so the
				// wizard opens only when the flag was stored as false.
				startActivity(new Intent(this, SetupWizardActivity.class));
				finish();
			
			// check if push registration was successful, if yes forward to TimrHomeActivity
			} else if(sp.getBoolean(PreferencesActivity.PREF_PUSH, false) && app.authenticationDataAvailable() && !sp.getBoolean("syncFailed", false) && !"".equals(new GcmRegistration(this).getRegistrationId())){
				// Going straight home needs push enabled, stored credentials, no recorded sync
				// failure and a non-empty GCM registration id. If any of these is missing, control
				// falls through to the PIN screen or the welcome screen.
				Intent intent = new Intent(this, TimrHomeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
	
			// check if authentication data is available, if yes forward to AuthenticationActivity to enter PIN
			} else if(app.authenticationDataAvailable()){
				startActivity(new Intent(this, AuthenticationActivity.class));
				finish();
				
			// show start screen with registration button
			} else {
				Button connectButton = (Button) findViewById(R.id.button_connect);
				connectButton.setVisibility(View.VISIBLE);
				// check if push functionality is supported
				if(Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO){
					// check if google play services is available
					GcmRegistration.checkPlayServices(this);
					
				} else {
					// Push needs an API level above Froyo. Newer devices get a Play Services check
					// instead; older ones get this dialog saying push is not supported.
					new AlertDialog.Builder(this)
							.setMessage(R.string.dialog_message_push_not_supported)
							.setTitle(R.string.dialog_title_push_not_supported)
							.setNeutralButton(android.R.string.ok, null)
							.create().show();
				}
			}
		}
	}

	/**
	 * Tracks the start page in google analytics on first call.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// The flag stored in preferences means the welcome page view is tracked once, not on every
		// start.
		if (!sp.getBoolean("trackedStart", false)) {
			// Google Analytics
			EasyTracker.getTracker().trackPageView(AnalyticsConstants.WELCOME_VIEW_ACTIVITY);
			
			SharedPreferences.Editor ed = sp.edit(); 
			ed.putBoolean("trackedStart", true);
			ed.commit();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button_connect : {
                startActivity(new Intent(this, PreferencesActivity.class));
				break;
			}
			case R.id.button_register : {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.startscreen_link_to_timr_app_dialog_title).setMessage(R.string.startscreen_link_to_timr_app_dialog_text)
						.setPositiveButton(R.string.startscreen_link_to_timr_app_dialog_button_text, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								try {
									// The market URI opens the Play Store app; if no activity
									// handles it, the store web page opens instead.
									startActivity(new Intent(Intent.ACTION_VIEW, Uri
											.parse("market://details?id=com.fenverex.timr")));
								} catch (ActivityNotFoundException e) {
									startActivity(new Intent(Intent.ACTION_VIEW, Uri
											.parse("https://play.google.com/store/apps/details?id=com.fenverex.timr")));
								}
							}
						});
				builder.show();
				break;
			}
		}
	}

    /**
     * Shows the offline or the GPS dialog; both appear only from onCreate.
     */
    private void showTimrDialog(int dialogId) {
        DialogFragment newFragment = TimrAlertDialogFragment.newInstance(dialogId);
        newFragment.show(getSupportFragmentManager(), "dialog");
    }

    public void onShowSettingsClick() {
        // Below Honeycomb the wireless settings screen opens; from Honeycomb on, the general
        // settings screen opens.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
        } else {
            startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
        }
    }

    public void onShowGPSSettingsClick() {
        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    public void onIgnoreGPSClick() {
        final TimrApplication app = (TimrApplication) getApplication();
        // With stored credentials the home screen opens on top of this one. Otherwise this screen
        // is relaunched with reload false, so onCreate skips the GPS dialog, and this instance
        // finishes.
        if(app.authenticationDataAvailable()){
            startActivity(new Intent(this,  TimrHomeActivity.class));
        } else {
            Intent i = new Intent(this, StartActivity.class);
            i.putExtra("reload", false);
            startActivity(i);
            finish();
        }
    }

    public void onExitAppClick() {
        finish();
    }

    @Override
    public void onBackPressed(){
        final TimrApplication app = (TimrApplication) getApplicationContext();
        // finish TimrHomeActivity
        TimrHomeActivity timrHomeActivity = app.getHomeActivity();
        if (timrHomeActivity != null) {
            timrHomeActivity.finish();
        }
        // finish StartActivity
        super.onBackPressed();
    }
}
