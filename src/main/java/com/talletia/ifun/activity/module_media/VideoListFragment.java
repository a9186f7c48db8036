/*
 * Video browser over a UPnP media server, shown as a two-column grid where container rows span the
 * full width and each video takes one cell. Browse results arrive as a ServerStatusEvent and
 * become latestData; showData swaps them in, and parseData builds an AvInfo from the folders.
 * playLocal and castToRemote index into that AvInfo's description list. Tapping a container goes
 * down a level through enterItem, and tapping a video plays it locally or, when pushMode is 1,
 * sends it to the current player.
 */
package com.talletia.ifun.activity.module_media;

import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talletia.Player.MyMediaPlayer;
import com.talletia.Player.PlayerLauncher;
import com.talletia.device.IntCache;
import com.talletia.device.PlayerManager;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.R;
import com.talletia.ifun.activity.ChooseDMRActivity;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.utils.CommonUtils;
import com.talletia.ifun.base.utils.FormatUtils;
import com.talletia.ifun.DiscoveryModual.adapter.BaseRecyclerViewAdapter;
import com.talletia.ifun.im.ToastDialogs;
import com.talletia.util.AvDescriptionInfo;
import com.talletia.util.AvInfo;
import com.talletia.util.CustomItemAnimator;
import com.talletia.util.DidlUtil;
import com.talletia.util.MediaListItem;
import com.talletia.util.PlaceholderThumbLoader;
import com.talletia.ifun.base.utils.statistics.StatisticsHelper;
import com.talletia.util.VideoThumbnailLoader;

import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 视频
 */
public class VideoListFragment extends DmsMediaListFragment {

    private PlaceholderThumbLoader imageLoader;
    private AvInfo                 avInfo;
    /**
     * Rebuilt by parseData; playLocal and castToRemote map adapter positions into this list.
     */
    private List<AvDescriptionInfo> avDescriptionList;

    @Override
    protected String getPageName() {
        return "DMS视频列表";
    }

    @Override
    protected String getItemTagPrefix() {
        return "video-item-";
    }
    @Override
    protected void initRecyclerView() {
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        // Containers take all spans and other entries take one. E.g. [container, video, video,
        // video] lays out as a full-width row, then two videos, then one.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return currentData.getAll().get(position).getIsContainer() ? layoutManager.getSpanCount() : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new CustomItemAnimator());
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Accumulates vertical scroll so a container tap can save it in savedScrollY for
                // navigateBack to restore.
                scrollY += dy;
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Thumbnail loading is paused while the list moves and resumed once it settles.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    resumeThumbLoading();
                } else {
                    pauseThumbLoading();
                }
            }
        });
        adapter = new VideoAdapter(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * 条目为null时在这里处理数据清空
     * @param event
     */
    @Subscribe
    public void handleMessage(EventMessage.PlaybackEvent event) {
        MediaListItem item = event.item;
        if (item == null) {
            currentData.clear();
            adapter.notifyDataSetChanged();
            hideLoading2();
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            boolean playing = event.playing;
            String id = item.getId();
            // When not playing, the id is stored at the current depth without changing depth, and
            // the list is reloaded from scratch. When playing, the id is loaded with loadMore so
            // the current entries stay, and it is stored at depth 0 only if that level has none.
            if (!playing) {
                if (pathStack == null) pathStack = new SparseArray<>();
                pathStack.put(depth, id);
                loadPage(id, false);
            } else {
                // The container is the root level, so navigateBack can reload it at depth 0.
                if (pathStack.get(0) == null) pathStack.put(0, id);
                loadPage(id, true);
            }
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.ServerStatusEvent event) {
        // A failed status still shows the new data, recording its names first when the message is
        // "1". On success, depth 0 swaps in the data only if hasNewItems sees a change, while
        // deeper levels leave the shown list alone. Both success paths then toast the new names
        // and refresh loadedNames through notifyNewItems.
        latestData = event.getServer();
        if (!event.success) {
            if (event.getMessage().equals("1")){
                recordLoadedNames(latestData);
            }
            showData();
        } else {
            if (depth == 0) {
                if (hasNewItems()) showData();
                notifyNewItems();
            } else notifyNewItems();
        }
    }

    public void pauseThumbLoading() {
        // imageLoader stays null until the first full bind, so these calls do nothing before then.
        if (imageLoader != null) imageLoader.pause();
    }

    public void resumeThumbLoading() {
        if (imageLoader != null) imageLoader.resume();
    }

    @Override
    public void parseData() {
        // Cleared up front so that folder-less data leaves no AvInfo from an earlier page.
        avInfo = null;
        if (avDescriptionList != null) avDescriptionList.clear();
        if (!currentData.getFolders().isEmpty()) {
            avInfo = DidlUtil.buildAvInfo(currentData.getFolders());
            avDescriptionList = avInfo.getAvDescriptionInfoList();
        }
    }

    @Override
    public void showToast(String msg) {
        // msg is the joined list of quoted new names built by notifyNewItems.
        ToastDialogs.showErrorToast(getContext(), "视频新增文件夹：" + msg, 1);
    }

    /**
     * 显示视频列表内容
     */
    class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoViewHolder> {
        private GridLayoutManager gridLayoutManager;

        public VideoAdapter(GridLayoutManager gridLayoutManager) {
            this.gridLayoutManager = gridLayoutManager;
        }


        @Override
        public int getItemCount() {
            // Counts every entry of currentData, matching the getAll positions used by the bind
            // and the span lookup.
            return currentData.getAll().size();
        }

        /**
         * Pixel sizes for video cards, computed by computeThumbSizes on a video bind; 0 means not
         * yet computed.
         */
        private int cardHeight, thumbHeight, mediaHeight;

        @Override
        public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new VideoViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.item_dms_video_list, parent, false));
        }

        @Override
        public void onBindViewHolder(final VideoViewHolder holder, final int position, List<Object> payloads) {
            // A bind without payloads is a full bind. A payload bind only updates progress, and it
            // expects payloads[0] to be a list whose first element is a device UDN used as the
            // IntCache key. Any failure there is printed and the holder is left unchanged.
            if (CommonUtils.isListEmpty(payloads)) {
                onBindViewHolder(holder, position);
                return;
            }
            try {
                String deviceUdn = (String) ((List<Object>) payloads.get(0)).get(0);
                int progress = IntCache.getInstance().get(deviceUdn);
                holder.progressBar.setProgress(progress);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onBindViewHolder(final VideoViewHolder holder, final int position) {
            MediaListItem obj = currentData.getAll().get(position);
            if (imageLoader == null) imageLoader = new VideoThumbnailLoader();
            // Each branch sets one click listener and clears the other, because a recycled holder
            // may still carry a listener from the other row type.
            if (obj.getIsContainer()) {// 文件夹
                bindPlayableItem(holder, position, obj);
                holder.containerLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position is read again at click time and revalidated against
                        // currentData, since the list may have changed after binding.
                        int position = holder.getAdapterPosition();
                        if(position >= 0 && position < currentData.getAll().size() && currentData.getAll().get(position).getIsContainer()) {
                            // The scroll offset is saved before entering so navigateBack can
                            // return to it.
                            savedScrollY = scrollY;
                            enterItem(position);
                            recyclerView.scrollToPosition(0);
                        }
                    }
                });
                holder.itemLayout.setOnClickListener(null);
            } else {// 视频文件
                bindFolderItem(holder, position, obj);
                holder.containerLayout.setOnClickListener(null);
                holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int position = holder.getAdapterPosition();
                        // pushMode 1 sends the video to the current player; any other value plays
                        // it locally.
                        if (pushMode == 1) castToRemote(position);
                        else playLocal(position);
                    }
                });
            }
        }

        private void bindPlayableItem(VideoViewHolder holder, int position, MediaListItem object) {
            holder.containerLayout.setVisibility(View.VISIBLE);
            holder.itemLayout.setVisibility(View.GONE);
            holder.titleView.setText(object.toString());
            // item count
            int count = object.getChildCount();
            // A child count of -1 leaves the count blank; otherwise e.g. 7 renders as 7部视频.
            if (count == -1) {
                holder.countView.setText("");
            } else {
                holder.countView.setText(String.format(Locale.CHINA, "%d部视频", count));
            }
            // thumb
            String thumb = object.getFirstChildPath();
            // The placeholder is set before loading because holders are recycled, and the tag
            // records which path this view now expects.
            holder.thumbView.setImageResource(R.drawable.ic_dp_placeholder);
            if (thumb != null) {
                holder.thumbView.setTag(thumb);
                resumeThumbLoading();
                imageLoader.showThumb(thumb, false, holder.thumbView);
            } else {
                holder.thumbView.setImageDrawable(getResources().getDrawable(R.drawable.img_def_loading_video_short));
            }
        }

        private void bindFolderItem(VideoViewHolder holder, int position, MediaListItem object) {
            holder.containerLayout.setVisibility(View.GONE);
            holder.itemLayout.setVisibility(View.VISIBLE);
            // Sizes are computed on demand because the grid width is 0 before layout; a result of
            // 0 is computed again on the next bind.
            if (cardHeight == 0) {
                computeThumbSizes();
            }
            //初始化要显示的组件大小
            ViewGroup.LayoutParams layoutParams0 = holder.itemLayout.getLayoutParams();
            // Each height is applied only when positive, so an unmeasured grid keeps the heights
            // from the layout file.
            if (layoutParams0 != null && cardHeight > 0) {
                layoutParams0.height = cardHeight;
                holder.itemLayout.setLayoutParams(layoutParams0);
            }
            ViewGroup.LayoutParams layoutParams1 = holder.chumbView.getLayoutParams();
            if (layoutParams1 != null && thumbHeight > 0) {
                layoutParams1.height = thumbHeight;
                holder.chumbView.setLayoutParams(layoutParams1);
            }
            ViewGroup.LayoutParams layoutParams2 = holder.filenameView.getLayoutParams();
            if (layoutParams2 != null && cardHeight > 0 && mediaHeight > 0) {
                layoutParams2.height = mediaHeight;
                holder.filenameView.setLayoutParams(layoutParams2);
            }
            // filename
            holder.filenameView.setText(object.toString());
            // duration
            String duration = FormatUtils.formatDuration(object.getItem().getFirstResource().getDuration());
            // A duration that formats as 00:00 hides the label.
            if ("00:00".equals(duration)) {
                holder.durationView.setVisibility(View.GONE);
            } else {
                holder.durationView.setVisibility(View.VISIBLE);
                holder.durationView.setText(duration);
            }
            // thumb
            holder.chumbView.setImageDrawable(getResources().getDrawable(R.drawable.img_def_loading_video_short));
            String thumb = DidlUtil.getResourceValue(object);
            if (thumb != null) {
                holder.chumbView.setTag(thumb);
                resumeThumbLoading();
                imageLoader.showThumb(thumb, false, holder.chumbView);
            }
            // progressBar
            if (pushMode == 1 && PlayerManager.getInstance().isRemotePlayer()) {//推送模式
                holder.progressBar.setVisibility(View.VISIBLE);
            } else {
                holder.progressBar.setVisibility(View.GONE);
                holder.progressBar.setProgress(0);
            }
        }
        public void playLocal(int position) {
            // The adapter position becomes a description index by subtracting the number of
            // getItems entries. E.g. with 3 such entries, position 5 maps to index 2. Indices
            // outside the description list are ignored.
            int folderCount = avDescriptionList.size();
            int index = position - currentData.getItems().size();
            if (index >= 0 && index < folderCount) {
                PlayerLauncher playerLauncher = new PlayerLauncher(getContext());
                avInfo.setPosition(index);
                avInfo.setIsLocal(false);
                playerLauncher.playVideo(avInfo, "Dms");
            }
        }
        public void castToRemote(int position) {
            int folderCount = avDescriptionList.size();
            int index = position - currentData.getItems().size();
            if (index >= 0 && index < folderCount) {
                String selectedUri = avDescriptionList.get(index).getUri();
                String selectedMeta = avDescriptionList.get(index).getMetaData();
                avInfo.setPosition(index);
                // With no current player, the picker activity opens and nothing is sent, though
                // avInfo's position has already been updated.
                MyMediaPlayer player = PlayerManager.getInstance().getPlayer();
                if (player == null) {
                    startActivity(new Intent(getContext(), ChooseDMRActivity.class));
                    return;
                }
                if (selectedUri != null) {
                    StatisticsHelper.onEvent(App.getAppContext(), "small_send", null);
                    reportPlayerSource(player);
                    // Only remote_player and dlna_player are handled. A remote player gets a
                    // not-supported toast, while a DLNA player has resumePreviousDlna called first
                    // and then receives the URI, metadata and avInfo. Other types get nothing
                    // beyond the report.
                    switch (player.getPlayerType()) {
                        case "remote_player":
                            ToastDialogs.showCustomToast(getActivity(), "啊呜~，还不支持发送其他设备的内容到远程设备哦~~", 1);
                            break;
                        case "dlna_player":
                            PlayerManager.getInstance().resumePreviousDlna();
                            player.playMedia(selectedUri, selectedMeta, avInfo, null, null);
                            break;
                    }
                }
            }
        }

        /**
         * The card height is 280/370 of one column's width, and the thumbnail takes 200/260 of the
         * card after 20 dp is taken off. E.g. a 740 px grid with 2 spans at density 2 gives a 370
         * px column and a 280 px card. The free height is 40, so the thumbnail is 240*200/260 =
         * 184 after integer division, leaving 96 for the filename area.
         */
        private void computeThumbSizes() {
            /**1.获得缩略图大小 **/
            int totalWidth = gridLayoutManager.getWidth();
            int requestColumn = gridLayoutManager.getSpanCount();
            int requestWidth = totalWidth / requestColumn;
            cardHeight = requestWidth * 280 / 370;
            int freeHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            thumbHeight = (cardHeight - freeHeight) * 200 / 260;
            mediaHeight = cardHeight - thumbHeight;
        }

        /**
         * Holds both row layouts. Binding shows one and hides the other, so the same holder serves
         * containers and videos.
         */
        class VideoViewHolder extends BaseRecyclerViewAdapter.BaseViewHolder {

            private RelativeLayout containerLayout, itemLayout;
            private ImageView thumbView, chumbView;
            private TextView titleView, countView, filenameView, durationView;
            private ProgressBar progressBar;

            public VideoViewHolder(View itemView) {
                super(itemView);
                containerLayout = (RelativeLayout) getView(R.id.item_dms_video_list_container);
                itemLayout = (RelativeLayout) getView(R.id.item_dms_video_list_item);
                thumbView = (ImageView) getView(R.id.item_dms_video_list_container_pic);
                chumbView = (ImageView) getView(R.id.item_dms_video_list_media_chumb);
                titleView = (TextView) getView(R.id.item_dms_video_list_container_name);
                countView = (TextView) getView(R.id.item_dms_video_list_container_count);
                filenameView = (TextView) getView(R.id.item_dms_video_list_filename);
                durationView = (TextView) getView(R.id.item_dms_video_list_totaltime);
                progressBar = (ProgressBar) getView(R.id.item_dms_video_list_progress);
            }
        }
    }

}
