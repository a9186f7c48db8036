/*
 * Supplies the video-specific parts of a media browser: the container to browse, the thumbnail
 * loader, local path lookup and item background, plus reactions to playback, sync, container-add
 * and server-status events. Most state it touches (mediaList, adapter, pathHistory,
 * navigationLevel, isBrowsing, pendingList) is inherited and shared with the base class's loading
 * methods.
 */
package com.talletia.ifun.fragment;

import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.R;
import com.talletia.ifun.im.ToastDialogs;
import com.talletia.server.MediaServerManager;
import com.talletia.util.DidlUtil;
import com.talletia.util.MediaListItem;
import com.talletia.util.PlaceholderThumbLoader;
import com.talletia.util.VideoThumbnailLoader;

import org.jupnp.support.model.container.Container;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@Deprecated
public class VideoFragment extends MediaFragment {

    @Override
    public void showContent() {
        // Moves the first item whose text contains "movie", in any case, to the top; the loop
        // breaks right after the move, so iteration never continues over the changed list.
        for (MediaListItem context : mediaList.getItems()) {
            String content = context.toString();
            if (content != null && content.toLowerCase().contains("movie")) {
                mediaList.getItems().remove(context);
                mediaList.getItems().add(0, context);
                break;
            }
        }
    }

    @Override
    public Container getContainer() {
        return DidlUtil.getContainer(1);
    }

    @Override
    public PlaceholderThumbLoader setupEmpty() {
        return new VideoThumbnailLoader();
    }

    @Override
    public String resolveLocalPath(String mediaId) {
        String localPath = MediaServerManager.getInstance().getVideoPathMap().get(mediaId);
        // Falls back to the id itself when the server has no local path for it.
        return localPath != null ? localPath: mediaId;
    }

    @Override
    public String getCurrentUrl() {
        return "video-item-";
    }

    @Override
    public void applyBackground(TextView view) {
        view.setBackgroundDrawable((getResources().getDrawable(R.drawable.video)));
    }

    @Subscribe
    public void handleMessage(EventMessage.PlaybackEvent event) {
        // A null payload clears the list and shows the empty view, and still reaches loadPath with
        // an empty id when playing is set.
        isBrowsing = false;
        MediaListItem div = event.payload;
        String content = div != null ? div.getId() : "";
        if (div == null) {
            mediaList.clear();
            adapter.notifyDataSetChanged();
            hideLoadingIndicator();
            noMediaView.setVisibility(View.VISIBLE);
        }
        if (pathHistory == null) {
            pathHistory = new SparseArray<>();
        }
        if (!event.playing) {
            if (div != null) {
                // When not playing, the id is stored for the current level before loading, so that
                // level's path can be found again.
                pathHistory.put(navigationLevel, content);
                loadPath(content, false);
            }
        } else {
            loadPath(content, true);
        }
    }

    @Subscribe
    public void handleMessage(EventMessage.SyncEvent event) {
        reloadContent();
    }

    @Subscribe
    public void handleMessage(EventMessage.ContainerAddEvent event) {
        // Ignored unless browsing. With folders shown, only the folder with the matching title
        // gets a new first child and a higher count, and just that row is redrawn; with no folders
        // yet, the whole list is rebuilt from the event's container.
        if (isBrowsing) {
            if (hasFolders) {
                for (MediaListItem item : mediaList.getItems()) {
                    if (item.getContainer().getTitle().equals(event.title)) {
                        int index = mediaList.getItems().indexOf(item);
                        item.setFirstChildPath(event.id);
                        item.setChildCount(item.getChildCount() + 1);
                        adapter.notifyItemChanged(index);
                        return;
                    }
                }
            } else {
                mediaList = buildItemList(event.container);
                showFolders();
                postShowEvent();
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.ServerStatusEvent event) {
        // The server list is kept as pending. On failure it is applied; on success at level 1 it
        // is applied only when it differs, and other levels just get notified of new items.
        pendingList = event.getServer();
        if (!event.success) {
            // Message "1" also refreshes file names before the pending list is applied.
            if (event.getMessage().equals("1")) {
                updateFileNames(pendingList);
            }
            applyPendingList();
        } else {
            if (navigationLevel == 1) {
                if (isListChanged()) {
                    applyPendingList();
                }
                notifyNewItems();
            } else {
                notifyNewItems();
            }
        }
    }

    @Override
    public void showUnsentNames(String msg) {
        ToastDialogs.showErrorToast(activity, "视频新增文件夹：" + msg, 1);
    }

}
