/*
 * Base class for the local media lists. It registers with EventBus in onCreate and unregisters in
 * onDestroy, and it inflates one shared layout for every subclass. bindViews loads media only when
 * storage write permission is held, and setupList runs after that, so subclasses must handle
 * loadMedia running before their adapter exists. Subclasses share mediaItems, which is refilled in
 * place so that adapters built on it remain valid. A CancelEvent reloads the media.
 */
package com.talletia.ifun.fragment.local;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.R;
import com.talletia.ifun.base.utils.permission.PermissionRequesterImpl;
import com.talletia.ifun.fragment.BaseFragment;
import com.talletia.ifun.view.ScrollTopImageView;
import com.talletia.server.MediaServerManager;
import com.talletia.util.MediaListItem;

import java.util.ArrayList;
import java.util.List;

import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.container.FirstChildPath;
import org.jupnp.support.model.item.Item;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@Deprecated
public abstract class MediaListFragment extends BaseFragment {
    protected TextView emptyRetryText;
    protected View emptyView;

    protected RecyclerView recyclerView;
    protected ScrollTopImageView scrollTopView;
    protected PermissionRequesterImpl permissionChecker;
    protected boolean autoLoad = true;

    /**
     * One list for the whole fragment lifetime. It is cleared and refilled, never replaced, so
     * adapters holding it see new data after a notify.
     */
    protected List<MediaListItem> mediaItems = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissionChecker = new PermissionRequesterImpl(this);
        // This also registers the @Subscribe methods of subclasses. It pairs with unregister in
        // onDestroy, because EventBus rejects a second registration of the same object.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (scrollTopView != null) {
            scrollTopView.destroy();
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.base_media_fragment_2, null, false);
        // bindViews may call loadMedia before setupList creates the adapter.
        bindViews(rootView);
        setupList();
        return rootView;
    }

    private void bindViews(View rootView) {
        scrollTopView = (ScrollTopImageView) findView(rootView, R.id.base_media_fragment_2_ScrollTopImageView);
        recyclerView = (RecyclerView) findView(rootView, R.id.base_media_fragment_2_recylerview);
        emptyView = findView(rootView, R.id.base_media_fragment_2_empty_layout);
        emptyRetryText = (TextView) findView(rootView, R.id.base_media_fragment_2_empty_get_again);
        emptyRetryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Restarts media server listening. In the shown callers, the retry text is visible
                // only when permission is missing.
                MediaServerManager.getInstance().startListening(getActivity());
            }
        });
        checkPermissionAndLoad();
    }

    private void checkPermissionAndLoad() {
        // Without storage write permission, the empty page with the retry text is shown and
        // nothing is loaded.
        if (permissionChecker.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
            setEmptyState(false, false);
            loadMedia();
        } else {
            setEmptyState(true, true);
        }

    }

    /**
     * 设置页面显示
     *
     * @param show  页面为空时候显示空页面
     * @param again 页面上的重试按钮是否有效
     */
    protected void setEmptyState(boolean show, boolean again) {
        // Guards against calls made before bindViews, for example a CancelEvent arriving while
        // there is no view. Retry visibility only changes when the page is shown.
        if (null == emptyView || null == emptyRetryText) {
            return;
        }
        if (show) {
            emptyView.setVisibility(View.VISIBLE);
            emptyRetryText.setVisibility(again ? View.VISIBLE : View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    abstract void setupList();

    abstract String getItemPrefix();

    abstract void loadMedia();

    /**
     * A null list just leaves mediaItems empty.
     */
    protected void setItems(List<MediaListItem> list) {
        mediaItems.clear();
        if (list != null) {
            mediaItems.addAll(list);
        }
    }

    /**
     * Returns null for a null container. Each direct item becomes an entry sized from its first
     * resource. Child containers are ignored.
     */
    protected List<MediaListItem> toMediaItems(Container container) {
        if (container == null) {
            return null;
        }
        List<MediaListItem> list = new ArrayList<>();
        List<Item> items = container.getItems();
        for (Item item : items) {
            list.add(new MediaListItem(item, null, item.getFirstResource().getSize()));
        }
        return list;
    }

    /**
     * A null container leaves the current rows untouched.
     */
    public void loadContainer(Container from) {
        if (from != null) {
            mediaItems.clear();
            loadContainers(from.getContainers());
        }
    }

    /**
     * Folders with child counts 4, null and 2 become rows with counts 4, -1 and 2. Only rows with
     * a count get a first-child path.
     */
    protected void loadContainers(List<Container> containers) {
        if (containers != null) {
            mediaItems.clear();
            for (Container container : containers) {
                if (container.getChildCount() != null) {
                    mediaItems.add(new MediaListItem(container, null, container.getChildCount(), FirstChildPath.get(container)));
                } else {
                    mediaItems.add(new MediaListItem(container, null, -1));
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.CancelEvent event) {
        // Hides the empty page and reloads without checking the permission again.
        setEmptyState(false, false);
        loadMedia();
    }
}
