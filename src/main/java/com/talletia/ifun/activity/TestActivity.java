/*
 * Builds the display for a test screen. On creation it reads the screen's pixel size, density,
 * scaled density, dpi and x/y dpi from the display metrics and logs the seven values. A separate
 * helper turns a string resource into styled text: it colours the two bracketed titles and
 * attaches a ProtocolLinkSpan to each. When a title is tapped, its span opens
 * ProtocolAndPrivacyActivity with the page type that matches that title.
 */
package com.talletia.ifun.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.talletia.ifun.R;
import com.talletia.ifun.base.utils.Logger2;

public class TestActivity extends BaseActivity {
    private TextView protocolText;
    /**
     * These two titles do two jobs: they are searched for in the resource text, and they are
     * compared in ProtocolLinkSpan.onClick to decide which page to open. Each title is 6
     * characters long, counting its bracket marks.
     */
    private String privacyPolicyTitle = "《隐私政策》";
    private String userProtocolTitle = "《用户协议》";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        // Every value comes from the same DisplayMetrics, so the logged figures describe one
        // screen state.
        int width_pixels = getResources().getDisplayMetrics().widthPixels;
        int height_pixels = getResources().getDisplayMetrics().heightPixels;
        float density = getResources().getDisplayMetrics().density;
        float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        int densityDpi = getResources().getDisplayMetrics().densityDpi;
        float xdpi = getResources().getDisplayMetrics().xdpi;
        float ydpi = getResources().getDisplayMetrics().ydpi;

        // The seven values are logged in declaration order through Logger2 at error level.
        Logger2.error("=====DK", "%s , %s , %s , %s , %s , %s , %s ", width_pixels, height_pixels, density, scaledDensity, densityDpi, xdpi, ydpi);
    }

    /**
     * Only the first occurrence of each title in the text is styled, because indexOf is used. A
     * title that is not in the text is skipped, so the text still shows, just without that link.
     */
    private void setupProtocolText() {
        String text3 = getString(R.string.user_protocol_text3);
        SpannableStringBuilder builder = new SpannableStringBuilder(text3);

        // 设置文字高亮为蓝色
        int indexPrivacy = text3.indexOf(privacyPolicyTitle);
        if (indexPrivacy >= 0) {
            // For a title found at index 10, both spans cover 10 to 16. SPAN_EXCLUSIVE_INCLUSIVE
            // makes text inserted right after the title join the span.
            builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color._0072ff)), indexPrivacy, indexPrivacy + privacyPolicyTitle.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            builder.setSpan(new ProtocolLinkSpan(privacyPolicyTitle), indexPrivacy, indexPrivacy + privacyPolicyTitle.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }

        int indexUserProtocol = text3.indexOf(userProtocolTitle);
        if (indexUserProtocol >= 0) {
            builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color._0072ff)), indexUserProtocol, indexUserProtocol + userProtocolTitle.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            builder.setSpan(new ProtocolLinkSpan(userProtocolTitle), indexUserProtocol, indexUserProtocol + userProtocolTitle.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }

        protocolText.setText(builder);
        // Without LinkMovementMethod, the TextView does not pass taps to ClickableSpan, so onClick
        // would never run.
        protocolText.setMovementMethod(LinkMovementMethod.getInstance());
        protocolText.setEnabled(true);
    }

    /**
     * Each tappable title gets its own span, and the span keeps that title as its key.
     */
    private class ProtocolLinkSpan extends ClickableSpan {
        private String linkTitle;

        public ProtocolLinkSpan(String linkTitle) {
            super();
            this.linkTitle = linkTitle;
        }

        @Override
        public void onClick(View view) {
            Toast.makeText(TestActivity.this, "点击了" + this.linkTitle, Toast.LENGTH_SHORT).show();
            // Privacy policy opens with type 1 and user protocol with type 0, each with its own
            // string resource. Any other title only shows the toast.
            if (privacyPolicyTitle.equals(this.linkTitle)) {
                ProtocolAndPrivacyActivity.start(TestActivity.this, 1, getString(R.string.register_protocal_privacy_policy_text));
            } else if (userProtocolTitle.equals(this.linkTitle)) {
                ProtocolAndPrivacyActivity.start(TestActivity.this, 0, getString(R.string.register_protocal_user_protocal_text));
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // The base class draws link-style underlined text; this keeps the styling but removes
            // the underline.
            ds.setUnderlineText(false);
        }
    }
}
