/*
 * Hosts the setup wizard: it creates one instance of each page fragment, links them into a
 * prev/next chain and shows the first page, while the pages navigate themselves and write their
 * answers back through this activity's setters. arrangeFragments rewires the chain from three
 * feature flags, and WizardFinishFragment later reads every gathered value. The wizard-completed
 * preference is reset to false on each creation and set to true by the finish page.
 */
package com.fenverex.timr.teamtracking.wizard;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.eightysteve.KISSmetrics.KISSmetricsAPI;
import com.fenverex.timr.teamtracking.PreferencesActivity;
import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.json.model.Car;
import com.fenverex.timr.teamtracking.json.model.Task;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class SetupWizardActivity extends SherlockFragmentActivity {

	public static String WIZARD_COMPLETED = "wizard_completed";
	public static String taskName = null;

	/**
	 * Single-entry property map, platform key to the Android value, attached to each analytics
	 * event the wizard records here and in the pages.
	 */
	private HashMap<String, String> platformInfo;
	private KISSmetricsAPI kiss;

	WizardStartFragment startFragment;
	WizardRequirementFragment requirementFragment;
	WizardPunchClockFragment punchClockFragment;
	WizardTaskFragment taskFragment;
	WizardCarFragment carFragment;
	WizardFinishFragment finishFragment;

	/* gathered wizard data */
	private boolean workingEnabled;
	/**
	 * Feature choices stored by arrangeFragments; they pick the page chain and are copied into the
	 * setup info on finish.
	 */
	private boolean projectEnabled;
	private boolean driveEnabled;

	/**
	 * Shared mutable object: setStartTimeToday changes its fields in place, so every holder of
	 * this reference, such as the punch clock page, sees the picked time. onCreate sets it to
	 * 08:00.
	 */
	private PrimitiveTime startTimeToday;
	/**
	 * firstCar and workingTimeTypes stay null unless their page is visited and passes validation;
	 * the finish page copies whatever is here, null included.
	 */
	private Car firstCar;
	private List<String> workingTimeTypes;
	private Task taskStructure;

	private Date startTime;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		platformInfo = new HashMap<String, String>();
		platformInfo.put(getString(R.string.kissmetrics_platform), getString(R.string.kissmetrics_android));

		kiss = KISSmetricsAPI.sharedAPI(getString(R.string.kissmetrics_api_key), this);

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		String username = sharedPrefs.getString(PreferencesActivity.PREF_USERNAME, null);
		String timrId = sharedPrefs.getString(PreferencesActivity.PREF_IDENTIFIER, null);

		// If either preference is missing, string concatenation inserts the text null, e.g. a user
		// with no identifier is identified as name@null.
		kiss.identify(username + "@" + timrId);
		kiss.recordEvent(getString(R.string.signed_up), platformInfo);

		// This layout holds fragment_container and the shared buttons and indicators that the
		// pages look up by id through the activity.
		setContentView(R.layout.wizard_base);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		// A run abandoned before the finish page leaves this false.
		editor.putBoolean(WIZARD_COMPLETED, false);
		editor.commit();

		ActionBar bar = getSupportActionBar();
		bar.setTitle(getString(R.string.welcome_to_timr));

		/* default start time for today */
		final int defaultStartHour = 8;
		final int defaultStartMinute = 0;

		startTimeToday = new PrimitiveTime(defaultStartHour, defaultStartMinute);
		startTime = new Date();

		initFragments();
	}

	/**
	 * Builds the default chain start, requirement, punch clock, task, car, finish and adds only
	 * the first page; later pages are added by WizardBaseFragment.showFragment the first time they
	 * are reached. The requirement page has no previous link, so the user cannot step back to the
	 * start page, and the finish page has neither link.
	 */
	private void initFragments() {
		finishFragment = new WizardFinishFragment();
		carFragment = new WizardCarFragment();
		taskFragment = new WizardTaskFragment();
		punchClockFragment = new WizardPunchClockFragment();
		requirementFragment = new WizardRequirementFragment();
		startFragment = new WizardStartFragment();

		startFragment.setPrevAndNext(null, requirementFragment);
		requirementFragment.setPrevAndNext(null, punchClockFragment);
		punchClockFragment.setPrevAndNext(requirementFragment, taskFragment);
		taskFragment.setPrevAndNext(punchClockFragment, carFragment);
		carFragment.setPrevAndNext(taskFragment, finishFragment);
		finishFragment.setPrevAndNext(null, null);

		FragmentManager fm = getSupportFragmentManager();

		FragmentTransaction ft = fm.beginTransaction();
		ft.add(R.id.fragment_container, startFragment, startFragment.getFragmentTag());
		ft.commit();
	}

	/**
	 * Rewires the chain after the requirement page to visit only enabled pages, in the fixed order
	 * punch clock, task, car, then finish. Example: work false, project and drive true reaches the
	 * project-and-drive branch, giving requirement to task to car to finish. Left-out pages keep
	 * old links but nothing in the new chain leads to them. With all three false no branch matches
	 * and earlier links stay in place.
	 */
	public void arrangeFragments(boolean work, boolean project, boolean drive) {

		setWorkingEnabled(work);
		setProjectEnabled(project);
		setDriveEnabled(drive);

		if (work & project & drive) {
			requirementFragment.setPrevAndNext(null, punchClockFragment);
			punchClockFragment.setPrevAndNext(requirementFragment, taskFragment);
			taskFragment.setPrevAndNext(punchClockFragment, carFragment);
			carFragment.setPrevAndNext(taskFragment, finishFragment);

		} else if (work & project) {
			requirementFragment.setPrevAndNext(null, punchClockFragment);
			punchClockFragment.setPrevAndNext(requirementFragment, taskFragment);
			taskFragment.setPrevAndNext(punchClockFragment, finishFragment);

		} else if (work & drive) {
			requirementFragment.setPrevAndNext(null, punchClockFragment);
			punchClockFragment.setPrevAndNext(requirementFragment, carFragment);
			carFragment.setPrevAndNext(punchClockFragment, finishFragment);
		} else if (project & drive) {
			requirementFragment.setPrevAndNext(null, taskFragment);
			taskFragment.setPrevAndNext(requirementFragment, carFragment);
			carFragment.setPrevAndNext(taskFragment, finishFragment);

		} else if (work) {
			requirementFragment.setPrevAndNext(null, punchClockFragment);
			punchClockFragment.setPrevAndNext(requirementFragment, finishFragment);
		} else if (project) {
			requirementFragment.setPrevAndNext(null, taskFragment);
			taskFragment.setPrevAndNext(requirementFragment, finishFragment);
		} else if (drive) {
			requirementFragment.setPrevAndNext(null, carFragment);
			carFragment.setPrevAndNext(requirementFragment, finishFragment);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		Fragment frag = getSupportFragmentManager().findFragmentByTag("start");
		ft.attach(frag);

		ft.commit();
	}

	@Override
	protected void onPause() {
		super.onPause();
		finish();
	}


	@Override
	public void onBackPressed() {
		/* override & intentionally do nothing */
	}


	public boolean isWorkingEnabled() {
		return workingEnabled;
	}

	public void setWorkingEnabled(boolean workingEnabled) {
		this.workingEnabled = workingEnabled;
	}

	public boolean isProjectEnabled() {
		return projectEnabled;
	}

	public void setProjectEnabled(boolean projectEnabled) {
		this.projectEnabled = projectEnabled;
	}

	public boolean isDriveEnabled() {
		return driveEnabled;
	}

	public void setDriveEnabled(boolean driveEnabled) {
		this.driveEnabled = driveEnabled;
	}

	public PrimitiveTime getStartTimeToday() {
		return startTimeToday;
	}

	public void setStartTimeToday(int hour, int minute) {
		startTimeToday.hour = hour;
		startTimeToday.minute = minute;
	}

	public Car getFirstCar() {
		return firstCar;
	}

	public void setFirstCar(Car firstCar) {
		this.firstCar = firstCar;
	}

	public List<String> getWorkingTimeTypes() {
		return workingTimeTypes;
	}

	public void setWorkingTimeTypes(List<String> workingTimeTypes) {
		this.workingTimeTypes = workingTimeTypes;
	}

	public Task getTaskStructure() {
		return taskStructure;
	}

	public void setTaskStructure(Task taskStructure) {
		this.taskStructure = taskStructure;
	}

	public KISSmetricsAPI getKissAPI() {
		return kiss;
	}

	public Date getStartTime() {
		return startTime;
	}

	public HashMap<String, String> getPlatformInfo() {
		return platformInfo;
	}
}
