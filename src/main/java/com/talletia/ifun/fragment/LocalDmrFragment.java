package com.talletia.ifun.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.talletia.Player.DlnaPlayer;
import com.talletia.Player.MyMediaPlayer;
import com.talletia.device.DeviceManager;
import com.talletia.device.PlayerManager;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.R;
import com.talletia.ifun.activity.ChooseDMRActivity;
import com.talletia.ifun.activity.SearchDeviceHelperActivity;
import com.talletia.ifun.adapter.DmrListAdapter;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.ifun.base.utils.NetUtil;
import com.talletia.server.MediaServerManager;
import com.talletia.util.DidlUtil;
import com.talletia.util.stats.EventReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jupnp.model.message.header.DeviceTypeHeader;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.types.UDADeviceType;
import org.greenrobot.eventbus.EventBus;

/**
 * This class is subclass of BaseFragment, it's responsible for showing
 * available DMR device list for local medias.
 */
public class LocalDmrFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

	private ListView deviceListView;
	private DmrListAdapter deviceAdapter;

	private View rootView;
	private List<Device> devices;
	private List<Device> localDevices;
	private SwipeRefreshLayout refreshLayout;
	private SwipeRefreshLayout noNetworkRefreshLayout;
	private TextView noWifiText;
	private ImageView noWifiImage;
    private TextView deviceHelperText;

	private DataSetObserver adapterObserver;
	private boolean networkConnected = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.local_dmr_fragment, container,
					false);
		}

		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}

		initViews();
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adapterObserver != null && deviceAdapter != null) {
			deviceAdapter.unregisterDataSetObserver(adapterObserver);
		}
	}

	/**
	 * Initiate views in rootView.
	 */
	private void initViews() {
		noNetworkRefreshLayout = (SwipeRefreshLayout) rootView
				.findViewById(R.id.frag_local_dmr_no_network_refresh);
		noNetworkRefreshLayout.setOnRefreshListener(this);

		refreshLayout = (SwipeRefreshLayout) rootView
				.findViewById(R.id.frag_local_dmr_refresh);
		refreshLayout.setOnRefreshListener(this);

		deviceListView = (ListView) rootView.findViewById(R.id.listview);
		devices = new ArrayList<Device>();
		localDevices = DeviceManager.getInstance().getRenderers();
		devices.addAll(localDevices);
		deviceAdapter = new DmrListAdapter(getActivity(), devices);
		deviceListView.setAdapter(deviceAdapter);

		noWifiText = (TextView) rootView.findViewById(R.id.tv_no_wifi);
		noWifiImage = (ImageView) rootView.findViewById(R.id.iv_no_wifi);

        deviceHelperText = findView(rootView,R.id.unsearched_device_helper);
        deviceHelperText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  startActivity(new Intent(getContext(), SearchDeviceHelperActivity.class));
                }
            });
		adapterObserver = new DataSetObserver() {
			@Override
			public void onChanged() {
				updateState();
			}
		};

		deviceAdapter.registerDataSetObserver(adapterObserver);
		deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				onDeviceItemClick(position);
			}
		});

		updateState();
	}

	private void updateState() {
		boolean wifiConnected = NetUtil.isWifiConnected(App.getAppContext());
		if (wifiConnected) {
			networkConnected = true;
			if (devices.isEmpty()) {
				noWifiImage.setImageResource(R.drawable.ic_remote_logining);
				noWifiText.setText(R.string.no_device);
				showRefreshLayout(false);
			} else {
				showRefreshLayout(true);
			}
		} else {
			networkConnected = false;
			noWifiImage.setImageResource(R.drawable.img_network_loading_failed);
			noWifiText.setText(R.string.no_wifi);
			showRefreshLayout(false);
		}
	}

	private void showRefreshLayout(boolean enable) {
		refreshLayout.setVisibility(enable ? View.VISIBLE : View.GONE);
		noNetworkRefreshLayout.setVisibility(enable ? View.GONE : View.VISIBLE);
	}
    
	private void onDeviceItemClick(int position) {
		if (devices == null)
			return;
		Device device = devices.get(position);
		MyMediaPlayer currentPlayer = PlayerManager.getInstance().getPlayer();
		if (currentPlayer != null && "dlna_player".equals(currentPlayer.getPlayerType())
				&& currentPlayer.getDeviceAddress().equals(DidlUtil.getDeviceUdn(device))) {
			// currently, the playing device is just clicked, then do something
			// like disconnect and reset player.
			Logger2.debug("DK", "当前点击设备已经是连接状态,断开DLNA连接");
			PlayerManager.getInstance().setPlayer((MyMediaPlayer) null);
			EventBus.getDefault().post(new EventMessage.DeviceEvent(null));
			notifyAdapterChanged();
		} else {
			PlayerManager.getInstance().setPlayer(new DlnaPlayer(device, MediaServerManager.getInstance().getUpnpService()));
			reportDeviceInfo(device);
			reportDeviceClick(device);
			EventBus.getDefault().post(new EventMessage.DeviceEvent(device));

			boolean closeActivity;
			if (DidlUtil.isTuituDevice(device) || !hasOtherDevice()) {

				closeActivity = true;
			} else {
				closeActivity = false;
				showNotTuiTuiDialog();
			}
			if (closeActivity) {
				finishActivity();
			} else {
				((ChooseDMRActivity) getActivity()).refreshDevices();
			}
		}
	}

	private void reportDeviceClick(Device device) {
		String deviceType;
		if (DidlUtil.isTuituDevice(device)) {
			deviceType = "TuiTui";
		} else {
			String manufacturer = DidlUtil.getManufacturer2(device);
			if (TextUtils.isEmpty(manufacturer)) {
				manufacturer = "unkonwn";
			}

			deviceType = manufacturer;
		}
		EventReporter.reportDmrConnect(getContext(), "click", "local", "false", deviceType);
	}

	public void notifyAdapterChanged() {
		if (deviceAdapter != null) {
			deviceAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Whether the renderer list contains a TuiTui device.
	 */
	private boolean hasOtherDevice() {
		if (localDevices != null) {
			for (Device device : localDevices) {
				if (DidlUtil.isTuituDevice(device)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Refresh the device list, this method will clear all current available
	 * device list and then start a new search for media renderers.
	 */
	public void refreshDevices() {
		if (MediaServerManager.getInstance().getUpnpService() == null
				|| MediaServerManager.getInstance().getUpnpService()
						.getControlPoint() == null) {
			return;
		}
		if (localDevices != null) {
			for (Device device : localDevices) {
				MediaServerManager.getInstance().getUpnpService()
						.getControlPoint().getRegistry()
						.removeDevice((RemoteDevice) device);
			}
		}

		UDADeviceType udaDeviceType = new UDADeviceType("MediaRenderer", 1);
		DeviceTypeHeader deviceTypeHeader = new DeviceTypeHeader(udaDeviceType);
		MediaServerManager.getInstance().getUpnpService().getControlPoint()
				.search(deviceTypeHeader);

		PlayerManager.getInstance().releasePlayer();
		DeviceManager.getInstance().clearRenderers();
		if (devices != null) {
			devices.clear();
			notifyAdapterChanged();
		}

		EventBus.getDefault().post(new EventMessage.ShowEvent());
	}

	/**
	 * Refills the displayed device list from the renderer list.
	 */
	public void resetDevices() {
		if (devices != null && localDevices != null) {
			devices.clear();
			devices.addAll(localDevices);
			deviceAdapter.notifyDataSetChanged();
		}
	}

	public void onNetworkStateChanged(EventMessage.VisibleChangeEvent event) {
		if (event.visible) {
			networkConnected = true;
			if (MediaServerManager.getInstance().getUpnpService() != null) {
				MediaServerManager.getInstance().getUpnpService()
						.getControlPoint().search();
			}
		} else {
			networkConnected = false;
		}
	}

	@Override
	public void onRefresh() {
		refreshDevices();
		refreshLayout.setRefreshing(false);
		noNetworkRefreshLayout.setRefreshing(false);
	}

	private void reportDeviceInfo(Device device) {
		HashMap<String, String> deviceInfo = new HashMap<String, String>();
		try {
			if (!DidlUtil.isTuituDevice(device)) {
				deviceInfo.put("DeviceType", device.getType().getType());
				deviceInfo.put("Manufacturer", device.getDetails().getManufacturerDetails().getManufacturer());
				deviceInfo.put("ModelName", device.getDetails().getModelDetails().getModelName());
				deviceInfo.put("ModelNumber", device.getDetails().getModelDetails().getModelNumber());
				deviceInfo.put("ModelDescription",
						device.getDetails().getModelDetails().getModelDescription());
			}
			deviceInfo.put("ModelNumber", device.getDetails().getModelDetails().getModelNumber());
			MobclickAgent.onEvent(App.getAppContext(), "dmr_info", deviceInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the dialog for a selected device that is not a TuiTui device.
	 */
	private void showNotTuiTuiDialog() {
		final FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}
		final Dialog dialog = new Dialog(activity, R.style.new_dialog);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		View layout = LayoutInflater.from(activity).inflate(
				R.layout.not_tuitui_dialog, null);
		RelativeLayout confirmButton = (RelativeLayout) layout
				.findViewById(R.id.confirm);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				finishActivity();
			}
		});
		dialog.setContentView(layout);
		dialog.show();
	}

}
