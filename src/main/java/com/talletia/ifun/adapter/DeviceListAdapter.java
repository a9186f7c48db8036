/*
 * Shows a plain list of device names, one text row per string, for a ListView; getItem and
 * getDevice both return the string at a position.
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

public class DeviceListAdapter extends BaseAdapter
{
    /**
     * Held by reference, and getCount reads its size on every call, so it must not be null.
     */
    private List<String> devices;
    private Context context;

    public DeviceListAdapter(Context context, List<String> devices)
    {
        this.devices = devices;
        this.context = context;
    }

    @Override
    public int getCount()
    {
        return devices.size();
    }

    @Override
    public Object getItem(int position)
    {
        return getDevice(position);
    }

    public String getDevice(int position)
    {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A new row is inflated on every call and convertView is not reused, so no holder or tag
        // is needed.
        convertView = LayoutInflater.from(context).inflate(R.layout.dmr_listitem, null);
        TextView deviceView = (TextView)convertView.findViewById(R.id.tv_device);
        deviceView.setText(devices.get(position));
        return convertView;
    }
}
