package com.fenverex.timr.teamtracking;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.fenverex.timr.teamtracking.json.model.AuthenticationException;
import com.fenverex.timr.teamtracking.json.model.AuthenticationResponse;
import com.fenverex.timr.teamtracking.json.model.DeviceInformation;
import com.fenverex.timr.teamtracking.json.model.SetupWizardInfo;
import com.fenverex.timr.teamtracking.json.model.TimrException;
import com.fenverex.timr.teamtracking.json.model.TimrOptions;
import com.fenverex.timr.teamtracking.json.model.User;
import com.fenverex.timr.teamtracking.json.service.TimrApi;
import com.fenverex.timr.teamtracking.json.service.TimrJsonApi;
import com.fenverex.timr.teamtracking.push.GcmRegistration;
import com.fenverex.timr.teamtracking.receiver.AuthenticationUIUpdateController;
import com.fenverex.timr.teamtracking.repository.LocalRepository;
import com.fenverex.timr.teamtracking.widget.Widget;
import com.fenverex.timr.teamtracking.wizard.SetupWizardActivity;

/**
 * Signs in against the server (or saves the answers of the setup wizard) in the background and
 * stores what the answer carries: the session uuid, the recording statuses of the user and the
 * team members, the options, work time types, tasks, cars and report users. The end is announced
 * through {@link AuthenticationUIUpdateController}; the listeners read the result with isReady,
 * isSuccess and getMessage.
 */
public class TimrSync {

	/**
	 * Set by the wizard's finish page: the next sync sends wizardInfo instead of signing in.
	 */
	public static boolean setupWizard;
	public static SetupWizardInfo wizardInfo;

	private SyncTask task;
	private boolean ready;
	private boolean success;
	private String message;

	public static boolean isOnline(Context context) {
		return ((TimrApplication) context.getApplicationContext()).isOnline();
	}

	/**
	 * A full refresh, or a missing uuid (new credentials or a new database), signs in with
	 * authenticate; otherwise the session is renewed with refresh.
	 */
	public void sync(Context context, boolean fullRefresh, DeviceInformation deviceInformation) {
		ready = false;
		task = new SyncTask(context, fullRefresh, deviceInformation);
		AsyncTaskInstrumentation.execute(task, new Void[0]);
	}

	/**
	 * A cancelled sync delivers nothing.
	 */
	public void cancel() {
		if (task != null) {
			task.cancel(true);
		}
	}

	public boolean isReady() {
		return ready;
	}

	public boolean isSuccess() {
		return success;
	}

	/**
	 * The reason of a failure: R.string.check_your_credentials for a refused login,
	 * R.string.login_user_is_no_teamleader for a user who is not a team leader, any other text for
	 * a server that could not be reached. Null after a success.
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Replaces the stored recording statuses with those of the response's user (the main user) and
	 * of the team members, and keeps the main user's id in the widget store, where TimrApplication
	 * looks up the current user. Runs on a worker thread.
	 */
	public static void syncRecordingData(AuthenticationResponse response, Context context) {
		LocalRepository localRepository = ((TimrApplication) context.getApplicationContext()).getLocalRepository();
		localRepository.deleteWorkTimeRecordingStatus();
		localRepository.deleteProjectTimeRecordingStatus();
		localRepository.deleteDriveLogRecordingStatus();

		User user = response.getUser();
		Widget widget = new Widget(context);
		widget.putLong("userId", user.getId());
		// signed in: the widgets may authenticate again and drop an earlier error
		widget.putBoolean("authenticationDisabled", false);
		widget.setAllErrorState(false);
		localRepository.storeWorkTimeRecordingStatus(user, true);
		localRepository.storeProjectTimeRecordingStatus(user, true);
		localRepository.storeDriveLogRecordingStatus(user, true);

		for (User teamMember : response.getTeamMembers()) {
			localRepository.storeWorkTimeRecordingStatus(teamMember, false);
			localRepository.storeProjectTimeRecordingStatus(teamMember, false);
			localRepository.storeDriveLogRecordingStatus(teamMember, false);
		}
	}

	private class SyncTask extends AsyncTask<Void, Void, Boolean> {

		private Context context;
		private boolean fullRefresh;
		private DeviceInformation deviceInformation;
		private String error;
		private boolean wizardRequired;
		private int planMessage;

		SyncTask(Context context, boolean fullRefresh, DeviceInformation deviceInformation) {
			this.context = context;
			this.fullRefresh = fullRefresh;
			this.deviceInformation = deviceInformation;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			TimrApplication application = (TimrApplication) context.getApplicationContext();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
			TimrApi api = new TimrJsonApi(application);
			try {
				AuthenticationResponse response;
				boolean workTimeAsked = false;
				if (setupWizard) {
					response = api.saveSetupWizardInfo(wizardInfo);
					workTimeAsked = wizardInfo.isWorkingTimeEnabled();
					setupWizard = false;
					wizardInfo = null;
				} else if (fullRefresh || prefs.getString(AuthenticationActivity.UUID, null) == null) {
					response = api.authenticate(deviceInformation);
				} else {
					response = api.refresh(deviceInformation);
				}

				// This is the team app: only team leaders may use it.
				TimrOptions options = response.getOptions();
				if (!options.isTeamLeader()) {
					error = application.getString(R.string.login_user_is_no_teamleader);
					return false;
				}

				prefs.edit().putString(AuthenticationActivity.UUID, response.getUuid()).commit();

				// The statuses and the user id go first: the other store methods look up the
				// running recordings through them. The repository's lock holds over the whole
				// replacement, so a widget drawn meanwhile reads the old data or the new, not a gap.
				LocalRepository localRepository = application.getLocalRepository();
				synchronized (localRepository) {
					localRepository.deleteAll();
					localRepository.deleteReportUsers();
					syncRecordingData(response, application);
					localRepository.storeTimrOptions(options);
					localRepository.storeWorkTimeTypes(response.getWorkTimeTypes());
					localRepository.storeProjectTasks(response.getAssignedTasks(), null);
					localRepository.storeDriveLogCars(response.getCars());
					localRepository.storeReportUsers(response.getReportUsers());
				}

				application.setUser(response.getUser());
				application.setOptions(options);
				application.setHasMultipleUsers(!response.getTeamMembers().isEmpty());
				application.setTeamTrackingEnabled(prefs.getBoolean(PreferencesActivity.PREF_TEAMTRACKING, false));

				// An account on which nothing is enabled has not been set up yet; the wizard does it.
				wizardRequired = !options.isWorkTimeEnabled() && !options.isProjectTimeEnabled() && !options.isDriveLogEnabled();
				if (wizardRequired) {
					prefs.edit().putBoolean(SetupWizardActivity.WIZARD_COMPLETED, false).commit();
				}
				// The wizard's start of today's work time needs a plan that allows work time; the
				// start screens' plan message tells why none runs.
				if (workTimeAsked && !options.isWorkTimeAllowed()) {
					planMessage = options.isPlanExpired() ? R.string.plan_expired_message : R.string.plan_not_allowed_message;
				}

				if (prefs.getBoolean(PreferencesActivity.PREF_PUSH, false)) {
					new GcmRegistration(application).registerInBackground();
				}
				return true;
			} catch (AuthenticationException | TimrException e) {
				error = e.getMessage();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			success = result;
			message = error;
			ready = true;
			PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("syncFailed", !success).commit();
			AuthenticationUIUpdateController.instance().updateAll();
			// Opened after the listeners have opened the home screen, so it comes on top of it.
			if (wizardRequired) {
				context.startActivity(new Intent(context, SetupWizardActivity.class));
			}
			if (planMessage != 0) {
				Toast.makeText(context, planMessage, Toast.LENGTH_LONG).show();
			}
		}
	}
}
