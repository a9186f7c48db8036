/*
 * An abstract base for media list screens, marked deprecated. It binds rows as folders or items
 * and builds an AvInfo playlist from the media items. A tapped position goes either to the current
 * player (DLNA or remote) or to the PlayerLauncher. Subclasses provide the container, thumbnail
 * loader, local-path resolution, background and a key string; comparing that key with
 * "audio-item-" picks audio or video behavior. Folders come before items in the list, so the
 * folder count is subtracted from a row position to get the playlist index.
 */
package com.talletia.ifun.fragment;

import android.view.View;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.talletia.device.PlayerManager;
import com.talletia.Player.MyMediaPlayer;
import com.talletia.Player.PlayerLauncher;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.R;
import com.talletia.ifun.im.ToastDialogs;
import com.talletia.server.MediaServerManager;
import com.talletia.util.AvDescriptionInfo;
import com.talletia.util.AvInfo;
import com.talletia.util.CommonUtils;
import com.talletia.util.DidlUtil;
import com.talletia.util.MediaListItem;
import com.talletia.util.PlaceholderThumbLoader;
import com.talletia.ifun.base.utils.FormatUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.jupnp.support.model.container.Container;
import org.greenrobot.eventbus.EventBus;

/**
 * 这个类已经废弃
 */

@Deprecated()
public abstract class MediaFragment extends MediaListFragment {
    /**
     * Rebuilt by showFolders from the current media items, and null when there are none.
     */
    private AvInfo avInfo;
    /**
     * Playlist entries. Entry i belongs to row i plus the number of folders.
     */
    private List<AvDescriptionInfo> avDescriptionList;
    /**
     * Created lazily in bindCommonState through setupEmpty, before either bind path uses it.
     */
    private PlaceholderThumbLoader thumbLoader;

    @Override
    public void showFolders() {
        avInfo = null;
        // With no media items, avInfo stays null and the old entries are emptied. The position
        // range checks in updatePlayingPosition and playItem then reject every row.
        if (avDescriptionList != null) {
            avDescriptionList.clear();
        }
        if (!mediaList.getMediaItems().isEmpty()) {
            avInfo = DidlUtil.buildAvInfo(mediaList.getMediaItems());
            avDescriptionList = avInfo.getAvDescriptionInfoList();
        }
    }

    @Override
    public void onScrolling() {
        // Thumbnail loading pauses while the list scrolls and resumes when it settles.
        if (thumbLoader != null) {
            thumbLoader.pause();
        }
    }

    @Override
    public void onScrollIdle() {
        if (thumbLoader != null) {
            thumbLoader.resume();
        }
    }

    @Override
    public void onBindItem(MediaItemViewHolder holder, int position) {
        MediaListItem item = mediaList.getItems().get(position);
        long size = item.getSize();
        holder.containerInfo.setVisibility(View.GONE);
        holder.itemInfo.setVisibility(View.VISIBLE);
        holder.itemTitle.setText(item.toString());
        // A size of 0 or less shows empty text rather than a formatted value.
        holder.itemSize.setText(size > 0 ? FormatUtils.formatFileSize(size) : "");
        String uri = DidlUtil.getResourceValue(item);

        if (isBrowsing) {
            // While browsing, the resource value is mapped to a local path through the subclass
            // before the thumbnail is requested.
            uri = resolveLocalPath(uri);
        }

        if (uri != null) {
            holder.pic.setImageBitmap(null);
            if (getCurrentUrl().equals("audio-item-")) {
                holder.pic.setImageDrawable(getResources().getDrawable(R.drawable.ic_dp_placeholder));
            } else {
                holder.pic.setImageDrawable(getResources().getDrawable(R.drawable.ic_dp_placeholder));
            }
            holder.pic.setTag(uri);
            // The loader is resumed before each request, so a row bound during a scroll pause
            // still gets its thumbnail.
            onScrollIdle();
            thumbLoader.showThumb(uri, isBrowsing, holder.pic);
        }
    }

    @Override
    public void bindFileItem(MediaItemViewHolder holder, int position) {
        currentPosition = -1;
        MediaListItem item = mediaList.getItems().get(position);

        holder.containerInfo.setVisibility(View.VISIBLE);
        holder.itemInfo.setVisibility(View.GONE);

        holder.containerTitle.setText(item.toString());
        int childCount = item.getChildCount();
        // A child count of -1 shows as empty text.
        holder.containerChildCount.setText(childCount != -1 ? String.valueOf(childCount) : "");

        String path = item.getFirstChildPath();
        holder.pic.setImageResource(R.drawable.ic_dp_placeholder);
        holder.pic.setTag(path);

        if (path != null) {
            onScrollIdle();
            thumbLoader.showThumb(path, isBrowsing, holder.pic);
        } else {
            if (getCurrentUrl().equals("audio-item-")) {
                // Row 0 gets the long placeholder, and every other row the short one.
                int id = position == 0 ? R.drawable.img_def_loading_music_long : R.drawable.img_def_loading_music_short;
                holder.pic.setImageDrawable(getResources().getDrawable(id));
            } else {
                int id = position == 0 ? R.drawable.img_def_loading_video_long : R.drawable.img_def_loading_video_short;
                holder.pic.setImageDrawable(getResources().getDrawable(id));
            }
        }

    }

    @Override
    public void bindCommonState(MediaItemViewHolder holder, int position) {
        applyBackground(holder.icon);

        if (thumbLoader == null) {
            // Created on the first bind, because both bind paths below call thumbLoader.showThumb.
            thumbLoader = setupEmpty();
        }
        boolean isFolder = mediaList.getItems().get(position).getIsContainer();
        if (isFolder) {
            bindFileItem(holder, position);
        } else {
            onBindItem(holder, position);
        }
    }

    @Override
    public void updatePlayingPosition(int position) {

        int containersCount = avDescriptionList.size();
        // For example, with 3 folders and 5 items, row 4 gives relative index 1, which is inside 0
        // to 4.
        int relativePosition = position - mediaList.getFolders().size();//position relative to the list
        if (relativePosition >= 0 && relativePosition < containersCount) {

            String uri = avDescriptionList.get(relativePosition).getUri();
            String metaData = avDescriptionList.get(relativePosition).getMetaData();
            avInfo.setPosition(relativePosition);

            MyMediaPlayer player = PlayerManager.getInstance().getPlayer();

            if (player != null) {

                if (uri != null) {
                    CommonUtils.showMessage(activity, "small_send");

                    switch (player.getPlayerType()) {
                        case "dlna_player":
                            if (isBrowsing) {
                                // While browsing, the DLNA renderer gets an http URL on this
                                // device's media server address instead of the raw value.
                                uri = "http://" + MediaServerManager.getInstance().serverAddress + "/" + uri;
                            }
                            PlayerManager.getInstance().resumePreviousDlna();
                            player.playMedia(uri, metaData, avInfo, null, null);
                            progressEnabled = false;
                            break;

                        case "remote_player":
                            progressEnabled = true;
                            if (isBrowsing) {
                                String test = getCurrentUrl();
                                if (test.equals("audio-item-")) {//打点
                                    String path = MediaServerManager.getInstance().getAudioPathMap().get(uri);
                                    // With no local path for the URI, the method returns without
                                    // reporting or playing.
                                    if (path == null) {
                                        return;
                                    }
                                    File file = new File(path);
                                    reportRemoteAudioSize(file.length());
                                } else {
                                    String path = MediaServerManager.getInstance().getVideoPathMap().get(uri);
                                    if (path == null) {
                                        return;
                                    }
                                    File file = new File(path);
                                    reportRemoteVideoSize(file.length());
                                }

                                resultsReady = true;
                                // The remote player gets a fresh AvInfo built from the key string,
                                // not the shared playlist.
                                player.playMedia(uri, metaData, new AvInfo(getCurrentUrl()), null, null);
                            } else {
                                // The remote player only accepts content while browsing local
                                // media. Otherwise a toast is shown.
                                ToastDialogs.showCustomToast(getActivity(), "啊呜~，还不支持发送其他设备的内容到远程设备哦~~", 1);
                            }
                            break;

                        default:

                    }
                }

            } else {
                // With no current player, a HideEvent is posted and progress is turned off.
                EventBus.getDefault().post(new EventMessage.HideEvent());
                progressEnabled = false;
            }

        }

    }

    @Override
    public void playItem(int position) {
        int dataCount = avDescriptionList.size();
        int relativePosition = position - mediaList.getFolders().size();//position relative to the list
        if (relativePosition >= 0 && relativePosition < dataCount) {
            PlayerLauncher launcher = PlayerManager.getInstance().getListener();
            avInfo.setPosition(relativePosition);
            // The local flag follows browsing mode, and the key string chooses playMusic or
            // playVideo.
            avInfo.setIsLocal(isBrowsing);
            if (getCurrentUrl().equals("audio-item-")) {
                launcher.playMusic(avInfo, "Local");
            } else {
                launcher.playVideo(avInfo, "Local");
            }
        }
    }

    //打点
    private void reportRemoteAudioSize(long length) {
        HashMap<String, String> map = new HashMap<>();
        // The size is sent already formatted as text, not as a number.
        map.put("remote_audio_size", FormatUtils.formatFileSize(length));
        MobclickAgent.onEvent(activity.getApplicationContext(), "remote_image_size", map);
    }

    private void reportRemoteVideoSize(long length) {
        HashMap<String, String> map = new HashMap<>();
        map.put("remote_video_size", FormatUtils.formatFileSize(length));
        MobclickAgent.onEvent(activity.getApplicationContext(), "remote_image_size", map);
    }

    public abstract void applyBackground(TextView title);

    public abstract String resolveLocalPath(String resourceValue);

    @Override
    public abstract Container getContainer();

    public abstract PlaceholderThumbLoader setupEmpty();

    /**
     * Compared against the literal "audio-item-" to choose the audio behavior in placeholders,
     * size reporting and playback.
     */
    @Override
    public abstract String getCurrentUrl();

}
