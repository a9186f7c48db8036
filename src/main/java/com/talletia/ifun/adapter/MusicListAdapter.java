/*
 * Lists music entries, showing each StringPair as a 1-based number followed by its second value. A
 * check box is ticked when the row's position is in selectedPositions. The selection lives in that
 * list of positions rather than in the check boxes, so each bind sets the box explicitly for
 * recycled rows.
 */
package com.talletia.ifun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.talletia.ifun.R;
import com.talletia.util.StringPair;

import java.util.ArrayList;
import java.util.List;

public class MusicListAdapter extends BaseAdapter
{
    private List<StringPair> dataList;
    private Context context;
    /**
     * Zero-based positions of the rows to show as checked. It starts as an empty list with room
     * for five.
     */
    private List<Integer> selectedPositions;

    public MusicListAdapter(List<StringPair> dataList, Context context)
    {
        this.dataList = dataList;
        this.context = context;
        this.selectedPositions = new ArrayList<>(5);
    }

    /**
     * Swaps in the caller's list by reference, and the rows change only after the adapter is
     * notified.
     */
    public void setSelectedPositions(List<Integer> selectedPositions)
    {
        this.selectedPositions = selectedPositions;
    }

    @Override
    public int getCount()
    {

        return dataList.size();
    }

    @Override
    public Object getItem(int position)
    {

        return getDataItem(position);
    }

    public StringPair getDataItem(int position)
    {

        return dataList.get(position);
    }

    @Override
    public long getItemId(int position)
    {

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        if(convertView == null)

        {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.bg_music_list, null);
            holder.numberView = (TextView)convertView.findViewById(R.id.tv_num);
            holder.nameView = (TextView)convertView.findViewById(R.id.tv_name);
            holder.checkBox = (CheckBox)convertView.findViewById(R.id.checkbox);
            convertView.setTag(holder);
        }

        else
        {
            holder = (ViewHolder)convertView.getTag();
        }

        // Shows position + 1, so the first row reads "1".
        holder.numberView.setText("" + (position + 1));
        holder.nameView.setText(dataList.get(position).getSecond());
        // contains boxes the int into an Integer and matches by value, so position 2 matches an
        // entry of 2.
        if(selectedPositions.contains(position))
        {
            holder.checkBox.setChecked(true);
        }

        else
        {
            holder.checkBox.setChecked(false);
        }

        return convertView;
    }

    class ViewHolder
    {
        TextView numberView;
        TextView nameView;
        CheckBox checkBox;
    }
}
