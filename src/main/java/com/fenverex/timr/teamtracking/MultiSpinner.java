package com.fenverex.timr.teamtracking;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.List;

/**
 * A spinner whose tap opens a list with a tick box per item. The face shows the ticked items, or
 * the "all" text while none is ticked. getSelected() runs parallel to the items and starts with
 * nothing ticked.
 */
public class MultiSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener,
		DialogInterface.OnCancelListener {

	private List<String> items;
	private boolean[] selected;
	private String allText;

	public MultiSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setItems(List<String> items, String allText) {
		this.items = items;
		this.allText = allText;
		selected = new boolean[items.size()];
		showSelection();
	}

	public boolean[] getSelected() {
		return selected;
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		selected[which] = isChecked;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		showSelection();
	}

	@Override
	public boolean performClick() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMultiChoiceItems(items.toArray(new CharSequence[items.size()]), selected, this);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.setOnCancelListener(this);
		builder.show();
		return true;
	}

	private void showSelection() {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < selected.length; i++) {
			if (selected[i]) {
				text.append(text.length() > 0 ? ", " : "").append(items.get(i));
			}
		}
		setAdapter(new ArrayAdapter<String>(getContext(), R.layout.spinner_item,
				new String[] { text.length() > 0 ? text.toString() : allText }));
	}
}
