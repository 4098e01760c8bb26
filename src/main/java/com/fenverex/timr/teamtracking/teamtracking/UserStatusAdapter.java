package com.fenverex.timr.teamtracking.teamtracking;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.json.model.User;

import java.util.List;

/**
 * Rows of the team status lists: status icon, name and recording text. A row has no focusable
 * child, so taps reach the list's OnItemClickListener with the row (tagged with its
 * UserListItemHolder).
 */
public abstract class UserStatusAdapter extends UserListAdapter {

	public UserStatusAdapter(Context context, List<User> users) {
		super(context, users, null);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.team_user_status_item, parent, false);
		User user = (User) getItem(position);
		bind(row, user);
		((ImageView) row.findViewById(R.id.img_status)).setImageDrawable(getRecordingIconDrawable(user.getId()));
		return row;
	}

	/** @return the icon of the user's state, or null for none */
	protected abstract Drawable getRecordingIconDrawable(long userId);
}
