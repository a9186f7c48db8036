/*
 * Shows the video items of the current container in a two-column grid, plays an item locally on
 * tap, and pushes it to the player held by PlayerManager when its send button is pressed.
 * loadContent fills the inherited items list and builds avInfo; the adapter position is then used
 * as the index into avInfo's description list by getUriAt, getMetaDataAt, pushItem and
 * onItemClick. Push progress arrives as DeviceInfoEvent on the main thread and is stored in
 * IntCache under the item's resource URL. A row is refreshed with a payload, while a full bind
 * reads the same cache through updateSendState.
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
import com.talletia.ifun.base.utils.FormatUtils;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.ifun.data.local.sqlite.beans.PushHistoryBean;
import com.talletia.ifun.im.ToastDialogs;
import com.talletia.ifun.manager.UserManager;
import com.talletia.ifun.model.PushHistoryModelImpl;
import com.talletia.ifun.view.SendProgressView;
import com.talletia.server.MediaServerManager;
import com.talletia.util.AvDescriptionInfo;
import com.talletia.util.AvInfo;
import com.talletia.util.CommonUtils;
import com.talletia.util.DidlUtil;
import com.talletia.util.MediaListItem;
import com.talletia.util.PlaceholderThumbLoader;
import com.talletia.util.VideoThumbnailLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@Deprecated
public class LocalMediaChildVideoActivity extends BaseLocalMediaChildActivity {

    /**
     * Built in loadContent and dereferenced by every index lookup, so loadContent must have
     * reached that step before any lookup or click.
     */
    private AvInfo avInfo;
    /**
     * Nothing in this class reassigns it, so pushes here take the local branches: LOCAL_SOURCE
     * history and, for DLNA, a URL on the media server.
     */
    private boolean isLocal = true;
    private PlaceholderThumbLoader imageLoader;
    private VideoItemAdapter videoAdapter;

    /**
     * Reused buffer for the URL that matched the last device event; each payload is a fresh copy,
     * so clearing it later does not alter a queued payload.
     */
    private List<String> pendingUrls;
    /**
     * Set by onStop and cleared by onResume and by a send request; while true, handleMessage
     * refreshes the matched row without the progress check and without writing to IntCache.
     */
    private boolean isStopped = false;

    @Override
    protected void onResume() {
        super.onResume();
        isStopped = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isStopped = true;
    }


    @Override
    void loadContent() {
        Container container = getCurrentContainer();
        // With no container nothing is loaded and videoAdapter stays null, so refreshContent does
        // nothing.
        if (container == null) {
            Log.i("dja", "mDisplayContainer = null");
            return;
        }
        imageLoader = new VideoThumbnailLoader();
        List<MediaListItem> tmp = toItemList(container);
        // A null result leaves items as it was, and avInfo is still built from it.
        if (tmp != null) {
            items.addAll(tmp);
        }
        Log.i("dja", "mListData.size=" + items.size());

        // Built after the items are added, so it covers every row shown.
        avInfo = DidlUtil.buildAvInfo(items);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter is given the same items list, so changes to items show after a notify call.
        videoAdapter = new VideoItemAdapter(items, R.layout.local_media_child_image_item);
        recyclerView.setAdapter(videoAdapter);
    }

    @Override
    String getMediaTag() {
        return "video-item-";
    }

    @Override
    void refreshContent() {
        if (videoAdapter != null) {
            videoAdapter.notifyDataSetChanged();
        }
    }

    private String getUriAt(int index) {
        List<AvDescriptionInfo> descriptionInfos = avInfo.getAvDescriptionInfoList();
        // Null for a negative index, a null or empty list, or an index at or past the size; with
        // three entries, index 3 gives null.
        if (index >= 0 && descriptionInfos != null && !descriptionInfos.isEmpty() && index < descriptionInfos.size()) {
            return descriptionInfos.get(index).getUri();
        }
        return null;
    }

    private String getMetaDataAt(int index) {
        List<AvDescriptionInfo> descriptionInfos = avInfo.getAvDescriptionInfoList();
        if (index >= 0 && descriptionInfos != null && !descriptionInfos.isEmpty() && index < descriptionInfos.size()) {
            return descriptionInfos.get(index).getMetaData();
        }
        return null;
    }

    private void onSendRequested(MediaListItem item, int position) {
        // Clearing the flag makes the progress events that follow go through the ordering check in
        // handleMessage.
        isStopped = false;
        pushItem(item, position);
    }

    public void pushItem(MediaListItem item, int position) {
        String url = getUriAt(position);
        String metadata = getMetaDataAt(position);
        // Without both values an error toast is shown and nothing is sent or recorded.
        if (url == null || metadata == null) {
            ToastDialogs.showErrorToast(this, "推送失败，获取不到数据信息", Toast.LENGTH_SHORT);
            return;
        }

        // The position is stored before playMedia so the DLNA call receives the chosen index
        // inside avInfo.
        avInfo.setPosition(position);
        MyMediaPlayer player = PlayerManager.getInstance().getPlayer();
        if (player == null) {
            // With no player a HideEvent is posted and the push stops before any history is built.
            EventBus.getDefault().post(new EventMessage.HideEvent());
            return;
        }
        PushHistoryBean.FromType fromType = isLocal ? PushHistoryBean.FromType.LOCAL_SOURCE : PushHistoryBean.FromType.DMS_SOURCE;
        // OSS is chosen only for a non-local URL that contains the OSS host name.
        if (!isLocal && url.contains(".aliyuncs.com")) fromType = PushHistoryBean.FromType.OSS_SOURCE;
        // This may be null; onPushResult then finds no pushInfo and saves nothing.
        final PushHistoryBean history = createPushHistory(item, fromType, player.getPlayerType(), PushHistoryBean.MediaType.VIDEO, player.getDeviceAddress());
        PushParams params = new PushParams();
        params.putParam("pushInfo", history);
        CommonUtils.showMessage(this, "small_send");
        switch (player.getPlayerType()) {
            case "dlna_player":
                String sendvalue = isLocal ? "http://" + MediaServerManager.getInstance().serverAddress + "/" + url : url;
                PlayerManager.getInstance().resumePreviousDlna();
                player.playMedia(sendvalue, metadata, avInfo, params, new NoOpTransferCallback() {
                    @Override
                    public void onSuccess(PushParams p, ActionInvocation invocation, String msg) {
                        super.onSuccess(p, invocation, msg);
                        onPushResult(p, invocation, msg);
                    }
                });
                break;
            case "remote_player":
                String cacheTag = getMediaTag();
                String localPath = MediaServerManager.getInstance().getVideoPathMap().get(url);
                // With no mapped file the remote branch sends nothing and no callback runs;
                // onSendClicked has already restored the send button for that case.
                if (localPath != null) {
                    long fileSize = new File(localPath).length();
                    reportRemoteSize(fileSize);
                    // The remote player receives a new AvInfo made from the media tag rather than
                    // the list-wide avInfo.
                    player.playMedia(url, metadata, new AvInfo(cacheTag), params, new NoOpTransferCallback() {
                        @Override
                        public void onSuccess(PushParams p, ActionInvocation invocation, String msg) {
                            super.onSuccess(p, invocation, msg);
                            onPushResult(p, invocation, msg);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Runs only from the success callbacks; a non-empty message is taken as the thumbnail path
     * before the record is saved.
     */
    private void onPushResult(PushParams p, ActionInvocation invocation, String msg) {
        if (p == null || p.getParam("pushInfo") == null)
            return;
        PushHistoryBean pushHistoryBean = (PushHistoryBean) p.getParam("pushInfo");
        if (!TextUtils.isEmpty(msg)) {
            pushHistoryBean.setThumbnailPath(msg);
        }
        new PushHistoryModelImpl().saveHistory(pushHistoryBean);
    }

    private PushHistoryBean createPushHistory(MediaListItem item, PushHistoryBean.FromType fromType,
                                              String playerType, PushHistoryBean.MediaType mediaType,
                                              String deviceAddress) {
        PushHistoryBean newItem = null;
        try {
            String resouceValue = DidlUtil.getResourceValue(item);
            // The item's resource value is the key into the map of served video paths.
            String path = MediaServerManager.getInstance().getVideoPathMap().get(resouceValue);
            if (TextUtils.isEmpty(path))
                return newItem;
            File file = new File(path);
            if (!file.exists())
                return newItem;
            // DMS items get no record, but only after the file checks pass; any exception also
            // yields null.
            if (fromType == PushHistoryBean.FromType.DMS_SOURCE) {
                return newItem;
            }
            newItem = new PushHistoryBean();
            String uid = UserManager.getInstance().getUser().uid;
            // A null uid is stored as an empty string.
            newItem.setUserId(uid == null ? "" : uid);
            newItem.setFileName(item.toString());
            newItem.setFilePath(path);
            newItem.setThumbnailPath("");
            newItem.setFileSize(file.length());
            newItem.setPushTime(System.currentTimeMillis());
            newItem.setMediaType(mediaType);
            newItem.setFromType(fromType);
            // Any player type other than dlna_player is recorded as REMOTE_IM.
            newItem.setPushType(playerType.equals("dlna_player") ? PushHistoryBean.PushType.LOCAL_DLNA : PushHistoryBean.PushType.REMOTE_IM);
            newItem.setFromDeviceId("");
            newItem.setToDeviceId("");
        } catch (Exception e) {
            e.printStackTrace();
            newItem = null;
        }
        return newItem;
    }


    private void reportRemoteSize(long fileSize) {
        HashMap<String, String> map = new HashMap<>();
        // The size is sent as a formatted string under the event id and key given here.
        map.put("remote_video_size", FormatUtils.formatFileSize(fileSize));
        MobclickAgent.onEvent(getApplicationContext(), "remote_image_size", map);
    }

    public void onItemClick(int position) {
        // Bounds come from the description list, not from items.
        int size = avInfo.getAvDescriptionInfoList().size();
        if (position >= 0 && position < size) {
            avInfo.setPosition(position);
            avInfo.setIsLocal(isLocal);
            // getPlayer comes from the base activity; the chosen index and local flag travel
            // inside avInfo.
            getPlayer().playVideo(avInfo, "Local");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.DeviceInfoEvent event) {
        // The event is dropped unless it carries a name and an address and that address matches
        // the current player, ignoring case.
        if (items == null) return;
        String name = event.getName();
        if (name == null || name.isEmpty()) return;
        String deviceAddr = event.getAddress();
        if (deviceAddr == null || deviceAddr.isEmpty()) return;
        MyMediaPlayer currentPlayer = PlayerManager.getInstance().getPlayer();
        if (currentPlayer == null || !deviceAddr.equalsIgnoreCase(currentPlayer.getDeviceAddress()))
            return;

        // The list is reused and holds only the matched URL. A copy of it becomes the payload that
        // bindPayloadUpdate reads.
        if (pendingUrls == null) {
            pendingUrls = new ArrayList<>();
        } else {
            pendingUrls.clear();
        }

        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i).getItem();

            if (item == null)
                continue;
            // The event name is compared with each item's first resource value, and only the first
            // matching row is updated.
            if (!name.equals(item.getFirstResource().getValue()))
                continue;
            pendingUrls.add(name);
            if (isStopped) {
                // While stopped the row is refreshed with whatever progress the cache already
                // holds.
                videoAdapter.notifyItemChanged(i, new ArrayList<>(pendingUrls));
                return;
            }
            // Only move the cached progress forward, except for the failure value -1
            int progress = IntCache.getInstance().get(name);
            // With 40 cached, an event of 30 or 40 is ignored and 55 replaces it; -1 is stored
            // even though it is lower.
            if (event.getType() <= progress && event.getType() != -1)
                return;
            IntCache.getInstance().put(name, event.getType());
            videoAdapter.notifyItemChanged(i, new ArrayList<>(pendingUrls));
            break;
        }

    }

    /**
     * Binds each row of the grid and keeps its send button and progress view in step with the
     * cached push progress.
     */
    public class VideoItemAdapter extends BaseRecyclerViewAdapter<MediaListItem, BaseViewHolder> {

        public VideoItemAdapter(List<MediaListItem> data, @LayoutRes int layoutResId) {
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
                List<String> payloadList = (List) payloads.get(0);
                String currentUrl = payloadList.get(0);
                int progress = IntCache.getInstance().get(currentUrl);
                final SendProgressView progressView = holder.getView(R.id.local_media_child_image_item_progress_view);
                final TextView sendBtn = holder.getView(R.id.local_media_child_image_item_send_tv);
                // Only -1 restores the send button; any other cached value, including 101 or -2,
                // shows the progress view with that value.
                if (progress == -1) {
                    progressView.setVisibility(View.GONE);
                    sendBtn.setVisibility(View.VISIBLE);
                } else {
                    progressView.setVisibility(View.VISIBLE);
                    progressView.setProgress(progress);
                    sendBtn.setVisibility(View.GONE);
                }
                Log.i("dja", "onBindViewHolder payloads progress=" + progress);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * The push starts first; the view state set afterwards mirrors the conditions under which
         * pushItem sends to a remote player.
         */
        private void onSendClicked(MediaListItem item, BaseViewHolder holder, int position) {
            onSendRequested(item, position);
            TextView sendTv = holder.getView(R.id.local_media_child_image_item_send_tv);
            SendProgressView progressView = holder.getView(R.id.local_media_child_image_item_progress_view);
            MyMediaPlayer player = PlayerManager.getInstance().getPlayer();
            // The progress view is shown only for a remote player pushing a local item that has a
            // URI, metadata and a mapped file, as pushItem sends nothing otherwise. In every other
            // case the send button is restored right away.
            String url = getUriAt(position);
            if (url == null || getMetaDataAt(position) == null
                    || MediaServerManager.getInstance().getVideoPathMap().get(url) == null ||
                    player == null ||
                    !player.getPlayerType().equals("remote_player") ||
                    !isLocal) {
                progressView.setVisibility(View.GONE);
                sendTv.setVisibility(View.VISIBLE);
                return;
            }
            // Progress restarts at 0 for a new send even if the cache still holds an older value.
            progressView.setProgress(0);
            progressView.setVisibility(View.VISIBLE);
            sendTv.setVisibility(View.GONE);
        }

        @Override
        public void convert(final MediaListItem item, final BaseViewHolder holder, final int position) {
            holder.getView(R.id.local_media_child_image_item_type_iv).setVisibility(View.VISIBLE);
            String url = DidlUtil.getResourceValue(item);
            ImageView imageView = holder.getView(R.id.local_media_child_image_item_image);
            // A locally mapped file path is used for the thumbnail when one exists.
            url = resolveUrl(url);
            imageLoader.showThumb(url, isLocal, imageView);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position captured at bind time is the index used for playback.
                    onItemClick(position);
                }
            });
            TextView tv = holder.getView(R.id.local_media_child_image_item_name_tv);
            tv.setText(item.toString());
            tv = holder.getView(R.id.local_media_child_image_item_size_tv);
            long fileSize = item.getSize();
            // A size of zero or less shows an empty label.
            tv.setText(fileSize > 0 ? FormatUtils.formatFileSize(fileSize) : "");
            final TextView sendBtn = holder.getView(R.id.local_media_child_image_item_send_tv);
            sendBtn.setVisibility(View.VISIBLE);
            sendBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSendClicked(item, holder, position);
                }
            });
            final SendProgressView progressView = holder.getView(R.id.local_media_child_image_item_progress_view);
            progressView.setVisibility(View.GONE);
            // Cached progress is applied only for a remote player pushing local items; otherwise
            // the row keeps the send button.
            if (!isRemotePlayer() || !isLocal)
                return;
            updateSendState(progressView, sendBtn, position);
        }

        /**
         * From 0 to 100 it shows progress; 100 is then stored as 101, which matches no branch, so
         * later binds keep the send button that convert set. -1 shows a failure toast on each bind
         * while cached, and -2 silently restores the button.
         */
        private void updateSendState(SendProgressView progressView, TextView sendBtn, int position) {
            String currentUrl = getUriAt(position);
            if (currentUrl == null) {
                progressView.setVisibility(View.GONE);
                sendBtn.setVisibility(View.VISIBLE);
                return;
            }
            int progress = IntCache.getInstance().get(currentUrl);
            Logger2.debug("dja", "2progress:" + progress + ",url:" + currentUrl);
            if (progress >= 0 && progress <= 100) {
                if (progressView.getVisibility() == View.GONE) {
                    progressView.setVisibility(View.VISIBLE);
                }
                progressView.setProgress(progress);
                sendBtn.setVisibility(View.GONE);
                if (progress == 100) {
                    IntCache.getInstance().put(currentUrl, 101);
                }
            } else if (progress == -1) {
                ToastDialogs.showErrorToast(LocalMediaChildVideoActivity.this,
                        getResources().getString(R.string.send_failed), Toast.LENGTH_SHORT);
                progressView.setVisibility(View.GONE);
                sendBtn.setVisibility(View.VISIBLE);
            } else if (progress == -2) {
                progressView.setVisibility(View.GONE);
                sendBtn.setVisibility(View.VISIBLE);
            }
        }

    }

    public String resolveUrl(String url) {
        // Falls back to the given value when no local path is mapped for it.
        String localPath = MediaServerManager.getInstance().getVideoPathMap().get(url);
        return localPath == null ? url : localPath;
    }

}
