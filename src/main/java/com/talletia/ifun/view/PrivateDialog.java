/*
 * Shows a centered dialog that cannot be cancelled, holding a WebView for a privacy-policy guide
 * page and a button that runs an optional callback and then closes the dialog. The guide URL
 * arrives after construction through setPrivateProtocolVerData, which also stores the bean that
 * later origin checks compare against. Page JavaScript reaches a bridge named privatePolicy whose
 * showDetail opens a web activity only while the most recently started page has the guide's scheme
 * and host. Dismissing the dialog detaches and destroys the WebView, so an instance cannot load
 * content again after that.
 */
package com.talletia.ifun.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talletia.ifun.R;
import com.talletia.ifun.activity.BaseWebviewActivity;
import com.talletia.ifun.base.activitystack.ActivityStack;
import com.talletia.ifun.base.utils.CommonUtils;
import com.talletia.ifun.base.utils.CrashUtils;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.ifun.bean.QueryPrivacyPolicyModificationResultBean;

public class PrivateDialog extends Dialog {

    private TextView vKnow;
    private View.OnClickListener mOnKnowListener;
    private QueryPrivacyPolicyModificationResultBean mQueryPrivacyPolicyModificationResultBean;
    private WebView vWebview;
    private ProgressBar vProgress;
    /**
     * Written on the UI thread in onPageStarted and read by the JavaScript bridge, which WebView
     * calls on its own background thread; volatile makes the latest URL visible there.
     */
    private volatile String mCurrentPageUrl;

    /**
     * Views and the click handler are wired before the window is sized. Because outside taps and
     * cancel are both disabled, the button and onBackPressed are the only ways out.
     */
    public PrivateDialog(@NonNull Context context) {
        super(context, R.style.common_dialog);
        setContentView(R.layout.dialog_private);
        initView();
        initEvent();
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        try {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            // Leaves a 15dp margin on each side: if 15dp converts to 45px, a 1080px-wide screen
            // gives a 990px-wide dialog. A failure here only prints the trace and keeps the
            // style's size.
            attributes.width = CommonUtils.getScreenWidth(getContext()) - CommonUtils.dpToPx(getContext(), 15.0F) * 2;
            attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
            attributes.gravity = Gravity.CENTER;
            getWindow().setAttributes(attributes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void initEvent() {
        vKnow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The callback runs before dismiss, so it still sees a live dialog and WebView;
                // dismiss then destroys the WebView.
                if (null != mOnKnowListener) {
                    mOnKnowListener.onClick(view);
                }
                dismiss();
            }

        });
    }

    protected void initView() {
        vKnow = (TextView) findViewById(R.id.know);
        vWebview = (WebView) findViewById(R.id.content_web);
        vProgress = (ProgressBar) findViewById(R.id.progress);
        initWebview();
    }

    /**
     * Back first walks the WebView history. On the first page it closes the dialog, finishes every
     * activity in ActivityStack and ends the process.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (vWebview.canGoBack()) {
            vWebview.goBack();
        } else {
            dismiss();
            ActivityStack.getInstance().finishAll();
            System.exit(0);
        }
    }

    /**
     * JavaScript must stay enabled for the privatePolicy bridge to be reachable. Wide viewport,
     * overview mode and single-column layout fit pages to the dialog width, and pinch zoom works
     * without on-screen controls.
     */
    protected void initWebview() {
        vWebview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        vWebview.getSettings().setJavaScriptEnabled(true);
        vWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        vWebview.getSettings().setSupportZoom(true);
        vWebview.getSettings().setBuiltInZoomControls(true);
        vWebview.getSettings().setDisplayZoomControls(false);

        vWebview.getSettings().setUseWideViewPort(true);
        vWebview.getSettings().setLoadWithOverviewMode(true);

        vWebview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                vProgress.setProgress(progress);
                // The bar is hidden only at exactly 100 and made visible again on any lower value,
                // so it reappears for each new navigation.
                if (progress == 100) {
                    vProgress.setVisibility(View.GONE);
                } else {
                    if (vProgress.getVisibility() != View.VISIBLE) {
                        vProgress.setVisibility(View.VISIBLE);
                    }
                }
            }
        });


        // Every link loads inside this same WebView rather than being handed to another app, and
        // onPageStarted records each new URL for the bridge's origin check.
        vWebview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                mCurrentPageUrl = url;
            }
        });
        vWebview.addJavascriptInterface(new PolicyLinkBridge(), "privatePolicy");
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Teardown runs after the window closes, whichever path called dismiss.
        onDestroy();
    }

    protected void onDestroy() {
        // Only a WebView that still has a parent is removed and destroyed, so a second dismiss
        // finds no parent and skips destroy. The field itself is kept.
        if (vWebview != null) {
            vWebview.stopLoading();
            ViewParent parent = vWebview.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(vWebview);
                vWebview.destroy();
            }
        }
    }

    /**
     * A null bean or an empty guide URL leaves the WebView blank and only logs and reports an
     * error. The bean is stored either way, and a null bean makes every later origin check fail.
     */
    public void setPrivateProtocolVerData(QueryPrivacyPolicyModificationResultBean bean) {
        mQueryPrivacyPolicyModificationResultBean = bean;
        if (bean != null && !TextUtils.isEmpty(mQueryPrivacyPolicyModificationResultBean.privacyPolicyGuideUrl)) {
            vWebview.loadUrl(mQueryPrivacyPolicyModificationResultBean.privacyPolicyGuideUrl);
        } else {
            Logger2.error("DK", "隐私政策弹窗Url为空,请在Dialog创建的时候保证Url不为空");
            CrashUtils.reportError("隐私政策弹窗Url为空,请在Dialog创建的时候保证Url不为空");
        }
    }

    public void setOnKnowListener(View.OnClickListener onClickListener) {
        mOnKnowListener = onClickListener;
    }

    /**
     * Compares only scheme and host, ignoring case, path, query and port. It returns false when no
     * guide URL or page URL is known; a page on the guide's host over http, while the guide uses
     * https, also returns false.
     */
    private boolean isGuideOrigin(String url) {
        QueryPrivacyPolicyModificationResultBean bean = mQueryPrivacyPolicyModificationResultBean;
        if (bean == null || TextUtils.isEmpty(bean.privacyPolicyGuideUrl) || TextUtils.isEmpty(url)) {
            return false;
        }
        Uri guide = Uri.parse(bean.privacyPolicyGuideUrl);
        Uri page = Uri.parse(url);
        return guide.getScheme() != null && guide.getScheme().equalsIgnoreCase(page.getScheme())
                && guide.getHost() != null && guide.getHost().equalsIgnoreCase(page.getHost());
    }



    /**
     * Registered under the name privatePolicy, so page scripts call
     * privatePolicy.showDetail(value).
     */
    private class PolicyLinkBridge {
        @JavascriptInterface
        public void showDetail(String s) {
            // Calls are dropped whenever the last started page is on another scheme or host;
            // otherwise the string is passed unchanged as the activity's target.
            if (isGuideOrigin(mCurrentPageUrl)) {
                BaseWebviewActivity.start(getContext(), s);
            }
        }

    }
}
