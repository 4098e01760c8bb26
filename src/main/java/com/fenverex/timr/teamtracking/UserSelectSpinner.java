package com.fenverex.timr.teamtracking;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The users of a report form: a {@link MultiSpinner} of the report users' full names.
 */
public class UserSelectSpinner extends MultiSpinner {

	public UserSelectSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
