/*
 * Lists the audio folders and tracks of one media server level in a single-column RecyclerView and
 * reloads that level when event-bus messages arrive. The handlers fill the currentData, depth and
 * pathStack state kept by DmsMediaListFragment. parseData then turns currentData's media items
 * into an AvInfo whose description list lines up with the track rows that follow the folder rows.
 * The adapter binds each row from currentData.getAll(). A tap enters a folder, plays a track
 * through PlayerLauncher, or, when pushMode is 1, casts it to the current player. Cover thumbnails
 * share one PlaceholderThumbLoader, which is paused while the list scrolls and resumed when it
 * settles or a cover is requested.
 */
package com.talletia.ifun.activity.module_media;

import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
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
import com.talletia.ifun.DiscoveryModual.adapter.BaseRecyclerViewAdapter;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.R;
import com.talletia.ifun.activity.ChooseDMRActivity;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.utils.CommonUtils;
import com.talletia.ifun.base.utils.FormatUtils;
import com.talletia.ifun.im.ToastDialogs;
import com.talletia.util.AudioCoverLoader;
import com.talletia.util.AvDescriptionInfo;
import com.talletia.util.AvInfo;
import com.talletia.util.CustomItemAnimator;
import com.talletia.util.DidlUtil;
import com.talletia.ifun.base.utils.statistics.StatisticsHelper;
import com.talletia.util.MediaListItem;
import com.talletia.util.PlaceholderThumbLoader;

import java.util.List;
import java.util.Locale;

import org.jupnp.support.model.item.Item;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DmsAudioFragment extends DmsMediaListFragment {
    /**
     * Playlist built by parseData from the current media items and reset to null when the level
     * has none; playLocal and castItem read it only after playPos falls inside descriptionList.
     */
    private AvInfo avInfo;
    /**
     * Per-track entries taken from avInfo; playLocal and castItem index it with the row position
     * minus the number of folder rows.
     */
    private List<AvDescriptionInfo> descriptionList;
    /**
     * Created on the first bindItem as an AudioCoverLoader, so initDevice and refreshDevice check
     * for null in case scrolling starts before any row is bound.
     */
    private PlaceholderThumbLoader imageLoader;

    @Override
    protected String getPageName() {
        return "DMS音频列表";
    }

    @Override
    protected String getItemTagPrefix() {
        return "audio-item-";
    }

    @Override
    protected void initRecyclerView() {
        // A grid with one span, so every item takes a full row as in a plain vertical list.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new CustomItemAnimator());
        // Thumbnail loading is paused on drag or fling and resumed once scrolling goes idle;
        // scrollY is the running offset that a folder tap copies into savedScrollY.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if(newState == RecyclerView.SCROLL_STATE_IDLE){
                    refreshDevice();
                }else{
                    initDevice();
                }
            }
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Sums the signed vertical deltas, e.g. +120 then -40 leaves scrollY 80 higher
                // than before.
                scrollY+=dy;
            }
        });
        // The adapter reads currentData on every call, so whoever changes currentData must notify
        // the adapter afterwards.
        adapter = new AudioAdapter(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * A null item means there is nothing to show, so the list is emptied and the empty layout is
     * shown. A non-update records the container ID at the current depth in pathStack, which is
     * created on first use, and then loads the page. An update reloads the same ID and stores it
     * only at depth 0 when that level has none yet.
     */
    @Subscribe
    public void handleMessage(EventMessage.MuteEvent event) {
        MediaListItem item = event.item;
        if(item == null){
            currentData.clear();
            adapter.notifyDataSetChanged();
            hideLoading2();
            emptyLayout.setVisibility(View.VISIBLE);
            return;
        }
        String ID = item.getId();

        if (!event.muted) {
            if (pathStack==null) {
                pathStack = new SparseArray<String>();
            }
            pathStack.put(depth, ID);
            loadPage(ID, false);
        } else {
            // The container is the root level, so navigateBack can reload it at depth 0.
            if (pathStack.get(0) == null) pathStack.put(0, ID);
            loadPage(ID, true);
        }
    }

    /**
     * Runs on the main thread because showData and notifyNewItems act on the list. On success at
     * depth 0, the list is redrawn only when hasNewItems is true; at every depth notifyNewItems is
     * then called. On failure, a message equal to "2" first passes latestData to
     * recordLoadedNames, and showData runs in either case.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.ServerDataEvent event) {
        latestData = event.getServer();

        if(event.success){
            if(depth == 0){
                if(hasNewItems()){
                    showData();
                }
                notifyNewItems();
            }else{
                notifyNewItems();
            }
        }else{
            if(event.getMessage().equals("2")){
                recordLoadedNames(latestData);
            }
            showData();
        }
    }

    /**
     * Pauses cover loading; the scroll listener calls it for every non-idle scroll state.
     */
    public void initDevice() {
        if(imageLoader != null){
            imageLoader.pause();
        }
    }

    /**
     * Resumes cover loading; it runs when scrolling goes idle and before each cover request, so a
     * row bound while the loader is paused still gets its image.
     */
    public void refreshDevice() {
        if(imageLoader != null){
            imageLoader.resume();
        }
    }

    @Override
    public void parseData() {
        // Reset first, so a level that holds only folders leaves avInfo null and descriptionList
        // empty.
        avInfo = null;
        if(descriptionList!=null){
            descriptionList.clear();
        }
        // DidlUtil builds the playlist from the media items only; folders never enter it, which is
        // why indexes are offset by the folder count.
        if(!currentData.getMediaItems().isEmpty()) {
            avInfo = DidlUtil.buildAvInfo(currentData.getMediaItems());
            descriptionList = avInfo.getAvDescriptionInfoList();
        }
    }

    /**
     * 绑定元素数据 adapter
     */
    class AudioAdapter extends RecyclerView.Adapter {
        private GridLayoutManager layoutManager;

        public AudioAdapter(GridLayoutManager layoutManager) {
            this.layoutManager = layoutManager;
        }

        @Override
        public int getItemCount() {
            // Folders and media items together, in the order currentData.getAll() returns them.
            return currentData.getAll().size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((AudioItemHolder) holder, position);
        }
        /**
         * RecyclerView routes every bind through this overload; with no payloads it falls back to
         * a full bindItem.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position, List payloads) {
            updateItemProgress((AudioItemHolder) holder, position, payloads);
        }

        /**
         * 更新音频进度
         */
        public void updateItemProgress(AudioItemHolder holder, final int position, List<Object> payloads) {
            // An empty payload list asks for a full rebind; otherwise only the progress bar is
            // updated.
            if(CommonUtils.isListEmpty(payloads)){
                bindItem(holder, position);
            }else{
                try{
                    // Expects the first payload to be a list whose first element is the remote
                    // URL, whose progress IntCache holds. Any exception, including a payload of
                    // another shape, is printed and leaves the bar unchanged.
                    String remoteUrl = (String) ((List)payloads.get(0)).get(0);
                    int updateProgress = IntCache.getInstance().get(remoteUrl);
                    holder.progress.setProgress(updateProgress);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

        }

        public AudioItemHolder createItemHolder(ViewGroup parent, int viewType) {
            return new AudioItemHolder(LayoutInflater.from(getContext()).inflate(R.layout.item_dms_audio_list, parent, false));
        }

        public void bindItem(final AudioItemHolder holder, int position) {
            // Folder rows and track rows share one holder layout; each bind shows one part and
            // hides the other.
            MediaListItem mediaItem = currentData.getAll().get(position);
            // Built here so it exists before bindContainerItem or bindTrackItem calls showThumb.
            if(imageLoader == null){
                imageLoader = new AudioCoverLoader();
            }

            if (mediaItem.getIsContainer()) {
                bindContainerItem(holder, position, mediaItem);
                holder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the position at click time because the bound position may be stale
                        // after inserts or removals; NO_POSITION (-1) and out-of-range positions
                        // are ignored.
                        int pos = holder.getAdapterPosition();
                        if (pos < 0 || pos >= currentData.getAll().size()) {
                            return;
                        }
                        // 判断是否时文件夹（容器）
                        MediaListItem item = currentData.getAll().get(pos);
                        if (item.getIsContainer()) {
                            // The current offset is saved before entering the folder, and the new
                            // level starts scrolled to the top.
                            savedScrollY = scrollY;
                            enterItem(pos);
                            recyclerView.scrollToPosition(0);
                        }

                    }
                });
                // Clears the track listener so a recycled holder that was a track row doesn't keep
                // its handler.
                holder.itemLayout.setOnClickListener(null);
            } else {
                bindTrackItem(holder, position, mediaItem);
                // Clears the folder listener left over from a recycled folder row.
                holder.container.setOnClickListener(null);
                holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // No range check here; playLocal and castItem reject positions that don't
                        // map to a track, NO_POSITION included, because both give a negative
                        // playPos.
                        int pos = holder.getAdapterPosition();
                        // A pushMode of 1 sends the track to the current player; any other value
                        // plays it through PlayerLauncher.
                        if(pushMode==1) {
                            castItem(pos);
                        }else{
                            playLocal(pos);
                        }
                    }
                });
            }
        }

        /**
         * 容器（文件夹）
         */
        private void bindContainerItem(AudioItemHolder holder, int position, MediaListItem mediaItem) {
            holder.container.setVisibility(View.VISIBLE);
            holder.itemLayout.setVisibility(View.GONE);
            // 名字
            holder.containerName.setText(mediaItem.toString());
            // A child count of -1 leaves the count text empty; any other value, 0 included, is
            // formatted, e.g. 12 gives "12首音乐".
            int musicCount = mediaItem.getChildCount();
            // 子项数量
            if (musicCount == -1){
                holder.containerCount.setText("");

            }else{
                holder.containerCount.setText(String.format(Locale.CHINA,"%d首音乐", musicCount));
            }
            String avUrl = mediaItem.getFirstChildPath();
            // The placeholder is set before any load, so a recycled view doesn't keep the previous
            // folder's cover; the URL is stored as the view's tag before the thumbnail request.
            holder.containerPic.setImageResource(R.drawable.ic_dp_placeholder);
            if (avUrl !=null) {
                holder.containerPic.setTag(avUrl);
                refreshDevice();
                imageLoader.showThumb(avUrl, false, holder.containerPic);
            }else{
                holder.containerPic.setImageDrawable(getResources().getDrawable(R.drawable.img_def_loading_music_short));
            }
        }

        /**
         * 音频
         */
        private void bindTrackItem(AudioItemHolder holder, int position, MediaListItem mediaItem) {
            holder.container.setVisibility(View.GONE);
            holder.itemLayout.setVisibility(View.VISIBLE);

            // 位置
            int pos = position - currentData.getContainers().size() + 1;
            if (pos < 1 || pos > 500) {
                holder.position.setText("");
            } else {
                holder.position.setText(String.valueOf(pos));
            }

            // 名字
            holder.name.setText(mediaItem.toString());

            // 歌手
            String singer = null;
            Item item = mediaItem.getItem();
            if (item != null) {
                singer = item.getCreator();
            }
            // A creator that contains "unknown" is treated like a missing one and hides the singer
            // line.
            if (singer == null||singer.contains("unknown")) {
                holder.singer.setVisibility(View.GONE);
            } else {
                holder.singer.setVisibility(View.VISIBLE);
                holder.singer.setText(singer);
            }

            // 文件大小
            long filesize = mediaItem.getSize();
            // A size of 0 or less shows no text.
            holder.fileSize.setText(filesize > 0 ? FormatUtils.formatFileSize(filesize) : "");

            // 封面
            holder.cover.setImageDrawable(getResources().getDrawable(R.drawable.img_def_loading_music_short));
            String URL = null;
            URL = DidlUtil.getResourceValue(mediaItem);
            if (URL != null) {
                holder.cover.setTag(URL) ;
                refreshDevice();
                imageLoader.showThumb(URL, false, holder.cover);
            }

            // The progress bar is shown only when pushing to a remote player; otherwise it is
            // hidden and reset to 0 so a recycled row shows no old progress.
            if(pushMode == 1 && PlayerManager.getInstance().isRemotePlayer()){
                holder.progress.setVisibility(View.VISIBLE);
            }else{
                holder.progress.setVisibility(View.GONE);
                holder.progress.setProgress(0);
            }
        }

        /**
         * 播放音乐
         */
        public void playLocal(int position) {
            // The row position minus the folder count gives the playlist index, e.g. with 2
            // folders, row 5 plays entry 3. Folder rows and NO_POSITION give a negative index and
            // do nothing.
            int count = descriptionList.size();
            int playPos = position - currentData.getContainers().size();
            if (playPos >= 0 && playPos < count) {
                //播放音乐，发送avInfo前先设置position
                PlayerLauncher launcher = new PlayerLauncher(getContext());
                // The position goes on the shared avInfo before launch so playback starts at the
                // tapped track.
                avInfo.setPosition(playPos);
                avInfo.setIsLocal(false);
                launcher.playMusic(avInfo, "Dms");
            }
        }

        /**
         * 发送音乐
         */
        public void castItem(int position) {
            // Uses the same index mapping as playLocal. With no current player the user is sent to
            // ChooseDMRActivity, and nothing is sent for this tap.
            int count = descriptionList.size();
            int playPos = position - currentData.getContainers().size();
            if (playPos >= 0 && playPos < count) {
                String uri = descriptionList.get(playPos).getUri();
                String metaData = descriptionList.get(playPos).getMetaData();
                avInfo.setPosition(playPos);
                MyMediaPlayer player = PlayerManager.getInstance().getPlayer();
                if (player != null) {
                    // A null URI skips the send completely, including the statistics event and the
                    // player report.
                    if (uri != null ){
                        StatisticsHelper.onEvent(App.getApplication(),"small_send", null);
                        reportPlayerSource(player);
                        // Only two player types are handled: a remote player gets a toast, and a
                        // DLNA player calls resumePreviousDlna and is then given the URI, metadata
                        // and avInfo. Any other type does nothing after the report.
                        switch(player.getPlayerType()){
                            case "remote_player":
                                ToastDialogs.showCustomToast(getActivity(), "啊呜~，还不支持发送其他设备的内容到远程设备哦~~", 1);
                                break;
                            case "dlna_player":
                                PlayerManager.getInstance().resumePreviousDlna();
                                player.playMedia(uri,metaData,avInfo,null, null);
                                break;
                        }
                    }
                } else {
                    startActivity(new Intent(getContext(), ChooseDMRActivity.class));
                }
            }
        }

        /**
         * Holds the views of both row kinds; bindItem decides which layout is visible.
         */
        class AudioItemHolder extends BaseRecyclerViewAdapter.BaseViewHolder {

            private RelativeLayout container;
            private ImageView containerPic;
            private TextView containerName;
            private TextView containerCount;
            private RelativeLayout itemLayout;
            private TextView position;
            private ImageView cover;
            private ProgressBar progress;
            private TextView name;
            private TextView singer;
            private TextView fileSize;

            public AudioItemHolder(View view) {
                super(view);
                container = (RelativeLayout) getView(R.id.item_dms_audio_list_container);
                containerPic = (ImageView) getView(R.id.item_dms_audio_list_container_pic);
                containerName = (TextView) getView(R.id.item_dms_audio_list_container_name);
                containerCount = (TextView) getView(R.id.item_dms_audio_list_container_count);
                itemLayout = (RelativeLayout) getView(R.id.item_dms_audio_list_item);
                position = (TextView) getView(R.id.item_dms_audio_list_position);
                cover = (ImageView) getView(R.id.item_dms_audio_list_mediaChumb);
                progress = (ProgressBar) getView(R.id.item_dms_audio_list_progress);
                name = (TextView) getView(R.id.item_dms_audio_list_name);
                singer = (TextView) getView(R.id.item_dms_audio_list_singer);
                fileSize = (TextView) getView(R.id.item_dms_audio_list_filesize);
            }
        }
    }

    /**
     * Shows a toast naming a newly added folder, with name appended as given.
     */
    @Override
    public void showToast(String name) {
        ToastDialogs.showCustomToast(getContext(),"音乐"+"新增文件夹："+name,1);
    }
}
