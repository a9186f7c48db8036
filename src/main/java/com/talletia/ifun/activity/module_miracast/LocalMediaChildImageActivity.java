/*
 * Shows the images of the current container in a two-column grid, lets the user preview one or
 * push it to the current player, and tracks each push's progress on its row. loadContent builds
 * descriptionInfo, whose url and metadata lists are read by position by getImageUrl, getMetaData
 * and previewImage, so it must run before any binding or send. Progress lives in IntCache keyed by
 * the image's resource uri. handleMessage writes it from EventBus device events and triggers
 * partial binds with a uri payload, while full binds read it back through updateSendState. The
 * stopped flag decides whether incoming events may write the cache or only refresh the row.
 */
package com.talletia.ifun.activity.module_miracast;

import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.umeng.analytics.MobclickAgent;
import com.talletia.Player.MyMediaPlayer;
import com.talletia.Player.NoOpTransferCallback;
import com.talletia.Player.PushParams;
import com.talletia.device.IntCache;
import com.talletia.device.PlayerManager;
import com.talletia.ifun.DiscoveryModual.adapter.BaseRecyclerViewAdapter;
import com.talletia.ifun.DiscoveryModual.adapter.BaseRecyclerViewAdapter.BaseViewHolder;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.R;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.utils.FormatUtils;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.ifun.data.local.sqlite.beans.PushHistoryBean;
import com.talletia.ifun.im.ToastDialogs;
import com.talletia.ifun.manager.UserManager;
import com.talletia.ifun.model.PushHistoryModelImpl;
import com.talletia.ifun.view.SendProgressView;
import com.talletia.imagepicker.ImageLoader2;
import com.talletia.server.MediaServerManager;
import com.talletia.util.AvInfo;
import com.talletia.util.CommonUtils;
import com.talletia.util.DidlUtil;
import com.talletia.util.ImageDescriptionInfo;
import com.talletia.util.MediaListItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@Deprecated
public class LocalMediaChildImageActivity extends BaseLocalMediaChildActivity {

    /**
     * Stays null when loadContent finds no container, which is why refreshContent checks it.
     */
    private ImageAdapter imageAdapter;
    /**
     * Built once from items in loadContent and holds the per-position url and metadata lists that
     * sending and preview index into.
     */
    private ImageDescriptionInfo descriptionInfo;
    /**
     * Reused list holding the uri of the row that handleMessage last matched; rows receive copies
     * of it as payloads.
     */
    private List<String> pendingUrls;
    /**
     * Picks local-server addressing for DLNA, the remote-player branch and the LOCAL_SOURCE
     * history type; when false, sends are treated as DMS or OSS sources.
     */
    private boolean isLocalSource = true;
    /**
     * True after onStop or previewImage and false after onResume or a send; while true, progress
     * events only refresh rows and do not write IntCache.
     */
    private boolean stopped = false;

    @Override
    protected void onResume() {
        super.onResume();
        stopped = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
    }

    @Override
    void loadContent() {
        Container container = getCurrentContainer();
        if (null == container) {
            Log.i("dja", "mDisplayContainer = null");
        } else {
            List<MediaListItem> list = toItemList(container);
            if (null != list) {
                items.addAll(list);
            }
            Log.i("dja", "mListData.size=" + items.size());

            descriptionInfo = DidlUtil.buildImageDescriptionInfo(items);

            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
            recyclerView.setLayoutManager(gridLayoutManager);
            imageAdapter = new ImageAdapter(items, R.layout.local_media_child_image_item);
            recyclerView.setAdapter(imageAdapter);
        }
    }

    @Override
    String getMediaTag() {
        return "image-item-";
    }

    @Override
    void refreshContent() {
        if (null != imageAdapter) {
            imageAdapter.notifyDataSetChanged();
        }
    }

    public class ImageAdapter extends BaseRecyclerViewAdapter<MediaListItem, BaseRecyclerViewAdapter.BaseViewHolder> {

        public ImageAdapter(List<MediaListItem> data, @LayoutRes int layoutResId) {
            super(data, layoutResId);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position, List payloads) {
            BaseViewHolder holder = (BaseViewHolder) viewHolder;
            if (com.talletia.ifun.base.utils.CommonUtils.isListEmpty(payloads)) {
                onBindViewHolder(holder, position);
                return;
            }
            try {
                // A payload of another type throws a ClassCastException, which the catch below
                // swallows, leaving the row unchanged.
                List<String> pUrl = (List<String>) payloads.get(0);
                String tag = pUrl.get(0);
                int progress = IntCache.getInstance().get(tag);
                SendProgressView sendProgressView = (SendProgressView) holder.getView(R.id.local_media_child_image_item_progress_view);
                TextView sendTextView = (TextView) holder.getView(R.id.local_media_child_image_item_send_tv);
                if (-1 == progress) {
                    sendProgressView.setVisibility(View.GONE);
                    sendTextView.setVisibility(View.VISIBLE);
                } else {
                    sendProgressView.setVisibility(View.VISIBLE);
                    sendProgressView.setProgress(progress);
                    sendTextView.setVisibility(View.GONE);
                }
                Log.i("dja", "onBindViewHolder payloads progress=" + progress);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void convert(final MediaListItem item, final BaseViewHolder holder, final int position) {

            // The thumbnail path is looked up in the media server's image map by the item's
            // resource uri and loaded through the file scheme.
            String uri = DidlUtil.getResourceValue(item);
            String localPath = MediaServerManager.getInstance().getImagePathMap().get(uri);
            ImageView iv = (ImageView) holder.getView(R.id.local_media_child_image_item_image);
            ImageLoader2.loadThumbnail(iv, ImageDownloader.Scheme.FILE.wrap(localPath), R.drawable
                    .ic_dp_placeholder);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    previewImage(position);
                }
            });

            TextView tv = (TextView) holder.getView(R.id
                    .local_media_child_image_item_name_tv);
            // The row text comes from MediaListItem.toString, which buildPushHistory also uses as
            // the stored file name.
            tv.setText(item.toString());

            long size = item.getSize();
            TextView capacityTv = (TextView) holder.getView(R.id.local_media_child_image_item_size_tv);
            // A size of zero or less leaves the size label empty instead of showing a formatted
            // zero.
            capacityTv.setText(size > 0 ? FormatUtils.formatFileSize(size) : "");

            final TextView sendTextView = (TextView) holder.getView(R.id.local_media_child_image_item_send_tv);
            sendTextView.setVisibility(View.VISIBLE);
            sendTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onSendClicked(item, holder, position);
                }
            });

            // Every full bind hides progress first. Only a remote player with a local source then
            // restores the cached state, so other player types always show the send button.
            SendProgressView sendProgressView = (SendProgressView)
                    holder.getView(R.id.local_media_child_image_item_progress_view);
            sendProgressView.setVisibility(View.GONE);
            if (isRemotePlayer() && isLocalSource) {
                updateSendState(sendProgressView, sendTextView, position);
            }
        }


        private void onSendClicked(MediaListItem item, BaseViewHolder holder, final int position) {
            // The send starts before the views change. A remote player with local content then
            // shows progress from 0, but only when the item has a url, metadata and a mapped path,
            // since sendMedia sends nothing otherwise.
            resumeAndSend(item, position);
            TextView tv = (TextView) holder.getView(R.id.local_media_child_image_item_send_tv);
            SendProgressView sendProgressView = (SendProgressView)
                    holder.getView(R.id.local_media_child_image_item_progress_view);
            MyMediaPlayer player = PlayerManager.getInstance().getPlayer();
            String url = getImageUrl(position);
            boolean sendable = null != url && null != getMetaData(position)
                    && null != MediaServerManager.getInstance().getImagePathMap().get(url);
            if (sendable && null != player && player.getPlayerType().equals("remote_player") && isLocalSource) {
                sendProgressView.setProgress(0);
                sendProgressView.setVisibility(View.VISIBLE);
                tv.setVisibility(View.GONE);
            } else {
                sendProgressView.setVisibility(View.GONE);
                tv.setVisibility(View.VISIBLE);
            }
        }

        private void updateSendState(SendProgressView sendProgressView, TextView
                sendTextView, int position) {
            String url = getImageUrl(position);
            if (null == url) {

                sendProgressView.setVisibility(View.GONE);
                sendTextView.setVisibility(View.VISIBLE);

            } else {
                int progress = IntCache.getInstance().get(url);
                Logger2.debug("dja", "2progress:" + progress + ",url:" + url);
                if (progress >= 0 && progress <= 101) {
                    if (sendProgressView.getVisibility() == View.GONE) {
                        sendProgressView.setVisibility(View.VISIBLE);
                    }
                    sendProgressView.setProgress(progress);
                    sendTextView.setVisibility(View.GONE);
                    // Rewriting 100 as 101 makes a repeated 100 event fail handleMessage's
                    // forward-only check (100 > 101 is false), so a finished send is not refreshed
                    // again.
                    if (progress == 100) {
                        IntCache.getInstance().put(url, 101);
                    }
                } else if (-1 == progress) {
                    // This runs on every full bind of a row whose cached value is -1, so scrolling
                    // it back into view shows the toast again.
                    ToastDialogs.showErrorToast(LocalMediaChildImageActivity.this, getResources()
                            .getString(R.string.send_failed), Toast.LENGTH_SHORT);
                    sendProgressView.setVisibility(View.GONE);
                    sendTextView.setVisibility(View.VISIBLE);
                } else if (progress == -2) {
                    sendProgressView.setVisibility(View.GONE);
                    sendTextView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private String getImageUrl(int position) {
        // Returns null for a negative or out-of-range position or an empty list; every caller
        // treats null as nothing to send.
        List<String> mImg = descriptionInfo.getImageUrlList();
        String url = null;
        if (position >= 0 && mImg != null && !mImg.isEmpty() && position < mImg.size())
            url = mImg.get(position);

        return url;
    }

    private String getMetaData(int position) {
        // Same bounds rule as getImageUrl, applied to the metadata list.
        List<String> list = descriptionInfo.getMetaData();
        String meta = null;
        if (position >= 0 && list != null && !list.isEmpty() && position < list.size())
            meta = list.get(position);

        return meta;
    }

    private void resumeAndSend(MediaListItem item, int position) {
        // Clearing stopped first lets progress events for this send be stored in IntCache even if
        // the activity had been marked stopped by a preview.
        stopped = false;
        sendMedia(item, position);
    }


    /**
     * Needs both a url and metadata for the position; if either is missing it shows an error toast
     * and returns. With no current player it posts a HideEvent and sends nothing. Otherwise it
     * builds the history bean, shows the sending message and dispatches on the player type string.
     */
    public void sendMedia(MediaListItem item, int pos) {
        final String url = getImageUrl(pos);
        final String meta = getMetaData(pos);
        if (null == url || null == meta) {
            ToastDialogs.showErrorToast(LocalMediaChildImageActivity.this, "推送失败，获取不到数据信息", Toast
                    .LENGTH_SHORT);
            return;
        }

        MyMediaPlayer player = PlayerManager.getInstance().getPlayer();
        if (null != player) {
            PushHistoryBean.FromType fromType = isLocalSource ? PushHistoryBean.FromType
                    .LOCAL_SOURCE : PushHistoryBean.FromType.DMS_SOURCE;

            // A non-local url containing the OSS host suffix is recorded as OSS_SOURCE instead of
            // DMS_SOURCE.
            if (!isLocalSource && url.contains(".aliyuncs.com")) {
                fromType = PushHistoryBean.FromType.OSS_SOURCE;
            }
            // May be null, since buildPushHistory returns null for DMS sources, missing files or
            // errors; recordPushHistory then skips saving.
            final PushHistoryBean bean = buildPushHistory(item, fromType,
                    player.getPlayerType(),
                    PushHistoryBean.MediaType.IMAGE, player.getDeviceAddress());

            PushParams pushParams = new PushParams();
            pushParams.putParam("pushInfo", bean);

            CommonUtils.showMessage(this, "small_send");

            switch (player.getPlayerType()) {
                case "dlna_player":
                    String realUrl;
                    if (isLocalSource) {
                        realUrl = "http://" + MediaServerManager.getInstance().serverAddress +
                                "/" + url;
                    } else {
                        realUrl = url;
                    }
                    Logger2.debug("zyf", System.currentTimeMillis() + " send " +
                            meta);
                    player.playMedia(realUrl, meta, new AvInfo(getMediaTag()), pushParams,
                            new NoOpTransferCallback() {

                                @Override
                                public void onSuccess(PushParams pushParams,
                                                      ActionInvocation invocation,
                                                      String savedPath) {
                                    super.onSuccess(pushParams, invocation, savedPath);
                                    recordPushHistory(pushParams, invocation,
                                            savedPath);
                                }
                            });
                    break;
                case "remote_player":
                    // Only local images go to a remote player, and only when the image map has a
                    // file path for the url. Without a path nothing is sent and no toast appears.
                    if (isLocalSource) {
                        Map mPaths = MediaServerManager.getInstance()
                                .getImagePathMap();
                        String path = (String) mPaths.get(url);
                        if (null != path) {
                            // The file size is reported to analytics before the push starts,
                            // formatted the same way as the row's size label.
                            reportRemoteImageSize(new File(path).length());
                            player.playMedia(url, meta, new AvInfo(getMediaTag()), pushParams,
                                    new NoOpTransferCallback() {

                                        @Override
                                        public void onSuccess(PushParams pushParams,
                                                              ActionInvocation invocation,
                                                              String savedPath) {
                                            super.onSuccess(pushParams, invocation, savedPath);
                                            recordPushHistory(pushParams, invocation,
                                                    savedPath);
                                        }
                                    });
                        }
                    } else {
                        ToastDialogs.showCustomToast(this, "呜呜~，还不支持发送其他设备的内容到远程哦~~",
                                Toast.LENGTH_LONG);
                    }
                    break;
                // Any other player type builds the history bean and shows the sending message but
                // sends nothing.
                default:
                    break;
            }
        } else {
            EventBus.getDefault().post(new EventMessage
                    .HideEvent());
        }
    }

    /**
     * Runs from the transfer callbacks' onSuccess. It saves the bean stored under "pushInfo" and,
     * when the transfer returned a saved path, uses it as the thumbnail path in place of the empty
     * default.
     */
    private void recordPushHistory(PushParams pushParams, ActionInvocation invocation, String
            savedPath) {
        if (pushParams != null) {
            Object object = pushParams.getParam("pushInfo");
            if (null != object) {
                PushHistoryBean pushBean = (PushHistoryBean) object;
                if (!TextUtils.isEmpty(savedPath)) {
                    pushBean.setThumbnailPath(savedPath);
                }
                new PushHistoryModelImpl().saveHistory(pushBean);
            }
        }
    }


    /**
     * Returns null when the image map has no path for the item, the file is missing, the source is
     * DMS, or any step throws. Otherwise it fills a bean from the local file.
     */
    private PushHistoryBean buildPushHistory(MediaListItem item, PushHistoryBean.FromType
            fromType, String playerType,
                                             PushHistoryBean.MediaType mediaType, String deviceId) {
        PushHistoryBean pushBean = null;
        try {
            String uriResource = DidlUtil.getResourceValue(item);

            Map mPaths = MediaServerManager.getInstance().getImagePathMap();
            String path = (String) mPaths.get(uriResource);
            if (TextUtils.isEmpty(path)) {
                return pushBean;
            }
            File file = new File(path);
            if (!file.exists()) {
                return pushBean;
            }
            if (fromType == PushHistoryBean.FromType.DMS_SOURCE) { //远程文件不记录
                return pushBean;
            }
            pushBean = new PushHistoryBean();
            String userId = UserManager.getInstance().getUser().uid;
            // A null user id is stored as an empty string.
            pushBean.setUserId(userId == null ? "" : userId);
            pushBean.setFileName(item.toString());
            pushBean.setFilePath(path);
            pushBean.setThumbnailPath("");
            pushBean.setFileSize(file.length());
            pushBean.setPushTime(System.currentTimeMillis());
            pushBean.setMediaType(mediaType);
            pushBean.setFromType(fromType);
            // Only the exact "dlna_player" type maps to LOCAL_DLNA; every other type is recorded
            // as REMOTE_IM.
            pushBean.setPushType(playerType.equals("dlna_player") ? PushHistoryBean
                    .PushType.LOCAL_DLNA : PushHistoryBean.PushType.REMOTE_IM);
            pushBean.setFromDeviceId("");
            pushBean.setToDeviceId("");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return pushBean;
    }

    private void reportRemoteImageSize(long fileSize) {
        HashMap<String, String> map = new HashMap<>();
        map.put("remote_image_size", FormatUtils.formatFileSize(fileSize));
        MobclickAgent.onEvent(App.getApplication(), "remote_image_size", map);
    }

    /**
     * Negative positions are ignored. Setting stopped keeps progress events from being written to
     * IntCache while the preview is shown. Position and source kind are set on the shared
     * descriptionInfo before it is handed to the player.
     */
    public void previewImage(int position) {
        if (position >= 0) {
            stopped = true;
            descriptionInfo.setPosition(position);
            descriptionInfo.setIsLocal(isLocalSource);
            getPlayer().showImage(descriptionInfo, "Local");
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.DeviceInfoEvent event) {
        if (null == items) return;
        String uri = event.getName();
        if (uri == null || uri.isEmpty()) {
            return;
        }
        String addr = event.getAddress();
        if (null == addr || addr.isEmpty()) return;
        MyMediaPlayer currentPlayer = PlayerManager.getInstance().getPlayer();
        if (null == currentPlayer || !addr.equalsIgnoreCase(currentPlayer.getDeviceAddress()))
            return;
        // The same list object is reused for every event and is cleared first, so it always holds
        // at most one uri. Each row gets a copy of it as its payload.
        if (null == pendingUrls) {
            pendingUrls = new ArrayList<>();
        } else {
            pendingUrls.clear();
        }

        for (int i = 0, mSize = items.size(); i < mSize; i++) {
            Item item = items.get(i).getItem();
            if (null != item && uri.equals(item.getFirstResource().getValue())) {
                pendingUrls.add(uri);
                if (stopped) {
                    imageAdapter.notifyItemChanged(i, new ArrayList<>(pendingUrls));
                } else {
                    int progress = IntCache.getInstance().get(uri);
                    // only move forward, except for a failure
                    if (event.getType() > progress || event.getType() == -1) {
                        IntCache.getInstance().put(uri, event.getType());
                        imageAdapter.notifyItemChanged(i, new ArrayList<>(pendingUrls));
                    }
                }
                break;
            }
        }

    }
}
