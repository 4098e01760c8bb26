/*
 * Common base for wizard pages: each page holds links to its previous and next page, and on every
 * resume it takes over the activity's shared prev/next buttons, showing each only when its link
 * exists. Moving forward requires the page's validateAndPersist to return true; either direction
 * swaps pages by tag in one fragment transaction.
 */
package com.fenverex.timr.teamtracking.wizard;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.fenverex.timr.teamtracking.R;

import java.util.HashMap;

public abstract class WizardBaseFragment extends SherlockFragment {

	protected WizardBaseFragment prev;
	protected WizardBaseFragment next;

	private String fragmentTag;

	/**
	 * Tag under which the page is added and later looked up; subclasses pass a fixed value from
	 * their no-argument constructor.
	 */
	public WizardBaseFragment(String tag) {
		fragmentTag = tag;
	}

	@Override
	public void onResume() {
		super.onResume();

		SherlockFragmentActivity myContext = this.getSherlockActivity();

		Button prevBtn = (Button) myContext.findViewById(R.id.btn_prev);
		prevBtn.setVisibility(prev != null ? View.VISIBLE : View.INVISIBLE);
		prevBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFragment(prev);
			}
		});

		Button nextBtn = (Button) myContext.findViewById(R.id.btn_next);
		nextBtn.setText(R.string.wizard_next);
		nextBtn.setVisibility(next == null ? View.INVISIBLE : View.VISIBLE);
		nextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A false result keeps the user on the page; the subclass shows its own alert in
				// that case.
				if (validateAndPersist()) {
					InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(getView().getApplicationWindowToken(), 0);

					showFragment(next);
				}
			}
		});
	}

	abstract protected boolean validateAndPersist();

	public void setPrevAndNext(WizardBaseFragment prev, WizardBaseFragment next) {
		this.next = next;
		this.prev = prev;
	}

	public String getFragmentTag() {
		return fragmentTag;
	}

	/**
	 * Reuses the page if the manager already holds its tag, otherwise adds it, then detaches this
	 * page; detaching destroys the view, so a page shown again runs onCreateView and onResume once
	 * more.
	 */
	protected void showFragment(WizardBaseFragment frag) {

		FragmentManager fm = getSherlockActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		Fragment preExisting = getSherlockActivity().getSupportFragmentManager().findFragmentByTag(frag.getFragmentTag());
		if (preExisting != null) {
			ft.attach(preExisting);
		} else {
			ft.add(R.id.fragment_container, frag, frag.getFragmentTag());
		}
		ft.detach(this);
		ft.commit();
	}

	protected HashMap<String, String> getPlatformInfo() {
		SetupWizardActivity act = (SetupWizardActivity) getActivity();
		return act.getPlatformInfo();
	}

}
