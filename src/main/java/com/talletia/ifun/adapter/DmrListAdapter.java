/*
 * Fills rows of a picker of playback targets from one mixed list that may hold UPnP Devices, chat
 * contacts (IYWDBContact) and chat tribes (YWTribe). Each row gets a name, a secondary line, an
 * icon and a selection mark. The mark follows the current player from PlayerManager when one
 * exists. Otherwise it compares the stored "chooseDmrDevice" preference with an AES/Base64
 * encoding of the row's key: "Local_" plus the UDN for devices, and "Remote_" plus the user or
 * tribe id for the others. Rows are recycled through a ViewHolder kept in the view tag.
 */
package com.talletia.ifun.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.mobileim.contact.IYWDBContact;
import com.alibaba.mobileim.gingko.model.tribe.YWTribe;
import com.talletia.http.codec.AesCipher;
import com.talletia.Player.MyMediaPlayer;
import com.talletia.device.PlayerManager;
import com.talletia.ifun.R;
import com.talletia.ifun.im.ContactTribeUtils;
import com.talletia.util.DidlUtil;
import com.talletia.util.PreferenceStore;

import java.util.List;

import org.jupnp.model.meta.Device;

public class DmrListAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Elements of any type other than the three handled in getView get no update, so a recycled
	 * row keeps whatever it last showed.
	 */
	private List<?> items;
	public DmrListAdapter(Context context, List<?> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		// A null list yields zero rows, and getItem likewise returns null.
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items == null ? null : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/** The saved choice is stored AES-encrypted (PlayerManager), so rows compare in that form. */
	private static String encryptName(String name) {
		try {
			return AesCipher.encryptToBase64(name);
		} catch (Exception e) {
			// Any encryption failure yields an empty string. An empty string cannot equal the
			// non-empty saved value that getView checks first, so the mark stays hidden.
			return "";
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;
		// Layouts are inflated only when no recycled view is offered, and the holder travels with
		// the view in its tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.dmr_list_item,
					parent, false);
			vh = new ViewHolder(convertView);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		Object o = items.get(position);
		// The player is fetched once per row and decides which of the two selection checks below
		// applies.
		MyMediaPlayer player = PlayerManager.getInstance().getPlayer();
		if (o instanceof  Device) {
			Device device = (Device) o;
			String name = DidlUtil.getDeviceDisplayName(device);
			if (DidlUtil.isTuituDevice(device)) {
				// The recommend label is appended to the name. For example, with a 6-character
				// name the red colour and 12dp size spans run from index 6 to the end, styling
				// only the suffix.
				String recommendName = name + context.getString(R.string.recommend);
				int normalLength = name.length(); // 正常显示部分文本长度
				SpannableStringBuilder spannable = new SpannableStringBuilder(recommendName); 
				ForegroundColorSpan colorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color._ff0000)); // 设置颜色为红色
				spannable.setSpan(colorSpan, normalLength, recommendName.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);  
				// The true argument makes the size 12 density-independent pixels rather than raw
				// pixels.
				spannable.setSpan(new AbsoluteSizeSpan(12, true), normalLength, recommendName.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				vh.nameView.setText(spannable); 
			} else {
				vh.nameView.setText(name);
			}
			String ipAddress = DidlUtil.getDeviceIpAddress(device);
			if (TextUtils.isEmpty(ipAddress)) {
				vh.ipAddressView.setVisibility(View.GONE);
			} else {
				vh.ipAddressView.setVisibility(View.VISIBLE);
				vh.ipAddressView.setText(ipAddress);
			}
			// 根据设备名称显示不同图标
			if (name.contains("盒子") || name.contains("box") || name.contains("BOX")) {
				vh.iconView.setImageResource(R.drawable.icon_hezi);
			}	else if (DidlUtil.getDeviceType(device) != null && DidlUtil.getDeviceType(device).contains("phone")) {
				vh.iconView.setImageResource(R.drawable.icon_phone);
			} else if (DidlUtil.isTuituPc(device)) {
				vh.iconView.setImageResource(R.drawable.icon_pc);
			} else {
				vh.iconView.setImageResource(R.drawable.icon_tv);
			}
			if (player == null) { // 没有播放器时根据保存的DMR设备标识显示
				String deviceUdn = (String) PreferenceStore.getInstance().getValue(
						"chooseDmrDevice", "");
				// With no stored choice, the mark is hidden.
				if (deviceUdn.isEmpty()) {
					vh.selectView.setVisibility(View.GONE);
				} else {
					// The "Local_" prefix keeps local UPnP devices apart from remote contacts and
					// tribes, which are saved under "Remote_".
					String tempUdn = encryptName("Local_" + DidlUtil.getDeviceUdn(device));
					vh.selectView.setVisibility(deviceUdn.equals(tempUdn) ? View.VISIBLE : View.GONE);
				}
			} else { // 根据当前投放设备来判断显示
				// A device is marked only while the active player is a DLNA one whose address
				// equals this device's UDN.
				if ("dlna_player".equals(player.getPlayerType()) &&
						player.getDeviceAddress().equals(DidlUtil.getDeviceUdn(device))) {
					vh.selectView.setVisibility(View.VISIBLE);
				} else {
					vh.selectView.setVisibility(View.GONE);
				}
			}
		} else if (o instanceof IYWDBContact) {
			IYWDBContact contact = (IYWDBContact) o;
			String userid = contact.getUserId();
			String nickName = ContactTribeUtils.getDisplayName(userid);
			if (TextUtils.isEmpty(nickName)) {
				vh.nameView.setText(userid);
			} else {
				vh.nameView.setText(nickName);
			}
			vh.iconView.setImageResource(R.drawable.icon_tv);
			vh.ipAddressView.setVisibility(View.VISIBLE);
			// The secondary line shows the contact's user id behind a fixed label.
			vh.ipAddressView.setText(String.format("设备码：%s", userid));
			if (player == null) { // 没有播放器时根据保存的DMR设备标识显示
				String deviceUdn = (String) PreferenceStore.getInstance().getValue(
						"chooseDmrDevice", "");
				if (deviceUdn.isEmpty()) {
					vh.selectView.setVisibility(View.GONE);
				} else {
					// Contacts and tribes share the "Remote_" prefix, keyed here by user id and in
					// the tribe branch by the decimal tribe id.
					String tempUdn = encryptName("Remote_" + userid);
					vh.selectView.setVisibility(deviceUdn.equals(tempUdn) ? View.VISIBLE : View.GONE);
				}
			} else { // 根据当前投放设备来判断显示
				if ("remote_player".equals(player.getPlayerType()) &&
						userid.equals(player.getDeviceAddress())) {
					vh.selectView.setVisibility(View.VISIBLE);
				} else {
					vh.selectView.setVisibility(View.GONE);
				}
			}
		} else if (o instanceof YWTribe) {
			YWTribe tribe = (YWTribe) o;
			long tribeId = tribe.getTribeId();
			String name = tribe.getTribeName();
			vh.nameView.setText(name);
			vh.iconView.setImageResource(R.drawable.icon_qunzu);
			vh.ipAddressView.setVisibility(View.GONE);
			if (player == null) { // 没有播放器时根据保存的DMR设备标识显示
				String deviceUdn = (String) PreferenceStore.getInstance().getValue("chooseDmrDevice", "");
				if (deviceUdn.isEmpty()) {
					vh.selectView.setVisibility(View.GONE);
				} else {
					// The long tribe id is turned into its decimal string, for example 1024
					// becomes "Remote_1024", before it is encoded for comparison.
					String tempUdn = encryptName("Remote_" + String.valueOf(tribeId));
					vh.selectView.setVisibility(deviceUdn.equals(tempUdn) ? View.VISIBLE : View.GONE);
				}
			} else { // 根据当前投放设备来判断显示
				// A tribe is marked while a remote player's address equals the tribe id as a
				// string.
				if ("remote_player".equals(player.getPlayerType()) &&
						String.valueOf(tribeId).equals(player.getDeviceAddress())) {
					vh.selectView.setVisibility(View.VISIBLE);
				} else {
					vh.selectView.setVisibility(View.GONE);
				}
			}
		}
		return convertView;
	}
	
	/**
	 * Caches the four child views, which are looked up once when a row layout is inflated.
	 */
	private class ViewHolder {
		TextView nameView;
		TextView ipAddressView;
		ImageView selectView;
		ImageView iconView;

		public ViewHolder(View convertView) {
			nameView = (TextView) convertView.findViewById(R.id.name);
			ipAddressView = (TextView) convertView.findViewById(R.id.dmr_list_item_tv_ipaddress);
			selectView = (ImageView) convertView.findViewById(R.id.tv_select);
			iconView = (ImageView) convertView.findViewById(R.id.icon);
		}
	}
}
