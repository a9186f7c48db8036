/*
 * Lets the user pick a playback target and hands it to the shared PlayerManager as the active
 * player. show() subscribes this dialog to EventBus and fills the list, and dismissing it
 * unsubscribes. While it is open, each subscribed event reloads the list. On Wi-Fi the list holds
 * local jupnp renderers, and on a mobile connection it holds IM contacts and tribes. A
 * DataSetObserver on the adapter switches between the list and the empty-state pages after every
 * reload. A tap installs a DlnaPlayer or RemoteMediaPlayer, posts an EventBus message, reports
 * statistics, calls the optional listener and closes the dialog.
 */
package com.talletia.ifun.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.mobileim.contact.IYWDBContact;
import com.alibaba.mobileim.gingko.model.tribe.YWTribe;
import com.umeng.analytics.MobclickAgent;
import com.talletia.Player.DlnaPlayer;
import com.talletia.Player.RemoteMediaPlayer;
import com.talletia.device.DeviceManager;
import com.talletia.device.PlayerManager;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.R;
import com.talletia.ifun.activity.newlogin.LoginNewActivity;
import com.talletia.ifun.adapter.DmrListAdapter;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.utils.CommonUtils;
import com.talletia.ifun.im.ContactTribeUtils;
import com.talletia.ifun.im.ToastDialogs;
import com.talletia.ifun.manager.UserManager;
import com.talletia.ifun.model.MacIsRegisterModelImpl;
import com.talletia.server.MediaServerManager;
import com.talletia.util.DidlUtil;
import com.talletia.util.stats.EventReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jupnp.model.meta.Device;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OnlineProjectionDeviceChooseDialog extends Dialog {

    private  ListView vListView;
    private SwipeRefreshLayout vRefresh;
    /**
     * Holds a mix of element types: jupnp Device for local renderers, or IYWDBContact and YWTribe
     * for remote targets. The click handler and sendConnectDmrBaiduEvent branch on these types, so
     * any new kind of entry needs a branch in both.
     */
    private List<Object> mList = new ArrayList<>();

    private OnProjectionItemClickListener mOnItemClickListener;

    private final DmrListAdapter mAdapter;

    private final RelativeLayout vNoRemoteDeviceState;
    private final LinearLayout vNoDlnaDeviceState;
    private final ImageView vNoDlnaDeviceStateImg;
    private final TextView vNoDlnaDeviceStateText;

    /**
     * The network type seen by the last changeDeviceList call: TYPE_WIFI, or TYPE_MOBILE (also
     * stored for WiMAX). The adapter observer reads it to choose which empty-state page to show.
     */
    private int mCurNetworkType;

    public OnlineProjectionDeviceChooseDialog(@NonNull Context context) {
        super(context, R.style.common_dialog);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_online_projection_device_choose, null);

        setContentView(view);

        vRefresh = (SwipeRefreshLayout) view.findViewById(R.id.dialog_online_projection_device_choose_refresh);
        vListView = (ListView) view.findViewById(R.id.dialog_online_projection_device_choose_recyclerview);

        vNoRemoteDeviceState = (RelativeLayout) view.findViewById(R.id.no_remote_device_hint_root);
        vNoDlnaDeviceState = (LinearLayout) view.findViewById(R.id.no_dlna_device_root);
        vNoDlnaDeviceStateImg = (ImageView) view.findViewById(R.id.state_img);
        vNoDlnaDeviceStateText = (TextView) view.findViewById(R.id.state_text);

        // Pull-to-refresh is turned off, so the SwipeRefreshLayout only wraps the list and is
        // shown or hidden as a unit by the empty-state logic.
        vRefresh.setEnabled(false);
        vRefresh.setDistanceToTriggerSync(CommonUtils.dpToPx(context,30.0F));

        mAdapter = new DmrListAdapter(context, mList);
        vListView.setAdapter(mAdapter);

        vListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Taps on positions at or past the end of mList are ignored, so get() below cannot
                // go out of range.
                if (position < mList.size()) {
                    Object object = mList.get(position);

                    if (object instanceof Device){
                        Device device = (Device) object;
                        // A local renderer becomes a DlnaPlayer bound to the media server's UPnP
                        // service before the DeviceEvent is posted, so subscribers see the new
                        // player already in place.
                        PlayerManager.getInstance().setPlayer(new DlnaPlayer(device, MediaServerManager.getInstance().getUpnpService()));

                        sendStatisticsDataToUmeng(device);
                        EventBus.getDefault().post(new EventMessage.DeviceEvent((device)));
                    }else{
                        // Stays empty when the object is neither a contact nor a tribe. The
                        // NameEvent is then posted with an empty ID.
                        String userID = "";
                        if (object instanceof IYWDBContact){
                            IYWDBContact deviceDetail = (IYWDBContact)object;
                            userID = deviceDetail.getUserId();
                        }else if(object instanceof  YWTribe){
                            YWTribe deviceDetail = (YWTribe)object;
                            userID = String.valueOf(deviceDetail.getTribeId());
                        }
                        PlayerManager.getInstance().setPlayer(new RemoteMediaPlayer(object));
                        EventBus.getDefault().post(new EventMessage.NameEvent(userID));
                    }
                    // Reported for every kind of entry. It runs after the player is set and before
                    // the listener and dismiss.
                    sendConnectDmrBaiduEvent(object);
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemChosen(parent, view, position, id, mList);
                    }

                    // Dismissing also triggers the dismiss listener below, which unregisters from
                    // EventBus.
                    dismiss();
                }
            }
        });

        // Runs after every notifyDataSetChanged from the two list loaders. For example, an empty
        // list with mCurNetworkType TYPE_WIFI shows the no-DLNA page, while a non-empty list on
        // either network shows the list and hides both hint pages.
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // 展示不同异常情况下的界面
                if (mList.size() == 0 && mCurNetworkType == ConnectivityManager.TYPE_WIFI) {
                    showNoLocalDataPage();
                } else if (mList.size() == 0 && mCurNetworkType == ConnectivityManager.TYPE_MOBILE) {
                    showNoRemoteDataPage();
                } else {
                    vRefresh.setVisibility(View.VISIBLE);
                    hindAllStatePage();
                }
            }
        });

        // Unregistering here pairs with the registration in show(), so a hidden dialog stops
        // reloading on events. The isRegistered check keeps a second dismiss from unregistering
        // twice.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (EventBus.getDefault().isRegistered(OnlineProjectionDeviceChooseDialog.this)){
                    EventBus.getDefault().unregister(OnlineProjectionDeviceChooseDialog.this);
                }
            }
        });

        setCanceledOnTouchOutside(true);

        try {
            // Places the dialog as a 280dp sheet across the full screen width, pinned to the
            // bottom. If this fails, the error is only printed and the dialog keeps its style's
            // default size.
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.width = CommonUtils.getScreenWidth(context);
            params.height = CommonUtils.dpToPx(context, 280.0F);
            params.gravity = Gravity.BOTTOM;
            getWindow().setAttributes(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the type and flag sent to EventReporter. A local renderer gives "local" with its
     * manufacturer, or "TuiTui" when isTuituDevice matches, falling back to "unkonwn" if the
     * manufacturer is empty. Contacts give "remote"/"TuiTui", tribes give "remoteTribe"/"TuiTui",
     * and any other object keeps "unkonwn" for both.
     */
    private void sendConnectDmrBaiduEvent(Object object) {
        String flag = "unkonwn";
        String type = "unkonwn";
        if (object instanceof Device) {
            Device model = (Device) object;
            if (!DidlUtil.isTuituDevice(model)) {
                flag = DidlUtil.getManufacturer2(model);
                if (TextUtils.isEmpty(flag)) {
                    flag = "unkonwn";
                }
            } else {
                flag = "TuiTui";
            }
            type = "local";
        } else if (object instanceof IYWDBContact) {
            type = "remote";
            flag = "TuiTui";
        } else if (object instanceof YWTribe) {
            type = "remoteTribe";
            flag = "TuiTui";
        }
        EventReporter.reportDmrConnect(getContext(), "click", type, "false", flag);
    }

    /**
     * Sends the renderer's type and model details to Umeng as a "dmr_info" event. When
     * isTuituDevice matches, only ModelNumber is sent. Any exception, such as from missing device
     * details, is printed and swallowed, so the selection still completes.
     */
    private void sendStatisticsDataToUmeng(Device device) {
        HashMap<String, String> extra = new HashMap<>();
        try {
            if (!DidlUtil.isTuituDevice(device)) {
                extra.put("DeviceType", device.getType().getType());
                extra.put("Manufacturer", device.getDetails().getManufacturerDetails().getManufacturer());
                extra.put("ModelName", device.getDetails().getModelDetails().getModelName());
                extra.put("ModelNumber", device.getDetails().getModelDetails().getModelNumber());
                extra.put("ModelDescription", device.getDetails().getModelDetails().getModelDescription());
            }
            extra.put("ModelNumber", device.getDetails().getModelDetails().getModelNumber());
            MobclickAgent.onEvent(App.getApplication(), "dmr_info", extra);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void show() {
        // Registering also delivers the latest sticky ClickEvent to handleMessage immediately, so
        // the list may load twice before the dialog appears.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Runs before super.show(). It can dismiss the dialog or start the login screen, so with
        // no usable network the dialog never stays visible.
        changeDeviceList();

        super.show();
    }

    /**
     * 展示没有本地设备的页面
     * */
    private void showNoLocalDataPage() {
        vRefresh.setVisibility(View.GONE);
        hindAllStatePage();
        vNoDlnaDeviceState.setVisibility(View.VISIBLE);
    }

    private void showNoRemoteDataPage() {
        vRefresh.setVisibility(View.GONE);
        hindAllStatePage();
        vNoRemoteDeviceState.setVisibility(View.VISIBLE);
    }

    private void hindAllStatePage() {
        vNoDlnaDeviceState.setVisibility(View.GONE);
        vNoRemoteDeviceState.setVisibility(View.GONE);
    }


    public void setOnItemClickListener(OnProjectionItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.DeviceStateEvent msg) {
        changeDeviceList();
    }

    /**
     * Sticky, unlike the other subscriptions, so a ClickEvent posted while the dialog was closed
     * still causes a reload when show() registers again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handleMessage(EventMessage.ClickEvent msg) {
        changeDeviceList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.VisibleChangeEvent msg) {
        changeDeviceList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.ToggleEvent msg) {
        changeDeviceList();
    }

    /**
     * Chooses the list source from the active network. Wi-Fi loads local renderers. Mobile or
     * WiMAX loads remote contacts and tribes, but first sends the user to login when the register
     * state is REGISTER or ERROR and nobody is logged in. Any other type, or no connected network,
     * shows a toast and dismisses. If no ConnectivityManager is available, nothing changes.
     */
    private void changeDeviceList() {
        ConnectivityManager connMgr = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                //wifi
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    mCurNetworkType = ConnectivityManager.TYPE_WIFI;
                    showLocalDeviceList();
                }
                //data connection
                else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE || networkInfo.getType() == ConnectivityManager.TYPE_WIMAX) {

                    // In the login branch mCurNetworkType and mList are left untouched, and the
                    // dialog closes only if it is already showing.
                    if ((MacIsRegisterModelImpl.MacRegisterState.REGISTER == MacIsRegisterModelImpl.getInstance().getRegisterState()
                            || MacIsRegisterModelImpl.MacRegisterState.ERROR == MacIsRegisterModelImpl.getInstance().getRegisterState())
                            && !UserManager.getInstance().isLoggedIn()) {
                        //跳转到登录界面
                        Intent intent = new Intent(getContext(), LoginNewActivity.class);
                        getContext().startActivity(intent);
                        if (isShowing()) {
                            dismiss();
                        }
                    } else {
                        mCurNetworkType = ConnectivityManager.TYPE_MOBILE;
                        showRemoteDeviceList();
                    }
                } else {
                    ToastDialogs.showCustomToast(getContext(),"当前无网络,请重新选择!",Toast.LENGTH_SHORT);

                    if (isShowing()) {
                        dismiss();
                    }
                }
            } else {
                ToastDialogs.showCustomToast(getContext(),"当前无网络,请重新选择!",Toast.LENGTH_SHORT);

                if (isShowing()) {
                    dismiss();
                }
            }
        }
    }

    /**
     * Clears and refills the same list instance the adapter was built with, then notifies it so
     * the observer updates the empty-state pages.
     */
    private void showLocalDeviceList() {
        mList.clear();
        mList.addAll(DeviceManager.getInstance().getRenderers());
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Contacts come first and tribes after them, so list positions follow that order.
     */
    private void showRemoteDeviceList() {

        mList.clear();
        mList.addAll(ContactTribeUtils.getContacts());
        mList.addAll(ContactTribeUtils.getTribes());

        mAdapter.notifyDataSetChanged();
    }



    /**
     * Gets the tapped position and the whole list so the caller can look up the chosen entry. It
     * is called after the player has been set and before the dialog dismisses.
     */
    public interface OnProjectionItemClickListener {
        void onItemChosen(AdapterView<?> parent, View view, int position, long id, List mList);
    }
}
