/*
 * Deprecated activity base that shows one child container of a media root. start() passes the
 * media type and container position as extras, and onCreate reads them back. If both are
 * non-negative it calls the subclass's loadContent, otherwise it shows the empty layout. The title
 * shows the current display name, or a prompt to choose a device, and tapping it opens
 * ChooseDMRActivity. Device, show and name events, and the disconnect of the current DLNA device,
 * all go through refreshAll, which updates the title and calls the subclass's refreshContent.
 */
package com.talletia.ifun.activity.module_miracast;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.talletia.Player.MyMediaPlayer;
import com.talletia.Player.PlayerLauncher;
import com.talletia.device.PlayerManager;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.R;
import com.talletia.ifun.activity.BaseUiActivity;
import com.talletia.ifun.activity.ChooseDMRActivity;
import com.talletia.util.CommonUtils;
import com.talletia.util.DidlUtil;
import com.talletia.util.MediaListItem;

import java.util.ArrayList;
import java.util.List;

import org.jupnp.model.meta.Device;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@Deprecated
public abstract class BaseLocalMediaChildActivity extends BaseUiActivity implements View.OnClickListener
{
    /**
     * The media type constants map to DidlUtil root indices 0, 1 and 2 in getCurrentContainer.
     */
    public final static int TYPE_IMAGE = 0;

    public final static int TYPE_VIDEO = 1;

    public final static int TYPE_AUDIO = 2;

    /**
     * Stays -1 when the intent lacks the extra, and a negative value sends onCreate to the empty
     * layout.
     */
    protected int mediaType = -1;

    /**
     * Index into the chosen root's child containers; -1 means the extra was absent.
     */
    protected int containerPosition = -1;

    protected TextView backView;

    protected TextView titleView;

    protected RecyclerView recyclerView;

    protected View emptyLayout;

    /**
     * A null context or class makes this a silent no-op. The extra keys must match the ones read
     * in onCreate.
     */
    public static void start(Context context, int mediaType, int containerPosition, Class<? extends BaseLocalMediaChildActivity> clazz)
    {
        if (context != null && clazz != null)
        {
            final Intent intent = new Intent(context, clazz);
            intent.putExtra("media_type", mediaType);
            intent.putExtra("container_position", containerPosition);
            context.startActivity(intent);
        }
    }

    protected List<MediaListItem> items = new ArrayList<>();

    /**
     * Created lazily by getPlayer on first use, then reused.
     */
    protected PlayerLauncher playerManager;

    protected PlayerLauncher getPlayer()
    {
        if (playerManager == null)
        {
            playerManager = new PlayerLauncher(this);
        }
        return playerManager;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mediaType = intent.getIntExtra("media_type", -1);
        containerPosition = intent.getIntExtra("container_position", -1);
        //显示名字改变需要更新
        EventBus.getDefault().register(this);
        setContentView(R.layout.base_activity_local_media_child);
        initViews();
        // Both values must be non-negative for content to load; otherwise loadContent never runs
        // and the empty layout shows.
        if (mediaType >= 0 && containerPosition >= 0)
        {
            loadContent();
        }
        else
        {
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void initViews()
    {
        recyclerView = (RecyclerView) findView(R.id.base_local_media_child_RecyclerView);
        backView = (TextView) findView(R.id.base_local_media_child_back_tv);
        titleView = (TextView) findView(R.id.base_local_media_child_title_tv);
        backView.setOnClickListener(this);
        titleView.setOnClickListener(this);
        emptyLayout = findView(R.id.base_local_media_child_empty_layout);
        updateTitle();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.base_local_media_child_back_tv:
                finishIfNotFinishing();
                break;
            case R.id.base_local_media_child_title_tv:
                // Tapping the title opens the device chooser, whose result later arrives as events
                // handled below.
                startActivity(new Intent(this, ChooseDMRActivity.class));
                break;
        }
    }

    abstract void loadContent();

    abstract String getMediaTag();

    abstract void refreshContent();

    /**
     * Returns null for a null container, otherwise one entry per Item, sized by its first
     * resource.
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
     * Picks the root by media type, and an unknown type leaves it null. The position is checked
     * only against the upper bound. For example, a video type at position 3 with two children
     * returns null. Any exception thrown while looking up the child is caught and also yields
     * null.
     */
    protected Container getCurrentContainer()
    {
        Container container = null;
        try
        {
            Container root = null;
            switch (mediaType)
            {
                case TYPE_IMAGE:
                    root = DidlUtil.getContainer(0);
                    break;
                case TYPE_VIDEO:
                    root = DidlUtil.getContainer(1);
                    break;
                case TYPE_AUDIO:
                    // Last case, so the missing break has no effect.
                    root = DidlUtil.getContainer(2);
            }

            if (root != null && containerPosition < root.getContainers().size())
            {
                container = root.getContainers().get(containerPosition);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return container;
    }

    /**
     * True only when a current player exists and its type string is exactly remote_player.
     */
    protected boolean isRemotePlayer()
    {
        MyMediaPlayer player = PlayerManager.getInstance().getPlayer();
        if (player == null)
        {
            return false;
        }
        else
        {
            return "remote_player".equals(player.getPlayerType());
        }
    }


    /**
     * Shared by every event handler, updating the title first and then having the subclass refresh
     * its content.
     */
    private void refreshAll()
    {
        updateTitle();
        refreshContent();
    }

    private void updateTitle()
    {
        // Guards against calls before initViews has assigned titleView.
        if (titleView != null)
        {
            String showName = CommonUtils.getCurrentDisplayName();
            if (TextUtils.isEmpty(showName))
            {
                titleView.setText(getResources().getString(R.string.chose_play_device));
            }
            else
            {
                titleView.setText(showName);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.DeviceEvent event)
    {
        refreshAll();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.ShowEvent event)
    {
        refreshAll();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.NameEvent event)
    {
        refreshAll();
    }

    /**
     * Priority 10 places this ahead of lower-priority subscribers on the same thread mode. Connect
     * events are ignored. A refresh happens only when the current player is a DLNA player and its
     * device address equals the UDN of the disconnected device.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, priority = 10)
    public void handleMessage(EventMessage.DeviceStateEvent event)
    {
        if (!event.getConnected())
        {
            Device device = event.getDevice();
            MyMediaPlayer player = PlayerManager.getInstance().getPlayer();
            if (player != null && "dlna_player".equals(player.getPlayerType()))
            {
                String curDeviceUrl = player.getDeviceAddress();
                String deviceUrl = DidlUtil.getDeviceUdn(device);
                // A player without a device address never matches, so nothing is refreshed.
                if (curDeviceUrl != null && curDeviceUrl.equals(deviceUrl))
                {
                    refreshAll();
                }
            }
        }
    }
}
