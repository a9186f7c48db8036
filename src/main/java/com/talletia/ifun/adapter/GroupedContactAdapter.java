/*
 * Backs an expandable list whose groups are parallel lists: groupTitles supplies each header and
 * groups supplies that group's children. Children may be tribe members (YWTribeMember) or contacts
 * (IYWDBContact). Member rows start marked as chosen, and tapping one calls removeTribeMember for
 * tribeId. Contact rows start unmarked, and tapping one calls inviteTribeMember. The tap flips the
 * icon at once, but the state is not stored, so a rebind shows the starting icon again. Views are
 * reused when offered, but their children are looked up on every bind.
 */
package com.talletia.ifun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.mobileim.contact.IYWDBContact;
import com.alibaba.mobileim.gingko.model.tribe.YWTribeMember;
import com.talletia.ifun.R;
import com.talletia.ifun.im.ContactTribeUtils;

import java.util.List;

public class GroupedContactAdapter extends BaseExpandableListAdapter {
	private Context context;
	private List<String> groupTitles;
	private List<List<?>> groups;
	/**
	 * The tribe that every invite and removal in getChildView acts on.
	 */
	private long tribeId;

	public GroupedContactAdapter(Context context, long id, List<List<?>> groups,
			List<String> titles) {
		this.context = context;
		this.groups = groups;
		this.tribeId = id;
		this.groupTitles = titles;
	}

	@Override
	public int getGroupCount() {
		// A null outer list gives zero groups. The other lookups assume a non-null list and
		// in-range indices.
		return this.groups == null ? 0 : this.groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		List<?> l = this.groups.get(groupPosition);
		// A null inner list counts as a group with no children.
		return l == null ? 0 : l.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this.groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return this.groups.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids restart at zero in each group, so they repeat across groups, which matches
		// hasStableIds returning false.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@SuppressWarnings("unused")
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.contacts_group_item, parent, false);
		}
		TextView titleView = (TextView) convertView.findViewById(R.id.title);
		// The header is filled only when the index is valid for both titles and groups. Otherwise
		// a recycled header keeps its old text.
		if (this.groupTitles != null && groupPosition < this.groupTitles.size()
				&& this.groups != null && groupPosition < this.groups.size()) {
			String title = this.groupTitles.get(groupPosition);
			List<?> group = this.groups.get(groupPosition);
			int count = group == null ? 0 : group.size();
			// A title "Friends" with 3 children reads "Friends[3]", and a null group shows "[0]".
			titleView.setText(title + "[" + count + "]");
		}
		return convertView;
	}

	@SuppressWarnings("unused")
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.create_trible_item, parent, false);
		}
		TextView nameView = (TextView) convertView.findViewById(R.id.contacts_name);
		TextView idView = (TextView) convertView.findViewById(R.id.contacts_id);
		// Declared final so the click listeners below can change the icon of this row.
		final ImageView checkView = (ImageView) convertView.findViewById(R.id.iv_choose);
		if (this.groups != null && groupPosition < this.groups.size()) {
			List<?> list = this.groups.get(groupPosition);
			if (list != null && childPosition < list.size()) {
				Object o = list.get(childPosition);
				if (o instanceof YWTribeMember) {
					final YWTribeMember member = (YWTribeMember) o;
					String userid = member.getUserId();
					idView.setText(userid);
					String nickname = ContactTribeUtils.getDisplayName(userid);
					// If the display name equals the user id the id is shown, otherwise the
					// display name is.
					if (userid.equals(nickname)) {
						nameView.setText(userid);
					} else {
						nameView.setText(nickname);
					}
					// Members start marked as chosen. A new listener replaces the old one on every
					// bind, so a recycled row acts on its current member.
					checkView.setImageResource(R.drawable.choosed);
					checkView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							checkView.setImageResource(R.drawable.unchoose);
							// The icon flips before the removal call and is not reverted by
							// anything here.
							ContactTribeUtils.removeTribeMember(tribeId, member);
						}
					});
				} else if (o instanceof IYWDBContact) {
					final IYWDBContact contact = (IYWDBContact) o;
					String userid = contact.getUserId();
					idView.setText(userid);
					String nickname = ContactTribeUtils.getDisplayName(userid);
					if (userid.equals(nickname)) {
						nameView.setText(userid);
					} else {
						nameView.setText(nickname);
					}
					// Contacts start unmarked, and tapping one invites that contact into tribeId.
					checkView.setImageResource(R.drawable.unchoose);
					checkView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							checkView.setImageResource(R.drawable.choosed);
							ContactTribeUtils.inviteTribeMember(tribeId, contact);
						}
					});
				}
			}
		}
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	private class ViewHolder {
		TextView nameView;
		TextView idView;
		ImageView checkView;
	}

}
