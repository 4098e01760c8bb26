/*
 * Opens the wizard: it sets the welcome title, checks the start button in the page indicator and
 * relabels the activity's shared next button as start.
 */
package com.fenverex.timr.teamtracking.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;

import com.fenverex.timr.teamtracking.R;

public class WizardStartFragment extends WizardBaseFragment {

    public WizardStartFragment() {
        super("start");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        SetupWizardActivity act = (SetupWizardActivity) getActivity();
        act.getSupportActionBar().setTitle(getString(R.string.welcome_to_timr));

        View view = inflater.inflate(R.layout.wizard_start, container, false);

        // mark this page in the page indicator
        RadioButton theButton = (RadioButton) this.getActivity().findViewById(R.id.radio_button_start);
        theButton.setChecked(true);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The button lives in the activity layout, not this fragment's view, and is relabelled in
        // onResume so the text is set again each time this page resumes.
        Button btnStart = (Button) getActivity().findViewById(R.id.btn_next);
        btnStart.setText(getString(R.string.start));
    }

    @Override
    protected boolean validateAndPersist() {
        // This page has no input, so validation always succeeds.
        return true;
    }
}
