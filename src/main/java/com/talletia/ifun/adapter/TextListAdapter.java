/*
 * Shows strings in dmr_list_item rows, inflating a fresh row on every call. Rows below
 * checkedCount whose text appears in highlighted show the select mark. Every row at or past
 * checkedCount has its name recoloured, while the rest keep the layout's colour.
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

@Deprecated
public class TextListAdapter extends BaseAdapter {
	private List<String> items;
	private Context context;
	/**
	 * Splits the list in two: positions below it may show the mark, and positions at or above it
	 * are recoloured.
	 */
	private int checkedCount;
	private List<String> highlighted;

	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}

	public TextListAdapter(Context context, List<String> items) {
		this.context = context;
		this.items = items;
	}

	public void setCheckedCount(int count) {
		this.checkedCount = count;
	}

	public void setHighlighted(List<String> highlighted) {
		this.highlighted = highlighted;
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
		// convertView is ignored, so each call builds a new row with its own default state.
		View view = LayoutInflater.from(context).inflate(
				R.layout.dmr_list_item, null);
		TextView nameView = (TextView) view.findViewById(R.id.name);
		TextView selectView = (TextView) view.findViewById(R.id.tv_select);
		String name = items.get(position);
		nameView.setText(name);
		// With checkedCount 2 and four items, only positions 0 and 1 can show the mark, and only
		// when their text is in highlighted.
		if (this.highlighted != null && this.highlighted.contains(name) &&
				position < this.checkedCount) {
			selectView.setVisibility(View.VISIBLE);
		} else {
			selectView.setVisibility(View.GONE);
		}
		if (position >= this.checkedCount) {
			// Rows at or past checkedCount get a fixed opaque colour. Earlier rows are new
			// inflations and keep the layout default.
			nameView.setTextColor(0xff90dcfb);
		}
		return view;
	}
}
