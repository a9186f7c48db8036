/*
 * Backs a list view with media items, inflating medialibraryselect rows and setting each row's
 * name from the item's toString, with a trailing slash for containers.
 */
package com.talletia.ifun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talletia.ifun.R;
import com.talletia.util.MediaListItem;

import java.util.List;

/**
 * Folders and files of a media-server container by title; folders end with "/".
 */
public class ContainerAdapter extends BaseAdapter {
    private List<MediaListItem> items;
    private Context context;

    /** type: the library ("1" video, "2" audio); rows look the same for both. */
    public ContainerAdapter(List<MediaListItem> items, Context context, String type) {
        this.items = items;
        this.context = context;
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
        // Positions serve as ids, so an item's id changes whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Rows are inflated once and reused through convertView, and the name is rewritten on
            // each call.
            convertView = LayoutInflater.from(context).inflate(R.layout.medialibraryselect, null);
        }
        MediaListItem item = items.get(position);
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(item.getIsContainer() ? item + "/" : item.toString());
        return convertView;
    }
}
