/*
 * Shows the images of one local media container in a three-column grid and, depending on a
 * preview/push mode, either opens a tapped image in the local viewer or pushes it to the currently
 * selected player. The mode comes from the "push_mode" preference at start and from ModeToggle
 * afterwards, and the adapter reads it on every bind and click. Push progress is kept in IntCache
 * keyed by the item's resource value; binding reads it, and DeviceInfoEvent messages update the
 * visible rows directly. The scroll listener keeps firstVisible, lastVisible and the scrolling
 * flag that handleMessage uses to decide which rows to touch.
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
import android.widget.Toast;

import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.umeng.analytics.MobclickAgent;
import com.talletia.Player.NoOpTransferCallback;
import com.talletia.Player.MyMediaPlayer;
import com.talletia.Player.PushParams;
import com.talletia.Player.RemoteMediaPlayer;
import com.talletia.device.IntCache;
import com.talletia.device.PlayerManager;
import com.talletia.ifun.DiscoveryModual.adapter.BaseRecyclerViewAdapter;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.R;
import com.talletia.ifun.activity.ChooseDMRActivity;
import com.talletia.ifun.base.utils.FormatUtils;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.ifun.data.local.sqlite.beans.PushHistoryBean;
import com.talletia.ifun.im.ToastDialogs;
import com.talletia.ifun.manager.StringMapCache;
import com.talletia.ifun.view.CommonTitleView;
import com.talletia.ifun.view.ModeToggle;
import com.talletia.ifun.view.SpacingItemDecoration;
import com.talletia.imagepicker.ImageLoader2;
import com.talletia.server.MediaServerManager;
import com.talletia.util.AvInfo;
import com.talletia.util.CommonUtils;
import com.talletia.util.DidlUtil;
import com.talletia.util.ImageDescriptionInfo;
import com.talletia.util.MediaListItem;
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

public class LocalImageListActivity extends BaseLocalMediaListActivity
{
    
    /**
     * Made visible when there is no media type, no container position, or no container could be
     * loaded.
     */
    protected View emptyView;
    
    private CommonTitleView titleView;
    
    private ModeToggle modeToggle;
    
    private SwipeRefreshLayout refreshLayout;
    
    private RecyclerView recyclerView;
    
    private ImageListAdapter adapter;
    
    private GridLayoutManager layoutManager;
    
    private RecyclerView.OnScrollListener scrollListener;
    
    /**
     * True while the list is dragging or settling; handleMessage drops progress events during that
     * time, so rows only catch up when they are bound again.
     */
    private boolean scrolling;
    
    /**
     * Updated only when the scroll state changes, so both stay 0 until the first scroll;
     * handleMessage fills in lastVisible itself in that case.
     */
    private int firstVisible, lastVisible;
    
    /**
     * Rebuilt from the whole list on each preview.
     */
    private ImageDescriptionInfo imageDescription;
    
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_imagelist);
        // Must run before setListeners, which dereferences titleView, modeToggle, recyclerView and
        // adapter created here.
        initViews();
        setListeners();
    }
    
    @Override
    protected void onDestroy()
    {
        if (recyclerView != null && scrollListener != null)
        {
            // Removes the listener added in setListeners so the RecyclerView does not keep calling
            // into a destroyed activity.
            recyclerView.removeOnScrollListener(scrollListener);
        }
        super.onDestroy();
    }
    
    private void setListeners()
    {
        titleView.setOnLeftClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        modeToggle.setOnModeCheckListener(new ModeToggle.OnModeCheckListener()
        {
            
            @Override
            public void onModeChecked(int index)
            {
                // The adapter only stores the index; rebinding every row is what shows or hides
                // the progress bars and resets selection for the new mode.
                adapter.toDataPosition(index);
                adapter.notifyDataSetChanged();
            }
        });
        
        recyclerView.addOnScrollListener(scrollListener = new RecyclerView.OnScrollListener()
        {
            
            @Override
            public void onScrollStateChanged(RecyclerView view, int newState)
            {
                super.onScrollStateChanged(view, newState);
                // Both dragging and settling count as scrolling; only the idle state clears the
                // flag.
                scrolling = newState != RecyclerView.SCROLL_STATE_IDLE;
                RecyclerView.LayoutManager lm = view.getLayoutManager();
                if (lm instanceof GridLayoutManager)
                {
                    // Read on every state change, including the change back to idle, so the stored
                    // range is the window where the list came to rest.
                    firstVisible = ((GridLayoutManager)lm).findFirstVisibleItemPosition();
                    lastVisible = ((GridLayoutManager)lm).findLastVisibleItemPosition();
                }
            }
            
        });
        
    }
    
    protected void initViews()
    {
        titleView = (CommonTitleView)findView(R.id.act_imagelist_titleView);
        modeToggle = (ModeToggle)findView(R.id.act_imagelist_toggle);
        emptyView = findView(R.id.act_imagelist_empty_layout);
        
        refreshLayout = (SwipeRefreshLayout)findView(R.id.act_imagelist_refreshLayout);
        recyclerView = (RecyclerView)findView(R.id.act_imagelist_recyclerView);
        // Pull-to-refresh is turned off; the layout only wraps the list.
        refreshLayout.setEnabled(false);
        layoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(layoutManager);
        setupRecyclerView();
        adapter = new ImageListAdapter(mediaItems, R.layout.item_image_list);
        // Starts in the mode saved under "push_mode", defaulting to MODE_PREVIEW; the value must
        // be MODE_PREVIEW or MODE_PUSH for clicks to do anything.
        int push_mode = (int)PreferenceStore.getInstance().getValue("push_mode", MODE_PREVIEW);
        adapter.toDataPosition(push_mode);
        recyclerView.setAdapter(adapter);
        // mediaType and containerPosition come from the base activity; a negative value means
        // there is nothing to load.
        if (mediaType < 0 || containerPosition < 0)
        {
            emptyView.setVisibility(View.VISIBLE);
        }
        else
        {
            Container dirInfo = loadContainer();
            if (dirInfo == null)
            {
                emptyView.setVisibility(View.VISIBLE);
            }
            else
            {
                // A null list adds nothing and leaves the grid empty.
                List<MediaListItem> mediaListItems = buildMediaItems(dirInfo);
                if (mediaListItems != null)
                {
                    mediaItems.addAll(mediaListItems);
                }
            }
        }
    }
    
    /**
     * Converts 5dp to whole pixels (floored) and uses that value both as the item spacing and as a
     * negative left margin on the refresh layout; at density 3.0 that is 15px, so the layout
     * shifts 15px left.
     */
    private void setupRecyclerView()
    {
        float dp = 5;
        final int margin =
            (int)Math.floor(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
        
        ViewGroup.LayoutParams layoutParams = refreshLayout.getLayoutParams();
        // Existing MarginLayoutParams are edited in place; any other params are copied into a new
        // MarginLayoutParams; null params leave the layout unshifted.
        if (layoutParams != null && layoutParams instanceof ViewGroup.MarginLayoutParams)
        {
            ((ViewGroup.MarginLayoutParams)layoutParams).leftMargin = -margin;
            refreshLayout.setLayoutParams(layoutParams);
        }
        else if (layoutParams != null)
        {
            ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(layoutParams);
            mlp.leftMargin = -margin;
            refreshLayout.setLayoutParams(mlp);
        }
        
        recyclerView.addItemDecoration(new SpacingItemDecoration(margin, recyclerView));
    }
    
    @Override
    protected void refreshList()
    {
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Mode values match the ModeToggle index and the stored "push_mode" preference.
     */
    private static final int MODE_PREVIEW = 0;
    
    private static final int MODE_PUSH = 1;
    
    String getItemIdPrefix()
    {
        return "image-item-";
    }
    
    /**
     * Needs both a resource value and DIDL metadata, otherwise an error toast is shown; with no
     * player selected it opens ChooseDMRActivity instead of pushing.
     */
    private void pushMedia(MediaListItem mediaListItem, int position)
    {
        String internalUrl = DidlUtil.getResourceValue(mediaListItem);
        String metadata = DidlUtil.buildTuituItemXmlSafe(mediaListItem);
        if (internalUrl != null && metadata != null)
        {
            final MyMediaPlayer player = PlayerManager.getInstance().getPlayer();
            if (player != null)
            {
                // The history bean travels inside pushParams under "pushInfo" so the success
                // callbacks receive it along with the invocation.
                final PushHistoryBean bean = createPushHistory(mediaListItem, player.getPlayerType(), PushHistoryBean.MediaType.IMAGE);
                PushParams pushParams = new PushParams();
                pushParams.putParam("pushInfo", bean);
                CommonUtils.showMessage(this, "small_send");
                reportPlayerSource(player);
                reportMediaStats("image", mediaListItem);
                String type = player.getPlayerType();
                final String urlKey = internalUrl;
                // Player type strings are mapped to 0 or 1; any other type stays -1 and falls to
                // default, so nothing is sent although the toast and stats calls above have
                // already run.
                int ty = -1;
                switch (type)
                {
                    case "dlna_player":
                        ty = 0;
                        break;
                    case "remote_player":
                        ty = 1;
                        break;
                }
                switch (ty)
                {
                    case 0:
                        String serverUrl =
                            new StringBuffer("http://").append(MediaServerManager.getInstance().serverAddress)
                                .append("/").append(urlKey).toString();
                        player.playMedia(serverUrl, metadata, new AvInfo("image-item-"), pushParams,
                            new NoOpTransferCallback()
                            {
                                @Override
                                public void onSuccess(PushParams pushParams, ActionInvocation invocation, String
                                    currentUrl)
                                {
                                    super.onSuccess(pushParams, invocation, currentUrl);
                                    recordPushHistory(pushParams, invocation, currentUrl);
                                }
                            });
                        break;
                        case 1:
                            // The remote branch needs the real file behind the key; without one
                            // nothing is sent.
                            String realPath = MediaServerManager.getInstance().getImagePathMap().get(urlKey);
                            if (realPath != null)
                            {
                                File file = new File(realPath);
                                reportImageSize(file.length());
                                // When an HTTP path is cached for the file it is sent directly,
                                // progress is set to 100 and an event is posted so the visible row
                                // shows completion at once. The cast relies on players of type
                                // "remote_player" being RemoteMediaPlayer.
                                String httpPath = StringMapCache.getInstance().get(realPath);
                                if (!TextUtils.isEmpty(httpPath))
                                {
                                    ((RemoteMediaPlayer)player).sendMedia(httpPath, new AvInfo("image-item-"),
                                        pushParams, null);
                                    IntCache.getInstance().put(urlKey, 100);
                                    EventBus.getDefault().post(
                                        new EventMessage.DeviceInfoEvent(100, urlKey, player.getDeviceAddress()));
                                }
                                else
                                {
                                    // Without a cached path the item is marked as started (1)
                                    // before falling back to playMedia with the raw key.
                                    IntCache.getInstance().put(urlKey, 1);
                                    player.playMedia(urlKey, metadata, new AvInfo("image-item-"), pushParams,
                                        new NoOpTransferCallback()
                                        {
                                            @Override
                                            public void onSuccess(PushParams pushParams, ActionInvocation invocation,
                                                String currentUrl)
                                            {
                                                super.onSuccess(pushParams, invocation, currentUrl);
                                                recordPushHistory(pushParams, invocation, currentUrl);
                                            }
                                        });
                                }
                            }
                            break;
                        default:
                            break;
                }
            }
            else
            {
                startActivity(new Intent(this, ChooseDMRActivity.class));
            }
        }
        else
        {
            ToastDialogs.showErrorToast(this, "\u63a8\u9001\u5931\u8d25\uff0c\u83b7\u53d6\u4e0d\u5230\u6570\u636e\u4fe1\u606f", Toast.LENGTH_SHORT);
        }
    }
    
    /**
     * Sends the file size, formatted by FormatUtils, as the "remote_image_size" analytics event.
     */
    private void reportImageSize(long size)
    {
        HashMap<String, String> map = new HashMap<>();
        map.put("remote_image_size", FormatUtils.formatFileSize(size));
        MobclickAgent.onEvent(getApplicationContext(), "remote_image_size", map);
    }
    
    /**
     * Binds thumbnails, progress and click handling for each item, using the outer activity's
     * pushMedia and showPreview.
     */
    public class ImageListAdapter extends BaseRecyclerViewAdapter
    {
        
        public ImageViewHolder createHolder(View view)
        {
            return new ImageViewHolder(view);
        }
        
        @Override
        public BaseViewHolder createViewHolder(View view)
        {
            return createHolder(view);
        }
        
        @Override
        public void convert(Object item, BaseViewHolder holder, int pos)
        {
            bindItem((MediaListItem)item, (ImageViewHolder)holder, pos);
        }
        
        /**
         * MODE_PREVIEW or MODE_PUSH; written by toDataPosition and read back through
         * isEmptyViewShown.
         */
        private int mode;
        
        public void toDataPosition(int index)
        {
            this.mode = index;
        }
        
        public int isEmptyViewShown()
        {
            return mode;
        }
        
        public ImageListAdapter(List<MediaListItem> datas, @LayoutRes int layoutId)
        {
            super(datas, layoutId);
        }
        
        public void bindItem(final MediaListItem item, final ImageViewHolder holder, final int pos)
        {
            String localPath = MediaServerManager.getInstance().getImagePathMap().get(DidlUtil.getResourceValue(item));
            ImageLoader2.loadThumbnail(holder.picture, ImageDownloader.Scheme.FILE.wrap(localPath),
                R.drawable.ic_dp_placeholder);
            // Progress is only shown in push mode with a remote player; otherwise the bar is
            // hidden and selection cleared, since the holder may have been reused.
            if (mode == MODE_PUSH && PlayerManager.getInstance().isRemotePlayer())
            {
                holder.progress.setVisibility(View.VISIBLE);
                updateProgress(item, holder.progress, holder.itemView, pos);
            }
            else
            {
                holder.progress.setVisibility(View.GONE);
                holder.itemView.setSelected(false);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The click is always reported; after that only the two known modes do
                    // anything.
                    EventReporter.reportPushMode(v.getContext(), (mode == MODE_PUSH) ? "clickPush" : "previewPush");
                    if (mode == MODE_PUSH)
                    {
                        updateSelectState(item, holder, pos);
                    }
                    else if (mode == MODE_PREVIEW)
                    {
                        showPreview(pos);
                    }
                }
            });
        }
        
        /**
         * Selects the row when the player is remote and pushes unless a remote transfer for this
         * key is already running: p = 40 blocks a second push, while p = 100 or a negative value
         * pushes again.
         */
        private void updateSelectState(MediaListItem item, BaseViewHolder holder, int thisPos)
        {
            holder.itemView.setSelected(PlayerManager.getInstance().isRemotePlayer());
            String urlKey = DidlUtil.getResourceValue(item);
            int p = IntCache.getInstance().get(urlKey);
            if (p < 0 || p >= 100 || !PlayerManager.getInstance().isRemotePlayer())
            {
                pushMedia(item, thisPos);
            }
        }
        
        /**
         * A value in 0..100 is shown as is and keeps the row selected until it reaches 100;
         * anything outside that range shows 0 and clears selection.
         */
        private void updateProgress(MediaListItem item, ProgressBar progress, View itemView, int thisPos)
        {
            String key = DidlUtil.getResourceValue(item);
            int p = IntCache.getInstance().get(key);
            Logger2.debug("dja", "2progress:" + p + ",url:" + key);
            if (p >= 0 && p <= 100)
            {
                progress.setProgress(p);
                itemView.setSelected(p != 100);
            }
            else
            {
                progress.setProgress(0);
                itemView.setSelected(false);
            }
        }
        
        public class ImageViewHolder extends BaseViewHolder
        {
            
            private RelativeLayout rootLayout;
            
            private ImageView picture;
            
            private ProgressBar progress;
            
            public ImageViewHolder(View view)
            {
                super(view);
                this.rootLayout = (RelativeLayout)getView(R.id.item_image_list_root);
                this.picture = (ImageView)getView(R.id.item_image_list_pic);
                this.progress = (ProgressBar)getView(R.id.item_image_list_progress);
            }
        }
    }
    
    /**
     * Builds the description from the whole list so the viewer can page through it, starting at
     * position; positions outside the list are ignored.
     */
    public void showPreview(int position)
    {
        if (position >= 0 && position < mediaItems.size())
        {
            imageDescription = DidlUtil.buildImageDescriptionInfo(mediaItems);
            imageDescription.setPosition(position);
            imageDescription.setIsLocal(true);
            this.getLocalPlayer().showImage(imageDescription, "Local");
        }
    }
    
    /**
     * The event name is the item's resource value and its type is the progress value; only rows in
     * the visible window are updated.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.DeviceInfoEvent event)
    {
        if (mediaItems == null || recyclerView == null || scrolling)
        {
            return;
        }
        final String urlPath = event.getName();
        if (urlPath == null || urlPath.isEmpty())
        {
            return;
        }
        String deviceAddress = event.getAddress();
        MyMediaPlayer currentPlayer = PlayerManager.getInstance().getPlayer();
        // only progress reported by the currently selected player is shown
        if (deviceAddress == null
            || deviceAddress.isEmpty()
            || currentPlayer == null
            || !deviceAddress.equalsIgnoreCase(currentPlayer.getDeviceAddress()))
        {
            return;
        }
        
        // Before any scroll lastVisible is still 0, so it is asked for now; with 12 items on
        // screen it becomes 11.
        if (lastVisible == 0 && mediaItems.size() > 0)
        {
            lastVisible = layoutManager.findLastVisibleItemPosition();
        }
        for (int k = firstVisible; k <= lastVisible && k < mediaItems.size(); k++)
        {
            MediaListItem mediaListItem = mediaItems.get(k);
            Item item = mediaListItem.getItem();
            // Matches on the first resource value, the same string used as urlKey in pushMedia.
            if (item != null && urlPath.equals(item.getFirstResource().getValue()))
            {
                RecyclerView.ViewHolder v = recyclerView.findViewHolderForLayoutPosition(k);
                if (v != null && (v instanceof ImageListAdapter.ImageViewHolder))
                {
                    ImageListAdapter.ImageViewHolder holder = (ImageListAdapter.ImageViewHolder)v;
                    // The bar is updated in any mode, but selection only changes in push mode:
                    // 0..99 selects the row, 100 or a negative value clears it.
                    holder.progress.setProgress(event.getType());
                    if (adapter != null && adapter.isEmptyViewShown() == MODE_PUSH)
                    {
                        if (event.getType() >= 0 && event.getType() < 100)
                        {
                            holder.itemView.setSelected(true);
                        }
                        else
                        {
                            holder.itemView.setSelected(false);
                        }
                    }
                }
            }
        }
    }
}
