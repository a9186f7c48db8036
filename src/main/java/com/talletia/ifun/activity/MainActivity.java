/*
 * Hosts the app's four-tab home screen and runs the phone's DLNA side: it starts the media server
 * and local renderer, then turns incoming control actions into calls on whichever player
 * PlayerManager currently holds. Device-registry callbacks and incoming action requests are
 * wrapped in EventBus events, so every handler here runs on the main thread whatever thread fired
 * the callback. Player replies to state queries arrive asynchronously and are written into the
 * local renderer's AVTransport state. The fields currentTab, needRefreshMedia, resumed and
 * mProgressDialog carry state between lifecycle callbacks and event handlers. onDestroy reports
 * analytics, stops the server, clears caches and ends the whole process.
 */
package com.talletia.ifun.activity;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.mobileim.channel.cloud.contact.YWProfileInfo;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.contact.IYWContact;
import com.alibaba.mobileim.contact.IYWContactService;
import com.alibaba.mobileim.contact.IYWDBContact;
import com.alibaba.mobileim.contact.YWOnlineContact;
import com.alibaba.mobileim.gingko.model.tribe.YWTribe;
import com.beldevia.pocketbox.upnp.MediaRenderer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;
import com.talletia.Player.ActionCallback2;
import com.talletia.Player.MyMediaPlayer;
import com.talletia.Player.RemoteMediaPlayer;
import com.talletia.device.DeviceManager;
import com.talletia.device.PlayerManager;
import com.talletia.http.ThirdAppListDownloader;
import com.talletia.http.filter.SensitiveWordsDownloader;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.R;
import com.talletia.ifun.application.ActivityLifecycleTracker;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.activitystack.ActivityStack;
import com.talletia.ifun.base.utils.CommonUtils;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.ifun.base.utils.NetUtil;
import com.talletia.ifun.fragment.FindFragment;
import com.talletia.ifun.fragment.MessageFragment;
import com.talletia.ifun.fragment.MineFragment;
import com.talletia.ifun.fragment.ProjectionScreenFragment2;
import com.talletia.ifun.im.CacheUtils;
import com.talletia.ifun.im.ContactTribeUtils;
import com.talletia.ifun.im.ImCoreHolder;
import com.talletia.ifun.im.ImUserRegister;
import com.talletia.ifun.im.ToastDialogs;
import com.talletia.ifun.manager.NoOpUnreadStatsListener;
import com.talletia.ifun.manager.UnreadStatsManager;
import com.talletia.ifun.manager.UserManager;
import com.talletia.ifun.model.MacIsRegisterModelImpl;
import com.talletia.ifun.server.OpenIMService;
import com.talletia.ifun.view.PermissionDenyDialog;
import com.talletia.server.MediaServerManager;
import com.talletia.util.AnalyticsUtils;
import com.talletia.util.AppConstants;
import com.talletia.util.AppUpdater;
import com.talletia.util.AvInfo;
import com.talletia.util.ContentChangeObserver;
import com.talletia.util.DeviceRegistryListener;
import com.talletia.util.DidlUtil;
import com.talletia.util.PreferenceStore;
import com.talletia.util.StatusBarUtil;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.action.RemoteActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.message.control.IncomingActionRequestMessage;
import org.jupnp.model.meta.Device;
import org.jupnp.protocol.MessageListener;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.TransportInfo;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A single click listener serves all four tab layouts; onClick tells them apart by view id.
 */
public class MainActivity extends BaseUiActivity implements View.OnClickListener {
    private PermissionDenyDialog mPermissionDenyDialog;
    // 设备服务
    private DeviceRegistryListener deviceScanner;
    // dlna播放控制监听
    private MessageListener messageListener;
    // tabs
    private RelativeLayout projectionTab;
    private ImageView projectionTabIcon;
    private TextView projectionTabText;
    private RelativeLayout findTab;
    private ImageView findTabIcon;
    private TextView findTabText;
    private RelativeLayout mineTab;
    private ImageView mineTabIcon;
    private TextView mineTabText;
    private RelativeLayout messageTab;
    private ImageView messageTabIcon;
    private TextView messageTabText;
    private TextView messageCountText;

    private ProjectionScreenFragment2 projectionFragment;
    private FindFragment findFragment;
    private MessageFragment messageFragment;
    private MineFragment mineFragment;
    /**
     * The list order fixes the tab indexes: 0 projection, 1 find, 2 message, 3 mine. onClick and
     * updateTabState hard-code these numbers, so reordering initFragments means changing both of
     * them as well.
     */
    private List<Fragment> fragments;
    /**
     * Starts at 0, so the first switchTab from initTabViews shows the projection tab. switchTab
     * reads fragments.get(currentTab) as the outgoing fragment, so this must always hold a valid
     * index.
     */
    private int currentTab;
    /**
     * Read once when the activity is constructed, falling back to the device name. startDlnaServer
     * passes it as the server name, so a preference change made later only takes effect when the
     * activity is created again.
     */
    private String localName = (String) PreferenceStore.getInstance().getValue("localName", AppConstants.getDeviceName());
    /**
     * Set in onResume and cleared in onPause. The ProgressEvent handler ignores events while this
     * is false.
     */
    private boolean resumed = false;
    private ContentChangeObserver mediaObserver;
    private boolean needRefreshMedia = false; // 是否需要刷新媒体列表
    /**
     * Starts at 0, so the first back press is always more than 2000 ms after it and shows the exit
     * toast.
     */
    private long lastBackPressTime;

    @Override
    protected void initStatusBar() {
        StatusBarUtil.init(this);
        StatusBarUtil.setLightIcons(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration comes before startServices, because the listeners created there post
        // non-sticky DeviceStateEvent and ActionRequestEvent events, and EventBus drops a
        // non-sticky post that has no registered subscriber.
        EventBus.getDefault().register(this);
        setContentView(R.layout.right_content);
        // Must run before initTabViews, which calls switchTab and reads the fragment list.
        initFragments();
        initTabViews();
        // Needs the tab views that initTabViews looked up. It also attaches unreadListener and
        // loads the unread stats, whose callback fills the badge.
        initTabListeners();
        startServices();
        // The phone's IM side: the device's registration is asked once (CaptureActivity reads the answer), and the
        // device's IM user is registered, or logged in once it is (RemoteFragment and the bind need it).
        MacIsRegisterModelImpl.getInstance().checkMacRegister(new MacIsRegisterModelImpl.MacRegisterCallback() {
            public void onResult(String mac, boolean registered) { }
            public void onError() { }
        });
        OpenIMService.loginOrRegister();
        registerMediaObserver();
        // The update check runs only when a network is available. This path builds the updater
        // with true, while the ConnectEvent handler builds it with false.
        if (NetUtil.isNetworkAvailable(getApplicationContext())) {
            if (mAutoUpdate == null){
                mAutoUpdate = new AppUpdater(this, true);
            }
            mAutoUpdate.checkUpdate();
        }
        // Both downloads are started on every creation of the activity.
        SensitiveWordsDownloader.download();
        ThirdAppListDownloader.downloadThirdAppList();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The flag is cleared before reloading, so one reload covers any number of MediaStore
        // changes made while the activity was in the background. mediaLoaded is reset first, just
        // as startServices resets it before listening.
        if (needRefreshMedia) {
            needRefreshMedia = false;
            MediaServerManager.getInstance().mediaLoaded = false;
            MediaServerManager.getInstance().loadMedia(this);
        }
    }

    private void registerMediaObserver() {
        // All three collections share one observer, so a change in any of them marks the same
        // flag.
        Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        Uri audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // The observer only sets a flag; the reload itself happens in the next onStart.
        mediaObserver = new ContentChangeObserver(this, null) {
            @Override
            protected void onContentChanged(boolean selfChange, Uri uri, Handler handler) {
                needRefreshMedia = true;
            }
        };
        // With notifyForDescendants false, only notifications sent for these exact collection URIs
        // reach the observer, not ones sent for descendant item URIs.
        getContentResolver().registerContentObserver(videoUri, false, mediaObserver);
        getContentResolver().registerContentObserver(audioUri, false, mediaObserver);
        getContentResolver().registerContentObserver(imageUri, false, mediaObserver);
    }

    private void unregisterMediaObserver() {
        // One unregister call detaches the observer from all three URIs it was registered on.
        if (mediaObserver != null) {
            getContentResolver().unregisterContentObserver(mediaObserver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        resumed = true;
        refreshCurrentFragment();
    }

    /**
     * Only the mine tab gets a refresh, and only when it is the visible tab.
     */
    private void refreshCurrentFragment() {
        try {
            // initFragments puts mineFragment at index 3. Any exception is printed and swallowed,
            // so a failed refresh does not break onResume.
            int mineIndex = fragments.indexOf(mineFragment);
            if (currentTab == mineIndex && mineFragment != null) {
                mineFragment.refresh();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        resumed = false;
    }

    @Override
    protected void onDestroy() {
        // The unread listener and the EventBus registration are removed first, so no handler
        // touches views during teardown. Analytics are reported before the server stops and caches
        // are cleared. System.exit then ends the process, so the singletons used here do not
        // outlive the activity.
        super.onDestroy();
        unregisterMediaObserver();
        UnreadStatsManager.getInstance().removeListener(unreadListener);
        EventBus.getDefault().unregister(this);
        reportDeviceCounts();
        reportPersonalActivity();
        stopServer();
        clearCaches();
        ActivityStack.getInstance().release();
        mAutoUpdate = null;
        System.exit(0);
    }

    private void reportDeviceCounts() {
        // Every value is turned into a string. A null contact list or tribe list counts as 0.
        HashMap<String, String> eventMap = new HashMap<>(3);
        eventMap.put("dmr_max_num", "" + DeviceManager.getInstance().getMaxRendererCount());
        eventMap.put("dms_max_num", "" + DeviceManager.getInstance().getMaxServerCount());
        eventMap.put("remote_max_num", "" + (ContactTribeUtils.getContacts() == null ? 0 : ContactTribeUtils.getContacts().size()));
        eventMap.put("remote_max_tribe_num", "" + (ContactTribeUtils.getTribes() != null ? ContactTribeUtils.getTribes().size() : 0));
        AnalyticsUtils.onEventWithParams("dms_dmr_max_num", eventMap);
    }

    private void reportPersonalActivity() {
        // The counters are static fields of AnalyticsUtils.ApiCallCounter; note that
        // openDynamicDetailCount takes its value from spareCount. A failure is printed and
        // swallowed so the rest of onDestroy still runs.
        try {
            HashMap<String, String> map = new HashMap<>();
            map.put("optPraiseCount", String.valueOf(AnalyticsUtils.ApiCallCounter.likeAddCount));
            map.put("optCancelPraiseCount", String.valueOf(AnalyticsUtils.ApiCallCounter.likeCancelCount));
            map.put("optAddCommentCount", String.valueOf(AnalyticsUtils.ApiCallCounter.commentPublishCount));
            map.put("optDeleteCommentCount", String.valueOf(AnalyticsUtils.ApiCallCounter.commentDeleteCount));
            map.put("optAddDynamicCount", String.valueOf(AnalyticsUtils.ApiCallCounter.recordPublishCount));
            map.put("optDeleteDynamicCount", String.valueOf(AnalyticsUtils.ApiCallCounter.recordDeleteCount));
            map.put("optReportUserCount", String.valueOf(AnalyticsUtils.ApiCallCounter.userReportCount));
            map.put("optReportCommentCount", String.valueOf(AnalyticsUtils.ApiCallCounter.commentReportCount));
            map.put("optReportDynamicCount", String.valueOf(AnalyticsUtils.ApiCallCounter.recordReportCount));
            map.put("openDynamicDetailCount", String.valueOf(AnalyticsUtils.ApiCallCounter.spareCount));
            AnalyticsUtils.onEventWithParams("personal_active", map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopServer() {
        MediaServerManager.getInstance().stop(App.getContext());
    }

    private void clearCaches() {
        // Both the memory cache and the disk cache of the image loader are cleared.
        ImageLoader.getInstance().clearMemoryCache();
        ImageLoader.getInstance().clearDiskCache();
        CacheUtils.clearCache2();
        try {
            // Blocks the calling thread, which is the main thread when called from onDestroy, for
            // one second before the analytics agent is told the process is being killed.
            // System.exit follows in onDestroy.
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        MobclickAgent.onKillProcess(this);
    }

    private void startServices() {
        // The listeners must exist before startDlnaServer hands them to MediaServerManager.start.
        // mediaLoaded is reset before startServerListening.
        initDeviceAndListeners();
        startDlnaServer();
        MediaServerManager.getInstance().mediaLoaded = false;
        startServerListening();
    }

    private void startDlnaServer() {
        MediaServerManager.getInstance().start(getApplicationContext(), localName, deviceScanner, messageListener);
    }

    private void startServerListening() {
        MediaServerManager.getInstance().startListening(this);
    }


    private void initDeviceAndListeners() {
        // Additions and removals both become DeviceStateEvent, with a flag for which one it was.
        // The handler for that event updates DeviceManager and PlayerManager.
        deviceScanner = new DeviceRegistryListener(new DeviceRegistryListener.DeviceCallback() {
            @Override
            public void onDeviceRemoved(Device device) {
                EventBus.getDefault().post(new EventMessage.DeviceStateEvent(false, device));
            }

            @Override
            public void onDeviceAdded(Device device) {
                Logger2.debug("dlna", DidlUtil.getDeviceDisplayName(device) + " device add " + device);
                EventBus.getDefault().post(new EventMessage.DeviceStateEvent(true, device));
            }
        });
        // Every action request received by the local service is forwarded unchanged to
        // handleListener.
        messageListener = new MessageListener() {
            @Override
            public void receiveLocalMessage(IncomingActionRequestMessage requestMessage, RemoteActionInvocation remoteActionInvocation) {
                EventBus.getDefault().post(new EventMessage.ActionRequestEvent(requestMessage, remoteActionInvocation));
            }
        };
    }

    // Request bodies come from the network, so DTDs and external entities are not processed
    private static DocumentBuilderFactory newSecureFactory() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // If the parser rejects this feature, the exception is swallowed and only the
            // entity-expansion setting below applies. A new factory is built for every request
            // body that is parsed.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser
        }
        factory.setExpandEntityReferences(false);
        return factory;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleListener(EventMessage.ActionRequestEvent event) {
        // While a player activity is showing, every request is dropped here, and the renderer
        // state is not updated from this handler.
        if (ActivityLifecycleTracker.isPlayerActivityShowing()) {
            return;
        }
        IncomingActionRequestMessage requestMessage = event.request;
        RemoteActionInvocation remoteActionInvocation = event.invocation;
        try {
            String action = remoteActionInvocation.getAction().getName();
            // The four polled query actions are left out of the debug log. Every other action name
            // is logged.
            if (!action.equalsIgnoreCase("GetTransportInfo") && !action.equalsIgnoreCase("GetPositionInfo") &&
                    !action.equalsIgnoreCase("GetMediaInfo") && !action.equalsIgnoreCase("GetVolume")) {
                Logger2.debug("dlna", "main recv action " + action);
            }
            MyMediaPlayer player = PlayerManager.getInstance().getPlayer();
            // With no player, a control action shows the connect-to-TV toast. Queries, including
            // GetProtocolInfo, are ignored without a toast.
            if (player == null) {
                if (!action.equalsIgnoreCase("GetTransportInfo") && !action.equalsIgnoreCase("GetPositionInfo") &&
                        !action.equalsIgnoreCase("GetMediaInfo") && !action.equalsIgnoreCase("GetVolume") &&
                        !action.equalsIgnoreCase("GetProtocolInfo")) {
                    ToastDialogs.showErrorToast(App.getContext(), "请先在多屏推推app中连接电视！", 1);
                }
            } else {
                String playerType = player.getPlayerType();
                // Each value is the first element of that tag whose first child has a value. For
                // example, if the first CurrentURI element is empty and the second holds text, the
                // second one is used. When no element matches, the value stays null and is passed
                // on as null.
                if ("SetAVTransportURI".equalsIgnoreCase(action)) {
                    HashMap<String, String> eventProps = new HashMap<>();
                    eventProps.put("target", playerType);
                    AnalyticsUtils.onEventWithParams("send_online", eventProps);
                    Document document = newSecureFactory().newDocumentBuilder().parse(new InputSource(new StringReader(requestMessage.getBodyString())));
                    NodeList nl = document.getElementsByTagName("CurrentURI");
                    String currentURI = null;
                    if (nl != null) {
                        for (int i = 0; i < nl.getLength(); i++) {
                            Node node = nl.item(i).getFirstChild();
                            currentURI = node != null ? node.getNodeValue() : null;
                            if (currentURI != null) {
                                break;
                            }
                        }
                    }
                    nl = document.getElementsByTagName("CurrentURIMetaData");
                    String currentMetaData = null;
                    if (nl != null) {
                        for (int i = 0; i < nl.getLength(); i++) {
                            Node node = nl.item(i).getFirstChild();
                            currentMetaData = node != null ? node.getNodeValue() : null;
                            if (currentMetaData != null) {
                                break;
                            }
                        }
                    }

                    // Only the two known player types are handled. Any other type receives nothing
                    // for this action.
                    if (playerType.equals("dlna_player")) {
                        player.playMedia(currentURI, currentMetaData, new AvInfo("online-item-"), null, null);
                    } else if (playerType.equals("remote_player")) {
                        RemoteMediaPlayer remoteMediaPlayer = (RemoteMediaPlayer) player;
                        String address = remoteMediaPlayer.getDeviceAddress();
                        Object target = remoteMediaPlayer.getTarget();
                        IYWContactService conn = ImCoreHolder.getImCore().getContactService();
                        // Without a contact service, the toast is shown and nothing is played.
                        if (conn == null) {
                            ToastDialogs.showErrorToast(App.getContext(), "请重启多屏推推后再重新使用远程设备！", 1);
                        } else {
                            // The profile and online checks run only for a single contact. A
                            // target that is not an IYWContact goes straight to playMedia.
                            if (target instanceof IYWContact) {
                                List<String> ids = new ArrayList<>(1);
                                ids.add(address);
                                final long startTime = System.currentTimeMillis();
                                // Fetches the remote user's profile asynchronously. Its extra
                                // field is compared as a version string, so for example "4.0.9"
                                // against "4.1.0" gives a negative result and shows the too-old
                                // warning.
                                conn.fetchUserProfile(ids, "YOUR_IM_APP_KEY", new IWxCallback() {
                                    @Override
                                    public void onSuccess(Object... result) {
                                        long end = System.currentTimeMillis();
                                        List<YWProfileInfo> infos = (List<YWProfileInfo>)result[0];
                                        YWProfileInfo info = infos.get(0);
                                        if (CreateTribleActivity.compareVersion(info.extra, "4.1.0") < 0) {
                                            // 版本太低
                                            ToastDialogs.showErrorToast(MainActivity.this, "对方版本太低，升级后才能观看", 1);
                                        }
                                    }

                                    @Override
                                    public void onError(int i, String s) {
                                        Logger2.debug("dlna", "get user info " + s);
                                    }

                                    @Override
                                    public void onProgress(int i) {

                                    }
                                });

                                List<IYWContact> contacts = new ArrayList<>(1);
                                contacts.add((IYWContact) target);
                                // The result map is keyed by the same address that was fetched. An
                                // online status of exactly 1 triggers the not-online toast.
                                conn.syncContactsOnlineStatus(contacts, new IWxCallback() {
                                    @Override
                                    public void onSuccess(Object... result) {
                                        long end = System.currentTimeMillis();
                                        HashMap<String, YWOnlineContact> infos = (HashMap<String, YWOnlineContact>) result[0];
                                        Logger2.debug("dlna " + (end - startTime), "get user info " + infos.get(address).getOnlineStatus());
                                        if (infos.get(address).getOnlineStatus() == 1) {
                                            ToastDialogs.showErrorToast(MainActivity.this, "对方不在线请打开电视后重试~", 1);
                                        }
                                    }

                                    @Override
                                    public void onError(int i, String s) {
                                        Logger2.debug("dlna", "get user online " + s);
                                    }

                                    @Override
                                    public void onProgress(int i) {

                                    }
                                });
                            }
                            // Runs right after both requests are sent, without waiting for them,
                            // so any warning toast appears after playback has already been
                            // requested.
                            player.playMedia(currentURI, currentMetaData, new AvInfo("online-item-"), null, null);
                        }
                    }
                } else if ("GetPositionInfo".equalsIgnoreCase(action)) {
                    // The reply to the control point is not built here. The player answers
                    // asynchronously, and the position is stored in the local renderer's
                    // AVTransport.
                    player.requestPositionInfo(new ActionCallback2() {
                        @Override
                        public void onSuccess(ActionInvocation invocation) {
                            if (invocation != null) {
                                PositionInfo positionInfo = new PositionInfo(invocation.getOutputMap());
                                MediaRenderer.getInstance().getAVTransport().setPositionInfo(positionInfo);
                            }
                            // For a remote player, the static RemoteMediaPlayer.positionInfo is
                            // written afterwards. It replaces the value built from the invocation
                            // even when an invocation was returned.
                            if (player.getPlayerType().equals("remote_player")) {
                                MediaRenderer.getInstance().getAVTransport().setPositionInfo(RemoteMediaPlayer.positionInfo);
                            }
                        }

                        @Override
                        public void onFailure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                            if (invocation.getOutput() != null) {
                                for (int i = 0; i < invocation.getOutput().length; ++i) {
                                    System.out.println("dlna " + invocation.getOutput()[i].getArgument().getName() + " " + invocation.getOutput()[i].getValue());
                                }
                            }
                            System.out.println("dlna operation " + operation.getResponseDetails());
                            Logger2.debug("dlna", "get position fail " + defaultMsg);
                        }
                    });
                } else if ("GetTransportInfo".equalsIgnoreCase(action)) {
                    player.requestTransportInfo(new ActionCallback2() {
                        @Override
                        public void onSuccess(ActionInvocation invocation) {
                            // Unlike position info, the remote static transportInfo is used only
                            // when the invocation is null.
                            if (invocation != null) {
                                TransportInfo transportInfo = new TransportInfo(invocation.getOutputMap());
                                MediaRenderer.getInstance().getAVTransport().setTransportInfo(transportInfo);
                            } else {
                                if (player.getPlayerType().equals("remote_player")) {
                                    MediaRenderer.getInstance().getAVTransport().setTransportInfo(RemoteMediaPlayer.transportInfo);
                                }
                            }
                        }

                        @Override
                        public void onFailure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                            if (invocation.getOutput() != null) {
                                for (int i = 0; i < invocation.getOutput().length; ++i) {
                                    System.out.println("dlna " + invocation.getOutput()[i].getArgument().getName() + " " + invocation.getOutput()[i].getValue());
                                }
                            }
                            System.out.println("dlna operation " + operation.getResponseDetails());
                            Logger2.debug("dlna", "get transport fail " + defaultMsg);
                        }
                    });
                } else if ("GetMediaInfo".equalsIgnoreCase(action)) {
                    player.requestMediaInfo(new ActionCallback2() {
                        @Override
                        public void onSuccess(ActionInvocation invocation) {
                            // Media info is stored only from a non-null invocation. There is no
                            // fallback for remote players.
                            if (invocation != null) {
                                MediaInfo mediaInfo = new MediaInfo(invocation.getOutputMap());
                                MediaRenderer.getInstance().getAVTransport().setMediaInfo(mediaInfo);
                            }
                        }

                        @Override
                        public void onFailure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                            if (invocation.getOutput() != null) {
                                for (int i = 0; i < invocation.getOutput().length; ++i) {
                                    System.out.println("dlna fail " + invocation.getOutput()[i].getArgument().getName() + " " + invocation.getOutput()[i].getValue());
                                }
                            }
                            Logger2.debug("dlna", operation.getResponseDetails() + " get media fail " + defaultMsg);
                        }
                    });
                } else if ("Play".equalsIgnoreCase(action)) {
                    player.play();
                } else if ("Pause".equalsIgnoreCase(action)) {
                    player.pause();
                } else if ("Seek".equalsIgnoreCase(action)) {
                    // If no Target element exists, the default "00:00:00" is used. The chosen
                    // string, for example "00:01:30", goes unchanged to seekTo.
                    Document document = newSecureFactory().newDocumentBuilder().parse(new InputSource(new StringReader(requestMessage.getBodyString())));
                    NodeList nl = document.getElementsByTagName("Target");
                    String target = "00:00:00";
                    if (nl != null) {
                        for (int i = 0; i < nl.getLength(); i++) {
                            Node node = nl.item(i).getFirstChild();
                            target = node.getNodeValue();
                            if (target != null) {
                                break;
                            }
                        }
                    }
                    Logger2.debug("dlna", "seek to " + target);
                    player.seekTo(target);
                } else if ("Stop".equalsIgnoreCase(action)) {
                    player.stop();
                    if (player.getPlayerType().equalsIgnoreCase("remote_player")) {
                        // Clearing the static transportInfo means a later GetTransportInfo that
                        // returns no invocation writes null into the renderer.
                        RemoteMediaPlayer.transportInfo = null;
                    }
                } else if ("SetVolume".equalsIgnoreCase(action)) {
                    Document document = newSecureFactory().newDocumentBuilder().parse(new InputSource(new StringReader(requestMessage.getBodyString())));
                    NodeList nl = document.getElementsByTagName("DesiredVolume");
                    // Defaults to "1" when the tag is absent. A non-integer value makes parseInt
                    // throw, the outer catch swallows it, and the volume stays as it was.
                    String desiredVolume = "1";
                    if (nl != null) {
                        for (int i = 0; i < nl.getLength(); i++) {
                            Node node = nl.item(i).getFirstChild();
                            desiredVolume = node.getNodeValue();
                            if (desiredVolume != null) {
                                break;
                            }
                        }
                    }
                    player.setVolume(Integer.parseInt(desiredVolume));
                } else if ("GetVolume".equalsIgnoreCase(action)) {
                    // nothing to do for volume queries
                } else if ("AddVolume".equalsIgnoreCase(action)) {
                    // The parsed amount is only logged; volumeUp is called without any step size.
                    Document document = newSecureFactory().newDocumentBuilder().parse(new InputSource(new StringReader(requestMessage.getBodyString())));
                    NodeList nl = document.getElementsByTagName("AddVolume");
                    String AddVolume = "1";
                    if (nl != null) {
                        for (int i = 0; i < nl.getLength(); i++) {
                            Node node = nl.item(i).getFirstChild();
                            AddVolume = node.getNodeValue();
                            if (AddVolume != null) {
                                break;
                            }
                        }
                    }
                    Logger2.debug("dlna", "recv add volume " + AddVolume);
                    player.volumeUp();
                } else if ("SubVolume".equalsIgnoreCase(action)) {
                    // As with AddVolume, the parsed amount is not passed on, and volumeDown takes
                    // no argument.
                    Document document = newSecureFactory().newDocumentBuilder().parse(new InputSource(new StringReader(requestMessage.getBodyString())));
                    System.out.println(requestMessage.getBodyString());
                    NodeList nl = document.getElementsByTagName("SubVolume");
                    String subVolume = "1";
                    if (nl != null) {
                        for (int i = 0; i < nl.getLength(); i++) {
                            Node node = nl.item(i).getFirstChild();
                            subVolume = node.getNodeValue();
                            if (subVolume != null) {
                                break;
                            }
                        }
                    }
                    player.volumeDown();
                } else if ("Last".equalsIgnoreCase(action)) {
                    // Like every action name here, "Last" and "next" are matched ignoring case.
                    player.playPrevious();
                } else if ("next".equalsIgnoreCase(action)) {
                    player.playNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Priority 99 makes this handler run before lower-priority MAIN subscribers of the same event,
     * so they see DeviceManager already updated. Every added device is also offered to
     * PlayerManager.connectLocalDevice; a removal only updates DeviceManager.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, priority = 99)
    public void handleMessage(EventMessage.DeviceStateEvent event) {
        Device device = event.getDevice();
        if (event.getConnected()) {
            DeviceManager.getInstance().addDevice(device);
            PlayerManager.getInstance().connectLocalDevice(device);
        } else {
            DeviceManager.getInstance().removeDevice(device);
        }
    }

    /**
     * The four fragments are created new on each call and added in the tab-index order that the
     * click handler relies on.
     */
    public void initFragments() {
        fragments = new ArrayList<>();
        projectionFragment = new ProjectionScreenFragment2();
        findFragment = new FindFragment();
        mineFragment = new MineFragment();
        messageFragment = new MessageFragment();
        fragments.add(projectionFragment);
        fragments.add(findFragment);
        fragments.add(messageFragment);
        fragments.add(mineFragment);
    }

    public void initTabViews() {
        projectionTab = (RelativeLayout) findViewById(R.id.rl_projection_screen_tab);
        projectionTabIcon = (ImageView) findViewById(R.id.iv_projection_screen_tab);
        projectionTabText = (TextView) findViewById(R.id.tv_projection_screen_tab);
        findTab = (RelativeLayout) findViewById(R.id.rl_find_tab);
        findTabIcon = (ImageView) findViewById(R.id.iv_find_tab);
        findTabText = (TextView) findViewById(R.id.tv_find_tab);
        mineTab = (RelativeLayout) findViewById(R.id.rl_mine_tab);
        mineTabIcon = (ImageView) findViewById(R.id.iv_mine_tab);
        mineTabText = (TextView) findViewById(R.id.tv_mine_tab);
        messageTab = (RelativeLayout) findViewById(R.id.rl_message_tab);
        messageTabIcon = (ImageView) findViewById(R.id.iv_message_tab);
        messageTabText = (TextView) findViewById(R.id.tv_message_tab);
        messageCountText = (TextView) findViewById(R.id.tv_message_tab_count);

        // With currentTab 0, the outgoing and incoming fragments are both the unadded projection
        // fragment, so the final branch of switchTab adds it.
        switchTab(currentTab);
    }

    public void initTabListeners() {
        projectionTab.setOnClickListener(this);
        findTab.setOnClickListener(this);
        mineTab.setOnClickListener(this);
        messageTab.setOnClickListener(this);
        UnreadStatsManager.getInstance().addListener(unreadListener);
        UnreadStatsManager.getInstance().loadStats();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_projection_screen_tab:
                switchTab(0);
                break;
            case R.id.rl_find_tab:
                switchTab(1);
                break;
            case R.id.rl_message_tab:
                switchTab(2);
                break;
            case R.id.rl_mine_tab:
                switchTab(3);
                break;
        }
    }

    /**
     * An index outside the list, or an empty list, is ignored. executePendingTransactions runs
     * first so that isAdded reflects earlier asynchronous commits. A fragment is added the first
     * time it is shown and is only hidden or shown after that. For example, going from 0 to 2 for
     * the first time takes the hide-and-add branch, and going back to 0 takes the hide-and-show
     * branch. commitAllowingStateLoss lets a switch happen after the state has been saved without
     * throwing.
     */
    void switchTab(int index) {
        if (index >= 0 && !CommonUtils.isListEmpty(fragments) && index < fragments.size()) {
            Fragment curFragment = fragments.get(currentTab);
            Fragment newFragment = fragments.get(index);
            if (newFragment != null) {
                FragmentManager manager = getSupportFragmentManager();
                manager.executePendingTransactions();
                if (curFragment != null && curFragment.isAdded() && !newFragment.isAdded()) {
                    manager.beginTransaction().hide(curFragment).add(R.id.fl_content, newFragment).commitAllowingStateLoss();
                } else if (curFragment != null && curFragment.isAdded() && newFragment.isAdded()) {
                    manager.beginTransaction().hide(curFragment).show(newFragment).commitAllowingStateLoss();
                } else if (newFragment.isAdded()) {
                    manager.beginTransaction().show(newFragment).commitAllowingStateLoss();
                } else {
                    manager.beginTransaction().add(R.id.fl_content, newFragment).commitAllowingStateLoss();
                }
                updateTabState(index);
                // The new index is recorded only after a successful switch, so the next call hides
                // the fragment that is really showing.
                currentTab = index;
            }
        }
    }

    /**
     * Selection is cleared on all four tabs first, so only one tab ever appears selected.
     * Projection and mine use light status-bar icons; find and message use dark ones.
     */
    private void updateTabState(int index) {
        resetTabSelection();
        switch (index) {
            case 0:
                projectionTabIcon.setSelected(true);
                projectionTabText.setSelected(true);
                StatusBarUtil.setLightIcons(this);
                break;
            case 1:
                findTabIcon.setSelected(true);
                findTabText.setSelected(true);
                StatusBarUtil.setDarkIcons(this);
                break;
            case 2:
                messageTabIcon.setSelected(true);
                messageTabText.setSelected(true);
                StatusBarUtil.setDarkIcons(this);
                break;
            case 3:
                mineTabIcon.setSelected(true);
                mineTabText.setSelected(true);
                StatusBarUtil.setLightIcons(this);
                break;
        }
    }

    private void resetTabSelection() {
        projectionTabIcon.setSelected(false);
        projectionTabText.setSelected(false);
        findTabIcon.setSelected(false);
        findTabText.setSelected(false);
        mineTabIcon.setSelected(false);
        mineTabText.setSelected(false);
        messageTabIcon.setSelected(false);
        messageTabText.setSelected(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handleMessage(EventMessage.UrlEvent event) {
        String mac = event.url;
        Boolean dmsOpen = (Boolean) PreferenceStore.getInstance().getValue("dmsToggleState", false);
        if (dmsOpen) {
            MediaServerManager.getInstance().stopDms();
            MediaServerManager.getInstance().startDms(mac);
        }
        Boolean dmrOpen = (Boolean) PreferenceStore.getInstance().getValue("dmrToggleState", true);
        if (dmrOpen) {
            MediaRenderer.getInstance().removeLocalMediaRender();
            MediaRenderer.getInstance().addLocalMediaRender(mac);
        }
        String imId = com.talletia.util.CommonUtils.getImId();
        if (!TextUtils.isEmpty(imId)) {
            ImUserRegister.updateUserAsync(imId, com.talletia.util.CommonUtils.getMd5UserId(), mac);
        }
    }

    @Override
    public void onBackPressed() {
        // Two presses within 2000 ms finish the activity. For example, presses at 0 and 1500 ms
        // finish it, while presses at 0 and 2500 ms show the toast again and restart the timer.
        // finish leads to onDestroy, which ends the process.
        long current = System.currentTimeMillis();
        if (current - lastBackPressTime > 2000) {
            ToastDialogs.showCustomToast(App.getContext(), "再按一次退出应用", 0);
            lastBackPressTime = current;
        } else {
            this.finish();
        }
    }

    /**
     * A field initializer, so it already exists when initTabListeners registers it in onCreate. A
     * total of 0 hides the badge, and larger totals are capped, so 150 is shown as "99".
     */
    private UnreadStatsManager.StatsListener unreadListener = new NoOpUnreadStatsListener() {
        @Override
        public void onStatsLoaded(int attention, int wants, int comments, int total) {
            super.onStatsLoaded(attention, wants, comments, total);
            if (total == 0) {
                messageCountText.setVisibility(View.GONE);
            } else {
                messageCountText.setVisibility(View.VISIBLE);
                total = total > 99 ? 99 : total;
                messageCountText.setText(String.valueOf(total));
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result goes to the share API and then to the projection fragment only; the other
        // fragments are not given it here.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        if (projectionFragment != null) {
            projectionFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 is handled as the storage request. A grant that the app-op check still
        // refuses, or an empty result array, shows the denial dialog. A full grant loads the
        // media.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (!CommonUtils.isAppOpAllowed(this, "android:read_external_storage")) {
                    showPermissionDenied(R.string.storage_permission_desc);
                } else {
                    MediaServerManager.getInstance().loadMedia(this);
                }
            } else {
                showPermissionDenied(R.string.storage_permission_desc);
            }
        }
    }

    private void showPermissionDenied(int resId) {
        // The dialog is created once and reused for every later denial.
        if (mPermissionDenyDialog == null) {
            mPermissionDenyDialog = new PermissionDenyDialog(this);
        }
        mPermissionDenyDialog.showDialog(resId);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.CountEvent event) {
        // The event's count is used as the string resource id shown in the denial dialog.
        showPermissionDenied(event.count);
    }


    /**
     * This updater is shared with onCreate, which may already have created it with true.
     * setAutoUpdate(false) therefore applies whichever path created it.
     */
    private AppUpdater mAutoUpdate;
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.ConnectEvent event) {
        if (mAutoUpdate == null){
            mAutoUpdate = new AppUpdater(this, false);
        }
        mAutoUpdate.setAutoUpdate(false);
        mAutoUpdate.checkUpdate();
    }

    private ProgressDialog mProgressDialog;
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.ProgressEvent event) {
        // Events are ignored while the activity is paused. A negative position dismisses the
        // dialog and drops it, so the next download creates a new one.
        if (resumed) {
            if (event.position >= 0) {
                showDownloadProgress((int) event.position, (int) event.duration);
            } else {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
            }
        }
    }

    /**
     * Max is set only when the dialog is first created; later calls do not change it. The byte
     * counts are shown in megabytes, so 5242880 of 10485760 reads "5.00M/10.00M". A progress of 0
     * calls show again.
     */
    private void showDownloadProgress(int curProgress, int max) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
            mProgressDialog.setTitle("下载中，请稍等...");
            mProgressDialog.setIcon(R.drawable.icon_ifun);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setMax(max);
            mProgressDialog.show();
        }
        if (curProgress == 0) {
            mProgressDialog.show();
        }
        float size = max / 1024f / 1024f;
        float curSize = curProgress / 1024f / 1024f;
        mProgressDialog.setProgressNumberFormat(String.format("%.2fM/%.2fM", curSize, size));
        mProgressDialog.setProgress(curProgress);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.VisibleChangeEvent event) {
        // Re-posts the user's nickname as a UrlEvent, which runs the DMS and renderer restart in
        // the UrlEvent handler. An empty nickname posts nothing.
        String url = UserManager.getInstance().getUserInfo().nickname;
        if (!TextUtils.isEmpty(url)) {
            EventBus.getDefault().post(new EventMessage.UrlEvent(url));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.HideEvent event) {
        startActivity(new Intent(this, ChooseDMRActivity.class));
    }
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handleMessage(EventMessage.ClickEvent event) {
        MyMediaPlayer player = PlayerManager.getInstance().getPlayer();
        if (player != null && player.getPlayerType().equals("remote_player")) {
            String showId = player.getDeviceAddress();
            List<IYWDBContact> contacts = ContactTribeUtils.getContacts();
            List<YWTribe> tribes = ContactTribeUtils.getTribes();
            boolean find = false;
            for (IYWDBContact contact : contacts) {
                if (contact.getUserId().equals(showId)) {
                    find = true;
                    break;
                }
            }
            if (!find) {
                for (YWTribe tribe : tribes) {
                    if (showId.equals(String.valueOf(tribe.getTribeId()))) {
                        find = true;
                        break;
                    }
                }
            }
            if (!find) {
                PlayerManager.getInstance().releasePlayer();
            }
        }

    }
}
