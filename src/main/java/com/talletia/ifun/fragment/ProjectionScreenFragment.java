/*
 * Hosts one LocalFragment in a pager that cannot be swiped, under a title bar that shows the
 * current playback device, opens device selection and starts photo capture once camera and storage
 * permissions are granted. Most of its work is driven by EventBus, from registration in
 * onActivityCreated until onDestroy. Device connect, disconnect, name and scan/retry events update
 * the header. LocalFragmentInfo posts from the child keep curFragmentId and curFragmentLevel
 * current, which decide whether back posts a BackEvent. On a server update, container items are
 * sorted into video, audio and image events by keywords in their text, and those events are
 * reposted.
 */
package com.talletia.ifun.fragment;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talletia.Player.MyMediaPlayer;
import com.talletia.camera.CameraPhotoCapture;
import com.talletia.device.DeviceManager;
import com.talletia.device.PlayerManager;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.R;
import com.talletia.ifun.activity.ChooseDMRActivity;
import com.talletia.ifun.adapter.TabPagerAdapter;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.utils.CrashUtils;
import com.talletia.ifun.base.utils.permission.PermissionRequester;
import com.talletia.ifun.base.utils.permission.PermissionRequesterImpl;
import com.talletia.ifun.im.ToastDialogs;
import com.talletia.ifun.view.NoScrollViewPager;
import com.talletia.server.MediaListHolder;
import com.talletia.util.AnalyticsUtils;
import com.talletia.util.BitmapCache;
import com.talletia.util.CommonUtils;
import com.talletia.util.DidlUtil;
import com.talletia.util.LocalFragmentInfo;
import com.talletia.util.MediaListItem;

import java.util.ArrayList;
import java.util.List;

import org.jupnp.model.meta.Device;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@Deprecated
public class ProjectionScreenFragment extends BaseFragment implements View.OnClickListener {
    private NoScrollViewPager fragmentViewPager;
    private TextView deviceNameText;
    private RelativeLayout backLayout;
    private ImageView backImage;
    private RelativeLayout titleLayout;
    private ImageView cameraHeadImage;
    private ImageView dmrHeadImage;
    /**
     * Set only from LocalFragmentInfo events, so it stays 0 until the first one arrives;
     * postBackEvent branches on it.
     */
    public int curFragmentId;
    /**
     * Written both by LocalFragmentInfo events and by isRootLevel; its default of 0 counts as the
     * root level.
     */
    public int curFragmentLevel;

    private List<Fragment> fragments;

    /**
     * Starts as an empty holder and is replaced wholesale by each ServerUpdateEvent, so
     * classifyAndPost always reads the latest server.
     */
    private MediaListHolder server;

    private LocalFragment localFragment;

    private CameraPhotoCapture camera;

    /**
     * Created on the first camera tap and kept, so onRequestPermissionsResult can route results
     * back to the same requester.
     */
    private PermissionRequester permissionHelper;

    @Override
    public void onStart() {
        super.onStart();
        // Refreshing here lets a device chosen in ChooseDMRActivity appear when this screen
        // becomes visible again.
        updateDeviceName();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops the pager background and the in-memory bitmap caches while the screen is not
        // visible, to free memory.
        fragmentViewPager.setBackgroundResource(0);
        BitmapCache.getInstance().clearCache();
        ImageLoader.getInstance().clearMemoryCache();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onActivityCreated.
        EventBus.getDefault().unregister(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_projection_screen, container, false);
        // Must run before initViews, because the pager adapter is built from the fragments list
        // this creates.
        initFragments();
        initViews(view);
        bindClickListeners();
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    private void initFragments() {
        server = new MediaListHolder();

        localFragment = new LocalFragment();

        fragments = new ArrayList<>();
        fragments.add(localFragment);
    }

    private void initViews(View root) {
        backLayout = (RelativeLayout) root.findViewById(R.id.frag_projection_screen_ly_back);

        backImage = (ImageView) root.findViewById(R.id.ly_choose_dmr_header_iv_back);
        backImage.setOnClickListener(this);

        deviceNameText = (TextView) root.findViewById(R.id.ly_choose_dmr_header_tv_device_name);
        deviceNameText.setOnClickListener(this);

        titleLayout = (RelativeLayout) root.findViewById(R.id.frag_projection_screen_rl_title);
        cameraHeadImage = (ImageView) root.findViewById(R.id.fragment_projection_screen_iv_head_camera);
        dmrHeadImage = (ImageView) root.findViewById(R.id.fragment_projection_screen_iv_head_dmr);

        fragmentViewPager = (NoScrollViewPager) root.findViewById(R.id.fragment_projection_viewPager);
        fragmentViewPager.setCanScroll(false);
        // The child page is managed through the hosting activity's FragmentManager, not this
        // fragment's child manager.
        fragmentViewPager.setAdapter(new TabPagerAdapter(getActivity().getSupportFragmentManager(), fragments));
        // The support ViewPager raises limits below 1 to 1, so this has the same effect as 1.
        fragmentViewPager.setOffscreenPageLimit(0);
    }

    private void bindClickListeners() {
        cameraHeadImage.setOnClickListener(this);
        dmrHeadImage.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fragment_projection_screen_iv_head_camera:
                AnalyticsUtils.onEvent("take_picture");
                // The capture helper is built once and reused on later taps.
                if (null == camera) {
                    camera = new CameraPhotoCapture(getActivity());
                }

                // Capture starts only from the granted callback, never directly from this tap.
                requestCameraPermission();
                break;
            case R.id.fragment_projection_screen_iv_head_dmr:
            case R.id.ly_choose_dmr_header_tv_device_name:
                startActivity(new Intent(getActivity(), ChooseDMRActivity.class));
                break;
            case R.id.ly_choose_dmr_header_iv_back:
                // isRootLevel also refreshes curFragmentLevel from the child, so the back arrow
                // only posts an event when the child is deeper than level 1.
                if (!isRootLevel()) {
                    postBackEvent();
                }
                break;
            default:
                break;
        }
    }

    private void requestCameraPermission() {
        if (null == permissionHelper) {
            permissionHelper = new PermissionRequesterImpl(this);
        }
        // Camera and storage are requested together; onGranted uses the camera created in onClick,
        // and denial only shows a toast.
        permissionHelper.requestPermissions(new PermissionRequester.Callback() {
                                                @Override
                                                public void onGranted() {
                                                    camera.capturePhoto();
                                                }

                                                @Override
                                                public void onDenied(String[] permissions, String[] grantResults) {
                                                    ToastDialogs.showShortToast("请打开相机和存储权限！");
                                                }
                                            }, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are forwarded only if a request was started from this fragment.
        if (null != permissionHelper) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    /**
     * Priority 10 lets this subscriber see DeviceStateEvent before lower-priority main-thread
     * subscribers. It keeps DeviceManager in sync and handles loss of the device currently
     * playing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, priority = 10)
    public void handleMessage(EventMessage.DeviceStateEvent event) {
        Device device = event.getDevice();
        if (event.getConnected()) {
            DeviceManager.getInstance().addDevice(device);
        } else {
            int deviceIndex = DeviceManager.getInstance().removeDevice(device);
            //如果删除成功了，就检查是不是这个设备正在投屏
            MyMediaPlayer player = PlayerManager.getInstance().getPlayer();
            // The disconnect check continues only when removeDevice returns 0 and a player exists.
            if (0 == deviceIndex && null != player) {
                // Only DLNA players are compared: the player's stored address is matched against
                // the lost device's UDN. On a match, the user is told, the header is reset to the
                // unconnected icon, and the player is released.
                if ("dlna_player".equals(player.getPlayerType())) {
                    String address = player.getDeviceAddress();
                    String tarAddress = DidlUtil.getDeviceUdn(device);
                    if (null != address && address.equals(tarAddress)) {
                        //如果掉线的设备是正在投屏的设备，提示用户
                        String deviceName = DidlUtil.getDeviceDisplayName(device);
                        ToastDialogs.showWhiteToast(App.getApplication(),
                                (null != deviceName ? deviceName : "") + "设备已掉线，请重新选择播放设备");
                        updateDeviceName();
                        if (null != dmrHeadImage) {
                            dmrHeadImage.setImageResource(R.drawable.sl_dmr_un_connect);
                        }
                        PlayerManager.getInstance().releasePlayer();
                    }
                }
            }
        }
    }

    private void updateDeviceName() {
        if (null != deviceNameText) {
            String name = CommonUtils.getCurrentDisplayName();
            // A null or empty current name falls back to the choose-device prompt string.
            if (TextUtils.isEmpty(name)) {
                deviceNameText.setText(getResources().getString(R.string.chose_play_device));
            } else {
                deviceNameText.setText(name);
            }
        }
    }

    public boolean isRootLevel() {
        // If the child or its info is missing, an error is reported and the previous
        // curFragmentLevel is kept.
        if (null != localFragment && null != localFragment.getLocalFragmentInfo()) {
            curFragmentLevel = localFragment.getLocalFragmentInfo().getCurFragmentLevel();
        } else {
            CrashUtils.reportError("ProjectionScreenFragment method isRootNote --- mLocalFragment is null ? " + (localFragment == null));
        }
        // Level 2 or more returns false (not root). Level 1, or the default 0, returns true.
        return curFragmentLevel > 1 ? false : true;
    }

    public boolean handleBack() {
        // Unlike the back arrow, this posts without checking the level. It always returns false.
        postBackEvent();
        return false;
    }

    private void postBackEvent() {
        // Ids 0, 1 and 2 each post a BackEvent; any other id posts nothing.
        switch (curFragmentId) {
            case 0:
                EventBus.getDefault().post(new EventMessage.BackEvent());
                break;
            case 1:
                EventBus.getDefault().post(new EventMessage.BackEvent());
                break;
            case 2:
                EventBus.getDefault().post(new EventMessage.BackEvent());
                break;
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.DeviceEvent event) {
        // DeviceEvent and NameEvent show the connected icon, while ShowEvent shows the unconnected
        // one; all three refresh the name.
        dmrHeadImage.setImageResource(R.drawable.sl_dmr_connect);
        updateDeviceName();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.ShowEvent event) {
        dmrHeadImage.setImageResource(R.drawable.sl_dmr_un_connect);
        updateDeviceName();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.NameEvent event) {
        dmrHeadImage.setImageResource(R.drawable.sl_dmr_connect);
        updateDeviceName();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.ScanEvent event) {
        // ScanEvent swaps the title bar for the back bar and locks the child's scrolling and tabs;
        // RetryEvent below reverses each of these steps.
        backLayout.setVisibility(View.VISIBLE);
        titleLayout.setVisibility(View.GONE);
        localFragment.setScrollEnabled(false);
        localFragment.setTabsVisible(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.RetryEvent event) {
        backLayout.setVisibility(View.GONE);
        titleLayout.setVisibility(View.VISIBLE);
        localFragment.setScrollEnabled(true);
        localFragment.setTabsVisible(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(LocalFragmentInfo info) {
        // The child posts this whenever its page or depth changes, feeding postBackEvent and
        // isRootLevel.
        curFragmentId = info.getCurFragmentId();
        curFragmentLevel = info.getCurFragmentLevel();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.ServerUpdateEvent event) {
        server = event.getServer();
        // An empty server list posts a ReadyEvent instead of the three classified events.
        if (!server.getAll().isEmpty()) {
            classifyAndPost(event.success);
        } else {
            EventBus.getDefault().post(new EventMessage.ReadyEvent());
        }
    }

    /**
     * Keywords are lowercase, because classifyAndPost lowercases the item text before matching.
     * The Chinese entries are unaffected by case.
     */
    private String[] videoKeywords = new String[]{"video", "movie", "电影", "电视",
            "动画", "视频", "动漫"};

    private String[] audioKeywords = new String[]{"audio", "music", "album", "音乐", "音频"};

    private String[] imageKeywords = new String[]{"image", "photo", "pic",
            "相册", "图片", "照片", "camera"};

    /**
     * These three hold the events being filled by the current classifyAndPost call; each call
     * replaces them with new ones.
     */
    private EventMessage.PlaybackEvent videoMessage;
    private EventMessage.MuteEvent audioMessage;
    private EventMessage.NetworkEvent imageMessage;

    /**
     * Each call builds fresh events carrying the success flag, so items from earlier updates are
     * not carried over.
     */
    public void classifyAndPost(boolean success) {
        videoMessage = new EventMessage.PlaybackEvent(success);
        audioMessage = new EventMessage.MuteEvent(success);
        imageMessage = new EventMessage.NetworkEvent(success);
        List<MediaListItem> list = server.getAll();

        for (MediaListItem item : list) {
            // Matching runs on the item's toString text, so whatever that text includes can
            // trigger a keyword.
            String str = item.toString().toLowerCase();
            // Only containers are sorted, and the first matching category wins, in the order
            // video, audio, image. For example, "music video" contains "video" and goes to the
            // video event only. Non-containers and unmatched containers are dropped.
            if (item.getIsContainer()) {
                if (containsVideoKeyword(str)) {
                    videoMessage.add(item);
                } else if (containsAudioKeyword(str)) {
                    audioMessage.add(item);
                } else if (containsImageKeyword(str)) {
                    imageMessage.add(item);
                }
            }
        }
        postClassifiedEvents();
    }

    private void postClassifiedEvents() {
        // Posted in the order image, video, audio; each event goes out even if it holds no items.
        EventBus.getDefault().post(imageMessage);
        EventBus.getDefault().post(videoMessage);
        EventBus.getDefault().post(audioMessage);
    }

    /**
     * Plain substring test that stops at the first hit; for example, "my movies" matches "movie".
     * The check is case-sensitive, so callers must lowercase the input first.
     */
    public boolean containsVideoKeyword(String str) {
        boolean bool = false;
        for (String keyword : videoKeywords) {
            if (str.contains(keyword)) {
                bool = true;
                break;
            }
        }
        return bool;
    }

    /**
     * Same substring scan over the audio keywords; "albums" matches through "album".
     */
    public boolean containsAudioKeyword(String str) {
        boolean bool = false;
        for (String keyword : audioKeywords) {
            if (str.contains(keyword)) {
                bool = true;
                break;
            }
        }
        return bool;
    }

    /**
     * Same scan over the image keywords; "pictures" matches through "pic".
     */
    public boolean containsImageKeyword(String str) {
        boolean bool = false;
        for (String keyword : imageKeywords) {
            if (str.contains(keyword)) {
                bool = true;
                break;
            }
        }
        return bool;
    }
}
