/*
 * Shows help for when no device is found, with a back button that simply closes the screen.
 * setupHelpText turns one fixed phrase inside the help string into a tappable link. Tapping it
 * opens a tutorial page in BaseWebviewActivity.
 */
package com.talletia.ifun.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.talletia.ifun.R;
import com.talletia.ifun.base.mvp.presenter.Presenter;
import com.talletia.ifun.contract.SearchDeviceHelperContract;
import com.talletia.ifun.presenter.SearchDeviceHelperPresenter;
import com.talletia.ifun.view.CommonTitleView;

public class SearchDeviceHelperActivity extends BaseViewActivity implements SearchDeviceHelperContract
        .View2 {

    private CommonTitleView titleView;
    private TextView helpTextView;

    @Override
    protected Presenter createPresenter() {
        return createHelperPresenter();
    }

    /**
     * This is an overridable factory, so a subclass can supply its own presenter.
     */
    protected SearchDeviceHelperPresenter createHelperPresenter() {
        return new SearchDeviceHelperPresenter();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_device_helper);

        titleView = (CommonTitleView) findView(R.id.ctv_title);
        titleView.setOnLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        helpTextView = (TextView) findView(R.id.help_text1);
        setupHelpText();
    }

    private void setupHelpText() {
        String text = getString(R.string.unsearched_device_help_text1);
        // An empty resource string leaves the TextView's layout text unchanged.
        if (!TextUtils.isEmpty(text)) {
            SpannableString ss = new SpannableString(text);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    BaseWebviewActivity.start(SearchDeviceHelperActivity.this, "http://www.help.example/app/tutor.html");
                }
            };

            String clickableText = "(点击查看如何安装电视端)";
            // The phrase must appear exactly in the string resource, because its index is used
            // directly as the span start. The span covers exactly the phrase's characters.
            int start = text.indexOf(clickableText);
            ss.setSpan(clickableSpan, start, start + clickableText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            helpTextView.setText(ss);
            // LinkMovementMethod is required for the TextView to pass taps to the ClickableSpan.
            helpTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

}
