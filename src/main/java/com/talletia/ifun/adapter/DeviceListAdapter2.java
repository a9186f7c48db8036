/*
 * Binds a list of UPnP devices to item_dms_list rows, naming each through DidlUtil and picking the
 * PC icon when DidlUtil.isTuituPc is true, or the phone icon otherwise. The row whose UDN equals
 * the stored selected id is marked selected. Taps go to the one registered listener with the row's
 * current position.
 */
package com.talletia.ifun.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talletia.ifun.R;
import com.talletia.util.DidlUtil;

import org.jupnp.model.meta.Device;

import java.util.List;

/**
 * Media servers as rows (name and icon); the row whose UDN is the selected id is marked selected.
 */
public class DeviceListAdapter2 extends RecyclerView.Adapter<DeviceListAdapter2.Holder> {
    private final Context context;
    private final List<Device> devices;
    /**
     * Compared with equals against each row's UDN, so null marks no row. A change shows only when
     * the rows are bound again, so callers must refresh the adapter.
     */
    private String selectedId;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(RecyclerView.Adapter adapter, View view, int position);
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;

        Holder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.item_dms_list_icon);
            name = (TextView) view.findViewById(R.id.item_dms_list_name);
        }
    }

    public DeviceListAdapter2(Context context, List<Device> devices) {
        this.context = context;
        this.devices = devices;
    }

    public void setSelectedId(String selectedId) {
        this.selectedId = selectedId;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_dms_list, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        Device device = devices.get(position);
        holder.name.setText(DidlUtil.getDeviceDisplayName(device));
        holder.icon.setImageResource(DidlUtil.isTuituPc(device) ? R.drawable.ic_pc : R.drawable.ic_phone);
        holder.itemView.setSelected(DidlUtil.getDeviceUdn(device).equals(selectedId));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps made before a listener is set are ignored.
                if (listener != null) {
                    // The position is read at click time rather than bind time, so a moved row
                    // reports where it is now; it can be NO_POSITION if the row was just removed.
                    listener.onItemClick(DeviceListAdapter2.this, v, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return devices == null ? 0 : devices.size();
    }
}
