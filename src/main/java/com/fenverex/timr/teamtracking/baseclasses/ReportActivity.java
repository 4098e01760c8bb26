/*
 * Base for report screens that keep a date range, a chosen set of users and a filter menu. The
 * range is stored in dateFrom and dateTo and shown on two buttons. It survives configuration
 * changes as a two-element list, which onRetainCustomNonConfigurationInstance retains and onCreate
 * reads back. initViews loads the report users, fills the user spinner in the same order, and
 * wires the date buttons and the time-span spinner, which sets the range to today, this week or
 * this month. addUserIdsToCriteria relies on that shared order, so initViews must run first; the
 * application field must be set before onResume or initViews runs, since this class never assigns
 * it.
 */
package com.fenverex.timr.teamtracking.baseclasses;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.TimrApplication;
import com.fenverex.timr.teamtracking.UserSelectSpinner;
import com.fenverex.timr.teamtracking.fragments.ReportDatePickerDialogFragment;
import com.fenverex.timr.teamtracking.fragments.TimrAlertDialogFragment;
import com.fenverex.timr.teamtracking.json.model.BaseCriteria;
import com.fenverex.timr.teamtracking.json.model.ReportUser;
import com.fenverex.timr.teamtracking.json.model.User;
import com.fenverex.timr.teamtracking.repository.LocalRepository;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public abstract class ReportActivity extends SherlockFragmentActivity {

	/**
	 * MENU_SEARCH is handled in onOptionsItemSelected, although onCreateOptionsMenu here adds only
	 * the filter item.
	 */
	public static final int MENU_FILTER = Menu.FIRST + 0;
	public static final int MENU_SEARCH = Menu.FIRST + 1;

	protected TimrApplication application;
	protected Date dateFrom;
	protected Date dateTo;
	/**
	 * Kept in the same order as the user spinner's items, so spinner position i is
	 * reportUsers.get(i).
	 */
	private List<ReportUser> reportUsers;

	/**
	 * Set here only through setDateChangedManually, which also moves the time-span spinner to its
	 * manual entry.
	 */
	protected boolean dateChangedManually;

	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// retrieve dates if activity was destroyed
		@SuppressWarnings("unchecked")
		List<Date> dates = (List<Date>) getLastCustomNonConfigurationInstance();
		// Index 0 is the from date and index 1 the to date, as stored below; on a first start both
		// become now. setDateFrom and setDateTo write to the date buttons, so a layout holding
		// them must already be in place here.
		if(dates != null) {
			setDateFrom(dates.get(0));
			setDateTo(dates.get(1));
		} else {
			Date now = new Date();
			setDateFrom(now);
			setDateTo(now);
		}
	}
	
    @Override
    protected void onResume() {
    	super.onResume();
    	// Every report screen stops location updates when it comes to the front.
    	if(application.isLocationServiceRegistered()) {
			application.unregisterLocationUpdates();
		}
    }

	/**
	 * The recreated activity reads this list back in onCreate by position, so from must stay first
	 * and to second.
	 */
	public Object onRetainCustomNonConfigurationInstance() {
		// dates (for orientation changes)
		List<Date> list = new ArrayList<>();
		list.add(dateFrom);
		list.add(dateTo);
		return list;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_FILTER, Menu.NONE, getResources().getString(R.string.filter)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	/**
	 * Filter and search go to their handlers and home finishes; any other id is left to the
	 * superclass, and its result is returned.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = true;
		switch (item.getItemId()) {
			case MENU_FILTER:
				filterRecordings();
				break;
			case MENU_SEARCH:
				onSearchRequested();
				break;
			case android.R.id.home:
				finish();
				break;
			default:
				success = super.onOptionsItemSelected(item);
				break;
		}
		return success;
	}

	public abstract void filterRecordings();

	/**
	 * Each true entry at index i adds a User holding only the id of reportUsers.get(i); for
	 * example, selections false, true, true add the ids of users 1 and 2. The criteria list is
	 * appended to without clearing, so calling this twice adds each id twice.
	 */
	public void addUserIdsToCriteria(BaseCriteria criteria) {
		UserSelectSpinner userSelectSpinner = (UserSelectSpinner) findViewById(R.id.spinner_select_users);
		boolean[] selected = userSelectSpinner.getSelected();
		for (int i = 0; i < selected.length; i++) {
			if (selected[i]) {
				User u = new User();
				u.setId(getReportUsers().get(i).getId());
				criteria.getUsers().add(u);
			}
		}
	}

	/**
	 * The users are loaded and stored before the spinner is filled, so the spinner positions match
	 * reportUsers.
	 */
	public void initViews() {
		LocalRepository localRepository = application.getLocalRepository();

		UserSelectSpinner userSelectSpinner = (UserSelectSpinner) findViewById(R.id.spinner_select_users);
		List<String> userNames = new ArrayList<>();
		setReportUsers(localRepository.loadReportUsers());
		for (ReportUser reportUser : getReportUsers()) {
			userNames.add(reportUser.getFullname());
		}

		userSelectSpinner.setItems(userNames, getString(R.string.all));

		View dateFromButton = findViewById(R.id.button_date_from);
		dateFromButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no date yet, the picker opens at now.
				showDatePickerDialog(ReportDatePickerDialogFragment.DATE_FROM, dateFrom == null ? new Date(System.currentTimeMillis()) : dateFrom);
			}
		});
		View dateToButton = findViewById(R.id.button_date_to);
		dateToButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePickerDialog(ReportDatePickerDialogFragment.DATE_TO, dateTo == null ? new Date(System.currentTimeMillis()) : dateTo);
			}
		});

		// dates selector
		Spinner timeSpanSpinner = (Spinner) findViewById(R.id.spinner_time_span);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
				R.array.report_time_span, R.layout.spinner_item);
		timeSpanSpinner.setAdapter(adapter);
		timeSpanSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
											   View view, int position, long id) {
						Calendar c = Calendar.getInstance();
						c.setTime(new Date());
						Date date;
						switch (position) {
							case 0: // Today
								date = new Date();
								setDateFrom(date);
								setDateTo(date);
								break;
							case 1: // This week

								// Steps back to Monday: the loop counts down once for each day
								// after Monday, so Wednesday goes back 2 days; Sunday comes before
								// Monday in Calendar's numbering, so it needs the fixed -6. Adding
								// 6 afterwards gives the Sunday that ends the week.
								int currentDayOfWeek = c.get(Calendar.DAY_OF_WEEK);
								int daysToGoBack = 0;
								if (currentDayOfWeek == Calendar.SUNDAY) {
									daysToGoBack = -6;
								} else {
									for (int i = currentDayOfWeek; i > Calendar.MONDAY; i--) {
										daysToGoBack--;
									}
								}
								c.add(Calendar.DAY_OF_YEAR, daysToGoBack);
								setDateFrom(c.getTime());
								c.add(Calendar.DAY_OF_YEAR, 6);
								setDateTo(c.getTime());
								break;
							case 2: // This month
								// Sets the first and last day of the current month, for example
								// the 1st to the 30th in a 30-day month, with both keeping the
								// current time of day.
								c.set(Calendar.DAY_OF_MONTH, c.getActualMinimum(Calendar.DAY_OF_MONTH));
								setDateFrom(c.getTime());
								c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
								setDateTo(c.getTime());

								break;
							// Position 3 is the entry that setDateChangedManually selects, so
							// choosing it keeps the dates as they are.
							default: // Manually set
								// Do nothing
								break;
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) { // Do nothing
					}

				});
	}

	/**
	 * Stores the date and shows it in the device's date format; the date must not be null and the
	 * button must exist in the layout.
	 */
	public void setDateFrom(Date dateFrom) {
		this.dateFrom = dateFrom;

		final Button b = (Button) findViewById(R.id.button_date_from);
		b.setText(DateFormat.getDateFormat(this).format(dateFrom).toString());
	}

	public void setDateTo(Date dateTo) {
		this.dateTo = dateTo;

		final Button b = (Button) findViewById(R.id.button_date_to);
		b.setText(DateFormat.getDateFormat(this).format(dateTo).toString());
	}

	/**
	 * Position 3 falls into the listener's default branch, so the spinner changes without
	 * overwriting the dates.
	 */
	public void setDateChangedManually(boolean b) {
		dateChangedManually = b;
		// switch the time span spinner to the manual entry
		((Spinner) findViewById(R.id.spinner_time_span)).setSelection(3);
	}

	protected void showTimrDialog(int dialog) {
		DialogFragment newFragment = TimrAlertDialogFragment.newInstance(dialog);
		newFragment.show(getSupportFragmentManager(), "dialog");
	}

	/**
	 * The id passed from the buttons in initViews is DATE_FROM or DATE_TO; the dialog is shown
	 * under the tag "datePicker".
	 */
	public void showDatePickerDialog(int id, Date date) {
		DialogFragment newFragment = ReportDatePickerDialogFragment.newInstance(id, date);
		newFragment.show(getSupportFragmentManager(), "datePicker");
	}

	public List<ReportUser> getReportUsers() {
		return reportUsers;
	}

	public void setReportUsers(List<ReportUser> reportUsers) {
		this.reportUsers = reportUsers;
	}

}
