/*
 * Shows the advanced settings screen and reports afterwards whether key connection settings were
 * changed. onCreate snapshots the host, enterprise, secure, team tracking and push values, and the
 * finish override compares them again and ORs the result into the static ADVANCED_CHANGED flag.
 * Click listeners open the shake-to-break configuration screen (finishing this one first) and
 * refresh notifications via TimrNotificationsController. A change listener warns when team
 * tracking is enabled while the application reports no multiple users.
 */
package com.fenverex.timr.teamtracking;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.view.MenuItem;
import com.fenverex.timr.teamtracking.notifications.TimrNotificationsController;

public class PreferencesActivityAdvanced extends TrackedSherlockPreferenceActivity {
    /**
     * Static, so it outlives this activity instance; this class only ever sets it to true and
     * never clears it.
     */
    public static boolean ADVANCED_CHANGED = false;
    private SharedPreferences sharedPreferences;
    /**
     * Snapshot fields filled in onCreate and compared in changed(); the defaults used there must
     * match those read in onCreate so a missing key counts as unchanged.
     */
    private String host;
    private boolean enterprice, secure, teamtracking, push;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        getSupportActionBar().setTitle(getString(R.string.preferences_title));
		addPreferencesFromResource(R.xml.preferences_advanced);
        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Snapshot is taken once per creation, so changes from this visit show up when finish
        // runs.
        host = sharedPreferences.getString(PreferencesActivity.PREF_HOST, "");
        enterprice = sharedPreferences.getBoolean(PreferencesActivity.PREF_ENTERPRISESETTING, false);
        secure = sharedPreferences.getBoolean(PreferencesActivity.PREF_SECURE, false);
        teamtracking = sharedPreferences.getBoolean(PreferencesActivity.PREF_TEAMTRACKING, false);
        push = sharedPreferences.getBoolean(PreferencesActivity.PREF_PUSH, false);
        findPreference(PreferencesActivity.PREF_SHAKE_TO_BREAK).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Reads the persisted value, so the config screen opens only while shake-to-break
                // is switched on.
                if (PreferencesActivityAdvanced.this.sharedPreferences.getBoolean(PreferencesActivity.PREF_SHAKE_TO_BREAK, false)) {
                    // Finishing first runs the finish override, so any settings change made on
                    // this screen is recorded before leaving.
                    PreferencesActivityAdvanced.this.finish();
                    PreferencesActivityAdvanced.this.startActivity(new Intent(PreferencesActivityAdvanced.this, ShakeToBreakConfigActivity.class));
                }
                return true;
            }
        });
        // Unlike the listener above, this one opens the config screen without checking any stored
        // value.
        findPreference("enableShakeToBreak").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                PreferencesActivityAdvanced.this.finish();
                PreferencesActivityAdvanced.this.startActivity(new Intent(PreferencesActivityAdvanced.this, ShakeToBreakConfigActivity.class));
                return true;
            }
        });
        
        findPreference(PreferencesActivity.PREF_NOTIFICATIONS).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// A new controller is built on each click and asked to bring notifications in line
				// with the current settings.
				TimrNotificationsController notificationsController = new TimrNotificationsController(PreferencesActivityAdvanced.this);
				notificationsController.update();
				return true;
			}
		});
        
        findPreference(PreferencesActivity.PREF_TEAMTRACKING).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The dialog is only a warning; returning true still accepts the new value.
				if((Boolean) newValue && !((TimrApplication)getApplicationContext()).hasMultipleUsers()) {
					showAlertNoTeamMembers();
				}
				return true;
			}
		});
    }

    private void showAlertNoTeamMembers() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.app_name));
        builder.setMessage(getString(R.string.message_teamtracking_no_teammembers));
        builder.setPositiveButton(android.R.string.ok, null);
	    builder.show();
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including Up, closes the screen through the finish override, which
        // records changes.
        finish();
        return false;
    }

    // Compares the current preferences with the values captured in onCreate
    private boolean changed() {
        return !sharedPreferences.getString(PreferencesActivity.PREF_HOST, "").equals(host)
                || sharedPreferences.getBoolean(PreferencesActivity.PREF_ENTERPRISESETTING, false) != enterprice
                || sharedPreferences.getBoolean(PreferencesActivity.PREF_SECURE, false) != secure
                || sharedPreferences.getBoolean(PreferencesActivity.PREF_TEAMTRACKING, false) != teamtracking
                || sharedPreferences.getBoolean(PreferencesActivity.PREF_PUSH, false) != push;
    }

    // A change of an earlier visit stays flagged until PreferencesActivity has handled it.
    @Override
    public void finish() {
        // OR keeps an earlier true: a host edit on one visit sets it, and a later visit with no
        // edits leaves it true.
        ADVANCED_CHANGED |= changed();
        super.finish();
    }
}
