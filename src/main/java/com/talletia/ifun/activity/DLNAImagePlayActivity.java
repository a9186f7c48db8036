/*
 * Shows images pushed to the device one at a time, queuing each request and pacing them from a
 * background thread. Each incoming intent's SenderInfo goes into the ImagePlayManager queue; a
 * HandlerThread loop takes entries, hands each to the main-thread uiHandler after 500 ms, then
 * blocks on loadCondition until the image load succeeds, fails or the activity stops, and then
 * holds for 3 s more. On the main thread, loadSenderImage reads a device name from the sender's
 * XML metadata, shows load progress and wakes the worker through onLoadFinished. Zoom, rotate, pan
 * and save come from buttons, a long-press menu and remote keys.
 */
package com.talletia.ifun.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldevia.pocketbox.upnp.PlaylistManagerService;
import com.beldevia.pocketbox.upnp.statemachine.ImagePlayManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.R;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.utils.IoUtils;
import com.talletia.ifun.im.ToastDialogs;
import com.talletia.ifun.image.ImageLoadCallback;
import com.talletia.ifun.image.ImageLoaderUtils;
import com.talletia.ifun.view.BottomListDialog;
import com.talletia.ifun.view.LoadingProgressDialog;
import com.talletia.ifun.view.WaveLoadingView;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.talletia.ifun.view.subscaleview.SubsamplingScaleImageView;
import com.talletia.ifun.manager.StringMapCache;
import com.talletia.util.CommonUtils;
import com.talletia.util.DeviceInfo;
import com.talletia.util.ImageFileUtil;
import com.talletia.util.MediaScanner;
import com.talletia.util.download.Downloader.DownloadCallback;
import com.talletia.util.download.DownloadManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DLNAImagePlayActivity extends BaseDanmuActivity {
    /**
     * Bound to handlerThread's looper; a MESSAGE_PLAY message on it starts the drain loop set up
     * in initHandlerThread.
     */
    private Handler workHandler;
    private HandlerThread handlerThread;
    /**
     * Queue of pending SenderInfo entries: enqueueSender fills it, the worker loop reads it, and
     * deleteFromPlayQueue prunes it by IP address.
     */
    private ImagePlayManager playManager;
    private static final int MESSAGE_PLAY = 0;
    /**
     * Disk caching lets saveImage copy the shown image straight from the loader's disk cache and
     * lets isImageCached skip the progress view.
     */
    private DisplayImageOptions displayOptions;
    private SubsamplingScaleImageView imageView;
    /**
     * Set by zooming in, or by zooming out while still zoomed. It gates D-pad panning and makes
     * the first Back press only clear it. Each new image resets it.
     */
    private boolean zoomActive = false;
    private TextView backHint;
    private ImageView plusButton, downloadButton;
    private LinearLayout pushUserLayout;
    private TextView pushUserName;
    private LinearLayout failedLayout;
    private ImageView failedImage;
    private TextView failedText;
    /**
     * Holds the last toolbar button pressed. A button's hint shows only when the previous press
     * was a different button, so repeated presses of one button stay quiet. Starting from "" makes
     * the first press of any button show its hint.
     */
    private String lastAction = "";
    /**
     * Image currently shown, set in loadSenderImage. Before any image loads, saveImage falls back
     * to an empty URI.
     */
    private ImagePlayManager.SenderInfo senderInfo;
    /**
     * Weak so the cached menu dialog can be collected. showMenu rebuilds it when the reference has
     * been cleared.
     */
    private WeakReference<BottomListDialog<BottomListDialog.SimpleItem>> menuDialogRef;
    private static final String SAVE_LABEL = "保存";
    private LoadingProgressDialog progressDialog;
    //wave progressview
    private WaveLoadingView progressView;
    /**
     * True from the loader's onStart until onLoadFinished. While it holds, handleIntent does not
     * post MESSAGE_PLAY, because the running worker loop will reach the newly queued entry.
     */
    private boolean isLoading = false;
    private LinearLayout menuList;
    private ImageView menuButton;

    /**
     * Built with the no-argument constructor while the activity is constructed, so it runs on the
     * main thread. The worker passes each SenderInfo under the "senderInfo" bundle key. If that
     * value is absent, loadSenderImage throws NullPointerException, which is caught and printed
     * here.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                ImagePlayManager.SenderInfo _senderInfo = (ImagePlayManager.SenderInfo) msg.getData().getSerializable("senderInfo");
                loadSenderImage(_senderInfo);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Pairs with the worker's await. waitAndShow holds the lock from before it posts to uiHandler
     * until await releases it, so a signal from onLoadFinished cannot run before the worker is
     * waiting.
     */
    ReentrantLock lock = new ReentrantLock();
    Condition loadCondition = lock.newCondition();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            // Keeps the display on while images are shown.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        setContentView(R.layout.show_image);
        initLayout();
        startRandomDanmaku();
        EventBus.getDefault().register(this);
        initHandlerThread();
        // Runs last because it posts to workHandler, which initHandlerThread creates, and the load
        // it triggers uses the views bound above.
        handleIntent( getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports page start and resume to the analytics SDK; onPause ends both.
        MobclickAgent.onPageStart(getClass().getSimpleName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getSimpleName());
        MobclickAgent.onPause(this);
    }

    private void initLayout(){
        // Created before handleIntent enqueues anything. enqueueSender and isQueueEmpty treat a
        // null manager as an empty queue.
        playManager = new ImagePlayManager();
        displayOptions = new DisplayImageOptions.Builder().cacheOnDisk(true).build();
    }

    /**
     * Binds the views that later methods use and wires the actions: a tap closes the activity, a
     * long press opens the save menu, and the toolbar buttons rotate, zoom or copy the image.
     */
    private void startRandomDanmaku(){

        imageView = (SubsamplingScaleImageView) findViewById(R.id.ss_show_image);

        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showMenu();
                return true;
            }
        });

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishIfNotFinishing();
            }
        });
        imageView.setOrientation(-1);

        //初始化百分控件
        progressView = (WaveLoadingView) findViewById(R.id.waveProgressbar);
        plusButton = (ImageView) findViewById(R.id.plus);
        downloadButton = (ImageView) findViewById(R.id.download);

        ImageView rotateButton = (ImageView) findViewById(R.id.rotate);
        ImageView minusButton = (ImageView) findViewById(R.id.minus);
        backHint = (TextView) findViewById(R.id.back_hint);
        menuButton = (ImageView) findViewById(R.id.menu);
        menuList = (LinearLayout) findViewById(R.id.menu_list);

        ProgressBar loadingProgress = (ProgressBar) findViewById(R.id.loading);
        // The plain spinner stays hidden; the wave view shows load progress instead.
        loadingProgress.setVisibility(View.GONE);

        pushUserLayout = (LinearLayout) findViewById(R.id.ll_push_user);
        pushUserName = (TextView) findViewById(R.id.tv_push_user_name);
        TextView pushUserShowType = (TextView) findViewById(R.id.tv_push_user_show_type);
        pushUserShowType.setText("的图片");
        failedLayout = (LinearLayout) findViewById(R.id.ll_faild_picture);
        failedImage = (ImageView) findViewById(R.id.iv_faild_picture);
        failedImage.setImageResource(R.drawable.img_faild_photo);
        failedText = (TextView) findViewById(R.id.tv_faild_text);
        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotateImage();
                // The "tv_rotate" hint shows only when the previous action was not a rotate.
                if(!lastAction.equals("rotate")){
                    CommonUtils.showMessage(DLNAImagePlayActivity.this, "tv_rotate");
                }
                lastAction = "rotate";
            }
        });

        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomIn();

                if(!lastAction.equals("plus")){
                    CommonUtils.showMessage(DLNAImagePlayActivity.this, "tv_plus");
                }
                lastAction = "plus";
            }
        });

        minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomOut();

                if(!lastAction.equals("minus")){
                    CommonUtils.showMessage(DLNAImagePlayActivity.this, "tv_minus");
                }
                lastAction = "minus";
            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the image loader's cached file for the URI in PlaylistManagerService.mUri
                // to the U disk.
                CommonUtils.copyToUDisk(ImageLoaderUtils.getCachedImagePath( PlaylistManagerService.mUri, null ));
                if(!lastAction.equals("download")){
                    CommonUtils.showMessage(DLNAImagePlayActivity.this, "tv_save");
                }
                lastAction = "download";
            }
        });

    }

    /**
     * Reshows the dialog while the weak reference still holds it. Otherwise it builds a one-item
     * dialog whose "保存" entry calls saveImage.
     */
    private void showMenu() {
        if (menuDialogRef != null && menuDialogRef.get() != null) {
            BottomListDialog dialog = menuDialogRef.get();
            dialog.show();
        } else {
            final BottomListDialog dialog = new BottomListDialog(this);
            dialog.addData(new BottomListDialog.SimpleItem(SAVE_LABEL));
            dialog.setOnItemClickListener(new BottomListDialog.ItemClickListener() {
                @Override
                public void onItemClick(String content, int position) {
                    try {
                        // Items are matched by their label text, so this check must use the same
                        // constant the item was added with.
                        if (SAVE_LABEL.equals(content)) {
                            saveImage();
                        }
                        // Dismissed after any item click. An exception from saveImage is printed
                        // and skips the dismiss.
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            dialog.show();

            menuDialogRef = new WeakReference<BottomListDialog<BottomListDialog.SimpleItem>>(dialog);
        }
    }

    private void saveImage() {

        // StringMapCache maps an image URI to the gallery path it was saved to. A hit means the
        // image was saved before, and only the "already saved" toast is shown.
        String uri = senderInfo == null ? "" : senderInfo.getUri();
        //如果保存过，提示图片已保存到相册
        if (StringMapCache.getInstance().get(uri) == null) {
            // First tries the image loader's disk cache, which works without a network request
            // when the shown image is still cached.
            File cacheFile = ImageLoader.getInstance().getDiskCache().get(uri);
            boolean saved = false;
            //一、先尝试复制
            if (cacheFile != null) {
                //复制到指定路径
                File target = ImageFileUtil.getCameraFile(cacheFile.getName());
                if (target != null) {
                    saved = ImageFileUtil.copyFile(cacheFile, target.getAbsolutePath());
                }
                // A successful copy is media-scanned so it appears in the gallery, and its path is
                // recorded so a second save only reports it as saved.
                if (saved) {
                    MediaScanner mediaScanner = new MediaScanner(App.getApplication(), target);
                    mediaScanner.scan();
                    StringMapCache.getInstance().put(uri, target.getAbsolutePath());
                    ToastDialogs.showWhiteToast(DLNAImagePlayActivity.this, "保存成功");
                }
            }

            // Falls back to downloading when the image was not in the cache or the copy failed.
            if (!saved) {
                //二、未保存则下载
                final File target = ImageFileUtil.getCameraFile(System.currentTimeMillis() + ".jpg");

                final String savedUri = uri;
                DownloadManager.getInstance().downloadToFile(uri, target, new DownloadCallback() {
                    @Override
                    public void onProgress(long current, long total) {
                        // Multiplying before dividing keeps integer precision: 512 of 2048 bytes
                        // gives 51200 / 2048 = 25. Dividing first would give 0.
                        int progress = (int) ((current * 100) / total);
                        showSaveProgress(progress);
                    }

                    @Override
                    public void onFinished(boolean success, Throwable throwable, String body) {
                        // The progress dialog is closed on either outcome before the result toast.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if (success) {
                            MediaScanner mediaScanner = new MediaScanner(App.getApplication(), target);
                            mediaScanner.scan();
                            StringMapCache.getInstance().put(savedUri, target.getAbsolutePath());
                            ToastDialogs.showWhiteToast(DLNAImagePlayActivity.this, "保存成功");
                        } else {
                            ToastDialogs.showWhiteToast(DLNAImagePlayActivity.this, "保存失败");
                        }
                    }
                });
            }
        } else {
            ToastDialogs.showWhiteToast(DLNAImagePlayActivity.this, "图片已保存到相册");
        }
    }

    /**
     * Created lazily on the first progress report and reused for later saves.
     */
    private void showSaveProgress(int progress) {
        if (progressDialog == null) {
            progressDialog = new LoadingProgressDialog(DLNAImagePlayActivity.this);
        }
        progressDialog.show(progress, "图片保存中");
    }

    /**
     * Delivered on the main thread. Any TagEvent whose tag is not "image_dlna" closes this viewer.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.TagEvent event) {
        if (!event.tag.equals("image_dlna")) {
            finish();
        }
    }

    /**
     * Returns the text of the first matching element that has children, or "" when none does. For
     * example, <tuitui:deviceName>Living Room</tuitui:deviceName> yields "Living Room". Elements
     * without children are skipped.
     */
    private static String getElementText(Document doc, String elementName) {
        NodeList nodes = doc.getElementsByTagName(elementName);
        for (int i = 0; i < nodes.getLength(); i++) {
            NodeList childNodes = nodes.item(i).getChildNodes();
            if (childNodes.getLength() != 0)
                return childNodes.item(0).getNodeValue();
        }
        return "";
    }

    /**
     * Runs on the main thread for each dequeued sender. It hides the failure and sender rows, then
     * fills the sender row from metadata when it parses, resets zoom and progress, and starts the
     * load. Every load callback path ends in onLoadFinished, which releases the worker.
     */
    private void loadSenderImage(final ImagePlayManager.SenderInfo _senderInfo){
        failedLayout.setVisibility(View.GONE);
        pushUserLayout.setVisibility(View.GONE);
        String metaData = _senderInfo.getMetaData();
        // Metadata is parsed only when DeviceInfo.isEnabled() is false and the metadata is
        // non-empty; otherwise the sender row stays hidden.
        if (!DeviceInfo.isEnabled() && !TextUtils.isEmpty(metaData)) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // metadata comes from the sender, so document type declarations are refused where supported
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // When the DOCTYPE feature is not supported, entity expansion is turned off
                // instead.
                factory.setExpandEntityReferences(false);
            }
            String data = metaData;
            // Bare ampersands are escaped only when no "&amp;" appears anywhere in the string. For
            // example, "a&b" becomes "a&amp;b", but "a&amp;b&c" is left as is, its parse fails,
            // and the sender row stays hidden.
            if (metaData.contains("&") && !metaData.contains("&amp;")) {
                data = data.replace("&", "&amp;");
            }
            ByteArrayInputStream bis = null;
            try {
                DocumentBuilder builder = factory.newDocumentBuilder();
                // The string is parsed as UTF-8 bytes so that non-ASCII device names keep their
                // characters.
                bis = new ByteArrayInputStream(data.getBytes("UTF-8"));
                Document doc = builder.parse(bis);
                // The factory is not set namespace-aware, so the prefixed tag is matched literally
                // by its qualified name.
                String name = getElementText(doc, "tuitui:deviceName");
                if (name != null && !name.isEmpty()) {
                    name = name.trim();
                }
                // An empty name still shows the row, with nothing after "@".
                pushUserName.setText("正在播放:@" + (name == null ? "" : name));
                pushUserLayout.setVisibility(View.VISIBLE);
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                IoUtils.closeQuietly(bis);
            }
        }
        // Each new image starts unzoomed, so Back and the D-pad return to their normal behaviour.
        zoomActive = false;
        backHint.setVisibility(View.GONE);
        imageView.setOrientation_(-1);
        //显示进度条
        if(ImageLoaderUtils.isImageCached(_senderInfo.getUri())){
            progressView.setVisibility(View.GONE);
        }else {
            progressView.setVisibility(View.VISIBLE);
        }
        progressView.setPercent(0);
        // Stored before the load starts, so saveImage targets this image even while it is still
        // loading.
        senderInfo = _senderInfo;

        ImageLoaderUtils.loadImageWithStats(imageView, _senderInfo.getUri(), null, displayOptions, R.drawable.img_faild_transparent_photo, new ImageLoadCallback() {
            @Override
            public void onStart() {
                // Once loading starts, queue entries from the same IP address are dropped, and the
                // worker moves on to newer pushes from other senders.
                deleteFromPlayQueue(_senderInfo.getIpAddress());
                isLoading = true;
                menuList.setVisibility(View.GONE);
                menuButton.setVisibility(View.GONE);
            }

            @Override
            public void onProgress(String uri, int progress) {
                // Re-shows the wave view if the image was thought to be cached but the loader
                // still reports progress.
                if(progressView.getVisibility() == View.GONE){
                    progressView.setVisibility(View.VISIBLE);
                }
                progressView.setPercent(progress);
            }

            @Override
            public void onSuccess(String url) {
                progressView.setVisibility(View.GONE);
                progressView.setPercent(0);
                // The toolbar appears with focus on the download button only when
                // DeviceInfo.isEnabled() is false, so remote keys can reach it at once.
                if (!DeviceInfo.isEnabled()) {
                    menuList.setVisibility(View.VISIBLE);
                    menuButton.setVisibility(View.GONE);
                    downloadButton.requestFocus();
                }
                onLoadFinished();
            }
            @Override
            public void onFailure(final String error) {
                // Shows the transparent placeholder. The failure row and error text appear only
                // once the view reports the placeholder is ready, so they don't show over the old
                // image.
                imageView.setImage(ImageSource.resource(R.drawable.img_faild_transparent_photo));
                imageView.setOnImageEventListener(new SubsamplingScaleImageView.DefaultOnImageEventListener() {
                    @Override
                    public void onReady() {
                        failedLayout.setVisibility(View.VISIBLE);
                        failedText.setText(error == null ? "" : error);
                    }
                });
                progressView.setVisibility(View.GONE);
                progressView.setPercent(0);
                onLoadFinished();
            }
        });
    }

    /**
     * Clears isLoading and wakes the worker waiting in waitAndShow. The lock must be held to
     * signal the condition.
     */
    private void onLoadFinished() {
        isLoading = false;
        lock.lock();
        try{
            loadCondition.signal();
        }finally {
            lock.unlock();
        }
    }

    private void deleteFromPlayQueue(String ipAddress){
        // Skips the delete when the manager is missing or already empty.
        if(playManager != null && !playManager.isEmpty()){
            playManager.deleteData(ipAddress);
        }
    }

    private void rotateImage(){
        // Steps through 0, 90, 180 and 270. For example, 270 + 90 = 360, and 360 % 360 gives 0.
        int degree = (imageView.getAppliedOrientation() + 90) % 360;
        imageView.setOrientation(degree);
    }

    private void zoomIn(){
        if (imageView != null) {
            // Zooming in always marks zoom as active and shows the Back hint.
            imageView.centerZoomIn();
            zoomActive = true;
            if (backHint.getVisibility() != View.VISIBLE) {
                backHint.setVisibility(View.VISIBLE);
            }
        }
    }

    private void zoomOut(){
        if (imageView != null) {
            imageView.centerZoomOut();
            // Zoom stays marked active only if the view is still zoomed after stepping out.
            if (imageView.isZooming()) {
                zoomActive = true;
                if (backHint.getVisibility() != View.VISIBLE) {
                    backHint.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Remote keys map to viewer actions. Keys that are not consumed here fall through to the
        // superclass.
        switch (keyCode){
            case KeyEvent.KEYCODE_MENU:{
                // When DeviceInfo.isEnabled() is false, MENU swaps between the collapsed menu
                // button and the toolbar, and focuses the download button when the toolbar opens.
                if(!DeviceInfo.isEnabled()){
                    if(menuButton.getVisibility() == View.VISIBLE){
                        menuButton.setVisibility(View.GONE);
                        menuList.setVisibility(View.VISIBLE);
                        downloadButton.requestFocus();
                        downloadButton.requestFocusFromTouch();
                    }else{
                        menuButton.setVisibility(View.VISIBLE);
                        menuList.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case KeyEvent.KEYCODE_VOLUME_UP: {
                zoomIn();
                break;
            }

            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                zoomOut();
                break;
            }

            case KeyEvent.KEYCODE_BACK: {
                // The first Back press while zoomed only clears the zoom flag and hint. The next
                // Back press reaches the superclass.
                if (zoomActive) {
                    zoomActive = false;
                    backHint.setVisibility(View.GONE);
                    return true;
                }
                break;
            }

            case KeyEvent.KEYCODE_DPAD_UP:

                // Panning moves by 20 per key press, and only when the view is zoomed and the zoom
                // flag is set.
                if (imageView.isZooming() && zoomActive) {
                    imageView.simulateMoveEventOnTvY(20f);
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:

                if (imageView.isZooming() && zoomActive) {
                    imageView.simulateMoveEventOnTvY(-20f);
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:

                if (imageView.isZooming() && zoomActive) {
                    imageView.simulateMoveEventOnTvX(20f);
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:

                if (imageView.isZooming() && zoomActive) {
                    imageView.simulateMoveEventOnTvX(-20f);
                    return true;
                }
                break;

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so getIntent returns it, then queues its sender like the first
        // one.
        setIntent(intent);
        handleIntent( intent );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Quitting the looper and interrupting the thread makes a waiting await throw. waitAndShow
        // then restores the interrupt flag, which ends the drain loop.
        handlerThread.getLooper().quit();
        handlerThread.interrupt();
        workHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops all image loading. If a load was in flight, the worker is released as though it
        // had finished, so it does not stay blocked on it.
        ImageLoader.getInstance().stop();
        if (isLoading) {
            onLoadFinished();
        }
    }

    /**
     * The worker drains the queue one entry at a time. Each waitAndShow call blocks until that
     * image's load finishes, then adds a 3 s hold. The loop ends when the queue is empty or the
     * thread is interrupted.
     */
    private void initHandlerThread(){
        handlerThread = new HandlerThread("handler-play-message");
        handlerThread.start();
        workHandler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                while (!isQueueEmpty() && !Thread.currentThread().isInterrupted()){
                    ImagePlayManager.SenderInfo _senderInfo = playManager.getSenderInfo();
                    waitAndShow( _senderInfo );
                }
            }
        };
    }

    /**
     * Intents without a SenderInfo extra are ignored.
     */
    private void handleIntent(Intent intent){
        if( null == intent){
            return;
        }
        ImagePlayManager.SenderInfo senderInfo = (ImagePlayManager.SenderInfo)intent.getSerializableExtra( "senderInfo" );
        if (null == senderInfo){
            return;
        }
        enqueueSender(senderInfo);

        if(!isLoading){
            // Clears any pending play message first, so at most one drain request is waiting at a
            // time.
            workHandler.removeMessages(MESSAGE_PLAY);
            workHandler.sendEmptyMessage(MESSAGE_PLAY);
        }
    }

    private void enqueueSender(final ImagePlayManager.SenderInfo senderInfo){
        if(senderInfo == null || playManager == null){
            return;
        }
        playManager.putData(senderInfo);
    }

    private boolean isQueueEmpty(){
        // A missing manager counts as an empty queue, so the drain loop exits.
        return playManager != null ? playManager.isEmpty() : true;
    }

    /**
     * Runs on the worker thread. The sender is handed to the main thread inside the lock, and the
     * worker then waits for the load to finish.
     */
    private void waitAndShow(ImagePlayManager.SenderInfo _senderInfo){
        if( null == _senderInfo){
            return;
        }
        lock.lock();
        try{
            Message message = new Message();
            Bundle data = new Bundle();
            data.putSerializable( "senderInfo", _senderInfo);
            message.setData(data);
            // The 500 ms delay gives time before the main thread starts the load.
            uiHandler.sendMessageDelayed(message,500);
            loadCondition.await(); //等待图片加载完成
            // Keeps each image on screen at least 3 s after it finishes loading before the next
            // one is dispatched.
            Thread.sleep(3000);
        }catch (InterruptedException e){
            e.printStackTrace();
            // Restores the interrupt flag so the drain loop's isInterrupted check stops it.
            Thread.currentThread().interrupt();
        }finally {
            lock.unlock();
        }
    }
}
