/*
 * Shows the videos of one media container in a two-column grid and either plays a tapped video on
 * the device or pushes it to the currently chosen player. A mode flag, first read from the stored
 * "push_mode" value and later changed through the toggle, decides what a tap does: mode 0 plays
 * locally through playAt, and mode 1 goes through maybeStartPush into pushItem. pushItem branches
 * on the player type: a DLNA player gets an HTTP URL on the local media server, and the remote
 * player gets either a cached object id or a transfer whose progress is kept in IntCache. Progress
 * events from the EventBus are matched by resource URL to the visible rows, whose range the scroll
 * listener keeps, and they update those rows' progress bars.
 */
package com.talletia.ifun.activity.module_media;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import com.talletia.util.AvInfo;
import com.talletia.util.CommonUtils;
import com.talletia.util.DidlUtil;
import com.talletia.util.MediaListItem;
import com.talletia.util.PlaceholderThumbLoader;
import com.talletia.util.PreferenceStore;
import com.talletia.util.VideoThumbnailLoader;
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

public class LocalVideoListActivity extends BaseLocalMediaListActivity {
    /**
     * Made visible when no container can be loaded or the list has nothing to show.
     */
    protected View emptyLayout;

    private VideoAdapter adapter;
    private CommonTitleView titleView;

    private ModeToggle modeToggle;
    protected ControllerView controllerView;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;

    /**
     * Assigned only after a container loads; bindItem uses it to draw every row's thumbnail.
     */
    private PlaceholderThumbLoader imageLoader;

    /**
     * Built from mediaItems, so its description list lines up with adapter positions; pushItem and
     * playAt set its position before handing it to a player.
     */
    private AvInfo avInfo;
    private RecyclerView.OnScrollListener scrollListener;
    /**
     * True while the list is dragging or settling; handleMessage drops progress events during that
     * time.
     */
    private boolean scrolling;
    /**
     * Both positions are refreshed only on scroll-state changes, so they stay 0 until the user
     * first scrolls.
     */
    private int firstVisiblePosition;
    private int lastVisiblePosition;
    /**
     * Created lazily by showController.
     */
    private ControllerView secondaryController;

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_videolist);
        initViews();
        bindListeners();
    }

    @Override protected void onDestroy() {
        // The listener holds a reference to this activity, so it is detached before the view tree
        // is torn down.
        if (recyclerView != null && scrollListener != null) {
            recyclerView.removeOnScrollListener(scrollListener);
        }
        if (controllerView != null) controllerView.setVisibility(View.GONE);
        super.onDestroy();
    }

    private void bindListeners() {
        titleView.setOnLeftClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                finish();
            }
        });
        modeToggle.setOnModeCheckListener(new ModeToggle.OnModeCheckListener() {
            @Override public void onModeChecked(int mode) {
                // Switching mode hides any open controller, and the adapter rebinds every row so
                // that progress bars and click behaviour follow the new mode.
                if (controllerView.getVisibility() == View.VISIBLE) controllerView.setVisibility(View.GONE);
                adapter.toDataPosition(mode);
                adapter.notifyDataSetChanged();
            }
        });

        scrollListener = new RecyclerView.OnScrollListener() {
            @Override public void onScrollStateChanged(RecyclerView view, int newState) {
                super.onScrollStateChanged(view, newState);
                scrolling = newState != RecyclerView.SCROLL_STATE_IDLE;
                RecyclerView.LayoutManager layoutManager = view.getLayoutManager();
                // Visible positions are read on every state change, including the return to idle,
                // so handleMessage sees the range where scrolling stopped.
                if (layoutManager instanceof GridLayoutManager) {
                    firstVisiblePosition = ((GridLayoutManager) layoutManager).findFirstVisibleItemPosition();
                    lastVisiblePosition = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
                }
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
    }

    protected void initViews() {
        titleView = (CommonTitleView) findViewById(R.id.act_videolist_titleView);
        modeToggle = (ModeToggle) findViewById(R.id.act_videolist_toggle);
        emptyLayout = findViewOf(R.id.act_videolist_empty_layout);
        controllerView = (ControllerView) findViewOf(R.id.act_videolist_controller);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.act_videolist_refreshLayout);
        recyclerView = (RecyclerView) findViewById(R.id.act_videolist_recyclerView);

        // Pull-to-refresh is turned off because the list comes from a container that is loaded
        // once.
        refreshLayout.setEnabled(false);
        // computeSizes divides the grid width by this span count of 2 to get one column's width.
        layoutManager = new GridLayoutManager(LocalVideoListActivity.this, 2);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new VideoAdapter(mediaItems, R.layout.item_video_list, layoutManager);
        // The stored mode defaults to 0 (preview and local playback) when nothing has been saved.
        int pushMode = (Integer) PreferenceStore.getInstance().getValue("push_mode", Integer.valueOf(0));
        adapter.toDataPosition(pushMode);
        recyclerView.setAdapter(adapter);

        // Negative values from the base class mean no container was chosen, so only the empty
        // layout is shown.
        if (mediaType >= 0 && containerPosition >= 0) {
            Container container = loadContainer();
            if (container == null) {
                emptyLayout.setVisibility(View.VISIBLE);
            } else {
                List<MediaListItem> tmp = buildMediaItems(container);
                // A null result leaves mediaItems empty, and the grid then shows no rows.
                if (tmp != null) mediaItems.addAll(tmp);
                imageLoader = new VideoThumbnailLoader();
                // avInfo is built only after the items have been added, so its positions match the
                // adapter's positions.
                avInfo = DidlUtil.buildAvInfo(mediaItems);
            }
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Passed as the AvInfo argument for remote-player pushes.
     */
    String getVideoItemPrefix() {
        return "video-item-";
    }

    @Override protected void refreshList() {
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Stops with the error toast "push failed, could not get the data info" when the item has no
     * resource value or no DIDL XML.
     */
    private void pushItem(MediaListItem mediaItem, VideoAdapter.VideoViewHolder holder, int position) {
        String itemValue = DidlUtil.getResourceValue(mediaItem);
        String itemXml = DidlUtil.getItemXml(mediaItem);
        if (itemValue == null || itemXml == null) {
            ToastDialogs.showErrorToast(LocalVideoListActivity.this, "推送失败，获取不到数据信息", 0);
            return;
        }

        // Points the shared avInfo at the tapped item before any player receives it.
        avInfo.setPosition(position);
        MyMediaPlayer player = PlayerManager.getInstance().getPlayer();
        if (player != null) {
            String playerType = player.getPlayerType();
            PushHistoryBean history = createPushHistory(mediaItem, playerType, PushHistoryBean.MediaType.VIDEO);
            PushParams pushParams = new PushParams();
            pushParams.putParam("pushInfo", history);
            CommonUtils.showMessage(LocalVideoListActivity.this, "small_send");
            reportPlayerSource(player);
            reportMediaStats("video", mediaItem);
            switch (playerType) {
                case "dlna_player":
                    String http = new StringBuffer("http://").append(MediaServerManager.getInstance().serverAddress).append("/").append(itemValue).toString();
                    PlayerManager.getInstance().resumePreviousDlna();
                    showController(player.getDeviceName(), buildUrl(mediaItem));
                    // Marks this row as selected so its file name is highlighted after the list
                    // refreshes.
                    adapter.preloadIfNeeded(position);
                    player.playMedia(http, itemXml, avInfo, pushParams, new NoOpTransferCallback() {
                        @Override public void onSuccess(PushParams params, ActionInvocation invocation, String data) {
                            super.onSuccess(params, invocation, data);
                            // History is recorded only when the renderer reports success.
                            recordPushHistory(params, invocation, data);
                        }
                    });
                    break;
                case "remote_player":
                    // For the remote player the raw resource value is both the key into the video
                    // path map and the progress key in IntCache.
                    String https = itemValue;
                    final String prefix = getVideoItemPrefix();
                    String localUrl = MediaServerManager.getInstance().getVideoPathMap().get(https);
                    // When the value has no local path, the remote branch does nothing further.
                    if (localUrl != null) {
                        long size = new File(localUrl).length();
                        reportRemoteSize(size);
                        String oid = StringMapCache.getInstance().get(localUrl);
                        // A cached object id for this local path lets the player send it by id;
                        // the progress is then set to 100 and a 100 event is posted, so the row
                        // shows as complete at once.
                        if (!TextUtils.isEmpty(oid)) {
                            ((RemoteMediaPlayer) player).sendMedia(oid, new AvInfo(prefix), pushParams,null);
                            IntCache.getInstance().put(https, 100);
                            EventBus.getDefault().post(new EventMessage.DeviceInfoEvent(100, https, player.getDeviceAddress()));
                        } else {
                            // Without an id the progress starts at 0, and later DeviceInfoEvent
                            // posts move the row's bar forward.
                            IntCache.getInstance().put(https, 0);
                            player.playMedia(https, itemXml, new AvInfo(prefix), pushParams, new NoOpTransferCallback() {
                                @Override public void onSuccess(PushParams params, ActionInvocation invocation, String data) {
                                    super.onSuccess(params, invocation, data);
                                    recordPushHistory(params, invocation, data);
                                }
                            });
                        }
                    }
                    break;
            }
        } else {
            // No player has been chosen yet, so the device picker opens instead.
            startActivity(new Intent(LocalVideoListActivity.this, ChooseDMRActivity.class));
        }
    }

    /**
     * Shows the controller view; the secondary controller is created only on the first call.
     */
    public void showController(String deviceName, String url) {
        if (secondaryController == null) {
            secondaryController = new ControllerView(LocalVideoListActivity.this);
        }
        controllerView.setVisibility(View.VISIBLE);
    }

    /**
     * Looks up the local path for the item and returns its file name without the extension, which
     * is passed to showController as the label.
     */
    private String buildUrl(MediaListItem mediaItem) {
        String itemValue = DidlUtil.getResourceValue(mediaItem);
        String url = MediaServerManager.getInstance().getVideoPathMap().get(itemValue);
        return FileUtil.getFileNameNoSuffix(url);
    }

    /**
     * Sends the formatted file size as a custom analytics event through the Umeng MobclickAgent.
     */
    private void reportRemoteSize(long size) {
        HashMap<String, String> params = new HashMap<>();
        params.put("remote_video_size", FormatUtils.formatFileSize(size));
        MobclickAgent.onEvent(getApplicationContext(), "remote_image_size", params);
    }

    /**
     * Positions outside avInfo's description list are ignored; a valid one is marked as local and
     * played by the local player under the tag "Local".
     */
    public void playAt(int position) {
        int size = avInfo.getAvDescriptionInfoList().size();
        if (position >= 0 && position < size) {
            avInfo.setPosition(position);
            avInfo.setIsLocal(true);
            getLocalPlayer().playVideo(avInfo, "Local");
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.DeviceInfoEvent event) {
        // Drops the event when there is no list, while scrolling, when the URL or address is
        // empty, when there is no player, or when the event's address differs from the current
        // player's address (compared ignoring case).
        if (mediaItems == null) return;
        if (recyclerView == null) return;
        if (scrolling) return;
        String url = event.getName();
        if (url == null || url.isEmpty()) return;
        String dst = event.getAddress();
        if (dst == null || dst.isEmpty()) return;
        MyMediaPlayer currentPlayer = PlayerManager.getInstance().getPlayer();
        if (currentPlayer == null) return;
        String src = currentPlayer.getDeviceAddress();
        if (!dst.equalsIgnoreCase(src)) return;
        // Before any scroll, lastVisiblePosition is still 0, so it is read from the layout manager
        // once and cached; for example, with rows 0–5 on screen, the loop scans rows 0 to 5.
        int last = lastVisiblePosition == 0 && mediaItems.size() > 0 ? (lastVisiblePosition = layoutManager.findLastVisibleItemPosition()) : lastVisiblePosition;
        // The size check keeps the loop in range when the list has shrunk below the cached visible
        // range.
        for (int i = firstVisiblePosition; i <= last && i < mediaItems.size(); i++) {
            MediaListItem mediaItem = mediaItems.get(i);
            Item item = mediaItem.getItem();
            if (item != null && url.equals(item.getFirstResource().getValue())) {
                // Rows that are not laid out have no holder and are skipped; they read IntCache
                // again when they are next bound.
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForLayoutPosition(i);
                if (holder == null) continue;
                if (holder instanceof VideoAdapter.VideoViewHolder) {
                    ((VideoAdapter.VideoViewHolder) holder).progressBar.setProgress(event.getType());
                    // Only in push mode (mode 1), a progress of 0–99 marks the row selected, and
                    // 100 or a negative value clears it.
                    if (adapter != null && adapter.isEmptyViewShown() == 1) {
                        if (event.getType() >= 0 && event.getType() < 100) {
                            ((VideoAdapter.VideoViewHolder) holder).itemView.setSelected(true);
                        } else {
                            ((VideoAdapter.VideoViewHolder) holder).itemView.setSelected(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Falls back to the raw item value when the media server has no local path for it.
     */
    public String resolvePath(String itemValue) {
        String path = MediaServerManager.getInstance().getVideoPathMap().get(itemValue);
        return path == null ? itemValue : path;
    }

    public class VideoAdapter extends BaseRecyclerViewAdapter {
        /**
         * -1 means no row's name is highlighted.
         */
        private int selectedPosition = -1;
        /**
         * 0 means preview and local playback, 1 means push; the activity reads it through
         * isEmptyViewShown.
         */
        private int mode;
        private GridLayoutManager layoutManager;
        private int itemHeight;
        private int infoHeight;
        private int thumbHeight;

        @Override public VideoViewHolder createViewHolder(View view) {
            return createHolder(view);
        }

        @Override public void convert(Object data, BaseViewHolder viewHolder, int position) {
            bindItem((MediaListItem) data, (VideoViewHolder) viewHolder, position);
        }

        public VideoAdapter(List<MediaListItem> dataList, @LayoutRes int itemLayoutId, GridLayoutManager layoutManager) {
            super(dataList, itemLayoutId);
            this.layoutManager = layoutManager;
        }

        /**
         * Returning to mode 0 also clears the highlighted row.
         */
        public void toDataPosition(int position) {
            this.mode = position;
            if (mode == 0) selectedPosition = -1;
        }

        public int isEmptyViewShown() {
            return mode;
        }

        public void preloadIfNeeded(int position) {
            selectedPosition = position;
            notifyDataSetChanged();
        }

        // Item height follows a 280:370 ratio of the column width; the thumbnail takes 200/260 of the rest.
        private void computeSizes() {
            // Integer arithmetic: a 740 px wide grid with 2 spans gives 370 * 280 / 370 = 280;
            // with a 20 px margin (20 dp at density 1) the thumbnail is 260 * 200 / 260 = 200 and
            // the info area is 80.
            itemHeight = layoutManager.getWidth() / layoutManager.getSpanCount() * 280 / 370;
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            thumbHeight = (itemHeight - margin) * 200 / 260;
            infoHeight = itemHeight - thumbHeight;
        }

        public void bindItem(final MediaListItem item, final VideoViewHolder holder, final int position) {
            // Sizes are computed on the first bind and then reused; if the grid has no width yet
            // they stay 0, so they are computed again on the next bind, and no height is applied
            // meanwhile.
            if (itemHeight == 0) computeSizes();
            ViewGroup.LayoutParams rootParams = holder.rootLayout.getLayoutParams();
            if (rootParams != null && itemHeight > 0) {
                rootParams.height = itemHeight;
                holder.rootLayout.setLayoutParams(rootParams);
            }
            ViewGroup.LayoutParams thumbParams = holder.thumbView.getLayoutParams();
            if (thumbParams != null && thumbHeight > 0) {
                thumbParams.height = thumbHeight;
                holder.thumbView.setLayoutParams(thumbParams);
            }
            ViewGroup.LayoutParams nameParams = holder.nameView.getLayoutParams();
            if (nameParams != null && infoHeight > 0) {
                nameParams.height = infoHeight;
                holder.nameView.setLayoutParams(nameParams);
            }
            String itemValue = DidlUtil.getResourceValue(item);
            String videoUrl = resolvePath(itemValue);
            imageLoader.showThumb(videoUrl, true, holder.thumbView);
            holder.nameView.setText(item.toString());
            // Only the row set by preloadIfNeeded shows a highlighted name.
            holder.nameView.setSelected(selectedPosition == position);
            String totalTime = FormatUtils.formatDuration(item.getItem().getFirstResource().getDuration());
            holder.durationView.setText(totalTime);
            // Progress bars appear only in push mode with the remote player; every other case
            // hides the bar and clears the selection, so recycled rows keep no stale state.
            if (mode == 1 && PlayerManager.getInstance().isRemotePlayer()) {
                holder.progressBar.setVisibility(View.VISIBLE);
                updateProgress(item, holder.progressBar, holder.itemView, position);
            } else {
                holder.progressBar.setVisibility(View.GONE);
                holder.itemView.setSelected(false);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    // Records whether the tap happened in push mode or in preview mode.
                    EventReporter.reportPushMode(view.getContext(), mode == 1 ? "clickPush" : "previewPush");
                    if (mode == 1) {
                        maybeStartPush(item, holder, position);
                    } else if (mode == 0) {
                        playAt(position);
                    }
                }
            });
        }

        /**
         * Selects the row when the player is remote, then pushes unless the remote player already
         * has a transfer in progress; for example, a cached progress of 40 blocks a new push,
         * while 100 or a negative value allows one.
         */
        private void maybeStartPush(MediaListItem item, VideoViewHolder holder, int position) {
            holder.itemView.setSelected(PlayerManager.getInstance().isRemotePlayer());
            String itemValue = DidlUtil.getResourceValue(item);
            int progress = IntCache.getInstance().get(itemValue);
            if (progress < 0 || progress >= 100 || !PlayerManager.getInstance().isRemotePlayer()) {
                pushItem(item, holder, position);
            }
        }

        /**
         * Progress in 0–100 is drawn and keeps the row selected until it reaches 100; any other
         * value resets the bar to 0 and clears the selection.
         */
        private void updateProgress(MediaListItem item, ProgressBar bar, View playView, int position) {
            String itemValue = DidlUtil.getResourceValue(item);
            int progress = IntCache.getInstance().get(itemValue);
            Logger2.debug("dja", "2progress:" + progress + ",url:" + itemValue);
            if (progress >= 0 && progress <= 100) {
                bar.setProgress(progress);
                playView.setSelected(progress != 100);
            } else {
                bar.setProgress(0);
                playView.setSelected(false);
            }
        }

        public VideoViewHolder createHolder(View view) {
            return new VideoViewHolder(view);
        }

        public class VideoViewHolder extends BaseViewHolder {
            private RelativeLayout rootLayout;
            private ImageView thumbView;
            private TextView nameView;
            private TextView durationView;
            private ProgressBar progressBar;

            /**
             * Looks up the row's views once, so binding does not search the view tree again.
             */
            public VideoViewHolder(View itemView) {
                super(itemView);
                rootLayout = (RelativeLayout) getView(R.id.item_video_list_root);
                thumbView = (ImageView) getView(R.id.item_video_list_media_chumb);
                nameView = (TextView) getView(R.id.item_video_list_filename);
                durationView = (TextView) getView(R.id.item_video_list_totaltime);
                progressBar = (ProgressBar) getView(R.id.item_video_list_progress);
            }
        }
    }
}
