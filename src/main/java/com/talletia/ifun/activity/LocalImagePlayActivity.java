/*
 * Shows a swipeable full-screen gallery of images and lets the user save, share or push the
 * current image to a playback device. The image list, metadata, start position and whether the
 * images are local all arrive in a sticky ImageDescriptionInfo event handled by handleMessage. The
 * pager adapter, saveImage, shareImage and pushToDevice all read those shared fields at
 * currentPosition. Pages reuse a small ring of ImageDetailView objects. A push goes through the
 * player from PlayerManager, either DLNA or remote. A successful push is recorded as push history.
 */
package com.talletia.ifun.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.umeng.socialize.media.UMImage;
import com.talletia.Player.MyMediaPlayer;
import com.talletia.Player.NoOpTransferCallback;
import com.talletia.Player.PushParams;
import com.talletia.Player.RemoteMediaPlayer;
import com.talletia.device.IntCache;
import com.talletia.device.PlayerManager;
import com.talletia.http.image.ImageUrlBuilder;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.R;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.utils.CommonUtils;
import com.talletia.ifun.base.utils.FileUtil;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.ifun.data.local.sqlite.beans.PushHistoryBean;
import com.talletia.ifun.image.ImageLoaderUtils;
import com.talletia.ifun.im.ToastDialogs;
import com.talletia.ifun.manager.StringMapCache;
import com.talletia.ifun.manager.UserManager;
import com.talletia.ifun.model.PushHistoryModelImpl;
import com.talletia.ifun.view.BottomListDialog;
import com.talletia.ifun.view.ImageDetailView;
import com.talletia.ifun.view.ImageShareDialog;
import com.talletia.ifun.view.LoadingProgressDialog;
import com.talletia.ifun.view.ShareDialog;
import com.talletia.ifun.view.ViewPagerFixed;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.talletia.server.MediaServerManager;
import com.talletia.ifun.base.utils.statistics.StatisticsHelper;
import com.talletia.util.AvInfo;
import com.talletia.util.BitmapCache;
import com.talletia.util.ImageDescriptionInfo;
import com.talletia.util.ImageFileUtil;
import com.talletia.util.MediaScanner;
import com.talletia.util.download.DownloadManager;
import com.talletia.util.download.Downloader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.jupnp.model.action.ActionInvocation;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 本地图片播放界面
 */
public class LocalImagePlayActivity extends MediaTransferActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * Name returned by getPageName for this screen.
     */
    private final String localPlayTitle = "图片本地播放";
    private ImageView backView;
    private ViewPagerFixed viewPager;
    private ImagePagerAdapter pagerAdapter;
    private ArrayList<ImageDetailView> imageViews;
    /**
     * Number of reusable page views; the adapter maps a pager position onto one of them by
     * position % pageCacheSize, so with 4 views position 6 uses view 2.
     */
    private static int pageCacheSize = 4;
    /**
     * Index of the shown image, kept in step with the pager; imageUrls and metaDataList are both
     * read at this index.
     */
    private int currentPosition;
    /**
     * Image addresses after GIF-to-JPG conversion; for local images each entry is a key into the
     * media server's image path map rather than a file path.
     */
    private List<String> imageUrls;
    /**
     * Per-image metadata passed to the player on a push, read at the same index as imageUrls.
     */
    private List<String> metaDataList;
    private DisplayImageOptions displayOptions;
    private static final String saveLabel = "保存";
    private ImageView shareView;
    /**
     * Held weakly so the save dialog is shown again while it still exists and rebuilt once it has
     * been collected.
     */
    private WeakReference<BottomListDialog<BottomListDialog.SimpleItem>> dialogRef;
    private LoadingProgressDialog pd;
    private ShareDialog shareDialog;

    @Override
    protected String getPageName() {
        return localPlayTitle;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_local_image_play;
    }

    /**
     * initData runs before the views are built, and initViews must run before setupViews because
     * setupViews configures the pager found there.
     */
    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        initData();
        initViews();
        setupViews();
    }

    private void initViews() {
        backView = (ImageView) findViewById(R.id.back);
        viewPager = (ViewPagerFixed) findViewById(R.id.viewpager);
        // pushProgressBar and sendButton are fields of the parent class, assigned here from this
        // layout.
        pushProgressBar = (ProgressBar) findViewById(R.id.push_progress);
        sendButton = (ImageView) findViewById(R.id.iv_send);
        shareView = (ImageView) findViewById(R.id.share);
        setListeners();
    }

    private void setListeners() {
        backView.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        shareView.setOnClickListener(this);
    }

    /**
     * The adapter is set before setCurrentItem, so the pager can jump straight to the position
     * taken from the event.
     */
    private void setupViews() {
        refreshSendState();
        initDisplayOptions();
        initImageViews();
        pagerAdapter = new ImagePagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
        viewPager.setOffscreenPageLimit(0);
        viewPager.setCurrentItem(currentPosition);
    }

    /**
     * The memory cache is off and the disk cache is on; saveImage relies on the disk cache to copy
     * an already loaded image instead of downloading it again. RGB_565 stores 2 bytes per pixel
     * instead of 4 for ARGB_8888.
     */
    private void initDisplayOptions() {
        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
    }

    /**
     * Builds min(imageUrls.size(), pageCacheSize) views, or none when no list has arrived; 10
     * images give 4 views and 2 images give 2. A tap on an image closes the screen.
     */
    private void initImageViews() {
        imageViews = new ArrayList<ImageDetailView>();
        int size = 0;
        if (imageUrls != null) {
            size = imageUrls.size();
            if (size > pageCacheSize) {
                size = pageCacheSize;
            }
        }
        for (int i = 0; i < size; i++) {
            ImageDetailView imageDetailView = new ImageDetailView(this);
            imageDetailView.getImageView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            imageDetailView.getImageView().setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Saving is offered only for network images; the long press is consumed only
                    // when the dialog was shown, so for local images it passes on.
                    if (!localSource) {
                        showSaveDialog();
                    }
                    return !localSource;
                }
            });
            imageViews.add(i, imageDetailView);
        }
    }

    /**
     * Reuses the existing dialog if the weak reference still holds it, otherwise builds one with a
     * single save entry.
     */
    private void showSaveDialog() {
        if (dialogRef != null && dialogRef.get() != null) {
            dialogRef.get().show();
            return;
        }
        final BottomListDialog<BottomListDialog.SimpleItem> dialog = new BottomListDialog<>(this);
        dialog.addData(new BottomListDialog.SimpleItem(saveLabel));
        // The click compares the label with saveLabel before saving, and any exception from saving
        // is caught so it cannot escape the click handler.
        dialog.setOnItemClickListener((label, position) -> {
            try {
                if (saveLabel.equals(label)) {
                    saveImage();
                }
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        dialog.show();
        dialogRef = new WeakReference<>(dialog);
    }

    /**
     * Keeps a map from image address to saved file path in StringMapCache, so saving the same
     * image twice only reports that it is already in the album. It first copies the disk-cached
     * file into the camera folder under the cache file's name. If there is no cached file, no
     * target file, or the copy fails, it downloads the image to a new timestamp-named JPG instead.
     */
    private void saveImage() {
        // With no list, imageModel is null and the lookups below receive null.
        String imageModel = imageUrls == null ? null : imageUrls.get(currentPosition);
        String cached = StringMapCache.getInstance().get(imageModel);
        if (cached == null) {
            // The disk cache is keyed by the built OSS address, not by the raw entry, so the
            // lookup uses the same address the loader fetched.
            String actualUrl = ImageLoaderUtils.buildOssUrl(imageModel);
            File diskCache = ImageLoader.getInstance().getDiskCache().get(actualUrl);
            boolean qk = false;
            if (diskCache != null) {
                File cameraFile = ImageFileUtil.getCameraFile(diskCache.getName());
                if (null != cameraFile) {
                    qk = ImageFileUtil.copyFile(diskCache, cameraFile.getAbsolutePath());
                }
                if (qk) {
                    // Scanning the new file makes it appear in the system gallery; the path is
                    // then recorded so later saves short-circuit.
                    new MediaScanner(App.getApplication(), cameraFile).scan();
                    StringMapCache.getInstance().put(imageModel, cameraFile.getAbsolutePath());
                    ToastDialogs.showWhiteToast(this,"保存成功");
                }

            }
            // qk is still false when there was no cached file or the copy did not succeed, so both
            // cases fall through to a download.
            if (!qk) {
                // Not in the disk cache: download the image again
                final File f = ImageFileUtil.getCameraFile(System.currentTimeMillis() + ".jpg");
                final String finalImageModel = imageModel;
                DownloadManager.getInstance().downloadToFile(imageModel, f, new Downloader.DownloadCallback() {
                    @Override
                    public void onProgress(long finished, long total) {
                        // Converts bytes to a percentage, e.g. 512 of 2048 bytes gives 25.
                        int progress = (int) (finished * 100 / total);
                        showProgress(progress);
                    }

                    @Override
                    public void onFinished(boolean success, Throwable error, String result) {
                        // The progress dialog is dismissed whether or not the download succeeded;
                        // only success records the path.
                        if (pd != null && pd.isShowing()) {
                            pd.dismiss();
                        }
                        if (success) {
                            new MediaScanner(App.getApplication(), f).scan();
                            StringMapCache.getInstance().put(finalImageModel, f.getAbsolutePath());
                            ToastDialogs.showWhiteToast(LocalImagePlayActivity.this,"保存成功");
                        } else {
                            ToastDialogs.showWhiteToast(LocalImagePlayActivity.this,"保存失败");
                        }
                    }
                });
            }

        } else {
            ToastDialogs.showWhiteToast(this,"图片已保存到相册");
        }
    }

    private void showProgress(int progress) {
        // One progress dialog is created lazily and updated for every progress callback.
        // onFinished dismisses it, or onDestroy when the screen closes first; progress that
        // arrives after that shows nothing.
        if (isDestroyed()) {
            return;
        }
        if (pd == null) {
            pd = new LoadingProgressDialog(this);
        }
        pd.show(progress, "图片保存中");
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int arg0) {
        // Every later save, share or push acts on this index.
        currentPosition = arg0;
        // currentUri must follow the page before the title is refreshed.
        currentUri = imageUrls == null ? null : imageUrls.get(currentPosition);
        refreshSendState();
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    /**
     * Back closes the screen, share opens the share dialog and the send button pushes the current
     * image.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.share:
                shareImage();
                break;
            case R.id.iv_send:
                pushToDevice();
                break;

            default:
                break;
        }
    }

    /**
     * A local image is shared as the file found through the media server's path map, and a network
     * image is shared by its address.
     */
    private void shareImage() {
        UMImage image;
        if (localSource) {
            String s = MediaServerManager.getInstance().getImagePathMap().get(imageUrls.get(currentPosition));
            image = new UMImage(this, new File(s));
        } else {
            image = new UMImage(this, imageUrls.get(currentPosition));
        }
        // A new dialog each time, since it holds the image shared.
        shareDialog = new ImageShareDialog(this, image);
        shareDialog.show();
    }

    /**
     * Sticky delivery on the main thread means an event posted before this screen subscribed is
     * still received. The existing lists are cleared and refilled instead of replaced.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handleMessage(ImageDescriptionInfo info) {
        if (info == null) {
            return;
        }
        currentPosition = info.getPosition();
        if (imageUrls != null) {
            imageUrls.clear();
        } else {
            imageUrls = new ArrayList<>();
        }
        if (metaDataList != null) {
            metaDataList.clear();
        } else {
            metaDataList = new ArrayList<>();
        }
        // A null URL list leaves imageUrls empty, and getCount then reports no pages.
        List<String> mc = info.getImageUrlList();
        if (mc != null) {
            for (String item : mc) {
                imageUrls.add(ImageUrlBuilder.convertGifToJpg(item));
            }
        }
        metaDataList.addAll(info.getMetaData());
        // currentUri is set for the start position here, and onPageSelected updates it afterwards.
        currentUri = imageUrls == null ? null : imageUrls.get(currentPosition);
        // This flag decides local versus network handling everywhere else: display, long press,
        // share, push and history type.
        localSource = info.isLocal();
    }

    /**
     * Without a selected player it opens device selection instead of pushing. Otherwise it builds
     * a history record, stops the player, then sends by player type. Every path that reports
     * success through a callback ends in onPushResult.
     */
    @Override
    public void pushToDevice() {
        if (imageUrls == null) {
            return;
        }
        String url = imageUrls.get(currentPosition);
        String metaData = metaDataList.get(currentPosition);
        MyMediaPlayer mediaPlayer = PlayerManager.getInstance().getPlayer();
        if (mediaPlayer == null) {
            selectDevice();
            return;
        }
        if(url==null) {
            return;
        }
        // Local images are LOCAL_SOURCE. A network address containing ".aliyuncs.com" is
        // OSS_SOURCE, and any other network address is DMS_SOURCE.
        PushHistoryBean.FromType fromType = localSource ? PushHistoryBean.FromType.LOCAL_SOURCE : PushHistoryBean.FromType.DMS_SOURCE;
        if (!localSource && url.contains(".aliyuncs.com")) {
            fromType = PushHistoryBean.FromType.OSS_SOURCE;
        }
        // buildPushHistory can return null, for example for DMS_SOURCE; the stored param is then
        // null and onPushResult saves nothing.
        PushHistoryBean ph = buildPushHistory(url, fromType, mediaPlayer.getPlayerType(), PushHistoryBean.MediaType.IMAGE, mediaPlayer.getDeviceAddress());
        PushParams pushParams = new PushParams();
        pushParams.putParam("pushInfo", ph);
        StatisticsHelper.onEvent(this, "big_send", null);
        // The running playback is stopped before the new image is sent.
        stopPlayer(mediaPlayer);
        switch (mediaPlayer.getPlayerType()) {
            case "dlna_player":

                if (localSource) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("http://");
                    sb.append(MediaServerManager.getInstance().serverAddress);
                    sb.append("/");
                    sb.append(url);
                    url = sb.toString();
                }
                Logger2.debug("xyz", System.currentTimeMillis()+" send "+ metaData);
                // The callback only adds history saving on success; other outcomes keep
                // NoOpTransferCallback's behaviour.
                mediaPlayer.playMedia(url, metaData, new AvInfo("image-item-"), pushParams, new NoOpTransferCallback() {
                    @Override
                    public void onSuccess(PushParams pushParams, ActionInvocation invocation, String serverUrl) {
                        super.onSuccess(pushParams, invocation, serverUrl);
                        onPushResult(pushParams, invocation, serverUrl);
                    }
                });
                break;
            case "remote_player":

                // A network image is sent to the remote player by its address, and the method
                // returns so the local-file branch is skipped.
                if (!localSource) {
                    ((RemoteMediaPlayer) mediaPlayer).sendMedia(url, new AvInfo("image-item-"), pushParams, new NoOpTransferCallback() {
                        @Override
                        public void onSuccess(PushParams pushParams, ActionInvocation invocation, String serverUrl) {
                            super.onSuccess(pushParams, invocation, serverUrl);
                            onPushResult(pushParams, invocation, serverUrl);
                        }
                    });
                    return;
                }
                // For a local image the file path is looked up; if none is found nothing is sent.
                String uri = MediaServerManager.getInstance().getImagePathMap().get(url);
                if (uri != null) {
                    // A non-empty StringMapCache value for that path is sent in place of the local
                    // key, with no callback and so no history record.
                    String cached = StringMapCache.getInstance().get(uri);
                    if (!TextUtils.isEmpty(cached)) {
                        ((RemoteMediaPlayer) mediaPlayer).sendMedia(cached, new AvInfo("image-item-"), pushParams, null);
                        // Marks this image as 100 in IntCache and posts a DeviceInfoEvent, so
                        // listeners see the push as complete.
                        IntCache.getInstance().put(url, 100);
                        EventBus.getDefault().post(new EventMessage.DeviceInfoEvent(100, url, mediaPlayer.getDeviceAddress()));
                        return;
                    } else {
                        // Skip while an upload of this file is still in progress
                        int progress = IntCache.getInstance().get(url);
                        // A stored value from 0 to 99 returns without sending. Any other value,
                        // such as 100 or a negative one, resets the entry to 0 and starts the push
                        // below.
                        if (progress >= 0 && progress < 100) {
                            return;
                        } else {
                            // Setting 0 before playMedia means a second tap during the same
                            // transfer hits the early return above.
                            IntCache.getInstance().put(url, 0);
                        }
                    }
                    mediaPlayer.playMedia(url, metaData, new AvInfo("image-item-"), pushParams, new NoOpTransferCallback() {
                        @Override
                        public void onSuccess(PushParams pushParams, ActionInvocation invocation, String serverUrl) {
                            super.onSuccess(pushParams, invocation, serverUrl);
                            onPushResult(pushParams, invocation, serverUrl);
                        }
                    });
                }
                break;

            default:
                break;
        }

    }


    /**
     * A non-empty server URL replaces the thumbnail path on the record before it is saved; without
     * a "pushInfo" param nothing is saved.
     */
    private void onPushResult(PushParams pushParams, ActionInvocation invocation, String serverUrl) {
        if (pushParams != null && pushParams.getParam("pushInfo") != null) {
            PushHistoryBean pushHistoryBean = (PushHistoryBean) pushParams.getParam("pushInfo");
            if (!TextUtils.isEmpty(serverUrl)) {
                pushHistoryBean.setThumbnailPath(serverUrl);
            }
            new PushHistoryModelImpl().saveHistory(pushHistoryBean);
        }

    }

    /**
     * Returns null for DMS_SOURCE, for a local image whose path is missing, whose file does not
     * exist or whose name is empty, and when any exception is thrown. A local record carries the
     * file path and size and an empty remote URL. An OSS record carries the remote URL and size 0.
     */
    private PushHistoryBean buildPushHistory(String url, PushHistoryBean.FromType fromType, String playerType, PushHistoryBean.MediaType mediaType, String deviceId) {
        PushHistoryBean bean = null;
        try {
            String localPath = "";
            String remoteUrl = "";
            long fileSize=0;
            String fileName;
            if (fromType == PushHistoryBean.FromType.LOCAL_SOURCE) {
                localPath = MediaServerManager.getInstance().getImagePathMap().get(url);
                if (TextUtils.isEmpty(localPath)) {
                    return null;
                }
                File file = new File(localPath);
                if (!file.exists()) {
                    return null;
                }
                remoteUrl="";
                fileSize=file.length();
                fileName = FileUtil.getFileNameNoSuffix(localPath);
                if (TextUtils.isEmpty(fileName)) {
                    return null;
                }
            } else if (fromType == PushHistoryBean.FromType.DMS_SOURCE) {
                return null;
            } else {
                remoteUrl = url;
                fileName = FileUtil.getFileNameNoSuffix(remoteUrl);
                if (TextUtils.isEmpty(fileName)) {
                    return null;
                }
            }

            bean = new PushHistoryBean();
            String userId = UserManager.getInstance().getUser().uid;
            // A null user id is stored as an empty string.
            userId = userId == null ? "" : userId;
            bean.setUserId(userId);
            bean.setFileName(fileName);
            bean.setFilePath(localPath);
            bean.setThumbnailPath(remoteUrl);
            bean.setFileSize(fileSize);
            bean.setPushTime(System.currentTimeMillis());
            bean.setMediaType(mediaType);
            bean.setFromType(fromType);
            // Only "dlna_player" maps to LOCAL_DLNA; every other player type is recorded as
            // REMOTE_IM.
            bean.setPushType(playerType.equals("dlna_player")
                    ? PushHistoryBean.PushType.LOCAL_DLNA : PushHistoryBean.PushType.REMOTE_IM);
            bean.setFromDeviceId("");
            bean.setToDeviceId("");
        } catch (Exception e) {
            e.printStackTrace();
            bean = null;
        }
        return bean;
    }

    /**
     * Drops the view and URL lists, frees the image loader's memory cache and dismisses the share
     * and progress dialogs. Dismissing them here covers a download or share still open when the
     * screen closes.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        imageViews.clear();
        viewPager = null;
        imageViews = null;
        if (imageUrls != null) {
            imageUrls.clear();
            imageUrls = null;
        }
        if (metaDataList != null) {
            metaDataList.clear();
            metaDataList = null;
        }
        ImageLoader.getInstance().clearMemoryCache();
        CommonUtils.dismissDialog(shareDialog);
        CommonUtils.dismissDialog(pd);
    }

    /**
     * Pager views come from the fixed imageViews ring, not from new instances per page; a position
     * uses imageViews[position % pageCacheSize].
     */
    private class ImagePagerAdapter extends PagerAdapter {
        @Override
        public void destroyItem(View container, int position, Object object) {
            // The image's bitmap is recycled before the view leaves the container, since the same
            // view will be reused for another position.
            int index = position % pageCacheSize;
            ImageDetailView iv = imageViews.get(index);
            if (iv != null) {
                iv.getImageView().recycle();
            }
            ((ViewGroup) container).removeView(iv);
        }

        /**
         * Fills the ring view for this position from the local file path or the network address.
         * An OutOfMemoryError clears both bitmap caches, shows a toast and displays the failure
         * image instead. The view itself is returned as the page key, which is what
         * isViewFromObject compares.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            int index = position % pageCacheSize;
            ImageDetailView imageDetailView = imageViews.get(index);
            String url = imageUrls == null ? null : imageUrls.get(position);
            if (localSource) {
                // Local images are shown from the file path found through the media server's path
                // map.
                String localPath = MediaServerManager.getInstance().getImagePathMap().get(url);
                try {
                    imageDetailView.displayLocalImage(localPath);
                } catch (OutOfMemoryError error) {
                    ImageLoader.getInstance().clearMemoryCache();
                    BitmapCache.getInstance().clearCache();
                    ToastDialogs.showWhiteToast(LocalImagePlayActivity.this, "哇哦~内存不够了哦~~");
                    imageDetailView.getImageView().setImage(ImageSource.resource(R.drawable.faild_photo));
                }
            } else {
                try {
                    // Network images load with displayOptions, so they go through the disk cache
                    // that saveImage reads.
                    imageDetailView.displayNetImage(url, displayOptions);
                } catch (OutOfMemoryError error) {
                    ImageLoader.getInstance().clearMemoryCache();
                    BitmapCache.getInstance().clearCache();
                    ToastDialogs.showWhiteToast(LocalImagePlayActivity.this, "哇哦~内存不够了哦~~");
                    imageDetailView.getImageView().setImage(ImageSource.resource(R.drawable.faild_photo));
                }
            }
            ((ViewGroup) container).addView(imageDetailView);
            return imageDetailView;
        }

        @Override
        public int getCount() {
            // Zero pages until handleMessage has supplied a list.
            return imageUrls == null ? 0 : imageUrls.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Matches because instantiateItem returns the page view itself as its key.
            return arg0 == arg1;
        }
    }
}
