/*
 * Shows the discovered media servers next to fixed phone and PC rows, lets the user pick one, and
 * tells the rest of the app about the choice through event-bus posts. Picking a server does
 * several things. It records the server's UDN and sets the MediaServerManager ready flag from
 * DidlUtil.isTuituPc. It builds a fresh ContentDirectoryBrowser, posts it in a ResultEvent, and
 * browses root object "0" on a background thread. A 15-second timer then repeats that browse for
 * the same device. The phone row and the reset button clear the selection and post CancelEvent,
 * and reset also removes the listed servers and runs a new UPnP search for them. The fragment also
 * opens a playback control popup and a danmu input dialog, and keeps the popup in step with player
 * events through its bus subscribers.
 */
package com.talletia.ifun.fragment;

import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.talletia.Player.DlnaPlayer;
import com.talletia.Player.MyMediaPlayer;
import com.talletia.Player.PushParams;
import com.talletia.callback.PlaybackListener;
import com.talletia.device.DeviceManager;
import com.talletia.device.PlayerManager;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.R;
import com.talletia.ifun.activity.newlogin.LoginNewActivity;
import com.talletia.ifun.adapter.DeviceListAdapter2;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.utils.CommonUtils;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.ifun.datastructure.DanmuEncoder;
import com.talletia.ifun.im.ToastDialogs;
import com.talletia.ifun.manager.UserManager;
import com.talletia.ifun.view.InputDialog;
import com.talletia.ifun.view.InstallPcGuideDialog;
import com.talletia.ifun.view.PlayerControlPopup;
import com.talletia.server.MediaServerManager;
import com.talletia.util.AnalyticsUtils;
import com.talletia.util.ContentDirectoryBrowser;
import com.talletia.util.DidlUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.message.header.DeviceTypeHeader;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.types.UDADeviceType;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@Deprecated
public class OtherFragment extends BaseFragment implements View.OnClickListener {
    private RecyclerView deviceRecycler;
    private CardView danmuCard, controllerCard;
    private TextView resetButton;

    private ViewGroup phoneLayout, pcLayout;
    private TextView phoneNameText, pcNameText;
    private ImageView phoneIcon, pcIcon;
    private ImageView phoneSelectIcon, pcSelectIcon;
    /**
     * Built on the first controller tap and reused afterwards; it stays null until then, which is
     * why every bus handler checks it before use.
     */
    private PlayerControlPopup controlPopup;

    /**
     * The timer and its task are created and cleared as a pair; stopTimer uses a non-null
     * searchTask to tell whether a timer is running.
     */
    private Timer searchTimer;
    private TimerTask searchTask;

    private boolean waitingSwitch;
    private int selectedIndex = -1;
    /**
     * Whether the popup's duration is known. OpenEvent and the "get_duration_suc" string set it;
     * opening the popup and Show, Device and Name events clear it. The PrevEvent handler
     * reattaches the player while it is false.
     */
    private boolean durationReady;
    /**
     * UDN of the chosen server, or null while the phone row is selected; selectLocalDms only
     * clears the selection and posts CancelEvent when this is non-null.
     */
    private String selectedId = null;
    /**
     * The device that the refresh timer re-browses; reconnectSelected skips the browse when this
     * is null.
     */
    private Device selectedDevice = null;
    private DeviceListAdapter2 deviceAdapter;
    /**
     * Click positions from the adapter are used directly as indexes into this list, so it must
     * hold the same order the adapter shows.
     */
    private List<Device> devices;
    private InputDialog.DialogController inputDialog;
    /**
     * Replaced on every selection and refresh; each browse thread reads this field when it runs
     * rather than keeping its own copy.
     */
    private ContentDirectoryBrowser dlnaController;

    // 定时重新浏览已选服务器的内容
    class RefreshTimerTask extends TimerTask {
        /**
         * Runs on the Timer's own background thread, so reconnectSelected posts its events and
         * starts its browse thread from there, not from the main thread.
         */
        @Override
        public void run() {
                reconnectSelected();
                Logger2.debug("=====XX", "OtherFragment MyTimerTask run");
            }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_other, null);
        // bindViews has to run before bindClicks, because the click targets are the views it looks
        // up and a null view would fail when the listener is attached.
        bindViews(view);
        bindClicks();
        EventBus.getDefault().register(this);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * The phone and PC rows share one item layout, so each child view is looked up inside its own
     * row; looking it up in the whole view would return the first row's view for both.
     */
    private void bindViews(View view) {
        deviceRecycler = (RecyclerView) view.findViewById(R.id.fragment_other_recyclerview);
        danmuCard = (CardView) view.findViewById(R.id.frag_other_cv_danmu);
        controllerCard = (CardView) view.findViewById(R.id.frag_other_cv_controller);
        resetButton = (TextView) view.findViewById(R.id.fragment_other_tv_update_dms);

        phoneLayout = (ViewGroup) view.findViewById(R.id.fragment_other_phone);
        phoneIcon = (ImageView) phoneLayout.findViewById(R.id.item_fragment_other_iv_icon);
        phoneNameText = (TextView) phoneLayout.findViewById(R.id.item_fragment_other_tv_device_name);
        phoneSelectIcon = (ImageView) phoneLayout.findViewById(R.id.item_fragment_other_iv_select);
        pcLayout = (ViewGroup) view.findViewById(R.id.fragment_other_pc);
        pcIcon = (ImageView) pcLayout.findViewById(R.id.item_fragment_other_iv_icon);
        pcNameText = (TextView) pcLayout.findViewById(R.id.item_fragment_other_tv_device_name);
        pcSelectIcon = (ImageView) pcLayout.findViewById(R.id.item_fragment_other_iv_select);

        phoneIcon.setImageResource(R.drawable.icon_phone);
        phoneNameText.setText("我的手机");
        // The phone row starts out marked as selected, matching the null selectedId.
        phoneSelectIcon.setVisibility(View.VISIBLE);
        pcIcon.setImageResource(R.drawable.icon_pc);
        pcNameText.setText("我的电脑");
        pcSelectIcon.setVisibility(View.GONE);

        setupList();
    }

    /**
     * Nested scrolling is turned off so the list scrolls together with its enclosing layout
     * instead of on its own.
     */
    private void setupList() {
        deviceRecycler.setNestedScrollingEnabled(false);
        deviceRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        devices = DeviceManager.getInstance().getServers();
        deviceAdapter = new DeviceListAdapter2(getContext(), devices);
        deviceAdapter.setOnItemClickListener(new DeviceListAdapter2.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.Adapter adapter, View view, int position) {
                // Image loads for the previous server are stopped before the new one is selected.
                ImageLoader.getInstance().stop();
                selectDevice(position);
                // startTimer does nothing while a timer exists, so the old one is stopped first;
                // the first re-browse then comes 15 seconds after this click.
                stopTimer();
                startTimer();
            }
        });
        deviceRecycler.setAdapter(deviceAdapter);
    }

    private void bindClicks() {
        danmuCard.setOnClickListener(this);
        controllerCard.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        phoneLayout.setOnClickListener(this);
        pcLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each branch logs an analytics event named after the action before running that action.
        switch (v.getId()) {
            case R.id.frag_other_cv_danmu:
                AnalyticsUtils.onEvent("click_danmu");
                onDanmuClick();
                break;
            case R.id.frag_other_cv_controller:
                AnalyticsUtils.onEvent("click_controller");
                onControllerClick();
                break;
            case R.id.fragment_other_tv_update_dms:
                AnalyticsUtils.onEvent("reset_dms");
                resetDms();
                break;
            case R.id.fragment_other_phone:
                AnalyticsUtils.onEvent("select_local_dms");
                selectLocalDms();
                break;
            case R.id.fragment_other_pc:
                AnalyticsUtils.onEvent("click_pc_dms");
                showPcGuide();
                break;
            default:
                break;
        }
    }

    private void showPcGuide() {
        new InstallPcGuideDialog(getActivity(),R.style.image_dialog).show();
    }

    /**
     * Stopping the timer and image loads and clearing the ready flag happen on every tap. The
     * selection reset and CancelEvent happen only when a server was selected, so tapping the phone
     * row twice posts CancelEvent once.
     */
    private void selectLocalDms() {
        stopTimer();
        ImageLoader.getInstance().stop();
        MediaServerManager.getInstance().ready = false;
        if (selectedId != null) {
            phoneSelectIcon.setVisibility(View.VISIBLE);
            deviceAdapter.setSelectedId(null);
            deviceAdapter.notifyDataSetChanged();
            EventBus.getDefault().post(new EventMessage.CancelEvent());
            selectedId = null;
            selectedDevice = null;
        }
    }

    /**
     * Any exception thrown while reading type or model details, such as a null in the getter
     * chain, is caught and printed, so no analytics event is sent for that device but selection
     * still goes on.
     */
    private void reportDeviceInfo(Device device) {
        Map<String, String> map = new HashMap<String, String>();
        try {
            map.put("DeviceType", device.getType().getType());
            map.put("Manufacturer", device.getDetails().getManufacturerDetails().getManufacturer());
            map.put("ModelName", device.getDetails().getModelDetails().getModelName());
            map.put("ModelNumber", device.getDetails().getModelDetails().getModelNumber());
            map.put("ModelDescription", device.getDetails().getModelDetails().getModelDescription());
            MobclickAgent.onEvent(App.getApplication(),"dms_info", map);
            Log.i("devtag", "map:" + map);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void selectDevice(int index) {
        // The phone mark is hidden before the bounds check, so an out-of-range index hides it and
        // changes nothing else.
        phoneSelectIcon.setVisibility(View.GONE);
        if (index < 0 || index >= devices.size()) {
            return;
        }
        selectedDevice = devices.get(index);
        selectedId = DidlUtil.getDeviceUdn(selectedDevice);
        deviceAdapter.setSelectedId(selectedId);
        deviceAdapter.notifyDataSetChanged();
        reportDeviceInfo(selectedDevice);
        // The false flag in SettingEvent, FocusEvent and browse marks this path apart from the
        // timer's refresh in reconnectSelected, which passes true in the same three places.
        EventBus.getDefault().post(new EventMessage.SettingEvent(false));
        // The ready flag is true only for devices that DidlUtil.isTuituPc accepts; every other
        // server clears it.
        if (DidlUtil.isTuituPc(selectedDevice)) {
            MediaServerManager.getInstance().ready = true;
        } else {
            MediaServerManager.getInstance().ready = false;
        }
        dlnaController = new ContentDirectoryBrowser(selectedDevice, MediaServerManager.getInstance().getUpnpService());
        EventBus.getDefault().post(new EventMessage.ResultEvent(dlnaController));
        EventBus.getDefault().post(new EventMessage.FocusEvent(false));
        // The browse is a network call, so it runs on a new thread; nothing is returned here, and
        // its results stay with the browser already posted in ResultEvent.
        new Thread(new Runnable() {
            @Override
            public void run() {
                dlnaController.browse("0", false, "root");
            }
        }).start();
    }

    /**
     * SettingEvent(true) is posted even when nothing is selected. With a device, the steps repeat
     * selectDevice's steps with the flag true, and leave the adapter highlight and analytics
     * untouched.
     */
    private void reconnectSelected() {
        EventBus.getDefault().post(new EventMessage.SettingEvent(true));
        if(selectedDevice != null) {
            if (DidlUtil.isTuituPc(selectedDevice)) {
                MediaServerManager.getInstance().ready = true;
            } else {
                MediaServerManager.getInstance().ready = false;
            }
            dlnaController = new ContentDirectoryBrowser(selectedDevice, MediaServerManager.getInstance().getUpnpService());
            EventBus.getDefault().post(new EventMessage.ResultEvent(dlnaController));
            EventBus.getDefault().post(new EventMessage.FocusEvent(true));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    dlnaController.browse("0", true, "root");
                }
            }).start();

        }
    }

    /**
     * Index-based form of the selection steps. When waiting is false it also highlights the device
     * and reports its info, and it always records selectedIndex. An index at or past the list size
     * stops the refresh timer instead.
     */
    private void switchDevice(final int index, final boolean waiting) {
        if (index < devices.size()) {
            // A pending wait is cleared, and the phone mark hidden, only when a non-waiting switch
            // follows a waiting one.
            if (waitingSwitch && !waiting) {
                waitingSwitch = false;
                phoneSelectIcon.setVisibility(View.GONE);
            }
            EventBus.getDefault().post(new EventMessage.SettingEvent(waiting));
            if (!waiting) {
                deviceAdapter.setSelectedId(DidlUtil.getDeviceUdn(devices.get(index)));
                deviceAdapter.notifyDataSetChanged();
                reportDeviceInfo(devices.get(index));
            }
            if (DidlUtil.isTuituPc(devices.get(index))) {
                MediaServerManager.getInstance().ready = true;
            } else {
                MediaServerManager.getInstance().ready = false;
            }
            selectedIndex = index;
            dlnaController = new ContentDirectoryBrowser(devices.get(index), MediaServerManager.getInstance().getUpnpService());
            EventBus.getDefault().post(new EventMessage.ResultEvent(dlnaController));
            EventBus.getDefault().post(new EventMessage.FocusEvent(waiting));
            new Thread(new Runnable() {
                @Override
                public void run() {

                    dlnaController.browse("0", waiting, "root");
                }
            }).start();
        } else {
            stopTimer();
        }
    }

    /**
     * A second call while a timer exists is ignored, so timers never stack. The task first runs
     * 15000 ms after scheduling and then every 15000 ms.
     */
    private void startTimer(){
        if (searchTimer == null) {
            searchTimer = new Timer();
            searchTask = new RefreshTimerTask();
            searchTimer.schedule(searchTask,15000,15000);
        }
    }

    /**
     * A cancelled Timer cannot be scheduled again, so both references are nulled to let startTimer
     * build a fresh pair.
     */
    private void stopTimer(){
        if (searchTask != null) {
            searchTask.cancel();
            searchTimer.cancel();
            searchTimer.purge();
            searchTask = null;
            searchTimer = null;
        }
    }

    /**
     * Spins the reset button once over one second and clears the selection as selectLocalDms does,
     * but without checking selectedId first. It then removes every listed server from the UPnP
     * registry and searches for MediaServer version 1 devices so they are discovered again.
     */
    private void resetDms() {
        ObjectAnimator anim = ObjectAnimator.ofFloat(resetButton, "rotation", 0f, 360f);
        anim.setDuration(1000);
        anim.start();
        stopTimer();
        ImageLoader.getInstance().stop();
        MediaServerManager.getInstance().ready = false;
        selectedId = null;
        selectedDevice = null;
        deviceAdapter.setSelectedId(null);
        deviceAdapter.notifyDataSetChanged();
        phoneSelectIcon.setVisibility(View.VISIBLE);
        EventBus.getDefault().post(new EventMessage.CancelEvent());
        for (Device device : devices) {
            MediaServerManager.getInstance().getUpnpService().getControlPoint().getRegistry().removeDevice((RemoteDevice)device);
        }
        UDADeviceType deviceType = new UDADeviceType("MediaServer", 1);
        DeviceTypeHeader deviceTypeHeader = new DeviceTypeHeader(deviceType);
        MediaServerManager.getInstance().getUpnpService().getControlPoint().search(deviceTypeHeader);
    }

    private void onControllerClick() {
        toggleControlPopup();
    }
    
    /**
     * The popup is built once, and its dismiss listener restores full window alpha and stops
     * progress updates, so closing it any way cleans up. Opening it dims the window to 0.6 and
     * centres it over the danmu card. Updates start only for a "dlna_player" player, and
     * durationReady is cleared so the next PrevEvent reattaches the player.
     */
    private void toggleControlPopup() {
        if (controlPopup == null) {
            controlPopup = new PlayerControlPopup(getActivity());
            controlPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    CommonUtils.setWindowAlpha(getActivity(), 1.0f);
                    controlPopup.stopUpdates();
                }
            });
        }
        if (!controlPopup.isShowing()) {
            CommonUtils.setWindowAlpha(getActivity(), 0.6f);
            controlPopup.showAtLocation(danmuCard, Gravity.CENTER, 0, 0);
            MyMediaPlayer player = PlayerManager.getInstance().getPlayer();
            if (player != null && player.getPlayerType().equals("dlna_player")) {
                controlPopup.startUpdates();
                durationReady = false;
            }
        } else {
            controlPopup.dismiss();
        }
    }

    /**
     * refreshProgress runs on every event; the player is reattached while the duration is unknown
     * or whenever refreshProgress returns true.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.PrevEvent messageEvent) {
        if (controlPopup == null) {
            return;
        }
        boolean refresh = controlPopup.refreshProgress();
        if (!durationReady || refresh) {
            controlPopup.reattachPlayer();
        }
    }

    /**
     * Plain string posts are matched by exact text, and strings that match no branch are ignored.
     * Every branch touches the popup only if it exists, except that "get_duration_suc" sets
     * durationReady even with no popup.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(String message) {
        if (message.equals("transport")) {
            if (controlPopup != null) {
                controlPopup.togglePlayback();
            }
        } else if (message.equals("set_pause")) {
            if (controlPopup != null) {
                controlPopup.showPlayButton(true);
            }
        } else if (message.equals("set_statr")) {
            if (controlPopup != null) {
                controlPopup.showPauseButton(true);
            }
        } else if (message.equals("get_duration_suc")) {
            durationReady = true;
            if (controlPopup != null) {
                controlPopup.updateDuration();
            }
        } else if (message.equals("set_position_suc")) {
            if (controlPopup != null) {
                controlPopup.clearSeeking();
            }
        }
    }

    /**
     * Unlike "get_duration_suc", this event marks the duration known only when a popup exists.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.OpenEvent messageEvent) {
        if (controlPopup != null) {
            controlPopup.loadDuration();
            durationReady = true;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.ShowEvent messageEvent) {
        durationReady = false;
        if (controlPopup != null) {
            controlPopup.reset();
        }
    }

    /**
     * startUpdates is not called again while the popup reports running, so repeated device events
     * do not restart it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.DeviceEvent messageEvent) {
        durationReady = false;
        if (controlPopup != null && !controlPopup.running) {
            controlPopup.startUpdates();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.NameEvent messageEvent) {
        // Clearing the flag makes the next PrevEvent reattach the player to the popup.
        durationReady = false;
    }

    private void onDanmuClick() {
        // Visitors are sent to the login screen; every other login type may send danmu.
        if (UserManager.getInstance().getLoginType() != UserManager.LoginType.VISITOR) {
            sendDanmu();
        } else {
            startActivity(new Intent(getActivity(), LoginNewActivity.class));
        }
    }

    /**
     * Only a "dlna_player" player opens the input dialog, with empty starting text. Other player
     * types get a toast, and when there is no player a HideEvent is posted instead.
     */
    private void sendDanmu() {
        MyMediaPlayer player = PlayerManager.getInstance().getPlayer();
        if (player != null) {
            switch (player.getPlayerType()) {
                case "dlna_player":
                    showInputDialog("");
                    break;
                case "remote_player":
                    ToastDialogs.showCustomToast(App.getApplication(), "啊呜~，还不支持发送弹幕内容到远程哦~~", 1);
                    break;
                default:
                    ToastDialogs.showCustomToast(App.getApplication(), "啊呜~，还不支持发送弹幕内容到该设备哦~~", 1);
                    break;
            }
        } else {
            EventBus.getDefault().post(new EventMessage.HideEvent());
        }
    }

    /**
     * Send closes the dialog before its text is read; sendDanmuText then checks and encodes the
     * text.
     */
    private InputDialog.DialogController createInputDialog() {
        final InputDialog.DialogController dialog = InputDialog.createDialog(getContext(), true);
        dialog.setOnSendClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.disDialog();
                String content = dialog.getInputContent();
                sendDanmuText(content);
            }
        });
        return dialog;
    }

    /**
     * For the resize variant, tapping the emoji icon swaps in a freshly built dialog that carries
     * over the typed text. Dismissal nulls the field so the next call builds a new dialog, while
     * other variants are kept and reused.
     */
    private void showInputDialog(String inputStr) {
        if (inputDialog == null) {
            inputDialog = createInputDialog();
            if (inputDialog instanceof InputDialog.InputResizeDialog) {
                inputDialog.setOnEmojiIconClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String content = inputDialog.getInputContent();
                        inputDialog.disDialog();
                        inputDialog = null;
                        inputDialog = createInputDialog();
                        inputDialog.showDialogWithText(content);
                    }
                });

                inputDialog.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        inputDialog = null;
                    }
                });
            }
        }
        inputDialog.showDialog(inputStr);
    }

    /**
     * Null or empty text stops with a toast before encoding. The player is looked up again here,
     * so its type can differ from when the dialog was opened, and the same three-way branch as
     * sendDanmu applies.
     */
    private void sendDanmuText(String content) {
        if (TextUtils.isEmpty(content)) {
            ToastDialogs.showShortToast("内容不能为空");
            return;
        }
        // The encoded message, not the raw input, is what gets sent to the DLNA player; its
        // listener only toasts on success or error and ignores progress.
        String msg = DanmuEncoder.encode(content);
        MyMediaPlayer player = PlayerManager.getInstance().getPlayer();
        if (player != null) {
            switch (player.getPlayerType()) {
                case "dlna_player":
                    ((DlnaPlayer)player).sendDanmu(msg, null, new PlaybackListener() {
                        @Override
                        public void onSuccess(PushParams entity, ActionInvocation actionInvocation, String currentUri) {
                            ToastDialogs.showBlackToast(App.getApplication(), "发射成功");
                        }

                        @Override
                        public void onProgress(PushParams entity, int percent) {
                        }

                        @Override
                        public void onError(PushParams entity, ActionInvocation invocation, UpnpResponse operation, Exception e, String value) {
                            ToastDialogs.showBlackToast(App.getApplication(), "弹幕发射失败");
                        }
                    });
                    break;
                case "remote_player":
                    ToastDialogs.showCustomToast(getContext(), "啊呜~，还不支持发送弹幕内容到远程哦~~", 1);
                    break;
                default:
                    ToastDialogs.showCustomToast(getContext(), "啊呜~，还不支持发送弹幕内容到该设备哦~~", 1);
                    break;
            }
        } else {
            EventBus.getDefault().post(new EventMessage.HideEvent());
        }
    }

    /**
     * Priority 9 delivers this before lower-priority main-thread subscribers of the same event.
     * Only devices that are media servers or pass isTuituPc update the PC row.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, priority = 9)
    public void handleMessage(EventMessage.DeviceStateEvent messageEvent) {
        Device device = messageEvent.getDevice();
        if (DidlUtil.isMediaServer(device) || DidlUtil.isTuituPc(device)) {
            updatePcVisibility();
        }
    }

    /**
     * The PC row is hidden whenever DeviceManager reports a local server and shown otherwise; the
     * list is redrawn at the same time.
     */
    protected void updatePcVisibility() {
        pcLayout.setVisibility(DeviceManager.getInstance().hasLocalServer() ? View.GONE : View.VISIBLE);
        deviceAdapter.notifyDataSetChanged();
    }
}
