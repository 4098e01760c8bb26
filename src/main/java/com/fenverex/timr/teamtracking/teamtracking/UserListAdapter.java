package com.fenverex.timr.teamtracking.teamtracking;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.json.model.User;

import java.util.List;

/**
 * Rows of the team member lists: name, recording text and a check box. The rows follow the order
 * of the users, so row i is user i. The text is computed on every getView, so
 * notifyDataSetChanged shows the current state.
 */
public abstract class UserListAdapter extends BaseAdapter {

	private final Context context;
	private final List<User> users;
	private final View.OnClickListener userOnClickListener;

	/**
	 * @param userOnClickListener set on the name and text of each row (the view carries the row's
	 *                            UserListItemHolder), or null to let a tap check the row
	 */
	public UserListAdapter(Context context, List<User> users, View.OnClickListener userOnClickListener) {
		this.context = context;
		this.users = users;
		this.userOnClickListener = userOnClickListener;
	}

	public Context getContext() {
		return context;
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.team_user_list_item, parent, false);
		View info = row.findViewById(R.id.user_info);
		info.setTag(bind(row, users.get(position)));
		if (userOnClickListener != null) {
			info.setOnClickListener(userOnClickListener);
		}
		return row;
	}

	/** Shows the user's name and recording text in the row and tags the row with the user's id. */
	protected UserListItemHolder bind(View row, User user) {
		UserListItemHolder holder = new UserListItemHolder();
		holder.userId = user.getId();
		((TextView) row.findViewById(R.id.txt_user_name)).setText(user.getFullname());
		((TextView) row.findViewById(R.id.txt_recording_info)).setText(getRecordingInfoText(user.getId()));
		row.setTag(holder);
		return holder;
	}

	protected abstract String getRecordingInfoText(long userId);

	public static class UserListItemHolder {
		public long userId;
	}

	/** Row layout whose check box shows the list's checked state of the row. */
	public static class CheckableRow extends LinearLayout implements Checkable {

		public CheckableRow(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		private CheckBox checkBox() {
			return (CheckBox) findViewById(R.id.checkbox_user);
		}

		@Override
		public void setChecked(boolean checked) {
			checkBox().setChecked(checked);
		}

		@Override
		public boolean isChecked() {
			return checkBox().isChecked();
		}

		@Override
		public void toggle() {
			checkBox().toggle();
		}
	}
}
