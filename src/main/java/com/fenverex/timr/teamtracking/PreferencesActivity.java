/*
 * Shows the settings screen and decides what happens when the user leaves it. onCreate snapshots
 * the stored identifier, username, password and host, plus the enterprise and secure flags. finish
 * compares the current preferences with that snapshot through changed; if they differ or the
 * screen was opened after a failed login, it starts AuthenticationActivity, unless the screen was
 * opened from the widget. Leaving is blocked with a toast while only some of the three credentials
 * are filled, and with all three empty the start screen opens instead. When opened from the
 * widget, finish also broadcasts a reload to WidgetReceiver.
 */
package com.fenverex.timr.teamtracking;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.fenverex.timr.teamtracking.analytics.AnalyticsConstants;
import com.fenverex.timr.teamtracking.widget.WidgetReceiver;

public class PreferencesActivity extends TrackedSherlockPreferenceActivity {

  private SharedPreferences sharedPreferences;

  /**
   * Dialog id passed to showDialog when the intent marks a failed login.
   */
  public static final int DIALOG_AUTHENTICATION_FAILED = 0;

  /**
   * Error text from the intent; onCreateDialog picks the dialog variant by comparing it with
   * string resources.
   */
  private String errorMessage;

  public static final String PREF_IDENTIFIER = "identifier";

  public static final String PREF_USERNAME = "username";

  public static final String PREF_PASSWORD = "password";

  public static final String PREF_NOTIFICATIONS = "notifications";

  public static final String PREF_PUSH = "push";

  public static final String PREF_LOCATIONSERVICE = "locationService";

  public static final String PREF_SHAKE_TO_BREAK = "shakeToBreak";

  public static final String PREF_AUTOFILLROUTE = "autofillRoute";

  public static final String PREF_ENTERPRISESETTING = "useEnterpriseSettings";

  public static final String PREF_SECURE = "secure";

  public static final String PREF_HOST = "host";

  public static final String PREF_TEAMTRACKING = "teamtracking";

  /**
   * Set from the intent's "failed" extra; when true, changed always returns true.
   */
  private boolean failed;

  private static final int MENU_SAVE = 0;

  /**
   * Stored values at the time the screen opened; changed compares the current preferences against
   * these snapshot fields.
   */
  private String identifier;

  private String user;

  private String password;

  private String host;

  private boolean checkedEnterprise;

  private boolean checkedSecure;

  /**
   * Set when the screen is opened from the widget; it suppresses re-authentication in finish and
   * triggers the widget reload broadcast.
   */
  private boolean fromWidget;

  @SuppressWarnings("deprecation")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);

    this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PreferencesActivity.this);

    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      // Missing extras leave both flags false.
      this.fromWidget = extras.getBoolean("FROM_WIDGET");
      this.failed = extras.getBoolean("failed");
    }

    this.identifier = this.sharedPreferences.getString(PREF_IDENTIFIER, null);
    this.user = this.sharedPreferences.getString(PREF_USERNAME, null);
    this.password = this.sharedPreferences.getString(PREF_PASSWORD, null);
    this.host = this.sharedPreferences.getString(PREF_HOST, null);

    this.checkedEnterprise = this.sharedPreferences.getBoolean(PREF_ENTERPRISESETTING, false);
    // The secure flag defaults to true and the enterprise flag to false, here and in changed, so
    // an unset flag never counts as a change.
    this.checkedSecure = this.sharedPreferences.getBoolean(PREF_SECURE, true);

    getSupportActionBar().setTitle(getString(R.string.preferences_title));

    addPreferencesFromResource(R.xml.preferences);
    Preference advancedButton = findPreference("prefs_open_advanced");

    advancedButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      public boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent(PreferencesActivity.this, PreferencesActivityAdvanced.class);
        startActivity(intent);
        return true;
      }
    });

    // extras is non-null here, because failed can only become true inside the extras check above.
    if (this.failed) {
      this.errorMessage = extras.getString("errorMessage");
      showDialog(DIALOG_AUTHENTICATION_FAILED);
    }
  }

  @Deprecated
  @Override
  protected Dialog onCreateDialog(int id) {
    String title  = getString(R.string.credentials_title);
    String message = errorMessage;
    Dialog dialog;

    // A user who is not a team leader gets a dialog offering the other app's store page or
    // quitting; any other error gets a plain message dialog.
    if (errorMessage.equals(getString(R.string.login_user_is_no_teamleader))) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.startscreen_link_to_timr_app_dialog_title)
      .setMessage(R.string.login_user_is_no_teamleader)
      .setPositiveButton(R.string.startscreen_link_to_timr_app_dialog_button_text, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          try {
            // Tries the store app first and falls back to a web link when no activity handles the
            // market scheme.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.fenverex.timr")));
          } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.fenverex.timr")));
          }
        }
      }).setNegativeButton(R.string.startscreen_ignore_no_teamleader_warning, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          // Clears the stored password before closing the task's activities, so the next start
          // needs the password again.
          sharedPreferences.edit().putString(PREF_PASSWORD, null).apply();
          PreferencesActivity.this.finishAffinity();
        }
      });
      dialog = builder.create();
    } else {
      // Any error other than the wrong-credentials text is shown as an unreachable-server message
      // instead of the raw error.
      if (!errorMessage.equals(getString(R.string.check_your_credentials))) {
        title = getString(R.string.unreachable_server_title);
        message = getString(R.string.unreachable_server_message);
      }
      dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message).setNeutralButton("OK", null).create();
      dialog.setCanceledOnTouchOutside(false);
    }

    return dialog;
  }

  @Override
  protected void onStart() {
    super.onStart();

    // The page view is tracked only once, guarded by a flag stored in the same preferences.
    if (!this.sharedPreferences.getBoolean("trackedPrefs", false)) {
      EasyTracker.getTracker().trackPageView(AnalyticsConstants.PREFERENCES_ACTIVITY);

      SharedPreferences.Editor editor = this.sharedPreferences.edit();
      editor.putBoolean("trackedPrefs", true);
      editor.commit();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Any menu item, including home, leaves through finish, so the validation there always runs.
    finish();
    return false;
  }

  @Override
  public void finish() {
    // All three credentials must be non-empty for a normal exit.
    if (validatePreferences()) {
      TimrApplication timrApplication = (TimrApplication) this.getApplication();

      if (changed() && !fromWidget) {
        PreferencesActivityAdvanced.ADVANCED_CHANGED = false;
        Intent intent = new Intent(this, AuthenticationActivity.class);
        startActivity(intent);
      } else if(!this.sharedPreferences.getBoolean(PREF_LOCATIONSERVICE, true)){
        try {
          if(timrApplication.isLocationServiceRegistered()){
            timrApplication.unregisterLocationUpdates();
          }
        } catch (Exception e) {
        }
      }

      if (this.fromWidget) {
        Intent i = new Intent(this, WidgetReceiver.class);
        i.setAction(WidgetReceiver.ACTION_RELOAD);
        this.sendBroadcast(i);
      }

      super.finish();
    } else {
      // With all three credentials empty, the user goes back to the start screen; a partly filled
      // set keeps the user here with a toast.
      if (isEmptyAllPreferences()) {
        super.finish();
        startActivity(new Intent(this, StartActivity.class));
      } else {
        showValidationFailedToast();
      }
    }
  }

  /**
   * @return true if different user credentials than old
   */
  private boolean newUser() {
    return !this.sharedPreferences.getString(PREF_IDENTIFIER, null).equals(this.identifier) || !this.sharedPreferences.getString(PREF_USERNAME, null).equals(this.user) || !this.sharedPreferences.getString(PREF_PASSWORD, null).equals(this.password);
  }

  /**
   * @return true if changes to preferences made
   */
  private boolean changed() {
    // Missing strings are read as empty, which never equals a null snapshot, so credentials absent
    // when the screen opened always count as changed. The advanced screen's flag also counts.
    return this.failed || this.checkedSecure != this.sharedPreferences.getBoolean(PREF_SECURE, true) || this.checkedEnterprise != this.sharedPreferences.getBoolean(PREF_ENTERPRISESETTING, false) || !(this.sharedPreferences.getString(PREF_IDENTIFIER, "").equals(this.identifier)) || !(this.sharedPreferences.getString(PREF_USERNAME, "").equals(this.user)) || !(this.sharedPreferences.getString(PREF_PASSWORD, "").equals(this.password)) || !(this.sharedPreferences.getString(PREF_HOST, "").equals(this.host)) || PreferencesActivityAdvanced.ADVANCED_CHANGED;
  }

  private boolean validatePreferences() {
    // An unset key reads as the empty string and so fails the check.
    return !"".equals(this.sharedPreferences.getString(PREF_IDENTIFIER, "")) && !"".equals(this.sharedPreferences.getString(PREF_USERNAME, "")) && !"".equals(this.sharedPreferences.getString(PREF_PASSWORD, ""));
  }

  private boolean isEmptyAllPreferences() {
    return "".equals(this.sharedPreferences.getString(PREF_IDENTIFIER, "")) && "".equals(this.sharedPreferences.getString(PREF_USERNAME, "")) && "".equals(this.sharedPreferences.getString(PREF_PASSWORD, ""));
  }

  private void showValidationFailedToast() {
    int duration = Toast.LENGTH_LONG;
    Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.pref_username), duration);
    toast.show();
  }

  @SuppressWarnings("deprecation")
  @Override
  public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
                                       Preference preference) {
    super.onPreferenceTreeClick(preferenceScreen, preference);
    // Gives a nested preference screen's dialog a new drawable made from this window's background
    // constant state, so the two windows do not share one drawable instance.
    if (preference!=null && preference instanceof android.preference.PreferenceScreen && ((android.preference.PreferenceScreen)preference).getDialog()!=null) {
      ((android.preference.PreferenceScreen)preference).getDialog().getWindow().getDecorView().setBackgroundDrawable(this.getWindow().getDecorView().getBackground().getConstantState().newDrawable());
    }
    return false;
  }
}
