/*
 * Base TV screen for viewing one image from a chat message. onCreate keeps the screen on, inflates
 * the layout, then runs initViews and initData, which subclasses override to supply the message.
 * showMessageImage handles each image: resolveImagePath resets zoom state, picks a cached local
 * path or else the remote URL, and sets localImageFound, which decides between showing the file
 * directly and loadImageFromUrl; in both cases the message is then marked read. The zoomed flag,
 * shared by the zoom buttons and the key handlers, decides whether D-pad keys pan the picture and
 * whether Back leaves zoom or closes the screen.
 */
package com.talletia.ifun.tv;

import com.talletia.util.CommonUtils;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.mobileim.conversation.YWMessage;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.talletia.ifun.R;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.utils.statistics.StatisticsHelper;
import com.talletia.ifun.bus.event.ReadStatusEvent;
import com.talletia.ifun.im.ImMessages;
import com.talletia.ifun.im.ImMessageHelper;
import com.talletia.ifun.im.ToastDialogs;
import com.talletia.ifun.image.ImageLoadCallback;
import com.talletia.ifun.image.ImageLoaderUtils;
import com.talletia.ifun.view.subscaleview.SubsamplingScaleImageView;
import com.talletia.util.PreferenceStore;

import org.greenrobot.eventbus.EventBus;

/**
 * 浏览图片的基类。
 * @see BrowseImageActivity
 */
public abstract class BaseImageShowActivity extends BaseMediaPlayActivity {

    protected SubsamplingScaleImageView scaleImageView;
    /**
     * 加载进度
     */
    protected ProgressBar loadingBar;

    /**
     * 图片位置信息
     */
    protected TextView positionText;

    /**
     * menu键菜单图标
     **/
    protected ImageView menuIcon;

    /**
     * 菜单列表
     **/
    protected LinearLayout menuList;

    /**
     * 放大按钮
     **/
    protected ImageView zoomInButton;

    /**
     * 下载按钮
     **/
    protected ImageView downloadButton;

    /**
     * 缩放提示
     **/
    protected TextView backHint;
    /**
     * Local path of the image on screen, set only after it is shown from cache or loaded from the
     * URL, and possibly null before that; downloadImage copies this path or shows a "file does not
     * exist" toast when it is null.
     */
    protected String currentImagePath;

    protected String senderId;

    /**
     * Message being viewed; subclasses set it, and downloadImage copies the file only when it is
     * non-null.
     */
    protected YWMessage message;

    /**
     * Set by the zoom buttons; D-pad keys pan only while it is true, and the first Back press
     * clears it instead of closing the screen. resolveImagePath resets it for every new image.
     */
    protected boolean zoomed = false;
    protected DisplayImageOptions displayOptions;
    /**
     * Name of the last menu button pressed; a button's hint is shown only when a different button
     * was pressed before it, so pressing zoom-in three times shows "tv_plus" once. It starts
     * empty, so the first press of any button shows its hint.
     */
    private String lastAction = "";

    //是否需要反馈
    protected boolean needFeedback = false;
    //本地是否存在图片
    protected boolean localImageFound;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature has to be requested before setContentView inflates the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //使屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.show_image);
        // Views are bound before initData, because subclass initData can call showMessageImage,
        // which uses them.
        initViews();
        initData();
    }

    @Override
    public String resolveMediaPath(String path) {
        return ImageDownloader.Scheme.FILE.wrap(path);
    }


    protected void initViews() {
        scaleImageView = (SubsamplingScaleImageView) findViewById(R.id.ss_show_image);
        scaleImageView.setOrientation(-1);
        loadingBar = (ProgressBar) findViewById(R.id.loading);
        positionText = (TextView) findViewById(R.id.image_position);
        backHint = (TextView) findViewById(R.id.back_hint);
        menuIcon = (ImageView) findViewById(R.id.menu);
        menuList = (LinearLayout) findViewById(R.id.menu_list);
        ImageView rotateButton = (ImageView) findViewById(R.id.rotate);
        zoomInButton = (ImageView) findViewById(R.id.plus);
        downloadButton = (ImageView) findViewById(R.id.download);
        ImageView minusButton = (ImageView) findViewById(R.id.minus);

        // Focus starts on the download button so the remote's OK key acts on it first.
        downloadButton.requestFocus();
        downloadButton.requestFocusFromTouch();

        // Each of the four buttons runs its action and then shows a hint only when the previous
        // button differed, using lastAction.
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadImage();
                if (!lastAction.equals("download")) {
                    CommonUtils.showMessage(BaseImageShowActivity.this, "tv_save");
                }
                lastAction = "download";
            }
        });

        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotateImage();
                if (!lastAction.equals("rotate")) {
                    CommonUtils.showMessage(BaseImageShowActivity.this, "tv_rotate");
                }
                lastAction = "rotate";
            }
        });

        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomIn();
                if (!lastAction.equals("plus")) {
                    CommonUtils.showMessage(BaseImageShowActivity.this, "tv_plus");
                }
                lastAction = "plus";
            }
        });

        minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomOut();
                if (!lastAction.equals("minus")) {
                    CommonUtils.showMessage(BaseImageShowActivity.this, "tv_minus");
                }
                lastAction = "minus";
            }
        });

    }


    protected void initData() {
        // Options used by loadImageFromUrl; remote images are cached on disk and in memory.
        displayOptions = new DisplayImageOptions.Builder().cacheOnDisk(true).cacheInMemory(true).build();
        Intent intent = getIntent();
        if (intent != null) {
            // Missing extra or missing intent leaves needFeedback false.
            needFeedback = intent.getBooleanExtra("needfeedback", false);
        }

    }

    //显示图片信息和图片
    protected void showMessageImage(final YWMessage message, String from) {
        scaleImageView.setOrientation_(-1);
        // The loading bar is shown first; each branch below, or the load callback, hides it again.
        loadingBar.setVisibility(View.VISIBLE);
        String imgPath = resolveImagePath(message);
        //没有本地文件使用Url加载
        if (!localImageFound) {
            // Remote branch: the menu list stays hidden until the loader's onSuccess shows it.
            loadImageFromUrl(imgPath, message);
        } else {
            // Local branch: the file is already present, so the menu is shown at once and the path
            // becomes available for download.
            currentImagePath = imgPath;
            loadingBar.setVisibility(View.GONE);
            menuList.setVisibility(View.VISIBLE);
            menuIcon.setVisibility(View.GONE);
            ImageLoaderUtils.loadImageWithPlaceholder(scaleImageView, currentImagePath, R.drawable.add_pic, R.drawable.faild_photo);
        }
        // The message is marked read immediately, even while a remote load is still running.
        markReadAndNotify(message, from);
    }

    protected void markReadAndNotify(YWMessage message, String from) {
        // Only unread messages (status other than 1) are processed, so viewing the same image
        // twice lowers the count once. The `from` key holds an unread count that drops by one but
        // never below 0 (3 becomes 2, 0 stays 0). A ReadStatusEvent is posted only when that key
        // exists.
        if (message.getMsgReadStatus() != 1) {
            message.setMsgReadStatus(1);
            ImMessageHelper.setMessageReadStatus(message);

            PreferenceStore pref = PreferenceStore.getInstance();
            if (pref.contains(from)) {
                pref.putValue(from, Math.max(0, (Integer) pref.getValue(from, 0) - 1));
                EventBus.getDefault().post(new ReadStatusEvent());
            }
        }
    }

    protected String resolveImagePath(YWMessage message) {

        // Side effects come first: zoom state and the back hint are reset for the new image, and
        // localImageFound is set for showMessageImage to read right after.
        zoomed = false;
        backHint.setVisibility(View.GONE);
        String imageUrl = CommonUtils.getImageUrl(message);

        // Returns the cached local path when the loader has one for this URL and summary;
        // otherwise the URL itself is returned.
        String imagePath = ImageLoaderUtils.getCachedImagePath(imageUrl, message.getMessageBody().getSummary());

        if (imagePath != null) {
            localImageFound = true;
        } else {
            localImageFound = false;
            imagePath = imageUrl;
        }
        return imagePath;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While zoomed, each D-pad press pans the image by a fixed step of 20 through the view's
        // simulated moves and consumes the key: left and up pass +20, right and down -20. Both
        // isZooming and zoomed must hold; otherwise the key falls through to the superclass.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (scaleImageView.isZooming() && zoomed) {
                scaleImageView.simulateMoveEventOnTvX(20);
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (scaleImageView.isZooming() && zoomed) {
                scaleImageView.simulateMoveEventOnTvX(-20);
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (scaleImageView.isZooming() && zoomed) {
                scaleImageView.simulateMoveEventOnTvY(20);
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (scaleImageView.isZooming() && zoomed) {
                scaleImageView.simulateMoveEventOnTvY(-20);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back first leaves zoom mode, hiding the hint, and consumes the key; only a Back press
        // while not zoomed stops the image loader's pending tasks and closes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (zoomed) {
                zoomed = false;
                backHint.setVisibility(View.GONE);
                return true;
            }

            ImageLoader.getInstance().stop();
            finish();
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (menuIcon.getVisibility() == View.VISIBLE) {
                menuIcon.setVisibility(View.GONE);
                menuList.setVisibility(View.VISIBLE);
                downloadButton.requestFocus();
            } else {
                menuIcon.setVisibility(View.VISIBLE);
                menuList.setVisibility(View.GONE);
            }
        }
        return super.onKeyUp(keyCode, event);
    }


    private void rotateImage() {
        // Adds 90 degrees modulo 360, so 270 becomes 0 and repeated presses cycle through four
        // orientations.
        int angle = scaleImageView.getAppliedOrientation();
        scaleImageView.setOrientation((angle + 90) % 360);
    }


    private void zoomIn() {
        // Sets zoomed every time and shows the hint that Back leaves zoom.
        scaleImageView.centerZoomIn();
        zoomed = true;
        if (backHint.getVisibility() != View.VISIBLE) {
            backHint.setVisibility(View.VISIBLE);
        }
    }

    private void zoomOut() {
        // zoomed is set only if the view is still zooming after stepping out; otherwise it stays
        // as it was until Back or a new image clears it.
        scaleImageView.centerZoomOut();
        if (scaleImageView.isZooming()) {
            zoomed = true;
            if (backHint.getVisibility() != View.VISIBLE) {
                backHint.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    //下载消息中的图片，成功后显示
    protected void loadRemoteImage(YWMessage message) {
        // Downloads the message's media through the IM layer. On success it shows the saved file,
        // opens the menu and records the path for download; on error it only hides the loading
        // bar.
        ImMessages.downloadMedia(message, new ImMessages.DownloadCallback() {
            @Override
            public void onSuccess2(String imagePath) {
                loadingBar.setVisibility(View.GONE);
                menuList.setVisibility(View.VISIBLE);
                menuIcon.setVisibility(View.GONE);
                downloadButton.requestFocus();
                currentImagePath = imagePath;
                ImageLoaderUtils.loadImageWithPlaceholder(scaleImageView, currentImagePath, R.drawable.add_pic, R.drawable.faild_photo);
            }

            @Override
            public void onError2() {
                loadingBar.setVisibility(View.GONE);
            }
        });

    }


    protected void loadImageFromUrl(final String url, final YWMessage msg) {
        // onStart hides the menu and starts a "remote" duration timer, and onSuccess ends it. On
        // success currentImagePath is looked up from the cache for the same URL and summary, so a
        // later download copies the cached file. A failure hides the bar and records the message
        // as an exception.
        ImageLoaderUtils.loadImageWithStats(scaleImageView, url, msg.getMessageBody().getSummary(),
                displayOptions, R.drawable.faild_photo, new ImageLoadCallback() {
                    @Override
                    public void onSuccess(String loadedUri) {
                        loadingBar.setVisibility(View.GONE);
                        menuList.setVisibility(View.VISIBLE);
                        menuIcon.setVisibility(View.GONE);
                        downloadButton.requestFocus();

                        currentImagePath = ImageLoaderUtils.getCachedImagePath(url, msg.getMessageBody().getSummary());
                        StatisticsHelper.onEventEnd(App.getContext(), "imageDownloadDuration", "remote");
                    }

                    @Override
                    public void onFailure(String message) {
                        loadingBar.setVisibility(View.GONE);
                        StatisticsHelper.recordException(App.getContext(), new Throwable(message));

                    }

                    @Override
                    public void onStart() {
                        menuList.setVisibility(View.GONE);
                        menuIcon.setVisibility(View.GONE);

                        StatisticsHelper.onEventStart(App.getContext(), "imageDownloadDuration", "remote");
                    }

                    @Override
                    public void onProgress(String image, int stage) {

                    }
                });    }

    protected void downloadImage() {
        // Copies the shown image to the USB disk. With no path yet, a "file does not exist" toast
        // is shown instead, and nothing happens when message is null.
        if (currentImagePath == null) {
            ToastDialogs.showWhiteToast(this, "文件不存在");
        } else if (message != null) {
            CommonUtils.copyToUDisk(currentImagePath);
        }
    }

}
