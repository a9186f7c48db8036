/*
 * Lists image folders and images taken from a media server and sends a chosen image to the current
 * player. The isBrowsing flag picks the source: when set, URIs are mapped to local files and URLs
 * are built from the media server address. Event-bus handlers feed the inherited list state:
 * server notices apply pendingList, container events update folder rows, and network events load a
 * path. showFolders rebuilds the parallel imageUrls and imageMetaData lists from the media items.
 * updatePlayingPosition and playItem index those lists by adapter position minus the folder count,
 * so showFolders has to run after the list changes and before either call.
 */
package com.talletia.ifun.fragment;

import android.util.SparseArray;
import android.view.View;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.umeng.analytics.MobclickAgent;
import com.talletia.Player.MyMediaPlayer;
import com.talletia.Player.PlayerLauncher;
import com.talletia.device.PlayerManager;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.R;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.utils.FormatUtils;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.ifun.im.ToastDialogs;
import com.talletia.imagepicker.ImageLoader2;
import com.talletia.imagepicker.ImageSizes;
import com.talletia.server.MediaServerManager;
import com.talletia.util.AvInfo;
import com.talletia.util.CommonUtils;
import com.talletia.util.DidlUtil;
import com.talletia.util.ImageDescriptionInfo;
import com.talletia.util.MediaListItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jupnp.support.model.container.Container;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@Deprecated
public class DlnaImageFragment extends MediaListFragment {


    /**
     * Image URLs of the media items in list order, rebuilt by showFolders; entry i pairs with
     * imageMetaData entry i and with adapter position i plus the folder count.
     */
    private List<String> imageUrls;
    private List<String> imageMetaData;
    /**
     * Maps a resource URI to a local file path; assigned only when showFolders finds media items,
     * and read by resolveLocalPath.
     */
    private Map<String, String> localPathMap;
    /**
     * Built by showFolders from the media items; playItem sets its position and local flag before
     * passing it on.
     */
    private ImageDescriptionInfo imageDescription;

    /**
     * On failure the pending list is always applied, after its file names are updated when the
     * message is "3". On success at navigation level 1 it is applied only if isListChanged reports
     * a difference, and new items are notified at every level.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.ServerNoticeEvent noticeEvent) {
        pendingList = noticeEvent.getServer();

        if (!noticeEvent.success) {
            if (noticeEvent.getMessage().equals("3")) {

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

    /**
     * Acts only while browsing. With folders shown, the first folder whose container title equals
     * the event title gets the event id as its first child path and one more child, and only that
     * row is redrawn. Without folders the whole list is rebuilt from the event container.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.ContainerRemoveEvent containerEvent) {
        if (isBrowsing) {

            if (hasFolders) {
                MediaListItem targetItem;
                for (MediaListItem listItem : mediaList.getItems()) {
                    if (listItem.getContainer().getTitle().equals(containerEvent.title)) {
                        targetItem = listItem;
                        int position = mediaList.getItems().indexOf(targetItem);
                        targetItem.setFirstChildPath(containerEvent.id);
                        targetItem.setChildCount(targetItem.getChildCount() + 1);
                        adapter.notifyItemChanged(position);
                        break;
                    }
                }
            } else {

                // showFolders runs before the redraw so the parallel image lists match the rebuilt
                // items.
                mediaList = buildItemList(containerEvent.container);
                showFolders();
                postShowEvent();
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Always turns browsing off. A null item empties the list and shows the no-media view, leaving
     * path as "". Offline with an item, the path is stored in pathHistory at the current level and
     * loaded with false. Online, the path is loaded with true even when it is "".
     */
    @Subscribe
    public void handleMessage(EventMessage.NetworkEvent serverEvent) {
        isBrowsing = false;
        MediaListItem targetItem = serverEvent.item;
        String path = "";
        if (targetItem == null) {
            mediaList.clear();
            adapter.notifyDataSetChanged();
            hideLoadingIndicator();
            noMediaView.setVisibility(View.VISIBLE);
        } else {
            path = targetItem.getId();
        }
        // Created on first use so the put below always has a map.
        if (pathHistory == null) {
            pathHistory = new SparseArray<>();
        }
        if (!serverEvent.online) {
            if (targetItem != null) {
                pathHistory.put(navigationLevel, path);
                loadPath(path, false);
            }
        } else {
            loadPath(path, true);
        }
    }

    @Subscribe
    public void handleMessage(EventMessage.ResumeEvent event) {

        navigateBack();
    }

    /**
     * Moves the first folder whose text contains "camera", in any letter case, to the front of the
     * folder list. The break right after the move is required: going on iterating a list changed
     * under its iterator would throw ConcurrentModificationException.
     */
    @Override
    public void showContent() {
        for (MediaListItem item : mediaList.getFolders()) {
            if (item.getIsContainer() && item.toString().toLowerCase().contains("camera")) {
                mediaList.getFolders().remove(item);
                mediaList.getFolders().add(0, item);

                break;
            }
        }
    }

    @Override
    public void showUnsentNames(String names) {
        ToastDialogs.showErrorToast(activity, "图片新增文件夹：" + names, Toast.LENGTH_LONG);
    }

    /**
     * 取到一个容器
     */
    @Override
    public Container getContainer() {
        return DidlUtil.getContainer(0);
    }

    /**
     * Each call clears or creates both lists, so entries from the previous folder never remain.
     * With no media items both stay empty, and updatePlayingPosition and playItem then return at
     * their range check.
     */
    @Override
    public void showFolders() {
        if (imageUrls != null) {
            imageUrls.clear();
        } else {
            imageUrls = new ArrayList<>();
        }
        if (imageMetaData != null) {
            imageMetaData.clear();
        } else {
            imageMetaData = new ArrayList<>();
        }
        if (!mediaList.getMediaItems().isEmpty()) {
            imageDescription = DidlUtil.buildImageDescriptionInfo(mediaList.getMediaItems());
            imageUrls.addAll(imageDescription.getImageUrlList());
            imageMetaData.addAll(imageDescription.getMetaData());
            localPathMap = MediaServerManager.getInstance().getImagePathMap();
        }
    }

    /**
     * If the map holds the URI, the stored path comes back wrapped in the image loader's file
     * scheme. Any URI not in the map is returned unchanged.
     */
    private String resolveLocalPath(String uri) {
        String filePath = localPathMap.get(uri);
        if (filePath != null) {
            return ImageDownloader.Scheme.FILE.wrap(filePath);
        } else {
            return uri;
        }
    }

    /**
     * Image row: container info is hidden and a size of zero or less shows as blank. When
     * browsing, the resource URI is mapped to a local file; otherwise the suffix is appended only
     * when the media server reports ready.
     */
    @Override
    public void onBindItem(MediaItemViewHolder holder, int position) {
        MediaListItem currentItem = mediaList.getItems().get(position);
        long size = currentItem.getSize();
        holder.containerInfo.setVisibility(View.GONE);
        holder.itemInfo.setVisibility(View.VISIBLE);
        holder.itemTitle.setText(currentItem.toString());
        holder.itemSize.setText(size > 0 ? FormatUtils.formatFileSize(size) : "");

        String uri = DidlUtil.getResourceValue(currentItem);
        if (isBrowsing) {
            uri = resolveLocalPath(uri);
        } else {
            if (MediaServerManager.getInstance().ready) {
                uri += "_tuituithumb";
            }
        }

        ImageLoader2.loadWithOptions(holder.pic, uri, R.drawable.ic_dp_placeholder, R.drawable.img_def_loading_image_short, R.drawable.img_def_loading_image_short, ImageSizes.getMiddleSize(), ImageSizes.getMiddleSize());
    }

    /**
     * Folder row: the bitmap is cleared first so a recycled view does not keep the previous image.
     * A child count of -1 shows as blank. The first child path is loaded as a file, and without
     * one an empty URI leaves the placeholder.
     */
    @Override
    public void bindFileItem(MediaItemViewHolder holder, int position) {
        holder.containerInfo.setVisibility(View.VISIBLE);
        holder.itemInfo.setVisibility(View.GONE);
        currentPosition = -1;
        MediaListItem folder = mediaList.getItems().get(position);
        holder.containerTitle.setText(folder.toString());
        holder.pic.setImageBitmap(null);
        int childCount = folder.getChildCount();
        if (childCount != -1) {
            holder.containerChildCount.setText(String.valueOf(childCount));
        } else {
            holder.containerChildCount.setText("");
        }
        String firstUri = folder.getFirstChildPath();
        if (firstUri != null) {
            ImageLoader2.loadWithOptions(holder.pic, ImageDownloader.Scheme.FILE.wrap(firstUri), R.drawable.ic_dp_placeholder, R.drawable.img_def_loading_image_long, R.drawable.img_def_loading_image_long, ImageSizes.getMiddleSize(), ImageSizes.getMiddleSize());
        } else {
            ImageLoader2.load(holder.pic, "", R.drawable.img_def_loading_image_long);
        }
    }

    /**
     * The top view is hidden on every row; containers go to bindFileItem and all other items go to
     * onBindItem.
     */
    @Override
    public void bindCommonState(MediaItemViewHolder holder, int position) {
        holder.top.setVisibility(View.GONE);
        if (mediaList == null || !mediaList.getItems().get(position).getIsContainer()) {
            onBindItem(holder, position);
        } else {
            bindFileItem(holder, position);
        }
    }

    /**
     * Folders come first in the adapter, so with 3 folders, position 5 maps to image index 2, and
     * anything outside the image range returns. A DLNA player gets the URL with progress off. A
     * remote player needs browsing and a local file, whose size is reported before playing. With
     * no player, progress is turned off and a HideEvent is posted.
     */
    @Override
    public void updatePlayingPosition(int originPosition) {
        int imagesSize = imageUrls.size();
        int position = originPosition - mediaList.getFolders().size();
        if (position < 0 || position >= imagesSize) {
            return;
        }

        String currentUrl = imageUrls.get(position);
        String currentMetadata = imageMetaData.get(position);
        MyMediaPlayer player = PlayerManager.getInstance().getPlayer();
        if (player != null) {
            if (currentUrl == null) {
                return;
            }
            CommonUtils.showMessage(activity, "small_send");
            switch (player.getPlayerType()) {
                case "dlna_player":
                    String url = currentUrl;
                    if (isBrowsing) {
                        // While browsing, the stored URL is relative, so it is prefixed with http,
                        // the media server address and a slash.
                        url = "http://" + MediaServerManager.getInstance().serverAddress + "/" + currentUrl;
                    }
                    Logger2.debug("ImageSend", System.currentTimeMillis() + " send " + currentMetadata);
                    player.playMedia(url, currentMetadata, new AvInfo("image-item-"), null, null);
                    progressEnabled = false;
                    break;
                case "remote_player":
                    progressEnabled = true;
                    if (!isBrowsing) {
                        ToastDialogs.showCustomToast(getActivity(), "啊呜~，还不支持发送其他设备的内容到远程哦~~", Toast.LENGTH_LONG);
                        return;
                    }
                    // If the URL has no local path, nothing is sent and resultsReady stays as it
                    // was; control then falls into default, which only breaks.
                    String path = MediaServerManager.getInstance().getImagePathMap().get(currentUrl);
                    if (path != null) {
                        long fileSize = new File(path).length();
                        reportRemoteImageSize(fileSize);
                        player.playMedia(currentUrl, currentMetadata, new AvInfo("image-item-"), null, null);
                        resultsReady = true;
                    }
                default:
                    break;
            }
        } else {
            progressEnabled = false;
            EventBus.getDefault().post(new EventMessage.HideEvent());
        }
    }

    /**
     * Uses the same folder-offset index check as updatePlayingPosition, then hands the whole
     * description to the launcher with the chosen index and the current browsing flag.
     */
    @Override
    public void playItem(int originPosition) {
        int imagesSize = imageUrls.size();
        int modifiedPos = originPosition - mediaList.getFolders().size();
        if (modifiedPos < 0 || modifiedPos >= imagesSize) {
            return;
        }
        PlayerLauncher listener = PlayerManager.getInstance().getListener();
        imageDescription.setPosition(modifiedPos);
        imageDescription.setIsLocal(isBrowsing);
        listener.showImage(imageDescription, "Dms");
    }


    @Override
    public String getCurrentUrl() {
        // A fixed string equal to the prefix given to AvInfo when sending an image.
        return "image-item-";
    }


    /**
     * Sends the formatted file size as a single parameter of the analytics event.
     */
    private void reportRemoteImageSize(long fileSize) {
        HashMap<String, String> params = new HashMap<>();
        params.put("remote_image_size", FormatUtils.formatFileSize(fileSize));
        MobclickAgent.onEvent(App.getApplication(), "remote_image_size", params);
    }

}
