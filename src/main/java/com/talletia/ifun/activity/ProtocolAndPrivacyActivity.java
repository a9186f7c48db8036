/*
 * Opens a web page titled by the caller and, once the server answers the registration-protocol
 * request, loads one of the two addresses in the reply into the WebView. The request is sent on
 * each create, so no address is kept here between openings. Until onSuccess arrives, or if it
 * never does, the page stays empty.
 */
package com.talletia.ifun.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.talletia.http.HttpFacade;
import com.talletia.http.MessageHttpCallback;
import com.talletia.ifun.R;
import com.talletia.ifun.bean.ProtocolPrivacyBean;
import com.talletia.ifun.bean.httpobjs.HttpGetRegistProtocol;

/**
 * Shows the user protocol (type 0) or the privacy policy (type 1) at the address the server gives.
 */
public class ProtocolAndPrivacyActivity extends BaseActivity {
    private WebView webView;
    /**
     * The value is read from the intent with 0 as the default, and any value other than 1 picks
     * the user protocol.
     */
    private int type;

    public static void start(Context context, int type, String title) {
        Intent intent = new Intent(context, ProtocolAndPrivacyActivity.class);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent.putExtra("type", type).putExtra("title", title));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_page);
        type = getIntent().getIntExtra("type", 0);
        ((TextView) findView(R.id.web_page_title_tv)).setText(getIntent().getStringExtra("title"));
        findViewById(R.id.web_page_back_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        webView = findView(R.id.web_page_webview);
        HttpFacade.postAsync(new HttpGetRegistProtocol(), new MessageHttpCallback<ProtocolPrivacyBean>() {
            @Override
            public void onSuccess(ProtocolPrivacyBean bean) {
                // For example, start(this, 1, ...) loads privacyPolicyUrl, while start(this, 0,
                // ...) or a missing extra loads userProtocolUrl.
                webView.loadUrl(type == 1 ? bean.privacyPolicyUrl : bean.userProtocolUrl);
            }
        });
    }
}
