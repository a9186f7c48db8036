/*
 * Binds a list of SimpleMediaInfo to rows of R.layout.music_pop that show each item's name. The
 * row at currentIndex is drawn at size 18 in the progress colour, and every other row at 16 in
 * black. The highlight is worked out again on each getView call, so visible rows change only after
 * the adapter is notified.
 */
package com.talletia.ifun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talletia.ifun.R;
import com.talletia.util.SimpleMediaInfo;

import java.util.List;

/**
 * Playlist rows by name; the current item is larger and coloured.
 */
public class PlaylistAdapter2 extends BaseAdapter {
    private List<SimpleMediaInfo> items;
    private Context context;
    private int currentIndex;

    public PlaylistAdapter2(List<SimpleMediaInfo> items, Context context, int currentIndex) {
        this.items = items;
        this.context = context;
        this.currentIndex = currentIndex;
    }

    /**
     * Only stores the index and does not notify the adapter, so the caller must call
     * notifyDataSetChanged for visible rows to be redrawn.
     */
    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.music_pop, null);
        }
        TextView nameView = (TextView) convertView.findViewById(R.id.tv_name);
        // Size and colour are set in both branches, so a recycled row that used to be the current
        // one is reset to the plain look.
        nameView.setTextSize(position == currentIndex ? 18 : 16);
        nameView.setTextColor(context.getResources().getColor(position == currentIndex ? R.color.music_seekbar_progress : R.color.my_black));
        nameView.setText(items.get(position).getName());
        return convertView;
    }
}
