/*
 * Shows a privacy-and-user-agreement dialog that cannot be cancelled. Its WebView loads an online
 * page when the network is available at construction and a bundled asset page otherwise. Agree
 * only runs the optional callback and leaves closing to the caller. Disagree, like back on the
 * first page, closes the dialog, finishes every tracked activity and exits the process. Page
 * JavaScript calls showDetail on a bridge named privatePolicy, which turns marker substrings into
 * one of two ProtocolAndPrivacyActivity screens.
 */
package com.talletia.ifun.view;

import android.app.Dialog;
import android.content.Context;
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
import android.widget.Button;
import android.widget.ProgressBar;

import com.talletia.ifun.R;
import com.talletia.ifun.activity.ProtocolAndPrivacyActivity;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.activitystack.ActivityStack;
import com.talletia.ifun.base.utils.CommonUtils;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.ifun.base.utils.NetUtil;

/**
 * 隐私协议弹框
 */
public class PrivateProtocolDialog extends Dialog implements View.OnClickListener{

    private Button vAgree;
    private Button vDisAgree;
    private WebView vWebview;
    private ProgressBar vProgress;
    private View.OnClickListener mOnClickDisAgreeListener;
    private View.OnClickListener mOnClickAgreeListener;
    /**
     * The construction context, used for the network check, for starting the detail activity and
     * for reading its title strings.
     */
    private Context mContext;


    /**
     * Sizing matches a 15dp margin per side. The screen width is read from the application rather
     * than the dialog context, and a sizing failure only prints the trace.
     */
    public PrivateProtocolDialog(@NonNull Context context) {
        super(context, R.style.common_dialog);
        setContentView(R.layout.dialog_private_protocol);
        mContext = context;
        initView();
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        try {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            attributes.width = CommonUtils.getScreenWidth(App.getApplication()) - CommonUtils.dpToPx(getContext(), 15.0F) * 2;
            attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
            attributes.gravity = Gravity.CENTER;
            getWindow().setAttributes(attributes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loading happens inside the constructor, so the network state at that moment alone decides
     * between the online and the asset page. Both buttons route to onClick.
     */
    private void initView(){
        vAgree = (Button) findViewById(R.id.agree);
        vDisAgree = (Button) findViewById(R.id.disagree);
        vWebview = (WebView) findViewById(R.id.content_web);
        vProgress = (ProgressBar) findViewById(R.id.progress);
        vAgree.setOnClickListener(this);
        vDisAgree.setOnClickListener(this);
        initWebview();
        //如果网络可用,加载在线页面,否则加载asset目录下的本地页面
        if(NetUtil.isNetworkAvailable(mContext)){
            vWebview.loadUrl("http://www.privacy-docs.example/ifun/doc/PrivacyPolicyAndUserProtocol.html");
        }else{
            vWebview.loadUrl("file:///android_asset/www/privateProtocol.html");
        }
    }
    /**
     * JavaScript must stay enabled for the privatePolicy bridge. Wide viewport, overview mode and
     * single-column layout fit the page to the dialog, and zoom works by gesture only.
     */
    protected void initWebview() {
        vWebview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        vWebview.getSettings().setJavaScriptEnabled(true);
        vWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        vWebview.getSettings().setSupportZoom(true);
        // Renders text one step above normal size on top of the fitted layout.
        vWebview.getSettings().setTextSize(WebSettings.TextSize.LARGER);
        vWebview.getSettings().setBuiltInZoomControls(true);
        vWebview.getSettings().setDisplayZoomControls(false);
        vWebview.getSettings().setUseWideViewPort(true);
        vWebview.getSettings().setLoadWithOverviewMode(true);

        vWebview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                vProgress.setProgress(progress);
                if (progress == 100) {
                    vProgress.setVisibility(View.GONE);
                } else {
                    if (vProgress.getVisibility() != View.VISIBLE) {
                        vProgress.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // Links stay inside this WebView. No page URL is tracked, so the bridge acts on calls from
        // whatever page is loaded.
        vWebview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        vWebview.addJavascriptInterface(new ProtocolLinkBridge(), "privatePolicy");

    }

    /**
     * On the first page, back acts like disagree without the callback: it closes the dialog,
     * finishes every tracked activity and ends the process.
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

    @Override
    public void dismiss() {
        super.dismiss();
        onDestroy();
    }

    /**
     * Only a WebView still attached to a parent is removed and destroyed, so a repeated dismiss
     * skips destroy.
     */
    protected void onDestroy() {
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
     * Agree does not dismiss; the listener must close the dialog. For disagree the callback runs
     * first, then teardown and process exit, so nothing after System.exit runs.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.agree:
                if(mOnClickAgreeListener != null){
                    mOnClickAgreeListener.onClick(view);
                }
                break;
            case R.id.disagree:
                if(mOnClickDisAgreeListener != null){
                    mOnClickDisAgreeListener.onClick(view);
                }
                dismiss();
                ActivityStack.getInstance().finishAll();
                System.exit(0);
                break;
                default:
        }
    }
    public void setOnAgreeListener(View.OnClickListener onClickListener){
        mOnClickAgreeListener = onClickListener;
    }

    public void setOnDisAgreeListener(View.OnClickListener onClickListener){
        mOnClickDisAgreeListener = onClickListener;
    }

    /**
     * Bound as privatePolicy; a page decides which screen opens by the string it passes.
     */
    private class ProtocolLinkBridge {
        @JavascriptInterface
        public void showDetail(String s) {
            // A null or empty string is only logged.
            if(TextUtils.isEmpty(s)){
                Logger2.error("DK","url is empty or null !");
            }else{
                // The privacy marker is tested first, so a string holding both markers opens the
                // privacy screen (type 1). The user-protocol marker opens type 0, and any other
                // string does nothing.
                if(s.contains("dptuituiPrivacyPolicy")){
                    ProtocolAndPrivacyActivity.start(mContext, 1, mContext.getString(R.string.register_protocal_privacy_policy_text));
                }else if(s.contains("dptuituiUserProtocol")){
                    ProtocolAndPrivacyActivity.start(mContext, 0,mContext.getString(R.string.register_protocal_user_protocal_text));
                }
            }

        }

    }
}
