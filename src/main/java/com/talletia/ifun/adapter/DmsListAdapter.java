/*
 * Lists UPnP Devices in a RecyclerView through the project's BaseRecyclerViewAdapter, with one
 * item_dms_list row each. It overrides holder creation to produce a DmsViewHolder that caches the
 * icon and name views. convert then casts each item and holder and hands them to bindView, which
 * shows the device's display name and a PC or phone icon.
 */
package com.talletia.ifun.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talletia.ifun.DiscoveryModual.adapter.BaseRecyclerViewAdapter;
import com.talletia.ifun.R;
import com.talletia.util.DidlUtil;

import java.util.List;

import org.jupnp.model.meta.Device;

public class DmsListAdapter
		extends BaseRecyclerViewAdapter {
	
	public DmsListAdapter(List<Device> list) {
		super(list, R.layout.item_dms_list);
	}
	
	@Override
	public void convert(Object item, BaseViewHolder holder, final int i) {
		// Both casts hold only because the list holds Devices and createViewHolder below returns a
		// DmsViewHolder for every row.
		bindView((Device) item, (DmsViewHolder) holder, i);
	}
	
	public void bindView(Device device, DmsViewHolder holder, final int i) {
		//设置名称显示
		String displayName = DidlUtil.getDeviceDisplayName(device);
		holder.nameView.setText(displayName);
		
		// 设置图标显示
		if (DidlUtil.isTuituPc(device)) {
			holder.iconView.setImageResource(R.drawable.ic_pc);
		} else {
			holder.iconView.setImageResource(R.drawable.ic_phone);
		}
		
	}
	
	@Override
	public BaseViewHolder createViewHolder(View view) {
		return createDmsViewHolder(view);
	}
	
	public DmsViewHolder createDmsViewHolder(View view) {
		return new DmsViewHolder(view);
	}
	
	static class DmsViewHolder extends BaseRecyclerViewAdapter.BaseViewHolder {
		private ImageView iconView;
		private TextView nameView;
		
		public DmsViewHolder(View itemView) {
			super(itemView);
			// The views are resolved once through the base holder's getView and reused on each
			// bind.
			iconView = (ImageView) getView(R.id.item_dms_list_icon);
			nameView = (TextView) getView(R.id.item_dms_list_name);
		}
	}
}
