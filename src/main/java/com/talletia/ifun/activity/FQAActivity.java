/*
 * Shows the FAQ in the layout's WebView with a back button. The boolean "dmr" extra, false by
 * default, only chooses between the two titles; the loaded page is ApiUrls.TUTORIAL_URL in both
 * cases.
 */
package com.talletia.ifun.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.talletia.http.ApiUrls;
import com.talletia.ifun.R;

/**
 * Frequently asked questions: the tutorial page; the "dmr" extra marks the TV side's questions.
 */
public class FQAActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_page);
        boolean dmr = getIntent().getBooleanExtra("dmr", false);
        ((TextView) findView(R.id.web_page_title_tv)).setText(dmr ? "电视端常见问题" : "常见问题");
        // Back closes the screen directly and does not step back through the WebView's page
        // history.
        findViewById(R.id.web_page_back_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((WebView) findView(R.id.web_page_webview)).loadUrl(ApiUrls.TUTORIAL_URL);
    }
}
