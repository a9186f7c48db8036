/*
 * Shows the image folders and pictures of one media server level in a three-column grid, where
 * folder rows span the full width and pictures take one cell each. Event-bus handlers fill the
 * currentData, depth and pathStack state of DmsMediaListFragment. parseData then derives
 * index-aligned URL and metadata lists from the media items. The adapter binds rows from
 * currentData.getAll() and makes picture cells as tall as one column is wide. A tap enters a
 * folder, opens the picture through PlayerLauncher, or, when pushMode is 1, casts it to the
 * current player. The shared ImageLoader is paused while the grid scrolls and resumed when it
 * settles.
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

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.talletia.Player.MyMediaPlayer;
import com.talletia.Player.PlayerLauncher;
import com.talletia.Player.PushParams;
import com.talletia.device.IntCache;
import com.talletia.device.PlayerManager;
import com.talletia.ifun.DiscoveryModual.adapter.BaseRecyclerViewAdapter;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.R;
import com.talletia.ifun.activity.ChooseDMRActivity;
import com.talletia.ifun.base.utils.CommonUtils;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.ifun.im.ToastDialogs;
import com.talletia.imagepicker.ImageLoader2;
import com.talletia.imagepicker.ImageSizes;
import com.talletia.server.MediaServerManager;
import com.talletia.util.AvInfo;
import com.talletia.util.CustomItemAnimator;
import com.talletia.util.DidlUtil;
import com.talletia.ifun.base.utils.statistics.StatisticsHelper;
import com.talletia.util.ImageDescriptionInfo;
import com.talletia.util.MediaListItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DmsImageFragment extends DmsMediaListFragment {
    /**
     * Built by parseData. Unlike the two lists it is not reset when a level has no media items, so
     * it is read only after playPos passes the imageUrls range check.
     */
    private ImageDescriptionInfo imageInfo;
    /**
     * Picture URLs in media-item order; playLocal and castItem index it with the row position
     * minus the folder count.
     */
    private List<String> imageUrls;
    /**
     * Metadata for each picture, at the same index as its URL in imageUrls.
     */
    private List<String> metaDataList;

    @Override
    protected String getPageName() {
        return "DMS图片列表";
    }

    @Override
    public String getItemTagPrefix() {
        return "image-item-";
    }

    @Override
    protected void initRecyclerView() {
        // Declared final so the span lookup below can read its span count.
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        // Folder rows take layoutManager.getSpanCount() spans and image rows take 1 span.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // With 3 spans, a folder fills a whole row and pictures sit three to a row. The
                // lookup indexes currentData.getAll(), so it must stay in step with the adapter's
                // item count.
                return currentData.getAll().get(position).getIsContainer() ? layoutManager.getSpanCount() : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new CustomItemAnimator());
        // Pauses the global ImageLoader on drag or fling and resumes it when idle; scrollY sums dy
        // so a folder tap can save it into savedScrollY.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if(newState == RecyclerView.SCROLL_STATE_IDLE){
                    ImageLoader.getInstance().resume();
                }else{
                    ImageLoader.getInstance().pause();
                }
            }
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Running signed sum, e.g. +300 then -100 leaves scrollY 200 higher than before.
                scrollY += dy;
            }
        });
        // The adapter reads currentData on every call, so changes to currentData must be followed
        // by a notify call.
        adapter = new ImageAdapter(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * A null item empties the list and shows the empty layout. A non-update stores the ID at the
     * current depth in pathStack, which is created on first use. An update reloads and stores the
     * ID only at depth 0 when that level has none yet.
     */
    @Subscribe
    public void handleMessage(EventMessage.NetworkEvent event) {
        MediaListItem item = event.item;
        if(item == null){
            currentData.clear();
            adapter.notifyDataSetChanged();
            hideLoading2();
            emptyLayout.setVisibility(View.VISIBLE);
            return;
        }
        String ID = item.getId();

        if (!event.online) {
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
     * Runs on the main thread because showData and notifyNewItems act on the grid. On success at
     * depth 0, the grid is redrawn only when hasNewItems is true, and notifyNewItems runs at every
     * depth. On failure, a message equal to "3" first passes latestData to recordLoadedNames, and
     * showData runs in either case.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.ServerNoticeEvent event) {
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
            if(event.getMessage().equals("3")){
                recordLoadedNames(latestData);
            }
            showData();
        }
    }

    @Override
    public void parseData() {
        // Both lists are reused and cleared in place, so they are never null after the first
        // parseData and stay empty for a level that holds only folders.
        if(imageUrls!=null){
            imageUrls.clear();
        }else{
            imageUrls = new ArrayList<String>();
        }

        if(metaDataList!=null){
            metaDataList.clear();
        }else{
            metaDataList = new ArrayList<String>();
        }
        // Folders are left out, so index 0 of each list matches the first picture row after the
        // folders.
        if(!currentData.getMediaItems().isEmpty()){
            //解析数据构造ImageDescriptionInfo
            imageInfo = DidlUtil.buildImageDescriptionInfo(currentData.getMediaItems());
            imageUrls.addAll(imageInfo.getImageUrlList());
            metaDataList.addAll(imageInfo.getMetaData());
        }
    }

    /**
     * 绑定元数据 adapter
     */
    class ImageAdapter extends RecyclerView.Adapter {
        private GridLayoutManager layoutManager;

        public ImageAdapter(GridLayoutManager layoutManager) {
            this.layoutManager = layoutManager;
        }

        @Override
        public int getItemCount() {
            // Folders and pictures together, in the order currentData.getAll() returns them.
            return currentData.getAll().size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ImageItemHolder) holder, position);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
            // Every bind comes through here; with no payloads updateItemProgress falls back to a
            // full bindItem.
            updateItemProgress((ImageItemHolder) holder, position, payloads);
        }

        public void updateItemProgress(ImageItemHolder holder, int position, List<Object> payloads){
            if(CommonUtils.isListEmpty(payloads)){
                bindItem(holder, position);
            }else {
                try{
                    // Expects the first payload to be a list whose first element is the remote
                    // URL, whose progress IntCache holds. Any exception, including a payload of
                    // another shape, is printed and leaves the bar as it was.
                    String remoteUrl = (String) ((List) payloads.get(0)).get(0);
                    int updateProgress = IntCache.getInstance().get(remoteUrl);
                    holder.progress.setProgress(updateProgress);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        public ImageItemHolder createItemHolder(ViewGroup parent, int viewType) {
            return new ImageItemHolder(LayoutInflater.from(getContext()).inflate(R.layout.item_dms_image_list, parent, false));
        }

        public void bindItem(final ImageItemHolder holder, int position) {
            // Folder and picture rows share one holder layout, and each bind shows one part and
            // hides the other.
            MediaListItem mediaItem = currentData.getAll().get(position);
            if (mediaItem.getIsContainer()) {
                bindContainerItem(holder, position, mediaItem);
                holder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the position at click time, since the bound one may be stale;
                        // NO_POSITION (-1) and out-of-range positions are ignored.
                        int pos = holder.getAdapterPosition();
                        if (pos < 0 || pos >= currentData.getAll().size()) {
                            return;
                        }

                        // 判断是否时文件夹（容器）
                        MediaListItem item = currentData.getAll().get(pos);
                        if (item.getIsContainer()) {
                            // Saves the offset before entering the folder and starts the new level
                            // at the top.
                            savedScrollY = scrollY;
                            enterItem(pos);
                            recyclerView.scrollToPosition(0);
                        }

                    }
                });
                // Clears the picture listener that a recycled holder may still carry.
                holder.itemLayout.setOnClickListener(null);
            } else {
                bindImageItem(holder, position, mediaItem);
                // Clears the folder listener that a recycled holder may still carry.
                holder.container.setOnClickListener(null);
                holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = holder.getAdapterPosition();
                        // No range check here; a pushMode of 1 casts and any other value opens
                        // locally, and both reject positions that don't map to a picture,
                        // NO_POSITION included.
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
        private void bindContainerItem(ImageItemHolder holder, int position, MediaListItem mediaItem) {
            holder.container.setVisibility(View.VISIBLE);
            holder.itemLayout.setVisibility(View.GONE);
            // 名字
            holder.containerName.setText(mediaItem.toString());
            // 子项数量
            int imageCount = mediaItem.getChildCount();
            // A child count of -1 leaves the text empty; any other value, 0 included, is
            // formatted, e.g. 8 gives "8张照片".
            holder.containerCount.setText(imageCount==-1?"":String.format(Locale.CHINA,"%d张照片", imageCount));

            String avUrl = mediaItem.getFirstChildPath();
            // The first child path is wrapped with the file scheme and loaded into the folder
            // picture, with a fallback drawable resource.
            ImageLoader2.load(holder.containerPic, ImageDownloader.Scheme.FILE.wrap(avUrl), R.drawable.img_def_loading_image_short);
        }

        /**
         * 照片
         */
        private void bindImageItem(ImageItemHolder holder, int position, MediaListItem mediaItem) {
            holder.container.setVisibility(View.GONE);
            holder.itemLayout.setVisibility(View.VISIBLE);
            // 宽高
            if (cellHeight == 0) {
                measureCellHeight();
            }
            ViewGroup.LayoutParams p = holder.itemLayout.getLayoutParams();
            if (p != null) {
                // Applied only when layout params exist and a positive height was measured, which
                // makes cells as tall as one column is wide.
                if (cellHeight > 0) {
                    p.height = cellHeight;
                    holder.itemLayout.setLayoutParams(p);
                }
            }
            // 媒体服务就绪时使用缩略图地址
            String URL = DidlUtil.getResourceValue(mediaItem);
            if (URL!=null && MediaServerManager.getInstance().ready){
                URL += "_tuituithumb";
            }
            // Loads the picture with placeholder drawables, decoded at the thumbnail size in both
            // width and height.
            ImageLoader2.loadWithOptions(holder.picture, URL, R.drawable.ic_dp_placeholder,
                    R.drawable.img_def_loading_image_short, R.drawable.img_def_loading_image_short,
                    ImageSizes.getThumbSize(), ImageSizes.getThumbSize());
            // The progress bar is shown only when pushing to a remote player; otherwise it is
            // hidden and reset to 0 so a recycled cell shows no old progress.
            if(pushMode == 1 && PlayerManager.getInstance().isRemotePlayer()) {
                holder.progress.setVisibility(View.VISIBLE);
           }else{
               holder.progress.setVisibility(View.GONE);
               holder.progress.setProgress(0);
           }
        }

        /**
         * Pixel height of a picture cell; 0 means it has not been measured yet.
         */
        private int cellHeight;

        private void measureCellHeight() {
            // Integer division of the grid width by the span count, e.g. 1080 / 3 = 360, or 1000 /
            // 3 = 333.
            cellHeight = layoutManager.getWidth() / layoutManager.getSpanCount();
        }

        /**
         * 播放图片
         */
        public void playLocal(int position) {
            // The row position minus the folder count gives the picture index, e.g. with 1 folder,
            // row 4 opens picture 3. Folder rows and NO_POSITION give a negative index and do
            // nothing.
            int count = imageUrls.size();
            int playPos = position - currentData.getContainers().size();
            if (playPos >= 0 && playPos < count) {
                //播放图片，发送前先设置position
                PlayerLauncher launcher = new PlayerLauncher(getContext());
                // The position goes on the shared imageInfo before launch so the viewer opens at
                // the tapped picture.
                imageInfo.setPosition(playPos);
                imageInfo.setIsLocal(false);
                launcher.showImage(imageInfo,"Dms");
            }
        }

        /**
         * 发送图片
         */
        public void castItem(int position) {
            // Uses the same index mapping as playLocal. With no current player the user is sent to
            // ChooseDMRActivity, and nothing is sent for this tap.
            int count = imageUrls.size();
            int playPos = position - currentData.getContainers().size();
            if (playPos >= 0 && playPos < count) {
                String uri = imageUrls.get(playPos);
                String metaData = metaDataList.get(playPos);
                MyMediaPlayer player = PlayerManager.getInstance().getPlayer();
                if (player != null) {
                    if (uri != null) {
                        // The URL is also passed in PushParams under the "url" key, which goes
                        // along with the DLNA play call.
                        PushParams pushParams = new PushParams();
                        pushParams.putParam("url", uri);
                        StatisticsHelper.onEvent(getContext(),"small_send", null);
                        reportPlayerSource(player);
                        // Only two player types are handled: a remote player gets a toast, and a
                        // DLNA player gets the URL, its metadata, a new AvInfo built from the
                        // "image-item-" prefix, and the push params. Any other type does nothing
                        // after the report.
                        switch(player.getPlayerType()){
                            case "remote_player":
                                ToastDialogs.showCustomToast(getActivity(), "啊呜~，还不支持发送其他设备的内容到远程哦~~", 1);
                                break;
                            case "dlna_player":
                                player.playMedia(uri, metaData, new AvInfo("image-item-"),pushParams, null);
                                break;
                        }

                    }
                } else {
                    startActivity(new Intent(getContext(), ChooseDMRActivity.class));
                }
            }
        }

        /**
         * Reads the progress for the row's first resource value from IntCache. Values -1 to 101
         * set the bar; -1 also shows a send-failed toast and hides the bar, -2 only hides it, and
         * other values change nothing.
         */
        private void updateProgress(ImageItemHolder holder, int pos){
            String remoteUrl = null;
            int updateProgress = 0;

            // A position at or past items' size leaves remoteUrl null, so nothing is updated.
            if(pos < items.size()){
                remoteUrl = items.get(pos).getFirstResource().getValue();
            }
            if (remoteUrl != null) {
                updateProgress = IntCache.getInstance().get(remoteUrl);
                Logger2.debug("wxt","2progress:"+updateProgress+",url:"+remoteUrl);
                if (updateProgress > -1 && updateProgress < 102) {
                    holder.progress.setProgress(updateProgress);
                    // A value of 100 is stored back as 101. A later call then reads 101, which
                    // still sets the bar but is not stored again.
                    if (updateProgress == 100) {
                        IntCache.getInstance().put(remoteUrl, 101);
                    }
                } else if(updateProgress == -1){
                    ToastDialogs.showCustomToast(getContext(),getContext().getResources().getString(R.string.send_failed),0);
                    holder.progress.setVisibility(View.GONE);
                }else if(updateProgress == -2) {
                    holder.progress.setVisibility(View.GONE);
                }
            }
        }
        /**
         * Holds the views of both row kinds; bindItem decides which layout is visible.
         */
        class ImageItemHolder extends BaseRecyclerViewAdapter.BaseViewHolder {

            private RelativeLayout container;
            private ImageView containerPic;
            private TextView containerName;
            private TextView containerCount;
            private RelativeLayout itemLayout;
            private ImageView picture;
            private ProgressBar progress;

            public ImageItemHolder(View view) {
                super(view);
                container = (RelativeLayout) getView(R.id.item_dms_image_list_container);
                containerPic = (ImageView) getView(R.id.item_dms_image_list_container_pic);
                containerName = (TextView) getView(R.id.item_dms_image_list_container_name);
                containerCount = (TextView) getView(R.id.item_dms_image_list_container_count);
                itemLayout = (RelativeLayout) getView(R.id.item_dms_image_list_item);
                picture = (ImageView) getView(R.id.item_dms_image_list_pic);
                progress = (ProgressBar) getView(R.id.item_dms_image_list_progress);
            }
        }

    }

    @Override
    public void showToast(String name) {
        // Shows a toast naming a newly added folder, with name appended as given.
        ToastDialogs.showCustomToast(getContext(),"图片"+"新增文件夹："+name,1);
    }
}
