/*
 * An audio variant of MediaFragment. It supplies the audio hooks the base class needs: the
 * container, a cover loader, lookup of local paths through the media server's audio path map, a
 * background drawable, and the "audio-item-" key that the base class compares against. Its
 * EventBus handlers drive browsing. A MuteEvent either loads the chosen item's path or clears the
 * list. A BaseEvent steps back one level. A ServerDataEvent stores the server's pending list and
 * then applies it or only notifies, depending on success and the navigation level.
 */
package com.talletia.ifun.fragment;

import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.R;
import com.talletia.ifun.im.ToastDialogs;
import com.talletia.server.MediaServerManager;
import com.talletia.util.AudioCoverLoader;
import com.talletia.util.DidlUtil;
import com.talletia.util.MediaListItem;
import com.talletia.util.PlaceholderThumbLoader;

import org.jupnp.support.model.container.Container;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 这个类已经废弃
 */

@Deprecated
public class AudioFragment extends MediaFragment {
    @Override
    public void showContent() {
        for (MediaListItem m : mediaList.getItems()) {
            // Only the first container whose name contains "music", ignoring case, is moved to the
            // front of the container rows (held in items). The break stops the loop after one move.
            if (m.toString() != null && m.toString().toLowerCase().contains("music")) {//把音乐模块调整到第一个显示
                // The break right after this remove and add means the for-each loop never goes on
                // over the list it has just changed.
                mediaList.getItems().remove(m);
                mediaList.getItems().add(0, m);
                break;
            }
        }
    }

    @Override
    public void showUnsentNames(String str) {
        ToastDialogs.showErrorToast(activity, "音乐新增文件夹：" + str, 1);
    }

    @Override
    public Container getContainer() {
        return DidlUtil.getContainer(2);
    }

    @Override
    public PlaceholderThumbLoader setupEmpty() {
        return new AudioCoverLoader();
    }

    @Override
    public String resolveLocalPath(String resourceValue) {
        // If the server map has no entry for the resource value, the value itself is returned
        // unchanged.
        String localPath = MediaServerManager.getInstance().getAudioPathMap().get(resourceValue);
        return localPath == null ? resourceValue : localPath;
    }

    @Override
    public String getCurrentUrl() {
        // MediaFragment compares this exact string to pick music placeholders, the audio path map,
        // the audio size report and playMusic. Any other value makes the base class treat the
        // fragment as video.
        return "audio-item-";
    }

    @Override
    public void applyBackground(TextView title) {
        title.setBackgroundDrawable(getResources().getDrawable(R.drawable.music));
    }


    @Subscribe
    public void handleMessage(EventMessage.MuteEvent muteEvent) {

        // Every mute event ends browsing mode. MediaFragment reads this flag to decide whether to
        // resolve local paths.
        isBrowsing = false;

        MediaListItem item = muteEvent.item;
        String path = "";
        if (item != null) {
            path = item.getId();
        } else {
            // A null item empties the list and shows the empty view. The path stays "", so a muted
            // event still goes on to call loadPath with it.
            mediaList.clear();
            adapter.notifyDataSetChanged();
            hideLoadingIndicator();
            noMediaView.setVisibility(View.VISIBLE);
        }
        if (pathHistory == null) {
            pathHistory = new SparseArray<>();
        }

        if (!muteEvent.muted) {
            if (item != null) {
                // The path is recorded under the current navigation level before loading, so
                // navigateBack can later return to it.
                pathHistory.put(navigationLevel, path);
                loadPath(path, false);
            }
        } else {
            // The muted branch loads even when the item was null, passing the empty path.
            loadPath(path, true);
        }
    }

    @Subscribe
    public void handleMessage(EventMessage.BaseEvent baseEvent) {
        // Any BaseEvent goes back one level, whatever its content.
        navigateBack();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.ServerDataEvent event) {
        // The pending list is stored first, because isListChanged, applyPendingList and
        // updateFileNames read it in the branches below.
        pendingList = event.getServer();

        if (event.success) {
            // At navigation level 1 the displayed list is replaced only when it differs from the
            // pending one. At deeper levels the handler only notifies about new items.
            if (navigationLevel == 1) {
                if (isListChanged()) {
                    applyPendingList();
                }
                notifyNewItems();
            } else {
                notifyNewItems();
            }
        } else {
            // Only a failure message equal to "2" calls updateFileNames. On every failure the
            // pending list is applied anyway.
            if (event.getMessage().equals("2")) {
                updateFileNames(pendingList);
            }
            applyPendingList();
        }

    }
}
