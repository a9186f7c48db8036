/*
 * Base fragment for a list of local media folders. onCreate builds the permission checker, and
 * onCreateView then inflates the layout and binds the views. It next lets the subclass build its
 * adapter in setupRecyclerView and then checks storage permission before calling the subclass's
 * loadData. Subclasses fill the shared items list through setContainer or setContainers and then
 * notify their adapter. The fragment registers on EventBus once its view exists. A CancelEvent
 * hides the empty state and loads again, while the retry button only restarts media server
 * listening.
 */
package com.talletia.ifun.activity.module_media;

import android.Manifest;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.R;
import com.talletia.ifun.base.BaseFragment;
import com.talletia.ifun.base.mvp.presenter.Presenter;
import com.talletia.ifun.base.utils.permission.PermissionRequesterImpl;
import com.talletia.ifun.contract.AudioContract;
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

/**
 * 媒体列表
 **/
public abstract class BaseLocalMediaFragment extends BaseFragment implements AudioContract.View2
{

    /**
     * Assigned in bindViews before setupRecyclerView runs, so subclasses can configure it there.
     */
    protected RecyclerView recyclerView;

    protected View emptyView;

    protected TextView retryButton;

    protected ScrollTopImageView scrollTopView;

    //分类列表数据
    protected List<MediaListItem> items = new ArrayList<>();

    protected boolean autoLoad = true;

    /**
     * Built in onCreate; onCreateView depends on it already existing when it calls
     * checkPermissionAndLoad.
     */
    protected PermissionRequesterImpl permissionChecker;

    /**
     * Delegates to createLocalPresenter so subclasses can swap the presenter without overriding
     * the base hook.
     */
    @Override
    protected Presenter createPresenter()
    {
        return createLocalPresenter();
    }

    protected LocalMediaPresenter createLocalPresenter()
    {
        return new LocalMediaPresenter();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        permissionChecker = new PermissionRequesterImpl(this);
    }

    @Override
    public void onDestroy()
    {
        // Pairs with the registration in onCreateView; unregistering here keeps EventBus from
        // delivering events to a destroyed fragment.
        EventBus.getDefault().unregister(this);
        // Null only when no view was ever created, because bindViews assigns it.
        if (scrollTopView != null) {
            scrollTopView.destroy();
        }
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Inflated with a null parent; the fragment framework attaches the returned view itself.
        View view = inflater.inflate(R.layout.frag_local_media_container_list, null, false);
        bindViews(view);
        // Runs after bindViews because updateEmptyState needs emptyView and retryButton, and
        // loadData relies on the adapter built in setupRecyclerView.
        checkPermissionAndLoad();
        // EventBus rejects a second register call for the same subscriber, and onCreateView can
        // run again on the same fragment instance, so registration is guarded.
        if (!EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().register(this);
        }
        return view;
    }

    private void bindViews(View view)
    {
        scrollTopView = (ScrollTopImageView) view.findViewById(R.id.frag_local_media_container_list_ScrollTopImageView);
        recyclerView = (RecyclerView)
                view.findViewById(R.id.frag_local_media_container_list_recylerview);
        // Ties the scroll-to-top control to this list so it can scroll the list.
        scrollTopView.setRecylerView(recyclerView);
        emptyView = view.findViewById(R.id.frag_local_media_container_list_empty_layout);
        retryButton = (TextView) view.findViewById(R.id.frag_local_media_container_list_empty_get_again);
        retryButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only restarts listening on the media server; the list is not reloaded from this
                // handler.
                MediaServerManager.getInstance().startListening(getActivity());
            }
        });
        // Called last so every view field is already set when the subclass builds its adapter.
        setupRecyclerView();
    }

    abstract void setupRecyclerView();

    private void checkPermissionAndLoad()
    {
        // Only checks the permission and never requests it. When it is granted, the empty view is
        // hidden and data loads. When it is missing, the empty view shows together with the retry
        // button.
        if (permissionChecker.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE))
        {
            updateEmptyState(false, false);
            loadData();
        }
        else
        {
            updateEmptyState(true, true);
        }
    }

    /**
     * show controls the empty layout, and showRetry matters only when show is true; hiding leaves
     * the retry button's visibility as it was. Before bindViews the null guard makes this a no-op.
     */
    protected void updateEmptyState(boolean show, boolean showRetry)
    {
        if (emptyView != null && retryButton != null)
        {
            if (show)
            {
                emptyView.setVisibility(View.VISIBLE);
                retryButton.setVisibility(showRetry ? View.VISIBLE : View.GONE);
            }
            else
            {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    abstract String getItemPrefix();

    abstract void loadData();

    /**
     * Empties and refills the existing list rather than replacing it, so a subclass adapter built
     * on this list sees the change. A null argument leaves it empty.
     */
    protected void setItems(List<MediaListItem> mediaListItems)
    {
        items.clear();
        if (mediaListItems != null)
        {
            items.addAll(mediaListItems);
        }
    }

    /**
     * Returns null for a null container, otherwise one entry per Item, using the size of that
     * Item's first resource.
     */
    protected List<MediaListItem> toItemList(Container container)
    {
        List<MediaListItem> mediaItems = null;
        if (container != null)
        {
            mediaItems = new ArrayList<>();
            for (Item item : container.getItems())
            {
                mediaItems.add(new MediaListItem(item, null, item.getFirstResource().getSize()));
            }
        }
        return mediaItems;
    }

    /**
     * A null container leaves items untouched. Otherwise items is cleared first, so a container
     * whose child list is null ends up with an empty list, since setContainers then adds nothing.
     */
    public void setContainer(Container container)
    {
        if (container != null)
        {
            items.clear();
            List<Container> containers = container.getContainers();
            setContainers(containers);
        }
    }

    /**
     * A null list leaves items as they are. Each child container becomes one entry in list order,
     * and that order is the position later passed on item clicks.
     */
    protected void setContainers(List<Container> containers)
    {
        if (containers != null)
        {
            items.clear();
            for (Container c : containers)
            {
                // The child count is nullable. Containers without one get -1 as their count and no
                // first-child path.
                if (c.getChildCount() != null)
                {
                    items.add(new MediaListItem(c, null, c.getChildCount(), FirstChildPath.get(c)));
                }
                else
                {
                    items.add(new MediaListItem(c, null, -1));
                }
            }
        }
    }

    /**
     * Delivered on the main thread because it touches views. It reloads without checking the
     * storage permission again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.CancelEvent event)
    {
        updateEmptyState(false, false);
        loadData();
    }
}
