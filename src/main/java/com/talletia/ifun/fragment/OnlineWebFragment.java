/*
 * Abstract web browsing page that watches link navigation and offers to cast the current link to a
 * playback device. Subclasses supply resolveUrl to turn a clicked link into a pushable address or
 * null, plus the onViewReady and onPageChanged hooks. WebPageClient loads each intercepted link
 * itself and stores the resolved pushUrl together with fixed metadata. onPageStarted then shows or
 * hides the push bar based on pushUrl, and tapping push passes both values to pushToDevice. The
 * root view is inflated once and reused when the view is recreated, and EventBus registration
 * follows onStart and onStop.
 */
package com.talletia.ifun.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talletia.Player.MyMediaPlayer;
import com.talletia.device.PlayerManager;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.R;
import com.talletia.util.AvInfo;
import com.talletia.Player.PlayerLauncher;

@Deprecated
public abstract class OnlineWebFragment extends Fragment {

    public View rootView;
    public WebView webView;
    public ProgressBar progressBar;
    public PlayerLauncher pushHelper;
    public String pushUrl;
    public String pushMetadata;
    private SwipeRefreshLayout refreshLayout;
    private TextView refreshText;
    /**
     * Address compared in onPageStarted; an exact match marks the home page and clears pushUrl.
     */
    protected static String homeUrl = "http://www.youku.com/";
    protected RelativeLayout pushDialog;
    /**
     * Set to true only when a page start matches homeUrl. It is cleared on any other page start
     * and on every intercepted link.
     */
    boolean isHomePage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // rootView survives across onCreateView calls, so views and listeners are looked up and
        // wired only the first time. Both the refresh text and pull-to-refresh simply reload the
        // current page.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.online_webview, container,
                    false);
            webView = (WebView) rootView.findViewById(R.id.show);
            progressBar = (ProgressBar) rootView.findViewById(R.id.web_progressBar);
            pushDialog = (RelativeLayout) rootView.findViewById(R.id.push_dialog);
            refreshText = (TextView) rootView.findViewById(R.id.refresh);
            refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.pull_refresh);
            refreshLayout.setColorSchemeColors(getResources().getColor(R.color.my_orange));
            refreshText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    webView.reload();
                }
            });
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    webView.reload();

                }
            });
            setupPushDialog();
        }
        // A reused rootView may still be attached to the container it had before, and a view
        // cannot be added to a second parent, so it is detached here first.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        // The chrome client is installed again on every onCreateView call. Progress reaching 100
        // hides the progress bar and stops the refresh spinner; shouldOverrideUrlLoading makes the
        // bar visible again for the next link.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                    refreshLayout.setRefreshing(false);
                }
            }
        });

        return rootView;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void setupWebView(WebView webView) {
        WebSettings webSetting = webView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setAppCacheEnabled(true);
        webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 10 * 1024 * 1024 = 10485760 bytes, which caps the application cache at 10 MB.
        webSetting.setAppCacheMaxSize(10 * 1024 * 1024);
        webSetting.setAllowFileAccess(true);
        webView.setWebViewClient(new WebPageClient());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupWebView(webView);
        onViewReady();
    }

    private void setupPushDialog() {
        TextView push = (TextView) rootView.findViewById(R.id.push);
        ImageView cancel = (ImageView) rootView.findViewById(R.id.cancel);
        push.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pushToDevice(pushUrl, pushMetadata);
            }
        });
        // Cancel hides the bar and clears pushUrl, so a later push tap does nothing until another
        // intercepted link sets a new address.
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                pushDialog.setVisibility(View.GONE);
                pushUrl = null;
            }
        });
    }

    private void showPushDialog() {
        // Shown 600 ms later without holding up the UI thread, which calls this from onPageStarted.
        pushDialog.postDelayed(new Runnable() {
            @Override
            public void run() {
                pushDialog.setVisibility(View.VISIBLE);
            }
        }, 600);
    }

    /**
     * A null url returns without doing anything. When there is no current player, a HideEvent is
     * posted instead. A dlna_player receives the url with a fixed prefix, plus the metadata and a
     * new AvInfo. A remote_player gets only a tip dialog, and any other player type is ignored.
     */
    private void pushToDevice(String url, String metadata) {
        if (url == null) {
            return;
        }
        MyMediaPlayer player = PlayerManager.getInstance().getPlayer();
        if (player == null) {
            org.greenrobot.eventbus.EventBus.getDefault().post(new EventMessage.HideEvent());
            return;
        }
        String playerType = player.getPlayerType();
        if (playerType.equals("dlna_player")) {
            player.playMedia("youku" + url, metadata, new AvInfo("youku-item-"), null, null);
        } else if (playerType.equals("remote_player")) {
            showRemoteTipDialog();
        }
    }

    public boolean isOnHomePage() {
        return isHomePage;
    }

    final class UrlCallback {
        public void onResult(String url) {

        }
    }

    /**
     * Returns the address to push for a clicked link, or null when the link cannot be pushed. The
     * result is assigned to pushUrl directly, so a null clears the previous address.
     */
    abstract public String resolveUrl(String toReplaceUrl);

    public abstract void onViewReady();

    /**
     * Invoked after every intercepted link and whenever a page start matches homeUrl.
     */
    public abstract void onPageChanged();

    final class WebPageClient extends WebViewClient {
        @SuppressLint("ShowToast")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            progressBar.setVisibility(View.VISIBLE);
            isHomePage = false;
            onPageChanged();
            // Every intercepted navigation replaces pushUrl. A null result clears the previous
            // one. The page is already loaded above, so the WebView is told not to load it again.
            pushUrl = resolveUrl(url);
            // The same fixed DIDL-Lite metadata string is attached to every pushable link,
            // whatever page it came from.
            final String youkuVideoMetaData = "<?xml version='1.0' encoding='UTF-8' " +
                    "standalone='yes' ?><DIDL-Lite xmlns=urn:schemas-upnp-org:metadata-1-0/DIDL-Lite" +
                    "/xmlns:dc=http://purl.org/dc/elements/1.1/xmlns:upnp" +
                    "=http://purl.org/dc/elements/1.1/xmlns:dlna=urn:schemas-dlna-org:metadata-1-0/>" +
                    "<item id=433 parentID=1 restricted=1><upnp:storageMedium>UNKNOWN" +
                    "</upnp:storageMedium><upnp:writeStatus>NOT_WRITABLE</upnp:writeStatus>" +
                    "<dc:title>youku</dc:title><dc:date>2016-08-19</dc:date>" +
                    "<upnp:class>video.item</upnp:class>" +
                    "<res protocolInfo=http-get:*::*size=29198102duration=0:7:3 " +
                    "resolution=576x432>http://10.128.1.153:8192/433</res></item></DIDL-Lite>";
            pushMetadata = youkuVideoMetaData;
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap bitmap) {
            // The check is an exact string match, so a home address that differs in any character
            // is treated as an ordinary page.
            if (url.equals(homeUrl)) {
                pushUrl = null;
                isHomePage = true;
                onPageChanged();
            } else {
                isHomePage = false;
            }

            refreshLayout.setRefreshing(false);
            refreshText.setVisibility(View.GONE);

            //如果在主界面就不会显示那个dialog，如果不在主界面，请一定要注意push没有被置空的情况。
            if (!isHomePage) {
                // Example: after a pushable link pushUrl is non-null, and a hidden bar is
                // scheduled to appear 600 ms later. After a link that resolves to null, a visible
                // bar is hidden at once.
                if (pushUrl != null) {
                    if (pushDialog.getVisibility() == View.GONE) {
                        showPushDialog();
                    }
                } else {
                    if (pushDialog.getVisibility() == View.VISIBLE) {
                        pushDialog.setVisibility(View.GONE);
                    }
                }
            }

            super.onPageStarted(view, url, bitmap);
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            final String title = view.getTitle();
            // A null title, an empty title, or the browser's not-found title shows the
            // tap-to-reload text. The next onPageStarted hides that text again.
            if (title == null || title.equals("找不到网页") || title.isEmpty()) {
                refreshText.setVisibility(View.VISIBLE);
            }
            refreshLayout.setRefreshing(false);
            super.onPageFinished(view, url);
        }
    }

    //调出远程提示框
    private void showRemoteTipDialog() {
        // A new dialog is built on every call, and its confirm area only dismisses it.
        final Dialog noTuituDialog = new Dialog(getActivity(), R.style.new_dialog);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialoglayout;
        dialoglayout = inflater.inflate(R.layout.not_tuitui_dialog, null);
        TextView textView = (TextView) dialoglayout.findViewById(R.id.tips);
        textView.setText("无法向远程设备推送在线资源，请选择附近设备");
        RelativeLayout tips_confirm = (RelativeLayout) dialoglayout.findViewById(R.id.confirm);
        tips_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                noTuituDialog.dismiss();
            }
        });

        noTuituDialog.setContentView(dialoglayout);
        noTuituDialog.show();
    }
}
