/*
 * Lists AvDescriptionInfo entries by name in a popup list, with one music_pop row each. The row at
 * selectedIndex is drawn at 18sp in the progress colour, and every other row at 16sp in black.
 * Rows are recycled with a holder kept in the view tag.
 */
package com.talletia.ifun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talletia.ifun.R;
import com.talletia.util.AvDescriptionInfo;

import java.util.List;

public class MusicPopAdapter extends BaseAdapter {
	private List<AvDescriptionInfo> items;
	private Context context;
	/**
	 * -1 matches no row, so nothing is highlighted until a valid index is set.
	 */
	private int selectedIndex = -1;

	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}

	public MusicPopAdapter(List<AvDescriptionInfo> items, Context context, int selectedIndex) {
		this.items = items;
		this.context = context;
		this.selectedIndex = selectedIndex;
	}
	
	/**
	 * Only stores the index. Rows drawn earlier change only when they are bound again, for example
	 * after notifyDataSetChanged.
	 */
	public void setSelectedIndex(int index){
	    selectedIndex = index;
	}

	@Override
	public int getCount() {
		// A null list yields zero rows.
		return items == null ? 0 : items.size();
	}

	public AvDescriptionInfo getItemAt(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holer = null;
		if (convertView==null) {
		    holer = new ViewHolder();
			View dmrListitem = LayoutInflater.from(context).inflate(
					R.layout.music_pop, null);
			holer.nameView = (TextView) dmrListitem.findViewById(R.id.tv_name);
			dmrListitem.setTag(holer);
			convertView = dmrListitem;
		}else {
			holer =(ViewHolder) convertView.getTag();
		}
		// Both branches set both size and colour, so a recycled row loses an earlier highlight.
		// With selectedIndex 2, only position 2 is enlarged.
		if(selectedIndex==position){
		    holer.nameView.setTextSize(18);
		    holer.nameView.setTextColor(context.getResources().getColor(R.color.music_seekbar_progress));
		}else{
		    holer.nameView.setTextSize(16);
		    holer.nameView.setTextColor(context.getResources().getColor(R.color.my_black));
		}
		String name = items.get(position).getName();
		holer.nameView.setText(name);
		return convertView;
	}
	
	class ViewHolder{
	    TextView nameView;
	}
}
