/*
 * Shows one of sixteen alert dialogs, picked by an integer id kept in the fragment's arguments.
 * newInstance packs the id, plus an optional serializable recording info, and onCreateDialog
 * switches on it to call a private builder. Every builder turns off cancel-on-outside-touch. Many
 * button handlers cast the host activity to a specific class and call into it, so each id may only
 * be shown from a matching host. The dialogs also share state outside their own arguments: the
 * static info field, ProjectTimeRunningFragment's static billable flag, and fields on
 * RecordingActivity.
 */
package com.fenverex.timr.teamtracking.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.fenverex.timr.teamtracking.DriveLogActivity;
import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.StartActivity;
import com.fenverex.timr.teamtracking.TimrHomeActivity;
import com.fenverex.timr.teamtracking.baseclasses.RecordingActivity;
import com.fenverex.timr.teamtracking.json.model.DriveLogRecordingInfo;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingInfo;

@Instrumented
public class TimrAlertDialogFragment extends DialogFragment {

    /**
     * Ids 1 to 16 each map to one switch case in onCreateDialog; an id outside that set matches no
     * case and null is returned.
     */
    public static final int DIALOG_MISSING_INTERNET_CONNECTION = 1;
    public static final int DIALOG_GPS_PROVIDER_DISABLED = 2;
    public static final int DIALOG_UPDATE_RECORDING_STATUS = 3;
    public static final int DIALOG_MISSING_INTERNET_CONNECTION_IN_APP = 4;
    public static final int DIALOG_NOT_ALLOWED_TO_ADD_TASK = 5;
    public static final int DIALOG_GEOCODER_ERROR = 6;
    public static final int DIALOG_NO_WORKING_TIME_TYPES_AVAILABLE = 7;
    public static final int DIALOG_NO_TASKS_AVAILABLE = 8;
    public static final int DIALOG_NO_CARS_AVAILABLE = 9;
    public static final int DIALOG_WIZARD_REQUIREMENT = 10;
    public static final int DIALOG_WIZARD_NO_WORKING_TIME_TYPES = 11;
    public static final int DIALOG_WIZARD_NO_TASKS = 12;
    public static final int DIALOG_WIZARD_NO_CAR = 13;
    public static final int DIALOG_TASK_NOT_BOOKABLE = 14;
    public static final int DIALOG_NO_TASKS_AND_WORKING_TIME_TYPES_AVAILABLE = 15;
    public static final int DIALOG_BILLABLE_FLAG_CHANGED = 16;
    /**
     * Static, so it is shared by all instances and outlives any one dialog. This class only reads
     * it and resets it to null in the geocoder dialog's OK handler. It is separate from the "info"
     * argument used by the billable dialog.
     */
    public static DriveLogRecordingInfo info;

    /**
     * Create a new instance of TimrAlertDialogFragment, providing "id"
     * as an argument.
     */
    public static TimrAlertDialogFragment newInstance(int id) {
        // Passing null means no "info" key is stored, so newInstance(3) yields arguments holding
        // only id 3.
        return newInstance(id, null);
    }

    public static TimrAlertDialogFragment newInstance(int id, ProjectTimeRecordingInfo info) {
        TimrAlertDialogFragment f = new TimrAlertDialogFragment();

        // Supply args
        Bundle args = new Bundle();
        args.putInt("id", id);
        // Only the billable dialog reads "info"; newInstance(16, info) stores both keys, and a
        // missing key reads back as null there.
        if (info != null) {
            args.putSerializable("info", info);
        }
        f.setArguments(args);

        return f;
    }

    /**
     * Create a dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The framework restores the arguments when the fragment is recreated, so the same dialog
        // is rebuilt from the same id. The fragment must therefore come from newInstance.
        int id = getArguments().getInt("id");
        AlertDialog dlg = null;

        switch (id) {
            case DIALOG_MISSING_INTERNET_CONNECTION:
                dlg = createMissingInternetConnectionDialog();
                break;
            case DIALOG_MISSING_INTERNET_CONNECTION_IN_APP:
                dlg = createMissingInternetConnectionInAppDialog();
                break;
            case DIALOG_GPS_PROVIDER_DISABLED:
                dlg = createGpsDisabledDialog();
                break;
            case DIALOG_UPDATE_RECORDING_STATUS:
                dlg = createUpdateRecordingStatusDialog();
                break;
            case DIALOG_NOT_ALLOWED_TO_ADD_TASK:
                dlg = createNotAllowedToAddTaskDialog();
                break;
            case DIALOG_GEOCODER_ERROR:
                dlg = createGeocoderErrorDialog();
                break;
            case DIALOG_NO_WORKING_TIME_TYPES_AVAILABLE:
                dlg = createNoWorkingTimeTypesAvailableDialog();
                break;
            case DIALOG_NO_TASKS_AVAILABLE:
                dlg = createNoTasksAvailableDialog();
                break;
            case DIALOG_NO_CARS_AVAILABLE:
                dlg = createNoCarsAvailableDialog();
                break;
            case DIALOG_WIZARD_REQUIREMENT:
                dlg = createSetupWizardRequirementDialog();
                break;
            case DIALOG_WIZARD_NO_WORKING_TIME_TYPES:
                dlg = createSetupWizardNoWorkingTimeTypesDialog();
                break;
            case DIALOG_WIZARD_NO_TASKS:
                dlg = createSetupWizardNoTasksDialog();
                break;
            case DIALOG_WIZARD_NO_CAR:
                dlg = createSetupWizardNoCarDialog();
                break;
            case DIALOG_TASK_NOT_BOOKABLE:
                dlg = createTaskNotBookableDialog();
                break;
            case DIALOG_NO_TASKS_AND_WORKING_TIME_TYPES_AVAILABLE:
                dlg = createNoTasksAndWorkingTimeTypesAvailableDialog();
                break;
            case DIALOG_BILLABLE_FLAG_CHANGED:
                // Unlike the geocoder case, this recording info comes from the arguments, not from
                // the static field.
                ProjectTimeRecordingInfo info = (ProjectTimeRecordingInfo) getArguments().getSerializable("info");
                dlg = createBillableFlagChangedDialog(info);
        }
        return dlg;
    }

    private AlertDialog createMissingInternetConnectionInAppDialog() {
        AlertDialog dlg = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.dialog_no_internet_title))
                .setMessage(getString(R.string.dialog_no_internet_content))
                .setPositiveButton(getString(R.string.dialog_no_internet_btn_settings),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // Below Honeycomb the wireless settings screen opens; newer
                                // versions open the top-level settings screen.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                    startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                                } else {
                                    startActivity(new Intent(Settings.ACTION_SETTINGS));
                                }
                            }
                        }
                )
                .setNegativeButton(getString(R.string.try_again),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // "Try again" only closes the dialog; no retry happens here.
                                dialog.dismiss();
                            }
                        }
                )
                .create();
        // Outside touches can't close the dialog, so the user has to press a button; the back key
        // can still cancel it.
        dlg.setCanceledOnTouchOutside(false);

        return dlg;
    }

    private AlertDialog createGpsDisabledDialog() {
        AlertDialog dlg = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.dialog_gps_disabled_title))
                .setMessage(getString(R.string.dialog_gps_disabled_content))
                .setPositiveButton(getString(R.string.dialog_gps_disabled_btn_settings),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                ((StartActivity) getActivity()).onShowGPSSettingsClick();
                            }
                        }
                )
                .setNegativeButton(getString(R.string.dialog_gps_disabled_btn_continue_without),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                ((StartActivity) getActivity()).onIgnoreGPSClick();
                            }
                        }
                )
                .create();
        dlg.setCanceledOnTouchOutside(false);

        return dlg;
    }

    private AlertDialog createMissingInternetConnectionDialog() {
        AlertDialog dlg = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.dialog_no_internet_title))
                .setMessage(getString(R.string.dialog_no_internet_content))
                .setPositiveButton(getString(R.string.dialog_no_internet_btn_settings),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                ((StartActivity) getActivity()).onShowSettingsClick();
                            }
                        }
                )
                .setNegativeButton(getString(R.string.dialog_no_internet_btn_exit),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                ((StartActivity) getActivity()).onExitAppClick();
                            }
                        }
                )
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // The listener returns true for every key, so the dialog consumes all key
                        // events. Back finishes the host activity instead of only closing the
                        // dialog.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            getActivity().finish();
                        }

                        return true;
                    }
                })
                .create();
        dlg.setCanceledOnTouchOutside(false);

        return dlg;
    }

    private AlertDialog createUpdateRecordingStatusDialog() {
        AlertDialog dlg = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.dialog_save_changes_title))
                .setMessage(getString(R.string.dialog_save_changes_content))
                .setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            // "Yes" asks the recording host to update, so the pending changes are
                            // saved by that activity.
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                ((RecordingActivity) getActivity()).update();
                            }
                        }
                )
                .setNegativeButton(getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                final RecordingActivity activity = (RecordingActivity) getActivity();
                                // "No" drops the changes: the static manual-billable flag and the
                                // activity's changed flag are reset before the activity finishes.
                                ProjectTimeRunningFragment.BILLABLE_CHANGED_MANUALLY = false;
                                activity.changed = false;
                                activity.finish();
                            }
                        }
                )
                .create();
        dlg.setCanceledOnTouchOutside(false);

        return dlg;
    }

    private AlertDialog createNotAllowedToAddTaskDialog() {
        AlertDialog dlg = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.dialog_not_allowed_to_add_task_title))
                .setMessage(getString(R.string.dialog_not_allowed_to_add_task_message))
                .setNeutralButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The host must be TimrHomeActivity with name and description
                                // fields. OK empties both and returns focus to the name field.
                                TimrHomeActivity act = ((TimrHomeActivity) getActivity());
                                EditText name = (EditText) act.findViewById(R.id.edit_text_name);
                                name.setText("");
                                name.requestFocus();

                                EditText description = (EditText) act.findViewById(R.id.edit_text_description);
                                description.setText("");

                                dialog.dismiss();
                            }
                        }
                )
                .create();
        dlg.setCanceledOnTouchOutside(false);

        return dlg;
    }

    private AlertDialog createSetupWizardRequirementDialog() {
        AlertDialog dlg = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.wizard_req_dialog_title))
                .setMessage(getString(R.string.wizard_req_dialog_text))
                .setNeutralButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Only closes the dialog; the three wizard dialogs below work the
                                // same way.
                                dialog.dismiss();
                            }
                        }
                )
                .create();
        dlg.setCanceledOnTouchOutside(false);

        return dlg;
    }

    private AlertDialog createSetupWizardNoWorkingTimeTypesDialog() {
        AlertDialog dlg = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.wizard_no_working_time_types_dialog_title))
                .setMessage(getString(R.string.wizard_no_working_time_types_dialog_text))
                .setNeutralButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                )
                .create();
        dlg.setCanceledOnTouchOutside(false);

        return dlg;
    }

    private AlertDialog createSetupWizardNoTasksDialog() {
        AlertDialog dlg = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.wizard_no_tasks_dialog_title))
                .setMessage(getString(R.string.wizard_no_tasks_dialog_text))
                .setNeutralButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                )
                .create();
        dlg.setCanceledOnTouchOutside(false);

        return dlg;
    }

    private AlertDialog createSetupWizardNoCarDialog() {
        AlertDialog dlg = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.wizard_no_car_dialog_title))
                .setMessage(getString(R.string.wizard_no_car_dialog_text))
                .setNeutralButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                )
                .create();
        dlg.setCanceledOnTouchOutside(false);

        return dlg;
    }

    private AlertDialog createGeocoderErrorDialog() {
        AlertDialog dlg = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.dialog_geocoder_error_title))
                .setMessage(getString(R.string.dialog_geocoder_error_message))
                .setNeutralButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // After dismissing, the host DriveLogActivity gets its geocoder
                                // flag reset and its stop task run with the static info. The field
                                // is then cleared so a later dialog can't pass the same info
                                // again.
                                dialog.dismiss();

                                DriveLogActivity activity = ((DriveLogActivity) getActivity());
                                activity.setGeocoderNotAvailable(false);
                                activity.executeStopTask(info);
                                info = null;
                            }
                        }
                )
                .create();
        dlg.setCanceledOnTouchOutside(false);

        return dlg;
    }

    private AlertDialog createNoTasksAvailableDialog() {
        // A null listener still closes the dialog on OK, since AlertDialog buttons dismiss by
        // default; the four no-data dialogs below rely on this too.
        AlertDialog dlg = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.no_tasks_available_title))
                .setMessage(getString(R.string.no_tasks_available_message))
                .setNeutralButton(getString(android.R.string.ok),
                        null
                )
                .create();
        dlg.setCanceledOnTouchOutside(false);

        return dlg;
    }

    private AlertDialog createNoCarsAvailableDialog() {
        AlertDialog dlg = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.no_cars_available_title))
                .setMessage(getString(R.string.no_cars_available_message))
                .setNeutralButton(getString(android.R.string.ok),
                        null
                )
                .create();
        dlg.setCanceledOnTouchOutside(false);

        return dlg;
    }

    private AlertDialog createNoWorkingTimeTypesAvailableDialog() {
        AlertDialog dlg = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.no_working_time_types_available_title))
                .setMessage(getString(R.string.no_working_time_types_available_message))
                .setNeutralButton(getString(android.R.string.ok),

                        null
                )
                .create();
        dlg.setCanceledOnTouchOutside(false);

        return dlg;
    }

    private AlertDialog createTaskNotBookableDialog() {
        AlertDialog dlg = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.task_not_bookable_title))
                .setMessage(getString(R.string.task_not_bookable_message))
                .setNeutralButton(getString(android.R.string.ok),
                        null
                )
                .create();
        dlg.setCanceledOnTouchOutside(false);

        return dlg;
    }

    private AlertDialog createNoTasksAndWorkingTimeTypesAvailableDialog() {
        AlertDialog dlg = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.no_working_time_types_or_tasks_title))
                .setMessage(getString(R.string.no_working_time_types_or_tasks_message))
                .setNeutralButton(getString(android.R.string.ok),
                        null
                )
                .create();
        dlg.setCanceledOnTouchOutside(false);

        return dlg;
    }

    private AlertDialog createBillableFlagChangedDialog(final ProjectTimeRecordingInfo info) {
        // The fragment is looked up once, when the dialog is built, and the Yes handler later uses
        // that same fragment's view. It must contain a checkbox_billable view.
        final Fragment fragment = getActivity().getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);

        AlertDialog dlg = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.dialog_billable_changed_title))
                .setMessage(getString(R.string.dialog_billable_changed_message))
                .setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                CheckBox checkBoxBillable =
                                        (CheckBox) fragment.getView().findViewById(R.id.checkbox_billable);
                                // "Yes" sets the checkbox to the recording's billable value and
                                // clears the manual-change flag. "No" only dismisses, leaving the
                                // checkbox as it is.
                                checkBoxBillable.setChecked(info.isBillable());
                                ProjectTimeRunningFragment.BILLABLE_CHANGED_MANUALLY = false;
                            }
                        }
                )
                .setNegativeButton(getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                dialog.dismiss();
                            }
                        }
                )
                .create();
        dlg.setCanceledOnTouchOutside(false);

        return dlg;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Whenever the dialog pauses over a recording host, that activity's touched flag is reset
        // to false.
        if (getActivity() instanceof RecordingActivity) {
            ((RecordingActivity) getActivity()).touched = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Started here and stopped in onStop, so the monitor sees this dialog's visibility the way
        // it sees an activity's; the two calls belong together.
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    public void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }

}
