/*
 * Serves as the shared base for activities that list media from the phone's own media server. It
 * reads a media type and a child position from the launch intent, resolves that child container
 * under a root chosen by type, and turns the container's items into MediaListItem rows. Before a
 * push it builds a PushHistoryBean from the served file on disk, and recordPushHistory saves that
 * bean afterwards; two methods report stats. Subclasses implement refreshList, which the EventBus
 * handlers call on the main thread when those events arrive, or when the DLNA renderer in use
 * disconnects. Bus registration lasts from onCreate to onDestroy.
 */
package com.talletia.ifun.activity.module_media;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.alibaba.mobileim.contact.IYWDBContact;
import com.talletia.Player.MyMediaPlayer;
import com.talletia.Player.PlayerLauncher;
import com.talletia.Player.PushParams;
import com.talletia.Player.RemoteMediaPlayer;
import com.talletia.device.PlayerManager;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.activity.BaseViewActivity;
import com.talletia.ifun.base.mvp.presenter.Presenter;
import com.talletia.ifun.contract.DownloadContract;
import com.talletia.ifun.data.local.sqlite.beans.PushHistoryBean;
import com.talletia.ifun.manager.UserManager;
import com.talletia.ifun.model.PushHistoryModelImpl;
import com.talletia.server.MediaServerManager;
import com.talletia.util.DidlUtil;
import com.talletia.util.MediaListItem;
import com.talletia.util.stats.EventReporter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Device;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseLocalMediaListActivity extends BaseViewActivity implements DownloadContract.View2 {

    /**
     * Values of mediaType, carried in the media_type extra; loadContainer maps each one to a root
     * container, and any other value leaves the result null.
     */
    public static final int TYPE_IMAGE       = 0;
    public static final int TYPE_VIDEO       = 1;
    public static final int TYPE_AUDIO       = 2;

    protected List<MediaListItem> mediaItems    = new ArrayList<>();
    protected PlayerLauncher      localPlayer;
    /**
     * -1 means the extra was absent; with -1 as mediaType no root container is selected.
     */
    protected int                 mediaType     = -1;
    protected int                 containerPosition = -1;

    @Override
    protected Presenter createPresenter() {
        return createLocalPresenter();
    }

    /**
     * Subclasses override this to supply their own presenter; createPresenter returns whatever it
     * gives.
     */
    protected LocalVideoPresenter createLocalPresenter() {
        return new LocalVideoPresenter();
    }

    /**
     * Does nothing when either argument is null. The two extras are read back in onCreate, where a
     * missing one becomes -1.
     */
    public static void launch(Context context, int mediaType, int containerPosition, Class<? extends BaseLocalMediaListActivity> clazz) {
        if (context == null || clazz == null) return;
        Intent intent = new Intent(context, clazz);
        intent.putExtra("media_type", mediaType);
        intent.putExtra("container_position", containerPosition);
        context.startActivity(intent);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate so the bus drops its reference to a destroyed
        // activity.
        EventBus.getDefault().unregister(this);
    }

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mediaType = intent.getIntExtra("media_type", -1);
        containerPosition = intent.getIntExtra("container_position", -1);
        EventBus.getDefault().register(this);
    }

    /**
     * Returns the child at containerPosition under the root chosen by mediaType. It returns null
     * when the type is unknown, the root is null or the position is at or past the child count;
     * any exception raised during lookup is printed and also yields null.
     */
    protected Container loadContainer() {
        Container ancestor = null, container = null;

        try {
            switch (mediaType) {
                case TYPE_IMAGE:
                    ancestor = DidlUtil.getContainer(0);
                    break;
                case TYPE_VIDEO:
                    ancestor = DidlUtil.getContainer(1);
                    break;
                case TYPE_AUDIO:
                    ancestor = DidlUtil.getContainer(2);
                    break;
            }

            if (ancestor != null && containerPosition < ancestor.getContainers().size()) {
                container = ancestor.getContainers().get(containerPosition);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return container;
    }

    /**
     * Returns null rather than an empty list when container is null, so callers must check. Each
     * row wraps an item, a null second argument and the size of the item's first resource.
     */
    protected List<MediaListItem> buildMediaItems(Container container) {
        List<MediaListItem> items;
        if (container == null) {
            items = null;
        } else {
            items = new ArrayList<>();
            for (Item item : container.getItems()) {
                items.add(new MediaListItem(item, null, item.getFirstResource().getSize()));
            }
        }
        return items;
    }

    /**
     * Created lazily on first use and then reused for the life of this activity.
     */
    protected PlayerLauncher getLocalPlayer() {
        if (localPlayer == null)
            localPlayer = new PlayerLauncher(this);
        return localPlayer;
    }

    protected abstract void refreshList();

    /**
     * Looks up the item's resource value in the media server's path map for the given type. A type
     * outside the three, a missing path or a missing file gives null, as does any exception, which
     * is printed. The bean starts with an empty thumbnail path that recordPushHistory may replace.
     */
    protected PushHistoryBean createPushHistory(MediaListItem item, String pushMode, PushHistoryBean.MediaType type) {
        PushHistoryBean bean = null;
        try {
            String filePath = null;
            String objectId = DidlUtil.getResourceValue(item);

            if (type == PushHistoryBean.MediaType.IMAGE) {
                filePath = MediaServerManager.getInstance().getImagePathMap().get(objectId);
            } else if (type == PushHistoryBean.MediaType.VIDEO) {
                filePath = MediaServerManager.getInstance().getVideoPathMap().get(objectId);
            } else if (type == PushHistoryBean.MediaType.AUDIO) {
                filePath = MediaServerManager.getInstance().getAudioPathMap().get(objectId);
            }

            if (!TextUtils.isEmpty(filePath)) {
                File file = new File(filePath);
                if (file.exists()) {
                    bean = new PushHistoryBean();

                    // 用户Id
                    String userId = UserManager.getInstance().getUser().uid;
                    bean.setUserId(userId == null ? "" : userId);

                    // 文件名称
                    bean.setFileName(item.toString());

                    // 文件存储路径
                    bean.setFilePath(filePath);
                    bean.setThumbnailPath("");

                    // 文件大小
                    bean.setFileSize(file.length());

                    // 推送时间
                    bean.setPushTime(System.currentTimeMillis());

                    // 媒体类型
                    bean.setMediaType(type);

                    // 来源类型
                    bean.setFromType(PushHistoryBean.FromType.LOCAL_SOURCE);

                    // 推送类型
                    PushHistoryBean.PushType pushType = pushMode.equals("dlna_player")
                                                        ? PushHistoryBean.PushType.LOCAL_DLNA
                                                        : PushHistoryBean.PushType.REMOTE_IM;
                    // Only the mode string dlna_player counts as a local DLNA push; every other
                    // mode is recorded as REMOTE_IM.
                    bean.setPushType(pushType);

                    // 手机设备Id
                    bean.setFromDeviceId("");

                    // 目标设备Id
                    bean.setToDeviceId("");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bean;
    }

    /**
     * Saves only when pushParams holds a pushInfo entry, and the cast expects that entry to be a
     * PushHistoryBean, such as one from createPushHistory. A non-empty thumbnailPath replaces the
     * empty one set at creation. invocation is not read here.
     */
    protected void recordPushHistory(PushParams pushParams, ActionInvocation invocation, String thumbnailPath) {
        if (pushParams != null && pushParams.getParam("pushInfo") != null) {
            PushHistoryBean bean = (PushHistoryBean) pushParams.getParam("pushInfo");

            if (!TextUtils.isEmpty(thumbnailPath))
                bean.setThumbnailPath(thumbnailPath);

            new PushHistoryModelImpl().saveHistory(bean);
        }
    }

    /**
     * Only the size slot matching mediaType receives the item's size; the others stay 0. Nothing
     * is reported when the resource value is empty or has no dot after its first character. For
     * example, movie.mp4 gives index 5 and the extension .mp4, dot included.
     */
    public void reportMediaStats(@EventReporter.MediaType String mediaType, MediaListItem mediaItem) {
        if (mediaItem != null) {
            long imageSize = 0, videoSize = 0, audioSize = 0;

            if ("image".equals(mediaType)) {
                imageSize = mediaItem.getSize();
            } else if ("video".equals(mediaType)) {
                videoSize = mediaItem.getSize();
            } else if ("audio".equals(mediaType)) {
                audioSize = mediaItem.getSize();
            }

            String objectId = DidlUtil.getResourceValue(mediaItem);
            if (!TextUtils.isEmpty(objectId)) {
                int index = objectId.lastIndexOf(".");
                if (index > 0) {
                    EventReporter.reportPushMediaData(imageSize, videoSize, audioSize, mediaType, objectId.substring(index));
                }
            }
        }
    }

    public void reportPlayerSource(MyMediaPlayer player) {
        if (player != null) {
            String source = "local";
            // This check runs first, so a dlna_player type stays local even if the object is also
            // a RemoteMediaPlayer. Remote players with an IYWDBContact target report remote, and
            // any other target reports remoteTribe.
            if ("dlna_player".equals(player.getPlayerType())) {
                source = "local";
            } else if (player instanceof RemoteMediaPlayer) {
                Object target = ((RemoteMediaPlayer) player).getTarget();
                source = target instanceof IYWDBContact ? "remote" : "remoteTribe";
            }
            EventReporter.reportPush(source, "Local");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN) public void handleMessage(EventMessage.DeviceEvent event) {
        refreshList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN) public void handleMessage(EventMessage.ShowEvent event) {
        refreshList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN) public void handleMessage(EventMessage.NameEvent event) {
        refreshList();
    }

    /**
     * EventBus delivers to higher-priority subscribers of the same event first, so priority 10
     * puts this ahead of default-priority ones. Only a disconnect of the device the current DLNA
     * player is bound to triggers a refresh, matched by comparing the player's device address with
     * the device's UDN.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, priority = 10) public void handleMessage(EventMessage.DeviceStateEvent event) {
        if (!event.getConnected()) {
            Device device = event.getDevice();
            MyMediaPlayer player = PlayerManager.getInstance().getPlayer();
            if (player != null && "dlna_player".equals(player.getPlayerType())) {
                String deviceAddress = player.getDeviceAddress();
                String deviceUdn = DidlUtil.getDeviceUdn(device);
                if (deviceAddress != null && deviceAddress.equals(deviceUdn)) {
                    refreshList();
                }
            }
        }
    }

}
