/*
 * Lists plain strings, one medialibraryselect row each, with the text placed in tv_name. getItem
 * and getItemAt both return the string at a position.
 */
package com.talletia.ifun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talletia.ifun.R;

import java.util.List;

public class MediaLibrarySelectAdapter extends BaseAdapter {
	private List<String> items;
	private Context context;

	@Override
	public Object getItem(int position) {
		// Delegates to getItemAt, which returns the value typed as a String.
		return getItemAt(position);
	}

	public MediaLibrarySelectAdapter(List<String> items, Context context) {
		this.items = items;
		this.context = context;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	public String getItemAt(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call and convertView is ignored, so no view holder is
		// needed. The null root means no parent is used to create the row's layout params.
		View dmrListitem = LayoutInflater.from(context).inflate(
				R.layout.medialibraryselect, null);
		TextView nameView = (TextView) dmrListitem.findViewById(R.id.tv_name);
		String name = items.get(position);
		nameView.setText(name);
		return dmrListitem;
	}
}
