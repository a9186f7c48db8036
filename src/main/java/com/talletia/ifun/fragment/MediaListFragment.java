/*
 * Abstract fragment showing a two-column grid of media folders and files from a UPnP content tree.
 * In browsing mode it builds lists directly from the Container given by getContainer. After a
 * ResultEvent it switches to path mode, where opening an entry stores its id in pathHistory under
 * the new navigationLevel and fetches it through a ContentDirectoryBrowser on a background thread.
 * EventBus events reset the list, switch modes and drive per-file send progress, read from
 * IntCache by resource URL. Subclasses supply the container, current URL, row binding and
 * playback.
 */
package com.talletia.ifun.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talletia.Player.MyMediaPlayer;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.R;
import com.talletia.ifun.base.utils.CommonUtils;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.ifun.view.SendProgressView;
import com.talletia.util.CustomItemAnimator;

import java.util.ArrayList;
import java.util.List;

import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.container.FirstChildPath;
import org.jupnp.support.model.item.Item;
import org.greenrobot.eventbus.ThreadMode;

@Deprecated
public abstract class MediaListFragment extends BaseFragment {
    public Context activity;
    public MediaAdapter adapter;
    /**
     * Nesting depth: loadContent and openEntry add one, navigateBack removes one, and
     * reloadContent and a disabling SettingEvent reset it to 1. It is also the key into
     * pathHistory.
     */
    public int navigationLevel;
    /**
     * -1 means nothing is selected; onPlayStateChanged sets it and moves the old value into
     * previousPosition.
     */
    public int currentPosition;
    public boolean resultsReady;
    public boolean progressEnabled;
    public RecyclerView recyclerView;
    public LinearLayout noMediaView;
    /**
     * Container id opened at each navigationLevel in path mode; navigateBack reloads the id stored
     * for the level it returns to.
     */
    public SparseArray<String> pathHistory;
    protected String currentPath;
    private MediaItemViewHolder currentHolder;
    public com.talletia.server.MediaListHolder mediaList;
    /**
     * Candidate list that isListChanged and notifyNewItems compare with displayedNames and that
     * applyPendingList swaps in as mediaList.
     */
    public com.talletia.server.MediaListHolder pendingList;
    /**
     * The toString of each entry last recorded, used only to detect new or changed entries.
     */
    public List<String> displayedNames;
    /**
     * UPnP items in the order buildItemList added them, so on a file level an adapter position
     * indexes the item whose first resource URL keys IntCache.
     */
    public List<Item> items;
    private List<String> selectedNames;
    /**
     * True at folder level: position 0 then spans both grid columns and scroll distance is
     * accumulated for navigateBack.
     */
    public boolean hasFolders;
    public com.talletia.util.ContentDirectoryBrowser loader;
    private LinearLayout loadingLayout;
    private ImageView loadingIcon;
    private TextView retryButton;
    /**
     * True selects direct building from getContainer; a ResultEvent sets it false to switch to
     * path mode through loader.
     */
    public boolean isBrowsing;
    protected boolean scrolling;
    protected boolean busy;
    /**
     * scrollOffset sums vertical scroll while at folder level with scrollTracking on; navigateBack
     * turns tracking off while replaying the sum so the replay is not counted twice.
     */
    private boolean scrollTracking;
    private int scrollOffset;
    /**
     * Set by onStop and just before playing an item, cleared by onResume and onPlayStateChanged;
     * while set, DeviceInfoEvent redraws a row without updating the cached progress.
     */
    private boolean stopped;
    /**
     * Card heights in dp for file rows (itemHeight) and folder rows (containerHeight), converted
     * to pixels in bindItem.
     */
    private static int itemHeight = 215;
    private static int containerHeight = 190;
    public int previousPosition;
    /**
     * Repeats applyPendingList's refresh for the list already in mediaList.
     */
    public Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // message 19 also refreshes the folder state before the list is redrawn
            if (msg.what == 19) {
                hasFolders = !mediaList.getItems().isEmpty();
                if (!mediaList.getFolders().isEmpty()) {
                    showFolders();
                }
            }
            // Every message, whatever its what value, hides the loading indicator, redraws the
            // grid and shows the empty view when there is nothing to list.
            hideLoadingIndicator();
            adapter.notifyDataSetChanged();
            if (mediaList.getAll().isEmpty()) {
                noMediaView.setVisibility(View.VISIBLE);
            } else {
                noMediaView.setVisibility(View.GONE);
            }
        }
    };

    public MediaListFragment() {
        selectedNames = new ArrayList<String>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached because the adapter, toasts and dp conversion all need a Context.
        activity = getActivity();
        isBrowsing = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createView(inflater);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Content is built before registering for events; the registration is undone in onDestroy.
        loadContent();
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        stopped = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        stopped = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    static class MediaItemViewHolder extends RecyclerView.ViewHolder {
        TextView icon;
        TextView containerTitle;
        TextView containerChildCount;
        TextView itemTitle;
        TextView itemSize;
        TextView itemSend;
        ImageView pic;
        CardView card;
        RelativeLayout top;
        RelativeLayout containerInfo;
        RelativeLayout itemInfo;
        SendProgressView progressBar;

        public MediaItemViewHolder(View itemView) {
            super(itemView);
            this.icon = (TextView) itemView.findViewById(R.id.icon);
            this.containerTitle = (TextView) itemView.findViewById(R.id.container_title);
            this.containerChildCount = (TextView) itemView.findViewById(R.id.container_child_count);
            this.itemTitle = (TextView) itemView.findViewById(R.id.item_title);
            this.itemSize = (TextView) itemView.findViewById(R.id.item_size);
            this.itemSend = (TextView) itemView.findViewById(R.id.item_send);
            this.pic = (ImageView) itemView.findViewById(R.id.pic);
            this.card = (CardView) itemView.findViewById(R.id.card);
            this.top = (RelativeLayout) itemView.findViewById(R.id.top);
            this.containerInfo = (RelativeLayout) itemView.findViewById(R.id.container_info);
            this.itemInfo = (RelativeLayout) itemView.findViewById(R.id.item_info);
            this.progressBar = (SendProgressView) itemView.findViewById(R.id.progressBar);
        }
    }

    public View createView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.image_fragment, null, false);
        noMediaView = (LinearLayout) view.findViewById(R.id.no_media);
        retryButton = (TextView) view.findViewById(R.id.get_data_again);

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry asks the media server to start listening again; the cast requires the
                // hosting Context to be an Activity.
                com.talletia.server.MediaServerManager.getInstance().startListening((Activity)activity);
            }
        });

        loadingLayout = (LinearLayout) view.findViewById(R.id.loadingll);
        loadingLayout.setVisibility(View.GONE);

        loadingIcon = (ImageView) view.findViewById(R.id.loading);
        adapter = new MediaAdapter();
        adapter.setClickListener(new ItemClickListener());
        final GridLayoutManager layoutManager = new GridLayoutManager(activity, 2);

        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // With hasFolders set, the first cell takes both columns: for five entries
                // position 0 fills row one, then 1–2 and 3–4 share rows. Otherwise every cell
                // takes one column.
                if (position == 0 && hasFolders) {
                    return layoutManager.getSpanCount();
                }
                return 1;
            }
        });
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new CustomItemAnimator());

        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView innerRecyclerView, int dx, int dy) {
                super.onScrolled(innerRecyclerView, dx, dy);
                if (hasFolders && scrollTracking) {
                    scrollOffset += dy;
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // State 0 is RecyclerView's idle state. scrolling is cleared before the idle hook
                // and set only after onScrolling, so onScrolling sees false when a scroll starts
                // from rest.
                if (newState == 0) {
                    scrolling = false;
                    onScrollIdle();
                } else {
                    onScrolling();
                    scrolling = true;
                }
            }
        });

        recyclerView.setAdapter(adapter);
        return view;
    }

    /**
     * Empty hooks for subclasses, called by the scroll listener on leaving and on reaching the
     * idle state.
     */
    public void onScrolling() {
    }

    public void onScrollIdle() {
    }

    /**
     * Builds the top folder list from getContainer and shows it through showContent, or shows the
     * empty view when the list has no items. The retry button appears only while the media server
     * has not reported its media as loaded. Afterwards it goes one level deeper, clears the
     * selection and enables scroll tracking.
     */
    public void loadContent() {
        if (mediaList == null) {
            mediaList = new com.talletia.server.MediaListHolder();
        }

        // items and displayedNames must exist before buildItemList and updateFileNames use them.
        items = new ArrayList<Item>();
        displayedNames = new ArrayList<String>();
        mediaList = buildFolderList(getContainer());

        if (mediaList.getItems().isEmpty()) {
            this.noMediaView.setVisibility(View.VISIBLE);
            if(com.talletia.server.MediaServerManager.getInstance().mediaLoaded) {
                this.retryButton.setVisibility(View.GONE);
            } else {
                this.retryButton.setVisibility(View.VISIBLE);
            }
        } else {
            showContent();
        }

        navigationLevel++;
        currentPosition = -1;
        resultsReady = true;
        scrollTracking = true;
    }

    /**
     * Returns to the root in browsing mode: level 1, folder layout, a list rebuilt from
     * getContainer, the loading indicator hidden and postHideEvent fired.
     */
    public void reloadContent() {
        if (mediaList == null) {
            mediaList = new com.talletia.server.MediaListHolder();
        }
        mediaList.clear();

        isBrowsing = true;
        hasFolders = true;
        navigationLevel = 1;
        mediaList = buildFolderList(getContainer());
        adapter.notifyDataSetChanged();

        if (mediaList.getItems().isEmpty()) {
            this.noMediaView.setVisibility(View.VISIBLE);
        } else {
            this.noMediaView.setVisibility(View.GONE);
            showContent();
        }

        hideLoadingIndicator();
        postHideEvent();
    }

    private void setupEmpty() {
    }

    /**
     * One entry per child container, with its child count and first child path when the count is
     * known, otherwise with a count of -1. A null parent yields an empty list and leaves
     * hasFolders unchanged.
     */
    public com.talletia.server.MediaListHolder buildFolderList(Container parent) {
        com.talletia.server.MediaListHolder localMediaList = new com.talletia.server.MediaListHolder();

        if (parent != null) {
            for (Container container : parent.getContainers()) {
                if (container.getChildCount() != null) {
                    localMediaList.addContainer(new com.talletia.util.MediaListItem(container, null, container.getChildCount(), FirstChildPath.get(container)));
                } else {
                    localMediaList.addContainer(new com.talletia.util.MediaListItem(container, null, -1));
                }
            }
            hasFolders = true;
        }

        return localMediaList;
    }

    /**
     * Refills items in the same order as the returned list so positions match, taking each size
     * from the item's first resource, which every item must therefore have. Clears hasFolders for
     * the file layout.
     */
    public com.talletia.server.MediaListHolder buildItemList(Container parent) {
        com.talletia.server.MediaListHolder localMediaList = new com.talletia.server.MediaListHolder();
        items.clear();
        for (Item item : parent.getItems()) {
            localMediaList.addItem(new com.talletia.util.MediaListItem(item, null, item.getFirstResource().getSize()));
            items.add(item);
        }
        hasFolders = false;
        return localMediaList;
    }

    /**
     * The level goes up first, so in path mode the id lands under the new level: from level 1,
     * opening entry id X stores pathHistory[2] = X, and navigateBack from 2 later reloads
     * pathHistory[1]. In browsing mode the container's items are built at once instead of fetched.
     */
    public void openEntry(int position) {
        navigationLevel++;
        if (isBrowsing) {
            mediaList = buildItemList(mediaList.getItems().get(position).getContainer());
            showFolders();
            postShowEvent();
            adapter.notifyDataSetChanged();
        } else {
            postShowEvent();
            String id = mediaList.getItems().get(position).getId();
            pathHistory.put(navigationLevel, id);
            loadPath(id, false);
        }
    }

    protected void updateFileNames(com.talletia.server.MediaListHolder theMediaList) {
        displayedNames.clear();
        for (com.talletia.util.MediaListItem mediaItem : theMediaList.getItems()) {
            displayedNames.add(mediaItem.toString());
        }
    }

    protected void applyPendingList() {
        mediaList = pendingList;
        hasFolders = !mediaList.getItems().isEmpty();
        if (!mediaList.getFolders().isEmpty()) {
            showFolders();
        }

        hideLoadingIndicator();
        adapter.notifyDataSetChanged();

        if (mediaList.getAll().isEmpty()) {
            this.noMediaView.setVisibility(View.VISIBLE);
        } else {
            this.noMediaView.setVisibility(View.GONE);
        }
    }

    /**
     * Reports a change when the sizes differ or any pending name is missing from displayedNames.
     * Matching uses contains, so duplicates can mask a change: pending [a, a] against displayed
     * [a, b] returns false.
     */
    protected boolean isListChanged() {
        if (pendingList.getItems().size() == displayedNames.size()) {
            for (com.talletia.util.MediaListItem listItem : pendingList.getItems()) {
                if (!displayedNames.contains(listItem.toString())) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Collects pending names not yet displayed, each quoted and followed by an ideographic comma,
     * and passes them to showUnsentNames only if there are any: pending [a, b] against displayed
     * [a] gives "b"、. displayedNames then becomes the pending names, so each new name is reported
     * once.
     */
    protected void notifyNewItems() {
        if (displayedNames == null) {
            displayedNames = new ArrayList();
        }

        StringBuffer sb = new StringBuffer();
        for (com.talletia.util.MediaListItem listItem : pendingList.getItems()) {
            if (!displayedNames.contains(listItem.toString())) {
                sb.append("\"").append(listItem.toString()).append("\"\u3001");
            }
        }

        if (!sb.toString().isEmpty()) {
            showUnsentNames(sb.toString());
        }

        updateFileNames(pendingList);
    }

    /**
     * Without refresh it first shows the loading indicator and empties the grid. Each call starts
     * a new thread for the browse. When loader is unset and SwitchFragment.sharedState is also
     * null, nothing is fetched and the indicator stays up.
     */
    public void loadPath(final String path, final boolean refresh) {
        if (!refresh) {
            showLoadingIndicator();
            mediaList.clear();
            adapter.notifyDataSetChanged();
        }
        if (loader == null) {
            loader = com.talletia.ifun.fragment.local.SwitchFragment.sharedState;
        }
        Thread thread = new Thread(new Runnable() {
            public void run() {
                if (loader != null) {
                    loader.browse(path, refresh, getCurrentUrl());
                }
            }
        });
        thread.start();
    }

    /**
     * Stops pending image loads and goes up one level. The show event is posted while the level is
     * still above 1, the hide event otherwise. The list is then reloaded: the root in browsing
     * mode, or the id stored for the new level in path mode.
     */
    public void navigateBack() {
        ImageLoader.getInstance().stop();
        hasFolders = true;
        navigationLevel--;

        if (navigationLevel > 1) {
            postShowEvent();
        } else {
            postHideEvent();
        }

        if (isBrowsing) {
            reloadContent();
        } else {
            if (navigationLevel > 0) {
                currentPath = pathHistory.get(navigationLevel);
                loadPath(pathHistory.get(navigationLevel), false);
            }
        }

        // Restores the folder-level scroll position. A negative sum is clamped to 0, and tracking
        // is paused so the replayed scrollBy is not added to scrollOffset again. The grid is moved
        // to the top, then down by the saved distance.
        if (scrollOffset < 0) scrollOffset = 0;
        scrollTracking = false;
        recyclerView.scrollToPosition(0);
        recyclerView.scrollBy(0, scrollOffset);

        scrollTracking = true;
        if (scrollOffset == 0) scrollTracking = true;
    }

    protected void postShowEvent() {
        org.greenrobot.eventbus.EventBus.getDefault().post(new EventMessage.ScanEvent());
    }

    public void postHideEvent() {
        org.greenrobot.eventbus.EventBus.getDefault().post(new EventMessage.RetryEvent());
    }

    /**
     * A CancelEvent returns the list to the root level.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.CancelEvent event) {
        reloadContent();
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.ClearListEvent event) {
        // Empties the list and the name record and shows the empty view, leaving level and mode
        // unchanged.
        this.mediaList.clear();
        this.displayedNames.clear();
        this.adapter.notifyDataSetChanged();
        this.noMediaView.setVisibility(View.VISIBLE);
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.SettingEvent event) {
        // busy mirrors the event; when it is disabled the list is emptied and the level reset to 1
        // without rebuilding.
        this.busy = event.enabled;
        if (!this.busy) {
            mediaList.clear();
            adapter.notifyDataSetChanged();
            navigationLevel = 1;
        }
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.ResultEvent event) {
        // Adopts the browser delivered with the result and leaves browsing mode, so later
        // openEntry and navigateBack calls go through loadPath.
        this.loader = event.getResult();
        this.isBrowsing = false;
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.FocusEvent event) {
        // When focus is lost the empty view is hidden and the loading indicator stays up until a
        // ReadyEvent hides it.
        this.busy = event.focused;
        if (!this.busy) {
            noMediaView.setVisibility(View.GONE);
            showLoadingIndicator();
        }
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.ReadyEvent event) {
        hideLoadingIndicator();
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.BackEvent event) {
        showFolders();
    }

    public void showLoadingIndicator() {
        // loadingIcon's drawable must be an AnimationDrawable, or this cast throws
        // ClassCastException.
        loadingLayout.setVisibility(View.VISIBLE);
        ((AnimationDrawable) loadingIcon.getDrawable()).start();
    }

    public void hideLoadingIndicator() {
        loadingIcon.clearAnimation();
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * With no thread mode given, EventBus delivers on the posting thread, unlike the MAIN handlers
     * here.
     */
    @org.greenrobot.eventbus.Subscribe
    public void handleMessage(EventMessage.ShowEvent event) {
        adapter.notifyDataSetChanged();
    }

    @org.greenrobot.eventbus.Subscribe
    public void handleMessage(EventMessage.DeviceEvent event) {
        // bindItem reads progressEnabled: a DeviceEvent turns it off and a NameEvent on, and the
        // redraw applies the change to every visible row.
        this.progressEnabled = false;
        this.adapter.notifyDataSetChanged();
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.NameEvent event) {
        this.progressEnabled = true;
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Subclass hooks: the container, current URL, row binding, playback and the display of newly
     * found names.
     */
    public abstract void showFolders();

    public abstract void showContent();

    public abstract void updatePlayingPosition(int i);

    public abstract String getCurrentUrl();

    public abstract Container getContainer();

    public abstract void playItem(int i);

    public abstract void onBindItem(MediaItemViewHolder holder, int i);

    public abstract void bindFileItem(MediaItemViewHolder holder, int i);

    public abstract void bindCommonState(MediaItemViewHolder holder, int i);

    public abstract void showUnsentNames(String sb);

    /**
     * Acts only when text equals getCurrentUrl, and onSendClick passes getCurrentUrl itself, so
     * any non-null current URL passes. The tapped row becomes current. For a remote_player while
     * results are ready in browsing mode, its bar is reset to 0 and shown; otherwise the send
     * button stays.
     */
    private void onPlayStateChanged(int position, String text, MediaItemViewHolder holder) {
        if (text != null && text.equals(getCurrentUrl())) {
            currentHolder = holder;
            stopped = false;
            updatePlayingPosition(position);
            previousPosition = currentPosition;
            currentPosition = position;
            MyMediaPlayer player = com.talletia.device.PlayerManager.getInstance().getPlayer();
            if (player != null && player.getPlayerType().equals("remote_player") &&
                    resultsReady && isBrowsing) {
                holder.progressBar.setProgress(0);
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.itemSend.setVisibility(View.GONE);
            } else {
                holder.progressBar.setVisibility(View.GONE);
                holder.itemSend.setVisibility(View.VISIBLE);
            }
        }

    }

    private void bindItem(final MediaItemViewHolder holder, final int position,
                          final ItemClickListener listener) {
        // File cards are 215 dp tall and folder cards 190 dp, converted through
        // CommonUtils.dpToPx.
        ViewGroup.LayoutParams layoutParams = holder.card.getLayoutParams();
        if (!mediaList.getAll().get(position).getIsContainer()) {
            layoutParams.height = CommonUtils.dpToPx(activity, itemHeight);
        } else {
            layoutParams.height = CommonUtils.dpToPx(activity, containerHeight);
        }
        holder.card.setLayoutParams(layoutParams);

        bindCommonState(holder, position);
        setItemListeners(holder, listener);

        // Send progress is drawn only on file levels in browsing mode while progressEnabled is on;
        // otherwise the send button replaces the bar.
        if (progressEnabled && !hasFolders && isBrowsing) {
            updateSendProgress(holder, position);
        } else {
            holder.progressBar.setVisibility(View.GONE);
            holder.itemSend.setVisibility(View.VISIBLE);
        }
    }

    public void setItemListeners(final MediaItemViewHolder holder, final ItemClickListener listener) {
        if (listener != null) {
            holder.pic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at click time so a recycled holder reports its current row; it can be
                    // RecyclerView.NO_POSITION (-1), which onItemClick rejects.
                    int position = holder.getAdapterPosition();
                    listener.onItemClick(position);
                }
            });

            holder.itemSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // onSendClick receives this position without a range check.
                    int position = holder.getAdapterPosition();
                    listener.onSendClick(position, holder);
                }
            });
        }
    }

    private void updateSendProgress(MediaItemViewHolder holder, int position) {
        String url = null;
        // Rows past the end of items get no URL and are left as they are.
        if (position < items.size()) {
            url = items.get(position).getFirstResource().getValue();
        }
        if (url != null) {
            int progress = com.talletia.device.IntCache.getInstance().get(url);
            Logger2.debug("wxt", "2progress: %s, url: %s", progress, url);
            // Cached values 0 to 101 show the bar. A 100 is rewritten to 101, so a later report of
            // 100 from DeviceInfoEvent, which must exceed the cached value, no longer replaces it.
            if (progress >= 0 && progress <= 101) {
                if (holder.progressBar.getVisibility() == View.GONE) {
                    holder.progressBar.setVisibility(View.VISIBLE);
                }
                holder.progressBar.setProgress(progress);
                holder.itemSend.setVisibility(View.GONE);
                if (progress == 100) {
                    com.talletia.device.IntCache.getInstance().put(url, 101);
                }
            } else if (progress == -1) {
                com.talletia.ifun.im.ToastDialogs.showErrorToast(activity,
                        activity.getResources().getString(R.string.send_failed), 0);
                holder.progressBar.setVisibility(View.GONE);
                holder.itemSend.setVisibility(View.VISIBLE);
            } else if (progress == -2) {
                holder.progressBar.setVisibility(View.GONE);
                holder.itemSend.setVisibility(View.VISIBLE);
            }
        }
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(final EventMessage.DeviceInfoEvent event) {
        // The event's name is matched against item resource URLs and its type serves as the
        // progress value. The event is dropped when there are no items, when the name or address
        // is empty, or when the address differs, ignoring case, from the current player's device
        // address.
        if (items != null && !items.isEmpty()) {
            String name = event.getName();
            if (name == null || name.isEmpty()) {
                return;
            }
            int type = event.getType();

            String address = event.getAddress();
            if (address == null || address.isEmpty()) {
                return;
            }
            MyMediaPlayer currentPlayer = com.talletia.device.PlayerManager.getInstance().getPlayer();
            if (currentPlayer != null && address.equalsIgnoreCase(currentPlayer.getDeviceAddress())) {
                // Only the first matching row is updated; its URL goes into a fresh selectedNames
                // list that is passed as the change payload and read back by bindPayload.
                selectedNames = new ArrayList<String>();
                for (int i = 0; i < items.size(); i++) {
                    if (name.equals(items.get(i).getFirstResource().getValue())) {
                        selectedNames.add(name);
                        if (stopped) {
                            adapter.notifyItemChanged(i, selectedNames);
                        } else {
                            int progress = com.talletia.device.IntCache.getInstance().get(name);
                            // Progress only moves forward, except that -1 always replaces the
                            // cache: with 40 cached, type 35 is ignored and type 60 is stored and
                            // redrawn.
                            if (type > progress || type == -1) {
                                com.talletia.device.IntCache.getInstance().put(name, type);
                                adapter.notifyItemChanged(i, selectedNames);
                            }
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * A single view type; every row binds through bindItem, and the count follows
     * mediaList.getAll.
     */
    public class MediaAdapter extends RecyclerView.Adapter {
        private ItemClickListener clickListener;

        @Override
        public MediaItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public void setClickListener(ItemClickListener listener) {
            clickListener = listener;
        }

        public MediaItemViewHolder createHolder(ViewGroup parent, int viewType) {
            View gridView = LayoutInflater.from(activity).inflate(R.layout.recycleview_image_item, parent, false);
            return new MediaItemViewHolder(gridView);
        }

        public void bindHolder(final MediaItemViewHolder holder, final int position) {
            bindItem(holder, position, clickListener);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
            MediaItemViewHolder mHolder = (MediaItemViewHolder) holder;
            bindPayload(mHolder, position, payloads);
        }

        public void bindPayload(MediaItemViewHolder holder, int position, List<Object> payloads) {
            // An empty payload list means a full bind. Otherwise only the bar is updated, and the
            // first payload must be a list whose first element is the URL; any other shape is
            // printed and ignored.
            if (CommonUtils.isListEmpty(payloads)) {
                bindHolder(holder, position);
                return;
            }

            try {
                String name = (String) ((List) payloads.get(0)).get(0);
                int progress = com.talletia.device.IntCache.getInstance().get(name);

                holder.progressBar.setProgress(progress);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            this.bindHolder((MediaItemViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return mediaList.getAll().size();
        }
    }

    /**
     * Same value as navigationLevel.
     */
    public int getDepth() {
        return navigationLevel;
    }

    public class ItemClickListener {
        public ItemClickListener() {
        }

        public void onItemClick(int position) {
            // Out-of-range positions, including -1, are ignored. Folders open in place and the
            // grid returns to the top. Files install a PlayerLauncher listener when none exists,
            // mark the fragment stopped and then play.
            if (position >= 0 && position < mediaList.getAll().size()) {
                if (mediaList.getAll().get(position).getIsContainer()) {
                    openEntry(position);
                    recyclerView.scrollToPosition(0);
                } else {
                    if (com.talletia.device.PlayerManager.getInstance().getListener() == null) {
                        com.talletia.device.PlayerManager.getInstance().setListener(
                                new com.talletia.Player.PlayerLauncher(activity)
                        );
                    }
                    stopped = true;
                    playItem(position);
                }
            }
        }

        public void onSendClick(int position, MediaItemViewHolder holder) {
            onPlayStateChanged(position, getCurrentUrl(), holder);
        }
    }

}
