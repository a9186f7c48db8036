/*
 * Lists audio tracks from the DIDL container that DidlUtil.getContainer(2) returns, and lets the
 * user play a track here or push it to the player currently held by PlayerManager. loadMedia
 * flattens the sub-containers into one list of tracks and builds avInfo from it. getUriAt,
 * getMetaDataAt, playAt and pushItem all index avInfo by adapter position, so the two must stay in
 * the same order. A successful push is saved as push history. Send progress arrives as
 * DeviceInfoEvent, is stored in IntCache under the track's resource value, and reaches
 * AudioAdapter as a partial row update.
 */
package com.talletia.ifun.fragment.local;

import android.support.annotation.LayoutRes;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.talletia.Player.MyMediaPlayer;
import com.talletia.Player.NoOpTransferCallback;
import com.talletia.Player.PlayerLauncher;
import com.talletia.Player.PushParams;
import com.talletia.device.IntCache;
import com.talletia.device.PlayerManager;
import com.talletia.ifun.DiscoveryModual.adapter.BaseRecyclerViewAdapter;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.R;
import com.talletia.ifun.base.utils.CommonUtils;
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
import com.talletia.util.DidlUtil;
import com.talletia.util.MediaListItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Device;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@Deprecated
public class LocalAudioFragment extends MediaListFragment {

    /**
     * Created in setupList, which runs after the first loadMedia, so loadMedia and refreshAdapter
     * must handle null.
     */
    private AudioAdapter adapter;

    /**
     * Rebuilt by buildAvInfo on every load from the flattened mediaItems. It stays null until
     * loadMedia has run.
     */
    private AvInfo avInfo;
    /**
     * Shows or hides the empty page after each full data-set change. It is unregistered in
     * onDestroy.
     */
    private RecyclerView.AdapterDataObserver scrollObserver;

    /**
     * True from onStop until onResume or a new send. While it is true, progress events repaint the
     * row but are not stored in IntCache.
     */
    private boolean stopped = false;
    /**
     * Payload for notifyItemChanged, a new list for each event. It holds the one matched resource
     * value, which AudioAdapter reads back as its IntCache key.
     */
    private List<String> matchedUrls;
    /**
     * Only assigned here. When true, pushes are recorded as LOCAL_SOURCE, DLNA paths are prefixed
     * with the local media server address, and remote sends show a progress bar.
     */
    private boolean localSource = true;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both are created together in setupList, so the checks cover a fragment destroyed before
        // its view was built.
        if (adapter != null && scrollObserver != null) {
            adapter.unregisterAdapterDataObserver(scrollObserver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets progress events that arrive after returning update IntCache again.
        stopped = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        stopped = true;
    }

    @Override
    void setupList() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // The adapter wraps the same mediaItems list that loadMedia already filled during
        // bindViews. Later loads refill that list in place and then notify.
        adapter = new AudioAdapter(mediaItems, R.layout.local_audio_item);
        scrollObserver = new RecyclerView.AdapterDataObserver() {
            // onChanged fires for notifyDataSetChanged, which refreshAdapter and loadMedia use. It
            // does not fire for the per-row progress updates.
            @Override
            public void onChanged() {
                if (adapter.getItemCount() == 0) {
                    setEmptyState(true, false);
                } else {
                    setEmptyState(false, false);
                }
            }
        };
        adapter.registerAdapterDataObserver(scrollObserver);
        adapter.setOnItemClickListener2(new BaseRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseRecyclerViewAdapter baseAdapter, View view, int position) {
                // A row click plays the track through the shared player launcher. Pushing is
                // started only by the row's send button.
                playAt(position);
            }
        });
        recyclerView.setAdapter(adapter);
        scrollTopView.setRecylerView(recyclerView);
    }

    @Override
    String getItemPrefix() {
        // Besides naming rows, pushItem uses this value as the AvInfo argument when pushing to a
        // remote player.
        return "audio-item-";
    }

    /**
     * Order matters: loadContainer fills mediaItems with sub-containers, then buildAvInfo replaces
     * them with their tracks. On the first load from bindViews the adapter is still null, so no
     * refresh is done and an empty result shows the empty page directly; setupList later builds
     * the adapter on the filled list.
     */
    @Override
    void loadMedia() {
        Container container = DidlUtil.getContainer(2);
        loadContainer(container);
        buildAvInfo();
        if (adapter != null) {
            refreshAdapter();
        } else if (mediaItems.isEmpty()) {
            setEmptyState(true, false);
        }
    }

    /**
     * Replaces each sub-container entry with its tracks, in order. For example, folders holding 3
     * and 2 tracks become 5 rows, and positions 0 to 2 belong to the first folder. Entries without
     * a container are dropped.
     */
    private void buildAvInfo() {
        // A separate list is needed because mediaItems cannot be modified while it is being
        // iterated.
        List<MediaListItem> itemList = new ArrayList<>();
        Iterator<MediaListItem> iterator = mediaItems.iterator();
        while (iterator.hasNext()) {
            MediaListItem selector = iterator.next();
            Container container1 = selector.getContainer();
            if (container1 != null) {
                List<MediaListItem> containerList = toMediaItems(container1);
                itemList.addAll(containerList);
            }
        }
        mediaItems.clear();
        mediaItems.addAll(itemList);
        // Built from the flattened list, so each avInfo index matches the adapter row at the same
        // position.
        avInfo = DidlUtil.buildAvInfo(mediaItems);
    }

    /**
     * Returns null instead of throwing for a negative or too-large position, or for a missing or
     * empty list. For example, position 5 with 5 entries gives null. avInfo itself must already
     * exist.
     */
    private String getUriAt(int pos) {
        String url = null;
        List<AvDescriptionInfo> allList = avInfo.getAvDescriptionInfoList();
        if (pos >= 0 && allList != null && !allList.isEmpty() && pos < allList.size()) {
            url = allList.get(pos).getUri();
        }
        return url;
    }

    /**
     * Uses the same bounds guard as getUriAt. pushItem passes the result to playMedia as its
     * second argument.
     */
    private String getMetaDataAt(int pos) {
        String metaData = null;
        List<AvDescriptionInfo> allList = avInfo.getAvDescriptionInfoList();
        if (pos >= 0 && allList != null && !allList.isEmpty() && pos < allList.size()) {
            metaData = allList.get(pos).getMetaData();
        }
        return metaData;
    }

    /**
     * Returns false when no player is selected. Otherwise it matches the same type string that
     * pushItem switches on.
     */
    protected boolean isRemotePlayer() {
        MyMediaPlayer player = PlayerManager.getInstance().getPlayer();
        if (player == null) {
            return false;
        }
        return "remote_player".equals(player.getPlayerType());
    }

    /**
     * Clears stopped so that progress events for this send are stored and shown.
     */
    private void startPush(MediaListItem item, int position) {
        stopped = false;
        pushItem(item, position);
    }

    /**
     * 点击推送
     *
     * @param item     列表项
     * @param position 列表位置
     */
    public void pushItem(MediaListItem item, int position) {
        String path = getUriAt(position);
        String audioUrl = getMetaDataAt(position);
        // Both values come from avInfo. If either is missing, for example when the position is
        // outside avInfo, an error toast is shown and the player is never touched.
        if (path == null || audioUrl == null) {
            ToastDialogs.showErrorToast(getContext(), "推送失败，获取不到数据信息", Toast.LENGTH_SHORT);
            return;
        }
        // Marks the chosen track on the shared avInfo, which the DLNA branch hands to the player.
        avInfo.setPosition(position);
        final MyMediaPlayer player = PlayerManager.getInstance().getPlayer();
        if (player != null) {
            PushHistoryBean.FromType fromType = localSource ? PushHistoryBean.FromType.LOCAL_SOURCE : PushHistoryBean.FromType.DMS_SOURCE;
            // A non-local path on the .aliyuncs.com host is recorded as OSS_SOURCE instead of
            // DMS_SOURCE.
            if(!localSource && path.contains(".aliyuncs.com")){
                fromType = PushHistoryBean.FromType.OSS_SOURCE;
            }
            // This may be null, for example for DMS sources or a file that is gone. The null still
            // goes into pushParams, and onPushResult then skips saving.
            final PushHistoryBean pushHistory = createPushHistory(item, fromType, player.getPlayerType(), PushHistoryBean.MediaType.AUDIO, player.getDeviceAddress());
            PushParams pushParams = new PushParams();
            pushParams.putParam("pushInfo", pushHistory);
            com.talletia.util.CommonUtils.showMessage(getContext(), "small_send");
            switch (player.getPlayerType()) {
                case "remote_player":
                    String outerType = getItemPrefix();
                    // The audio path map gives the local file behind this URI. Without an entry,
                    // nothing is sent and no size is reported.
                    final String cacheUrl = MediaServerManager.getInstance().getAudioPathMap().get(path);
                    if (null != cacheUrl) {
                        File file = new File(cacheUrl);
                        reportSize(file.length());
                        // A fresh AvInfo typed with the item prefix is sent here instead of the
                        // shared track list.
                        player.playMedia(path, audioUrl, new AvInfo(outerType), pushParams, new NoOpTransferCallback() {
                            @Override
                            public void onSuccess(PushParams pushParams, ActionInvocation actionInvocation, String cacheUrl) {
                                super.onSuccess(pushParams, actionInvocation, cacheUrl);
                                onPushResult(pushParams, actionInvocation, cacheUrl);
                            }
                        });
                    }
                    break;
                case "dlna_player":
                    if (localSource) {
                        path = "http://" + MediaServerManager.getInstance().serverAddress + "/" + path;
                    }
                    PlayerManager.getInstance().resumePreviousDlna();
                    player.playMedia(path, audioUrl, avInfo, pushParams, new NoOpTransferCallback() {
                        @Override
                        public void onSuccess(PushParams pushParams, ActionInvocation actionInvocation, String cacheUrl) {
                            super.onSuccess(pushParams, actionInvocation, cacheUrl);
                            onPushResult(pushParams, actionInvocation, cacheUrl);
                        }
                    });
                    break;
                // Any other player type sends nothing.
                default:
                    break;
            }
        } else {
            // With no player selected, a HideEvent is posted instead of pushing.
            EventBus.getDefault().post(new EventMessage.HideEvent());
        }
    }

    /**
     * Runs only from success callbacks. It saves nothing when there is no history record, and it
     * replaces the empty thumbnail path with a non-empty cacheUrl before saving.
     */
    private void onPushResult(PushParams pushParams, ActionInvocation actionInvocation, String cacheUrl) {
        if (pushParams == null || pushParams.getParam("pushInfo") == null) {
            return;
        }
        PushHistoryBean pushHistory = (PushHistoryBean) pushParams.getParam("pushInfo");
        if (!TextUtils.isEmpty(cacheUrl)) {
            pushHistory.setThumbnailPath(cacheUrl);
        }
        new PushHistoryModelImpl().saveHistory(pushHistory);
    }

    /**
     * 包装推送记录
     *
     * @param item          列表项
     * @param fromType      来源类型
     * @param type          播放器类型
     * @param mediaType     媒体类型
     * @param deviceAddress 设备地址
     * @return 推送记录，无法生成时为null
     */
    private PushHistoryBean createPushHistory(MediaListItem item, PushHistoryBean.FromType fromType, String type, PushHistoryBean.MediaType mediaType, String deviceAddress) {
        PushHistoryBean pushHistory = null;
        try {
            // Maps the item's resource value to its local file. It returns null when there is no
            // mapped path, the file no longer exists, or the source is DMS, so only existing local
            // files are recorded.
            String resourceValue = DidlUtil.getResourceValue(item);
            String path = MediaServerManager.getInstance().getAudioPathMap().get(resourceValue);
            if (TextUtils.isEmpty(path)) {
                return null;
            }
            File file = new File(path);
            if (!file.exists()) {
                return null;
            }
            if (fromType == PushHistoryBean.FromType.DMS_SOURCE) {
                return null;
            } else {
                pushHistory = new PushHistoryBean();
                String uid = UserManager.getInstance().getUser().uid;
                pushHistory.setUserId(uid == null ? "" : uid);
                pushHistory.setFileName(item.toString());
                pushHistory.setFilePath(path);
                pushHistory.setThumbnailPath("");
                pushHistory.setFileSize(file.length());
                pushHistory.setPushTime(System.currentTimeMillis());
                pushHistory.setMediaType(mediaType);
                pushHistory.setFromType(fromType);
                // A "dlna_player" type gives LOCAL_DLNA. Every other type string gives REMOTE_IM.
                pushHistory.setPushType(type.equals("dlna_player") ? PushHistoryBean.PushType.LOCAL_DLNA : PushHistoryBean.PushType.REMOTE_IM);
                pushHistory.setFromDeviceId("");
                pushHistory.setToDeviceId("");
            }
        } catch (Exception e) {
            // Any exception while building, such as one from the user lookup, yields null instead
            // of failing the push.
            e.printStackTrace();
            pushHistory = null;
        }
        return pushHistory;
    }

    /**
     * Formats the byte count and sends it as an analytics event, with event id remote_image_size
     * and key remote_audio_size.
     */
    private void reportSize(long l) {
        HashMap<String, String> map = new HashMap<>();
        String sizeStr = FormatUtils.formatFileSize(l);
        map.put("remote_audio_size", sizeStr);
        MobclickAgent.onEvent(getContext().getApplicationContext(), "remote_image_size", map);
    }

    public void playAt(int position) {
        int size = avInfo.getAvDescriptionInfoList().size();
        // For example, with 4 tracks, position 4 is ignored.
        if (position < 0 || position >= size) {
            return;
        }
        avInfo.setPosition(position);
        avInfo.setIsLocal(localSource);
        PlayerLauncher listener = PlayerManager.getInstance().getListener();
        // The launcher is created once and stored in PlayerManager, so later plays reuse it.
        if (null == listener) {
            listener = new PlayerLauncher(getContext());
            PlayerManager.getInstance().setListener(listener);
        }
        listener.playMusic(avInfo, "Local");
    }

    /**
     * Refreshes every row. This also triggers the observer, which updates the empty page.
     */
    private void refreshAdapter() {
        if (null != this.adapter) {
            adapter.notifyDataSetChanged();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.DeviceEvent event) {
        // Device, show and name events only redraw all rows. convert then reapplies each row's
        // send state from IntCache.
        refreshAdapter();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.ShowEvent event) {
        refreshAdapter();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.NameEvent event) {
        refreshAdapter();
    }

    /**
     * Priority 10 makes EventBus deliver this before lower-priority subscribers on the same thread
     * mode. Only a disconnect of the DLNA device currently selected refreshes the list, matched by
     * comparing the player's address with the device UDN.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, priority = 10)
    public void handleMessage(EventMessage.DeviceStateEvent InfoEvent) {
        if (!InfoEvent.getConnected()) {
            Device device = InfoEvent.getDevice();
            MyMediaPlayer player = PlayerManager.getInstance().getPlayer();
            if (player == null) {
                return;
            }
            if ("dlna_player".equals(player.getPlayerType())) {
                String remoteDlnaAddress = player.getDeviceAddress();
                String eventAddress = DidlUtil.getDeviceUdn(device);
                if (remoteDlnaAddress == null || !remoteDlnaAddress.equals(eventAddress)) {
                    return;
                }
                refreshAdapter();
            }
        }
    }

    /**
     * Carries send progress. name is a track's resource value and must match a row, and address
     * must match the current player's device address, ignoring case. Only the first matching row
     * is updated.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.DeviceInfoEvent InfoEvent) {
        if (null == mediaItems) {
            return;
        }
        String name = InfoEvent.getName();
        if (name == null || name.isEmpty()) {
            return;
        }
        String address = InfoEvent.getAddress();
        if (address != null && !address.isEmpty() && PlayerManager.getInstance().getPlayer() != null && address.equalsIgnoreCase(PlayerManager.getInstance().getPlayer().getDeviceAddress())) {
            // Each event gets a new payload list, so a row's queued payloads are never changed
            // afterwards.
            matchedUrls = new ArrayList<>();
            for (int index = 0; index < this.mediaItems.size(); index++) {
                Item item = this.mediaItems.get(index).getItem();
                if (item != null && name.equals(item.getFirstResource().getValue())) {
                    matchedUrls.add(name);
                    // While stopped, the row is repainted from the value IntCache already holds,
                    // and the event's value is not stored.
                    if (stopped) {
                        adapter.notifyItemChanged(index, matchedUrls);
                        return;
                    }
                    int cachedType = IntCache.getInstance().get(name);
                    // Drops progress that is not above the cached value, except -1. For example,
                    // with 40 cached, an event of 30 is ignored and an event of 55 is stored and
                    // shown. An event of -1 is always stored.
                    if (InfoEvent.getType() <= cachedType && InfoEvent.getType() != -1) {
                        return;
                    }
                    IntCache.getInstance().put(name, InfoEvent.getType());
                    adapter.notifyItemChanged(index, matchedUrls);
                    return;
                }
            }
        }
    }

    /**
     * Binds track rows. A full bind goes through convert, and a bind with a payload only updates
     * the progress bar.
     */
    public class AudioAdapter extends BaseRecyclerViewAdapter<MediaListItem, BaseRecyclerViewAdapter.BaseViewHolder> {
        public AudioAdapter(List<MediaListItem> data, @LayoutRes int layoutResId) {
            super(data, layoutResId);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position, List payloads) {
            BaseViewHolder holder = (BaseViewHolder) viewHolder;
            // With no payload, the row is fully bound. With a payload, only the first payload's
            // first string is used as the IntCache key. Every payload for one row holds the same
            // name.
            if (CommonUtils.isListEmpty(payloads)) {
                onBindViewHolder(holder, position);
            } else {
                try {
                    List<String> payload = (List<String>) payloads.get(0);
                    String representives = payload.get(0);
                    int progress = IntCache.getInstance().get(representives);
                    SendProgressView progressView = (SendProgressView) holder.getView(R.id.local_audio_item_SendProgressView);
                    progressView.setVisibility(View.VISIBLE);
                    progressView.setProgress(progress);
                    TextView sendTv = (TextView) holder.getView(R.id.local_audio_item_send_tv);
                    sendTv.setVisibility(View.GONE);
                    Log.i("dja", "onBindViewHolder payloads progress=" + progress);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Starts the push, then shows a progress bar at 0 only for a remote player with a local
         * source. Later values arrive through DeviceInfoEvent. Every other case keeps the send
         * button.
         */
        private void sendItem(final MediaListItem item, final BaseViewHolder holder, final int position) {
            startPush(item, position);
            TextView sendTv = (TextView) holder.getView(R.id.local_audio_item_send_tv);
            SendProgressView progressView = (SendProgressView) holder.getView(R.id.local_audio_item_SendProgressView);
            MyMediaPlayer player = PlayerManager.getInstance().getPlayer();
            if (player != null && player.getPlayerType().equals("remote_player") && LocalAudioFragment.this.localSource) {
                progressView.setProgress(0);
                progressView.setVisibility(View.VISIBLE);
                sendTv.setVisibility(View.GONE);
            } else {
                progressView.setVisibility(View.GONE);
                sendTv.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void convert(final MediaListItem item, final BaseViewHolder holder, final int position) {
            TextView muNumberTv = (TextView) holder.getView(R.id.local_audio_item_position_tv);
            muNumberTv.setText(String.valueOf(position + 1));
            TextView nameTv = (TextView) holder.getView(R.id.local_audio_item_name_tv);
            nameTv.setText(item.toString());
            TextView singerTv = (TextView) holder.getView(R.id.local_audio_item_singer_tv);
            String singerName = null;
            Item item1 = item.getItem();
            if (item1 != null) {
                singerName = item1.getCreator();
            }
            if (singerName == null || singerName.contains("unknown")) {
                singerTv.setVisibility(View.GONE);
            } else {
                singerTv.setVisibility(View.VISIBLE);
                singerTv.setText(singerName);
            }


            long size = item.getSize();
            TextView sizeTv = (TextView) holder.getView(R.id.local_audio_item_size_tv);
            sizeTv.setText(size > 0 ? FormatUtils.formatFileSize(size) : "");
            TextView sendTv = (TextView) holder.getView(R.id.local_audio_item_send_tv);
            sendTv.setVisibility(View.VISIBLE);
            sendTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendItem(item, holder, position);
                }
            });

            // Holders are recycled, so the send state is reset on every bind. The progress bar is
            // restored only for a remote player with a local source.
            SendProgressView progressView = (SendProgressView) holder.getView(R.id.local_audio_item_SendProgressView);
            progressView.setVisibility(View.GONE);
            if (isRemotePlayer() && localSource) {
                updateSendState(progressView, sendTv, position);
            }
        }

        /**
         * Shows the progress cached under the row's URI. Values 0 to 101 show the bar, -1 shows a
         * failure toast and the send button, and -2 shows only the send button. Any other value
         * leaves convert's defaults, which hide the bar and show the send button.
         */
        private void updateSendState(SendProgressView progressView, TextView sendTv, int position) {
            String uri = getUriAt(position);
            if (uri == null) {
                progressView.setVisibility(View.GONE);
                sendTv.setVisibility(View.VISIBLE);
            } else {
                // check if is sending
                int progress = IntCache.getInstance().get(uri);
                Logger2.debug("DK", "2progress: %s, url: %s", progress, uri);
                if (progress >= 0 && progress <= 101) {
                    if (progressView.getVisibility() == View.GONE) {
                        progressView.setVisibility(View.VISIBLE);
                    }
                    progressView.setProgress(progress);
                    sendTv.setVisibility(View.GONE);
                    if (progress == 100) {
                        // After this rewrite, a repeated progress event of 100 is not above the
                        // cached 101, so handleMessage drops it.
                        IntCache.getInstance().put(uri, 101);
                    }
                } else if (progress == -1) {
                    ToastDialogs.showErrorToast(LocalAudioFragment.this.getContext(), LocalAudioFragment.this.getResources().getString(R.string.send_failed), Toast.LENGTH_SHORT);
                    progressView.setVisibility(View.GONE);
                    sendTv.setVisibility(View.VISIBLE);
                } else if (progress == -2) {
                    progressView.setVisibility(View.GONE);
                    sendTv.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
