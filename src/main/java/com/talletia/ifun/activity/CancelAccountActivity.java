/*
 * Shows the account-cancellation agreement in a WebView, with one button to give up and one to
 * confirm. Confirming hands control to the presenter's cancelAccount. The presenter reaches back
 * through showPlaying, which walks ActivityStack from the top for a MainActivity, switches it to
 * its first tab and asks the stack to finish the others. Back presses step through the WebView's
 * own history first. onDestroy detaches and destroys the WebView.
 */
package com.talletia.ifun.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.talletia.ifun.R;
import com.talletia.ifun.base.activitystack.ActivityStack;
import com.talletia.ifun.base.mvp.presenter.Presenter;
import com.talletia.ifun.contract.PlayerContract;
import com.talletia.ifun.presenter.CancelAccountPresenter;
import com.talletia.ifun.view.CommonTitleView;

public class CancelAccountActivity extends BaseViewActivity<Presenter> implements View.OnClickListener, PlayerContract.View2 {
    private CommonTitleView titleView;
    private WebView webView;
    private ProgressBar progressBar;

    @Override
    protected Presenter createPresenter() {
        // Delegates to newPresenter, whose return type fixes the presenter as a
        // CancelAccountPresenter; onClick relies on that when it casts the presenter field.
        return newPresenter();
    }

    @Override
    protected String getPageName() {
        return "注销账号页面";
    }

    protected CancelAccountPresenter newPresenter(){
        return new CancelAccountPresenter();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cancel_account);
        titleView = findView(R.id.activity_title_view);
        webView = findView(R.id.content);
        progressBar = findView(R.id.progress);

        initWebView();
        // The page opens with JavaScript off, because initWebView runs first and disables it.
        webView.loadUrl("http://www.screencast.example/help/用户注销协议.html");
        findView(R.id.give_up).setOnClickListener(this);
        findView(R.id.confirm).setOnClickListener(this);

        titleView.setOnLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initWebView() {
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setJavaScriptEnabled(false);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int i) {
                progressBar.setProgress(i);
                if (i == 100){
                    progressBar.setVisibility(View.GONE);
                } else if (progressBar.getVisibility() != View.VISIBLE){
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads every link in this same WebView and returns true, so navigation stays here
                // and builds the history that onBackPressed walks.
                view.loadUrl(url);
                return true;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.give_up:
                finish();
                break;
            case R.id.confirm:
                ((CancelAccountPresenter) presenter).cancelAccount();
                break;
        }
    }

    @Override
    public void showPlaying() {
        // 从栈顶向下查找主页面
        for (int i = ActivityStack.getInstance().size() - 1; i >= 0; i--) {
            Activity activity = ActivityStack.getInstance().getActivity(i);
            if (activity instanceof MainActivity){
                ((MainActivity) activity).switchTab(0);
                // Only after the tab switch are the other activities finished, leaving the found
                // MainActivity as the one the stack keeps.
                ActivityStack.getInstance().finishOthers(activity);
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // A link followed inside the page is undone first; only with no WebView history does back
        // close the activity.
        if(webView.canGoBack()){
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null){
            webView.stopLoading();
            ViewParent parent = webView.getParent();
            // The view is removed from its parent before destroy; when the parent is not a
            // ViewGroup, loading is stopped but destroy is skipped.
            if(parent instanceof ViewGroup){
                ((ViewGroup) parent).removeView(webView);
                webView.destroy();
            }
        }
        super.onDestroy();
    }
}
