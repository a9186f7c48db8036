/*
 * Lists the audio items of one media-server container in a RecyclerView. Depending on a mode
 * toggle, a tapped row either plays on the local player (mode 0) or is pushed to the currently
 * selected player (mode 1). initViews fills mediaItems from loadContainer and derives avInfo,
 * whose description list is indexed by the same adapter positions that pushing and local playback
 * use. A push branches on the player type: a DLNA player gets an HTTP URL built from the media
 * server address, while a remote player gets a cached path or the raw url, with per-url progress
 * kept in IntCache. Progress arrives as EventBus DeviceInfoEvents and updates only the visible
 * rows, using scroll state shared with the scroll listener.
 */
package com.talletia.ifun.activity.module_media;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.talletia.Player.MyMediaPlayer;
import com.talletia.Player.NoOpTransferCallback;
import com.talletia.Player.PushParams;
import com.talletia.Player.RemoteMediaPlayer;
import com.talletia.device.IntCache;
import com.talletia.device.PlayerManager;
import com.talletia.ifun.DiscoveryModual.adapter.BaseRecyclerViewAdapter;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.R;
import com.talletia.ifun.activity.ChooseDMRActivity;
import com.talletia.ifun.base.utils.FileUtil;
import com.talletia.ifun.base.utils.FormatUtils;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.ifun.data.local.sqlite.beans.PushHistoryBean;
import com.talletia.ifun.im.ToastDialogs;
import com.talletia.ifun.manager.StringMapCache;
import com.talletia.ifun.view.CommonTitleView;
import com.talletia.ifun.view.ControllerView;
import com.talletia.ifun.view.ModeToggle;
import com.talletia.server.MediaServerManager;
import com.talletia.util.AvDescriptionInfo;
import com.talletia.util.AvInfo;
import com.talletia.util.AudioCoverLoader;
import com.talletia.util.CommonUtils;
import com.talletia.util.DidlUtil;
import com.talletia.util.MediaListItem;
import com.talletia.util.PlaceholderThumbLoader;
import com.talletia.util.PreferenceStore;
import com.talletia.util.stats.EventReporter;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Relies on the inherited mediaItems list, mediaType, containerPosition, loadContainer and
 * buildMediaItems to supply its data, and adds push and local-play behaviour on top.
 */
public class LocalAudioListActivity extends BaseLocalMediaListActivity {

    private CommonTitleView titleView;
    private ModeToggle modeToggle;
    protected View emptyView;
    protected ControllerView controllerView;

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private RecyclerView.OnScrollListener scrollListener;

    /**
     * These three fields are written by the scroll listener and read by handleMessage to limit
     * progress updates to on-screen rows. lastVisiblePos stays 0 until the first scroll state
     * change.
     */
    private boolean isScrolling;
    private int firstVisiblePos;
    private int lastVisiblePos;

    /**
     * Built once in initViews from the filled mediaItems. It stays null when no container loads or
     * when mediaType or containerPosition is negative.
     */
    private AvInfo avInfo;

    /**
     * Assigned only in initViews, on the branch where a container loads.
     */
    private PlaceholderThumbLoader imageLoader;

    private ItemAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_audiolist);
        // initViews must run first, because setupListeners dereferences titleView, modeToggle and
        // recyclerView, which are found there.
        initViews();
        setupListeners();
    }

    @Override
    protected void onDestroy() {
        // The null checks cover a destroy that happens before initViews or setupListeners have
        // assigned these fields.
        if (null != recyclerView && null != scrollListener) {
            recyclerView.removeOnScrollListener(scrollListener);
        }
        if(controllerView!=null)
        {
            controllerView.setVisibility(View.GONE);
        }
        super.onDestroy();
    }

    private void setupListeners() {
        titleView.setOnLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        modeToggle.setOnModeCheckListener(new ModeToggle.OnModeCheckListener() {
            @Override
            public void onModeChecked(int mode) {
                // Switching mode hides the controller shown by a DLNA push. Switching to mode 0
                // also clears the playing highlight in toDataPosition, and the full rebind redraws
                // progress and markers for the new mode.
                if(controllerView.getVisibility() == View.VISIBLE)
                {
                    controllerView.setVisibility(View.GONE);
                }
                adapter.toDataPosition(mode);
                adapter.notifyDataSetChanged();
            }
        });
        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // 不停止状态说明列表在滚动中
                isScrolling = !(RecyclerView.SCROLL_STATE_IDLE == newState);
                // The visible range is recorded on every state change, including the change to
                // idle, so handleMessage uses the range from when the list last settled.
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    firstVisiblePos = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
                    lastVisiblePos = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                }

            }
        };
        recyclerView.addOnScrollListener(scrollListener);
    }

    protected void initViews() {
        titleView = (CommonTitleView) findViewById(R.id.act_audiolist_titleView);
        modeToggle = (ModeToggle) findViewById(R.id.act_audiolist_toggle);
        emptyView = findViewOf(R.id.act_audiolist_empty_layout);
        controllerView = (ControllerView) findViewOf(R.id.act_audiolist_controller);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.act_audiolist_refreshLayout);
        recyclerView = (RecyclerView) findViewById(R.id.act_audiolist_recyclerView);

        refreshLayout.setEnabled(false);//init no pull refresh

        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ItemAdapter(mediaItems, R.layout.item_audio_list);
        // Restores the last mode from the "push_mode" preference, defaulting to 0 (local play).
        int mode = (Integer) PreferenceStore.getInstance().getValue("push_mode", Integer.valueOf(0));
        adapter.toDataPosition(mode);
        recyclerView.setAdapter(adapter);

        // Both values must be non-negative; otherwise the empty view is shown and avInfo stays
        // null.
        if (this.mediaType >= 0 && this.containerPosition >= 0) {
            Container container = loadContainer();
            if (null == container) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                List<MediaListItem> items = buildMediaItems(container);
                // buildMediaItems may return null, so only a non-null list is appended.
                if (items != null) {
                    mediaItems.addAll(items);
                }
                imageLoader = new AudioCoverLoader();
                // avInfo is derived after the append, so index i in its description list
                // corresponds to mediaItems index i.
                avInfo = DidlUtil.buildAvInfo(mediaItems);
            }
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Used as the key for the fresh AvInfo objects passed with remote-player pushes.
     */
    String getItemPrefix() {
        return "audio-item-";
    }

    @Override
    protected void refreshList() {
        // Rebinds all rows, and does nothing if it is called before initViews has created the
        // adapter.
        if (null != adapter) adapter.notifyDataSetChanged();
    }

    /**
     * Returns null for a negative or too-large position or an empty list. For example, position 5
     * with 5 entries gives null, which pushItem treats as a failure.
     */
    private String getUriAt(int position) {
        List<AvDescriptionInfo> items = avInfo.getAvDescriptionInfoList();
        String result = null;
        if (position >= 0 && null != items && !items.isEmpty() && position < items.size()) {
            result = items.get(position).getUri();
        }
        return result;
    }

    /**
     * Applies the same bounds checks as getUriAt, but returns the DIDL metadata string.
     */
    private String getMetaDataAt(int position) {
        List<AvDescriptionInfo> items = avInfo.getAvDescriptionInfoList();
        String result = null;
        if (position >= 0 && null != items && !items.isEmpty() && position < items.size()) {
            result = items.get(position).getMetaData();
        }
        return result;
    }

    private void pushItem(MediaListItem item, int position) {
        String url = getUriAt(position);
        String meta = getMetaDataAt(position);
        // Both values are needed; if either is missing, an error toast is shown and the method
        // returns before avInfo's position is changed.
        if (url == null || meta == null) {
            ToastDialogs.showErrorToast(this, "推送失败，获取不到数据信息", 0);
            return;
        }
        // The position is stored before the player check, so it is kept even when no player exists
        // and the chooser opens.
        avInfo.setPosition(position);
        MyMediaPlayer player = PlayerManager.getInstance().getPlayer();
        if (player != null) {
            // The history bean travels in params under "pushInfo", so the success callbacks below
            // can record it.
            PushHistoryBean pushInfo = createPushHistory(item, player.getPlayerType(), PushHistoryBean.MediaType.AUDIO);
            PushParams params = new PushParams();
            params.putParam("pushInfo", pushInfo);
            CommonUtils.showMessage(this, "small_send");
            reportPlayerSource(player);
            reportMediaStats("audio", item);
            // Branches on the player type string. Any other type only gets the message and stats
            // reported above.
            switch (player.getPlayerType()) {
                case "dlna_player":
                    StringBuffer sb = new StringBuffer();
                    sb.append("http://").append(MediaServerManager.getInstance().serverAddress).append("/").append(url);
                    PlayerManager.getInstance().resumePreviousDlna();
                    // The controller and the row highlight are updated before the asynchronous
                    // playMedia call. The whole avInfo is passed so the player receives the full
                    // list and current position.
                    showController(player.getDeviceName(), getRemoteUrl(item));
                    adapter.preloadIfNeeded(position);
                    player.playMedia(sb.toString(), meta, avInfo, params, new NoOpTransferCallback() {
                        @Override
                        public void onSuccess(PushParams params, ActionInvocation invocation, String type) {
                            super.onSuccess(params, invocation, type);
                            // History is recorded only in the success callback.
                            recordPushHistory(params, invocation, type);
                        }
                    });

                    break;
                case "remote_player":
                    String itemPrefix = getItemPrefix();
                    // The url is the key into the audio path map. If no local path is mapped,
                    // nothing is pushed and no feedback is given.
                    String safeFilePath = MediaServerManager.getInstance().getAudioPathMap().get(url);
                    if (null != safeFilePath) {
                        File file = new File(safeFilePath);
                        long fileSize = file.length();
                        reportRemoteSize(fileSize);
                        String resultPath = StringMapCache.getInstance().get(safeFilePath);
                        // A cached result path for the file means the media is sent directly.
                        // Progress is then set to 100 at once, and a DeviceInfoEvent is posted so
                        // the visible row updates through handleMessage.
                        if (!TextUtils.isEmpty(resultPath)) {
                            ((RemoteMediaPlayer) player).sendMedia(resultPath, new AvInfo(itemPrefix), params, null);
                            IntCache.getInstance().put(url, 100);
                            EventBus.getDefault().post(new EventMessage.DeviceInfoEvent(100, url, player.getDeviceAddress()));
                        } else {
                            // Progress is reset to 0 before the push. This push uses a fresh
                            // AvInfo keyed by the item prefix rather than the list avInfo.
                            IntCache.getInstance().put(url, 0);
                            player.playMedia(url, meta, new AvInfo(itemPrefix), params, new NoOpTransferCallback() {
                                @Override
                                public void onSuccess(PushParams params, ActionInvocation invocation, String type) {
                                    super.onSuccess(params, invocation, type);
                                    recordPushHistory(params, invocation, type);
                                }
                            });
                        }
                    }
                    break;
                default:
            }
        } else {
            // With no player selected, the device chooser opens and nothing is pushed.
            Intent intent = new Intent(LocalAudioListActivity.this, ChooseDMRActivity.class);
            startActivity(intent);
        }

    }

    /**
     * Makes the controller visible and labels it with the device name.
     */
    public void showController(final String deviceFriendlyName, String pushVideoUri) {
        controllerView.setVisibility(View.VISIBLE);
        controllerView.setDeviceName(deviceFriendlyName);
    }

    /**
     * Maps the item's resource value to its local path through the audio path map, then keeps only
     * the file name without its suffix.
     */
    private String getRemoteUrl(MediaListItem item) {
        String url = DidlUtil.getResourceValue(item);
        String path = MediaServerManager.getInstance().getAudioPathMap().get(url);
        return FileUtil.getFileNameNoSuffix(path);
    }

    /**
     * Formats the byte count into a readable size under "remote_audio_size" and sends it as an
     * analytics event.
     */
    private void reportRemoteSize(long fileSize) {
        HashMap<String, String> map = new HashMap<>();
        map.put("remote_audio_size", FormatUtils.formatFileSize(fileSize));
        MobclickAgent.onEvent(getApplicationContext(), "remote_image_size", map);
    }

    /**
     * Positions outside the list are ignored. Otherwise avInfo is marked local and the whole list
     * plays on the local player, starting from the given position.
     */
    public void playAt(int position) {
        int positionMax = avInfo.getAvDescriptionInfoList().size();
        if (position >= 0 && position < positionMax) {
            avInfo.setPosition(position);
            avInfo.setIsLocal(true);
            getLocalPlayer().playMusic(avInfo, "Local");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.DeviceInfoEvent event) {
        // Runs on the main thread. Events are dropped while the list is scrolling, when the name
        // or address is empty, or when the address does not match the current player's address
        // (compared case-insensitively).
        if (null == mediaItems || null == recyclerView || isScrolling) return;
        String url = event.getName();
        if (url == null || url.isEmpty()) {
            return;
        }
        String address = event.getAddress();
        if (address == null || address.isEmpty()) {
            return;
        }
        MyMediaPlayer currentPlayer = PlayerManager.getInstance().getPlayer();
        if (currentPlayer == null || !address.equalsIgnoreCase(currentPlayer.getDeviceAddress())) {
            return;
        }
        // Before any scroll, lastVisiblePos is still 0, so it is read from the layout manager. For
        // example, with eight rows on screen it becomes 7.
        if (lastVisiblePos == 0 && mediaItems.size() > 0) {
            lastVisiblePos = layoutManager.findLastVisibleItemPosition();
        }
        int length = lastVisiblePos;
        // The loop is bounded by both the visible range and the list size, so a stale range after
        // the list shrinks cannot index past the end.
        for (int i = firstVisiblePos; i <= length && i < mediaItems.size(); i++) {
            MediaListItem dataInfo = mediaItems.get(i);
            Item item = dataInfo.getItem();
            // Rows are matched by their first resource value, which is the same url key used by
            // IntCache and by the events.
            if (null != item && url.equals(item.getFirstResource().getValue())) {
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForLayoutPosition(i);
                if (null != holder && holder instanceof ItemAdapter.ViewHolder) {
                    int progress = event.getType();
                    ProgressBar progressBar = ((ItemAdapter.ViewHolder) holder).progressBar;
                    progressBar.setProgress(progress);
                    // isEmptyViewShown returns the adapter mode, so the marker is toggled only in
                    // push mode. It is shown for progress 0 to 99 and hidden at 100 or for
                    // negative values.
                    if (null != adapter && adapter.isEmptyViewShown() == 1) {//isEmptyShown
                        if (progress >= 0 && progress < 100) {
                            ((ItemAdapter.ViewHolder) holder).selectView.setVisibility(View.VISIBLE);
                        } else {
                            ((ItemAdapter.ViewHolder) holder).selectView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }

    public String resolveLocalPath(String url) {
        String localPath = MediaServerManager.getInstance().getAudioPathMap().get(url);
        // Falls back to the url itself when no local path is mapped, so the cover loader always
        // receives a string.
        return localPath != null ? localPath : url;
    }

    /**
     * Binds audio rows. Its mode decides what a tap does, and playingPosition decides which row is
     * highlighted.
     */
    public class ItemAdapter extends BaseRecyclerViewAdapter {

        private int mode;

        @Override
        public BaseViewHolder createViewHolder(View view) {
            return createHolder(view);
        }

        @Override
        public void convert(Object t, BaseViewHolder baseViewHolder, int position) {
            bindItem((MediaListItem) t, (ViewHolder) baseViewHolder, position);
        }

        public ItemAdapter(List<MediaListItem> dataList, @LayoutRes int layoutResId) {
            super(dataList, layoutResId);
        }

        /**
         * Sets the mode without notifying; callers rebind afterwards. Going back to mode 0 clears
         * the highlighted row.
         */
        public void toDataPosition(int pos) {
            mode = pos;
            if (pos==0){
                playingPosition = -1;
            }
        }

        public int isEmptyViewShown() {
            return mode;
        }

        /**
         * -1 means no row is highlighted.
         */
        private int playingPosition = -1;

        /**
         * Stores the row to highlight, then rebinds every row so the previous highlight is
         * cleared.
         */
        public void preloadIfNeeded(int playingPosition) {
            this.playingPosition = playingPosition;
            notifyDataSetChanged();
        }

        public void bindItem(MediaListItem dataInfo, final ViewHolder holder, int position) {
            // The displayed number is 1-based, so position 0 shows "1".
            holder.positionView.setText(String.valueOf(position + 1));
            holder.nameView.setText(dataInfo.toString());
            holder.nameView.setSelected(playingPosition == position);
            Item item = dataInfo.getItem();
            String singer = null;
            if (null != item) {
                singer = item.getCreator();
            }
            // The creator is hidden when it is null or contains "unknown".
            if (null != singer && !singer.contains("unknown")) {
                holder.singerView.setVisibility(View.VISIBLE);
                holder.singerView.setText(singer);
                holder.singerView.setSelected(playingPosition == position);
            } else {
                holder.singerView.setVisibility(View.GONE);
            }
            long fileSize = dataInfo.getSize();
            // A size of zero or less is shown as an empty string.
            String infoSize = fileSize > 0 ? FormatUtils.formatFileSize(fileSize) :"";
            holder.sizeView.setText(infoSize);
            holder.sizeView.setSelected(playingPosition == position);
            String url = DidlUtil.getResourceValue(dataInfo);
            String localPath = resolveLocalPath(url);
            imageLoader.showThumb(localPath, true, holder.coverView);
            // Progress is shown only in push mode with a remote player. In every other case both
            // the bar and the marker are hidden, so recycled rows do not keep stale state.
            if (mode == 1 && PlayerManager.getInstance().isRemotePlayer()) {
                holder.progressBar.setVisibility(View.VISIBLE);
                updateProgress(dataInfo, holder.progressBar, holder.selectView, position);
            } else {
                holder.progressBar.setVisibility(View.GONE);
                holder.selectView.setVisibility(View.GONE);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The report is sent before dispatching. A mode other than 0 or 1 reports
                    // "previewPush" and then does nothing.
                    EventReporter.reportPushMode(v.getContext(), mode == 1 ? "clickPush" : "previewPush");
                    if (mode == 1) {
                        startPush(dataInfo, holder, position);
                    } else if (mode == 0) {
                        LocalAudioListActivity.this.playAt(position);
                    }
                }
            });
        }

        /**
         * The marker is shown for a remote player. A push happens only when the cached progress is
         * below 0 or at least 100, or when the player is not remote. For example, progress 40
         * ignores the tap, while 100 pushes again.
         */
        private void startPush(MediaListItem dataInfo, final ViewHolder holder, int position) {
            boolean isRemote = PlayerManager.getInstance().isRemotePlayer();
            if (isRemote) {
                holder.selectView.setVisibility(View.VISIBLE);
            } else {
                holder.selectView.setVisibility(View.GONE);
            }
            int progress;
            String url = DidlUtil.getResourceValue(dataInfo);
            progress = IntCache.getInstance().get(url);
            if (progress < 0 || progress >= 100 || !PlayerManager.getInstance().isRemotePlayer()) {
                pushItem(dataInfo, position);
            }
        }

        /**
         * A cached value from 0 to 100 is shown as is, with the marker visible below 100. Any
         * other value resets the bar to 0 and hides the marker.
         */
        private void updateProgress(MediaListItem dataInfo, ProgressBar progressBar, View selectView, int position) {
            String url = DidlUtil.getResourceValue(dataInfo);
            int progress = IntCache.getInstance().get(url);
            Logger2.debug("dja", "2progress:" + progress + ",url:" + url);
            if (progress >= 0 && progress <= 100) {
                progressBar.setProgress(progress);
                selectView.setVisibility(progress == 100 ? View.GONE : View.VISIBLE);
            } else {
                progressBar.setProgress(0);
                selectView.setVisibility(View.GONE);
            }
        }

        public ViewHolder createHolder(View convertView) {
            return new ViewHolder(convertView);
        }

        /**
         * Looks up each row's subviews once, so bindItem can reuse them on every rebind.
         */
        public class ViewHolder extends BaseViewHolder {

            private TextView positionView;
            private ImageView coverView;
            private ProgressBar progressBar;
            private TextView nameView;
            private TextView singerView;
            private TextView sizeView;
            private View selectView;

            public ViewHolder(View itemView) {
                super(itemView);
                positionView = (TextView) getView(R.id.item_audio_list_position);
                coverView = (ImageView) getView(R.id.item_audio_list_mediaChumb);
                progressBar = (ProgressBar) getView(R.id.item_audio_list_progress);
                nameView = (TextView) getView(R.id.item_audio_list_name);
                singerView = (TextView) getView(R.id.item_audio_list_singer);
                sizeView = (TextView) getView(R.id.item_audio_list_filesize);
                selectView = getView(R.id.state_select);
            }
        }
    }
}
