/*
 * Drives the screen-casting tab: it builds a grid of third-party casting apps, a horizontal list
 * of nearby media servers headed by a fixed "My PC" entry, and a title bar showing the current
 * playback device. Taps on apps go through network and player checks before a device-choice
 * dialog, a guide dialog or a direct app launch. EventBus device events refresh the server list
 * and the device label, and drop a DLNA player whose renderer has gone offline. A first-run
 * overlay guide over the activity content and a later active dialog are coordinated through the
 * "isShowPushGuide" preference and the pendingActiveDialog flag.
 */
package com.talletia.ifun.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.umeng.analytics.MobclickAgent;
import com.talletia.Player.MyMediaPlayer;
import com.talletia.device.DeviceManager;
import com.talletia.device.PlayerManager;
import com.talletia.http.ThirdAppListDownloader;
import com.talletia.ifun.DiscoveryModual.adapter.BaseRecyclerViewAdapter;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.R;
import com.talletia.ifun.activity.ChooseDMRActivity;
import com.talletia.ifun.activity.module_media.DmsMediaActivity;
import com.talletia.ifun.activity.module_media.LocalMediaActivity;
import com.talletia.ifun.activity.newlogin.LoginNewActivity;
import com.talletia.ifun.adapter.AppListAdapter;
import com.talletia.ifun.adapter.DmsListAdapter;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.BaseFragment;
import com.talletia.ifun.base.mvp.presenter.Presenter;
import com.talletia.ifun.base.utils.CommonUtils;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.ifun.base.utils.NetUtil;
import com.talletia.ifun.base.utils.permission.PermissionRequester;
import com.talletia.ifun.base.utils.permission.PermissionRequesterImpl;
import com.talletia.ifun.base.utils.statistics.StatisticsHelper;
import com.talletia.ifun.bean.AppBean;
import com.talletia.ifun.bean.ThirdAppBean;
import com.talletia.ifun.contract.DeviceListContract;
import com.talletia.ifun.im.ToastDialogs;
import com.talletia.ifun.manager.NotScrollerGridManager;
import com.talletia.ifun.manager.UserManager;
import com.talletia.ifun.model.MacIsRegisterModelImpl;
import com.talletia.ifun.presenter.StubPresenterI;
import com.talletia.ifun.scan.CaptureActivity;
import com.talletia.ifun.view.ActiveDialog;
import com.talletia.ifun.view.InstallPcGuideDialog;
import com.talletia.ifun.view.MoreToolsDialog;
import com.talletia.ifun.view.OnlineProjectionDeviceChooseDialog;
import com.talletia.ifun.view.ProjectionGuideDialog;
import com.talletia.server.MediaServerManager;
import com.talletia.util.AnalyticsUtils;
import com.talletia.util.DidlUtil;
import com.talletia.util.PreferenceStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jupnp.model.message.header.DeviceTypeHeader;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.types.UDADeviceType;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProjectionScreenFragment2 extends BaseFragment implements View.OnClickListener, DeviceListContract.View2 {

    private ImageView scanButton;
    private ImageView moreButton;
    private TextView deviceNameView;
    private TextView imageTab;
    private TextView audioTab;
    private TextView videoTab;
    private RecyclerView nearbyRecycler;
    /**
     * Filled once by loadAppList and handed to onlineAdapter as the same list object, so item
     * positions from the adapter index straight into it.
     */
    private List<AppBean> appList = new ArrayList<>();
    private RecyclerView onlineRecycler;
    private RelativeLayout titleLayout;
    private AppListAdapter onlineAdapter;
    private TextView refreshNearbyView;
    private MoreToolsDialog moreToolsDialog;
    private DmsListAdapter nearbyAdapter;
    /**
     * List returned by DeviceManager.getServers and wrapped by nearbyAdapter; refreshDmsList only
     * notifies the adapter, so changes show only if this same list object is updated in place.
     */
    private List<Device> dmsDevices;
    private LinearLayout myPcLayout;
    private InstallPcGuideDialog installPcGuideDialog;
    private PermissionRequester permissionHelper;
    /**
     * App last tapped in the online grid, kept in a field so the device-choice dialog's listener
     * can cast it after the user picks a device.
     */
    private AppBean selectedApp;
    private OnlineProjectionDeviceChooseDialog onlineDeviceChooseDialog;
    private ProjectionGuideDialog projectionGuideDialog;
    /**
     * Copies of the last arguments to showProjectionGuide; the guide dialog's listener is created
     * once and reads these fields, so a reused dialog acts on the latest app request.
     */
    private boolean remoteFlag;
    private String recommendPlayerName;
    /**
     * Set when the active dialog should appear while the push guide is still unfinished; the
     * guide's final tap then shows it.
     */
    private boolean pendingActiveDialog;
    private ActiveDialog activeDialog;

    @Override
    protected Presenter createPresenter() {
        // The presenter is a StubPresenterI from createModel, which subclasses can override to
        // supply another one.
        return createModel();
    }

    @Override
    protected String getPageName() {
        // Page name handed to the base fragment.
        return "投屏模块Fragment";
    }

    protected StubPresenterI createModel() {
        return new StubPresenterI();
    }


    @Override
    public void onDestroy() {
        // Pairs with the registration in onActivityCreated so EventBus holds no reference to the
        // fragment once it is destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-reads the current display name on each start, because the playback device may change
        // while the fragment is stopped.
        updateConnectedDevice();
    }

    private void updateConnectedDevice() {
        if (deviceNameView != null) {
            // An empty or null name means no device is connected and selects the unconnected label
            // and icon.
            String deviceName = com.talletia.util.CommonUtils.getCurrentDisplayName();
            if (TextUtils.isEmpty(deviceName)) {
                setDeviceStatus(deviceNameView, getResources().getString(R.string.unconnect_device), R.drawable.ic_un_connect_device);
            } else {
                // Prefixes the device name with the connected label, so a device named "TV" shows
                // as "已连接TV".
                setDeviceStatus(deviceNameView, "已连接" + deviceName, R.drawable.ic_connect_device);
            }
        }
    }

    private void showUnconnectedDevice() {
        if (deviceNameView != null) {
            // Unlike updateConnectedDevice this ignores the current display name and always shows
            // the unconnected state, for use right after the player is released.
            setDeviceStatus(deviceNameView, getResources().getString(R.string.unconnect_device), R.drawable.ic_un_connect_device);
        }
    }

    private void setDeviceStatus(TextView nameView, String deviceStatus, int leftDrawable) {
        nameView.setText(deviceStatus);
        // setCompoundDrawables draws nothing unless the drawable has bounds, so they are set to
        // its intrinsic size first.
        Drawable unConnectDrawable = getResources().getDrawable(leftDrawable);
        unConnectDrawable.setBounds(0, 0, unConnectDrawable.getIntrinsicWidth(), unConnectDrawable.getIntrinsicHeight());
        // Replaces only the left drawable and keeps the existing right one at index 2.
        nameView.setCompoundDrawables(unConnectDrawable, null, nameView.getCompoundDrawables()[2], null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Views must be bound before padding and listeners, because both read the fields that
        // bindViews fills.
        View v = inflater.inflate(R.layout.fragment_projection_screen_new, container, false);
        bindViews(v);
        adjustTitlePadding();
        setListeners();
        return v;
    }

    private void adjustTitlePadding() {
        int statusBarHeight = CommonUtils.getStatusBarHeight(getContext());
        if (statusBarHeight <= 0) {
            // Falls back to 25dp when the status bar height cannot be read as a positive value.
            statusBarHeight = CommonUtils.dpToPx(getContext(), 25.0F);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //improve title height
            ViewGroup.LayoutParams layoutParams = titleLayout.getLayoutParams();
            if (layoutParams != null) {
                // Grows the title by the status bar height and pads its top by the same amount, so
                // content keeps its height below the bar; for example a 144px title with a 72px
                // bar becomes 216px with 72px top padding.
                layoutParams.height += statusBarHeight;
                titleLayout.setLayoutParams(layoutParams);
                titleLayout.setPadding(0, statusBarHeight, 0, 0);
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated can run more than once for the same instance, and registering an
        // already registered subscriber would throw, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * 绑定控件
     * @param v
     */
    private void bindViews(View v) {
        titleLayout = (RelativeLayout) v.findViewById(R.id.frag_projectionScreenNew_rl_title);
        scanButton = (ImageView) v.findViewById(R.id.frag_projectionScreenNew_iv_scan);
        moreButton = (ImageView) v.findViewById(R.id.frag_projectionScreenNew_iv_more);
        deviceNameView = (TextView) v.findViewById(R.id.frag_projectionScreenNew_tv_deviceName);
        imageTab = (TextView) v.findViewById(R.id.frag_projectionScreenNew_tv_image);
        videoTab = (TextView) v.findViewById(R.id.frag_projectionScreenNew_tv_video);
        audioTab = (TextView) v.findViewById(R.id.frag_projectionScreenNew_tv_audio);

        onlineRecycler = (RecyclerView) v.findViewById(R.id.frag_projectionScreenNew_recyclerview_online);
        onlineRecycler.setLayoutManager(new NotScrollerGridManager(getContext(), 4));
        // Cleared first so that a second onCreateView on this instance does not append the apps
        // twice.
        appList.clear();
        loadAppList();
        onlineAdapter = new AppListAdapter(appList);
        onlineRecycler.setAdapter(onlineAdapter);

        refreshNearbyView = (TextView) v.findViewById(R.id.frag_projectionScreenNew_tv_refresh_nearby);
        nearbyRecycler = (RecyclerView) v.findViewById(R.id.frag_projectionScreenNew_recyclerview_nearby);
        nearbyRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        // Must run before the adapter is built, because myPcLayout is added as the header at index
        // 0 of the horizontal list.
        initMyPcItem();
        dmsDevices = DeviceManager.getInstance().getServers();
        nearbyAdapter = new DmsListAdapter(dmsDevices);
        nearbyAdapter.addHeaderViewOriented(myPcLayout, 0, LinearLayoutManager.HORIZONTAL);
        nearbyRecycler.setAdapter(nearbyAdapter);
    }

    /**
     * 控件设置监听器
     */
    private void setListeners() {
        scanButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        deviceNameView.setOnClickListener(this);
        imageTab.setOnClickListener(this);
        videoTab.setOnClickListener(this);
        audioTab.setOnClickListener(this);
        refreshNearbyView.setOnClickListener(this);
        onlineAdapter.setOnItemClickListener2(new BaseRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseRecyclerViewAdapter adapter, View view, int position) {
                // Kept in a field because the device-choice dialog reads it later, after the user
                // picks a device.
                selectedApp = appList.get(position);
                // On Wi-Fi a DLNA player is used directly with remoteFlag false; remote or no
                // player first asks for a device.
                if (NetUtil.isWifiConnected(getContext())) {
                    // 判断有没有连接闪屏设备
                    if (PlayerManager.getInstance().isDlnaPlayer()) {
                        String recommendPlayerName = PlayerManager.getInstance().getPlayer().getDeviceName();
                        projectApp(selectedApp, recommendPlayerName, false);

                    } else if (PlayerManager.getInstance().isRemotePlayer()) {
                        showDeviceChooseDialog();

                    } else {
                        showDeviceChooseDialog();
                    }

                } else if (NetUtil.isNetworkAvailable(getContext())) {
                    // 判断有没有连接推图设备
                    if (PlayerManager.getInstance().isRemotePlayer()) {
                        String recommendPlayerName = PlayerManager.getInstance().getPlayer().getDeviceName();
                        projectApp(selectedApp, recommendPlayerName, true);

                    } else {
                        // Evaluated as (state is neither REGISTER nor ERROR) or logged in; only a
                        // REGISTER or ERROR state with no logged-in user sends the user to the
                        // login screen instead of the device dialog.
                        if (MacIsRegisterModelImpl.MacRegisterState.REGISTER != MacIsRegisterModelImpl.getInstance().getRegisterState()
                                && MacIsRegisterModelImpl.MacRegisterState.ERROR != MacIsRegisterModelImpl.getInstance().getRegisterState()
                                || UserManager.getInstance().isLoggedIn()) {
                            showDeviceChooseDialog();

                        } else {
                            startActivity(new Intent(getContext(), LoginNewActivity.class));
                        }
                    }

                } else {
                    // Neither Wi-Fi nor any network is available.
                    ToastDialogs.showCustomToast(getContext(), "当前无网络,请打开网络!", Toast.LENGTH_SHORT);
                }
            }
        });
        nearbyAdapter.setOnItemClickListener2(new BaseRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseRecyclerViewAdapter adapter, View view, int position) {
                // Guards against positions outside the server list before indexing it.
                if (position >= 0 && position < dmsDevices.size()) {
                    Device device = dmsDevices.get(position);
                    reportDmsInfo(device);
                    if (DidlUtil.isTuituPc(device)) {
                        // Marks the media server ready only for a PC device; any other server
                        // clears the flag before the media activity opens.
                        MediaServerManager.getInstance().ready = true;
                    } else {
                        MediaServerManager.getInstance().ready = false;
                    }
                    // The chosen server is stored in PlayerManager before DmsMediaActivity starts.
                    PlayerManager.getInstance().setDevice(device);
                    startActivity(new Intent(getActivity(), DmsMediaActivity.class));
                }
            }
        });
        /**
         * 显示推屏引导
         */
        scanButton.post(new Runnable() {
            @Override
            public void run() {
                // Posted to the scan button so it runs after layout, when the view positions read
                // by showPushGuide are valid; the preference defaults to true until the guide has
                // been finished once.
                boolean needShow = (boolean) PreferenceStore.getInstance().getValue("isShowPushGuide", true);
                if (needShow) {
                    showPushGuide();
                }
            }
        });
    }

    private void showDeviceChooseDialog() {
        // The dialog and its listener are created once and reused on later taps.
        if (onlineDeviceChooseDialog == null) {
            onlineDeviceChooseDialog = new OnlineProjectionDeviceChooseDialog(getContext());
            onlineDeviceChooseDialog.setOnItemClickListener(new OnlineProjectionDeviceChooseDialog.OnProjectionItemClickListener() {
                @Override
                public void onItemChosen(AdapterView<?> parent, View view, int position, long id, List data) {
                    // Reads the player after the user has chosen, so it expects the dialog to have
                    // set one on PlayerManager.
                    String recommendPlayerName = PlayerManager.getInstance().getPlayer().getDeviceName();
                    projectApp(selectedApp, recommendPlayerName, PlayerManager.getInstance().isRemotePlayer());
                }
            });
        }
        if (!onlineDeviceChooseDialog.isShowing()) {
            onlineDeviceChooseDialog.show();
        }
    }

    private void projectApp(AppBean appBean, String recommendPlayerName, boolean remoteFlag) {
        // 判断APP是否安装
        boolean appInstalled = CommonUtils.isAppInstalled(getContext(), appBean.getPackageUrl());
        // 判断是否显示投屏App的弹窗
        boolean showGuide = (boolean) PreferenceStore.getInstance().getValue("show_projection_guide", true);
        if (!appInstalled || showGuide) {
            showProjectionGuide(appBean, recommendPlayerName, remoteFlag);

        } else {
            if (remoteFlag) {
                // A remote player gets its name posted as a UrlEvent before the app is launched.
                EventBus.getDefault().post(new EventMessage.UrlEvent(recommendPlayerName));
            }
            // 调用launchApp
            CommonUtils.launchApp(getContext(), appBean.getPackageUrl());
        }
    }

    private void showProjectionGuide(AppBean appBean, String recommendPlayerName, boolean remoteFlag) {
        // Stored before the dialog is built or reused, because the one-time listener below reads
        // these fields rather than the arguments.
        this.remoteFlag = remoteFlag;
        this.recommendPlayerName = recommendPlayerName;
        if (projectionGuideDialog == null) {
            projectionGuideDialog = new ProjectionGuideDialog(getContext());
            projectionGuideDialog.setOnOpenAppListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ProjectionScreenFragment2.this.remoteFlag) {
                        EventBus.getDefault().post(new EventMessage.UrlEvent(ProjectionScreenFragment2.this.recommendPlayerName));
                    }
                }
            });
        }
        // App and player name are updated on every call, so a reused dialog shows the current
        // request.
        projectionGuideDialog.setAppBean(appBean);
        projectionGuideDialog.setRecommendPlayerName(recommendPlayerName);
        if (!projectionGuideDialog.isShowing()) {
            projectionGuideDialog.show();
        }
    }

    private void showPushGuide() {
        // Adds the guide on top of the activity's content frame, so it covers the whole screen
        // rather than just this fragment.
        final FrameLayout frameLayout = (FrameLayout) getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
        final RelativeLayout guideView = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.guide_push_layout, frameLayout, false);
        // Added as the last child so it is drawn above all existing content.
        frameLayout.addView(guideView, frameLayout.getChildCount());
        final RelativeLayout scanGuide = (RelativeLayout) guideView.findViewById(R.id.guide_push_scan);
        final RelativeLayout moreGuide = (RelativeLayout) guideView.findViewById(R.id.guide_push_more);
        final RelativeLayout onlineGuide = (RelativeLayout) guideView.findViewById(R.id.guide_push_online);
        ImageView scanView = (ImageView) frameLayout.findViewById(R.id.frag_projectionScreenNew_iv_scan);
        if (scanView != null) {
            // These coordinates are relative to the scan button's parent and are only meaningful
            // after layout, which the posted call in setListeners provides.
            int scanViewLeft = scanView.getLeft();
            int scanViewTop = scanView.getTop();
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scanGuide.getLayoutParams();
            if (params != null) {
                // Puts the scan hint 90dp to the left of the button and level with its top.
                params.leftMargin = scanViewLeft - CommonUtils.dpToPx(App.getApplication(), 90.0F);
                params.topMargin = scanViewTop;
            }
        }
        //more
        ImageView moreView = (ImageView) frameLayout.findViewById(R.id.frag_projectionScreenNew_iv_more);
        if (moreView != null) {
            int moreViewTop = moreView.getTop();
            RelativeLayout.LayoutParams moreParams = (RelativeLayout.LayoutParams) moreGuide.getLayoutParams();
            if (moreParams != null) {
                // Raises the "more" hint 5dp above the button's top.
                moreParams.topMargin = moreViewTop - CommonUtils.dpToPx(App.getApplication(), 5.0F);
            }
        }
        TextView onlineTextView = (TextView) frameLayout.findViewById(R.id.frag_projectionScreenNew_tv_online);
        if (onlineTextView != null) {
            int onlineTextViewBottom = onlineTextView.getBottom();
            RelativeLayout.LayoutParams onlineGuideParams = (RelativeLayout.LayoutParams) onlineGuide.getLayoutParams();
            if (onlineGuideParams != null) {
                // The hint has not been laid out yet, so it is measured unconstrained to learn its
                // natural height.
                onlineGuide.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                // Places the hint so its bottom lines up with the online title's bottom; a bottom
                // of 600px and a hint height of 200px give a top margin of 400px.
                onlineGuideParams.topMargin = onlineTextViewBottom - onlineGuide.getMeasuredHeight();
            }
        }

        guideView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap advances one step, scan, then more, then online; it hides the visible
                // hint and shows the next one.
                if (scanGuide.getVisibility() == View.VISIBLE) {
                    scanGuide.setVisibility(View.GONE);
                    moreGuide.setVisibility(View.VISIBLE);

                } else if (moreGuide.getVisibility() == View.VISIBLE) {
                    moreGuide.setVisibility(View.GONE);
                    onlineGuide.setVisibility(View.VISIBLE);

                } else if (onlineGuide.getVisibility() == View.VISIBLE) {
                    //移除该引导界面
                    frameLayout.removeView(guideView);

                    // Shows the active dialog that a VisibilityEvent deferred while the guide was
                    // still on screen.
                    if (pendingActiveDialog) {
                        showActiveDialog();
                    }

                    // Saved only after the last step, so a guide left unfinished appears again on
                    // the next view creation.
                    PreferenceStore.getInstance().putValue("isShowPushGuide", false);
                }
            }
        });
    }

    public void loadAppList() {
        List<AppBean> appBeanList = null;
        // Any failure reading or parsing the downloaded list is swallowed and leaves appBeanList
        // null, which selects the bundled resources below.
        try {
            String thirdAppContent = ThirdAppListDownloader.readThirdAppList();
            ThirdAppBean bean = JSONObject.parseObject(thirdAppContent, ThirdAppBean.class);
            appBeanList = bean.getAppList();
        } catch (Exception e) {
        }

        if (CommonUtils.isListEmpty(appBeanList)) {
            String[] appNames = getResources().getStringArray(R.array.third_app_name);
            String[] appPkgs = getResources().getStringArray(R.array.third_app_pkg);
            String[] appDownloads = getResources().getStringArray(R.array.third_app_download);
            TypedArray appIcons = getResources().obtainTypedArray(R.array.third_app_icon);
            // The icon array sets the count, so the name, package and download arrays need at
            // least as many entries or indexing throws.
            for (int i = 0; i < appIcons.length(); i++) {
                appList.add(new AppBean(appNames[i], appPkgs[i], appIcons.getResourceId(i, 0), appDownloads[i]));
            }
            // TypedArray must be recycled after use.
            appIcons.recycle();

            Logger2.debug("DK", getClass().getSimpleName() + ": resource: " + appList.toString());

        } else {
            appList.addAll(appBeanList);
            Logger2.debug("DK", getClass().getSimpleName() + ": file: " + appList.toString());
        }
    }

    private void initMyPcItem() {
        myPcLayout = new LinearLayout(getContext());
        final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        myPcLayout.setLayoutParams(layoutParams);
        // Inflating with attach true returns the root, so pcView is myPcLayout itself and the
        // whole header takes the click.
        View pcView = LayoutInflater.from(getContext()).inflate(R.layout.item_dms_list, myPcLayout, true);
        ImageView pcIconView = (ImageView) pcView.findViewById(R.id.item_dms_list_icon);
        TextView pcNameView = (TextView) pcView.findViewById(R.id.item_dms_list_name);
        pcIconView.setImageResource(R.drawable.ic_pc);
        pcNameView.setText("我的电脑");

        pcView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (installPcGuideDialog == null) {
                    // Created lazily and reused; show is skipped while it is already open.
                    installPcGuideDialog = new InstallPcGuideDialog(getActivity(), R.style.image_dialog);
                }
                if (!installPcGuideDialog.isShowing()) {
                    installPcGuideDialog.show();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.frag_projectionScreenNew_iv_scan:
                openScanner();

                com.talletia.util.CommonUtils.showMessage(getActivity(), "remote_manager_scan_qrcode");
                break;

            case R.id.frag_projectionScreenNew_iv_more:
                showMoreTools();
                break;

            case R.id.frag_projectionScreenNew_tv_deviceName:
                startActivity(new Intent(getContext(), ChooseDMRActivity.class));
                break;

            case R.id.frag_projectionScreenNew_tv_image:
                // The media type extra for LocalMediaActivity is 0 for images, 1 for video and 2
                // for audio.
                openLocalMedia(0);
                break;

            case R.id.frag_projectionScreenNew_tv_video:
                openLocalMedia(1);
                break;

            case R.id.frag_projectionScreenNew_tv_audio:
                openLocalMedia(2);
                break;

            case R.id.frag_projectionScreenNew_tv_refresh_nearby:
                // The refresh tap logs an analytics event and a statistics counter before the new
                // search.
                AnalyticsUtils.onEvent("reset_dms");
                sendRefreshDmsEvent();
                researchDms();
                break;

            default:
                break;
        }
    }

    private void openScanner() {
        if (permissionHelper == null) {
            // Created lazily; onRequestPermissionsResult forwards results to it, so it must be
            // this field instance that makes the request.
            permissionHelper = new PermissionRequesterImpl(this);
        }
        if (permissionHelper.hasPermission(Manifest.permission.CAMERA)) {
            // The scanner opens at once when camera permission is already granted, otherwise after
            // the grant callback.
            startActivity(new Intent(getContext(), CaptureActivity.class));
        } else {
            permissionHelper.requestPermissions(new PermissionRequester.Callback() {
                @Override
                public void onGranted() {
                    startActivity(new Intent(getContext(), CaptureActivity.class));
                }

                @Override
                public void onDenied(String[] grantedPermissions, String[] deniedPermissions) {
                    ToastDialogs.showCustomToast(getContext(), "未获得相机权限，请在设置-权限管理中打开相机权限！", Toast.LENGTH_LONG);
                }
            }, Manifest.permission.CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results go to both the scanner's permission helper and the more-tools dialog, since
        // either may have made the request.
        if (permissionHelper != null) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        if (moreToolsDialog != null) {
            moreToolsDialog.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void researchDms() {
        // Without a UPnP service nothing is removed or searched and the list is not notified.
        if (MediaServerManager.getInstance().getUpnpService() == null) {
            Logger2.error("DK", "UpnpService is null!");

        } else {
            // Each known server is removed from the registry first, so the search below can
            // discover it again as new.
            for (Device d : dmsDevices) {
                MediaServerManager.getInstance().getUpnpService().getControlPoint().getRegistry().removeDevice((RemoteDevice) d);
            }
            // Searches for version 1 of the UPnP MediaServer device type.
            UDADeviceType type = new UDADeviceType("MediaServer", 1);
            DeviceTypeHeader dms = new DeviceTypeHeader(type);
            MediaServerManager.getInstance().getUpnpService().getControlPoint().search(dms);

            // Notified right after the search starts, while replies arrive later and reach the
            // list through DeviceStateEvent and refreshDmsList.
            nearbyAdapter.notifyDataSetChanged();
        }
    }

    private void openLocalMedia(int category) {
        Intent intent = new Intent(getContext(), LocalMediaActivity.class);
        intent.putExtra("mediaType", category);
        startActivity(intent);

    }

    private void showMoreTools() {
        if (moreToolsDialog == null) {
            moreToolsDialog = new MoreToolsDialog(this);
        }

        if (!moreToolsDialog.isShowing()) {
            moreToolsDialog.show();
        }
    }

    protected void refreshDmsList() {
        // The "My PC" header is hidden when DeviceManager reports a local server and shown
        // otherwise.
        if (DeviceManager.getInstance().hasLocalServer()) {
            myPcLayout.setVisibility(View.GONE);
        } else {
            myPcLayout.setVisibility(View.VISIBLE);
        }

        nearbyAdapter.notifyDataSetChanged();
    }

    private void reportDmsInfo(Device device) {
        HashMap<String, String> dmsMap = new HashMap<String, String>();
        try {
            // Any device detail may be missing, so the whole report is wrapped and a failure only
            // prints a stack trace; the click still goes on.
            dmsMap.put("DeviceType", device.getType().getType());
            dmsMap.put("Manufacturer", device.getDetails().getManufacturerDetails().getManufacturer());
            dmsMap.put("ModelName", device.getDetails().getModelDetails().getModelName());
            dmsMap.put("ModelNumber", device.getDetails().getModelDetails().getModelNumber());
            dmsMap.put("ModelDescription", device.getDetails().getModelDetails().getModelDescription());
            MobclickAgent.onEvent(App.getApplication(), "dms_info", dmsMap);// 统计
            Log.i("wxt", "map:" + dmsMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Priority 10 makes EventBus deliver this to the fragment before lower-priority subscribers of
     * the same event on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, priority = 10)
    public void handleMessage(EventMessage.DeviceStateEvent deviceEvent) {
        Device device = deviceEvent.getDevice();
        String msg = " DMS设备: " + DidlUtil.isMediaServer(device)
            + " PC设备: " + DidlUtil.isTuituPc(device)
            + " 设备名: " + DidlUtil.getDeviceDisplayName(device) + " \n设备: " + deviceEvent.getDevice();
        Logger2.debug("=====DK", msg);
        // Only media servers and PCs affect the nearby list; other devices skip the refresh.
        if (DidlUtil.isMediaServer(device) || DidlUtil.isTuituPc(device)) {
            refreshDmsList();
        }
                
        if (!deviceEvent.getConnected()) {
            MyMediaPlayer player = PlayerManager.getInstance().getPlayer();
            // Only a renderer disconnect matters, and only when the current player is a DLNA
            // player.
            if (DidlUtil.isMediaRenderer(device) && player != null && "dlna_player".equals(player.getPlayerType())) {
                String currentDeviceAddress = player.getDeviceAddress();
                String fruityDeviceAddress = DidlUtil.getDeviceUdn(device);
                // The dropped device is the active one only when the player's address equals the
                // device's UDN; then the player is released and the label reset.
                if ((currentDeviceAddress != null) && currentDeviceAddress.equals(fruityDeviceAddress)) {
                    String deviceDisplayName = DidlUtil.getDeviceDisplayName(device);
                    String deviceName = "";
                    // A null display name leaves the name empty, so the toast shows just the
                    // message.
                    if (null != deviceDisplayName)
                        deviceName = deviceDisplayName;
                    ToastDialogs.showWhiteToast(App.getApplication(), deviceName + "设备已掉线，请重新选择播放设备");
                    PlayerManager.getInstance().releasePlayer();
                    showUnconnectedDevice();
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.DeviceEvent deviceEvent) {
        // DeviceEvent, ShowEvent and NameEvent all re-read the connected display name for the
        // title label.
        updateConnectedDevice();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.ShowEvent showEvent) {
        updateConnectedDevice();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.NameEvent nameEvent) {
        updateConnectedDevice();
    }

    private void sendRefreshDmsEvent() {
        // Records one click with the statistics helper.
        StatisticsHelper.onEventWithCount(getContext(), "refreshDmsListAction", "点击刷新DMS列表", 1);
    }

    /**
     * 处理显示与消失事件
     *
     * @param visibilityEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.VisibilityEvent visibilityEvent) {
        // A true preference means the push guide has not yet been finished.
        boolean shownGuide = (boolean) PreferenceStore.getInstance().getValue("isShowPushGuide", true);
        // Only a hide event acts: it shows the active dialog now if the guide is done, otherwise
        // defers it to the guide's last tap.
        if (!visibilityEvent.getVisible()) {
            if (!shownGuide) {
                showActiveDialog();
            } else {
                pendingActiveDialog = true;
            }
        }
    }

    private void showActiveDialog() {
        // Created once and reused; show is skipped while it is already open.
        if (activeDialog == null) {
            activeDialog = new ActiveDialog(getContext());
        }
        if (!activeDialog.isShowing()) {
            activeDialog.show();
        }
    }

}
