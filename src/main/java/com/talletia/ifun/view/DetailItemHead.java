/*
 * Header row for a detail item. It inflates its layout into itself, looks up the avatar, name,
 * address, time, follow, resend and delete views once, and offers setters that fill those views
 * and pass their clicks to listeners the caller supplies. The two shorter constructors chain to
 * the three-argument one, so every instance inflates before initViews runs and the view fields are
 * set from then on. Follow state, the publish-failure controls and the time text are each changed
 * on their own: callers use setTime for published items and setTimePublishing for items still
 * being published.
 */
package com.talletia.ifun.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talletia.ifun.R;
import com.talletia.ifun.base.utils.DateUtils;
import com.talletia.util.ViewUtil;

import de.hdodenhof.circleimageview.CircleImageView;

public class DetailItemHead extends RelativeLayout {

    private CircleImageView vIvHead;
    private TextView vTvName;
    private TextView vTvAddress;
    private TextView vTvTime;

    private TextView vTvFocus;
    private TextView vTvResend;
    private TextView vTvDelete;

    /**
     * Addresses with more characters than this are shortened by setAddress.
     */
    private final int ADDRESS_MAX_LENGTH = 17;


    public DetailItemHead(Context context) {
        this(context, null);
    }

    public DetailItemHead(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DetailItemHead(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Passing this as the root with attach set to true makes the layout's views children of
        // this view, which the findViewById calls in initViews depend on.
        LayoutInflater.from(context).inflate(R.layout.view_detail_item_head, this, true);
        initViews();
    }

    private void initViews() {
        vIvHead = (CircleImageView) findViewById(R.id.view_detail_item_head_iv_head);
        vTvName = (TextView) findViewById(R.id.view_detail_item_head_tv_name);
        vTvAddress = (TextView) findViewById(R.id.view_detail_item_head_tv_address);
        vTvTime = (TextView) findViewById(R.id.view_detail_item_head_tv_time);

        vTvFocus = (TextView) findViewById(R.id.view_detail_item_head_focus_tv);
        vTvResend = (TextView) findViewById(R.id.view_detail_item_head_tv_resend);
        vTvDelete = (TextView) findViewById(R.id.view_detail_item_head_tv_delete);
    }

    public void setOnHeadAndNameClickListener(View.OnClickListener listener) {
        // Both the avatar and the name view receive this listener.
        if (vIvHead != null) {
            vIvHead.setOnClickListener(listener);
        }
        if (vTvName != null) {
            vTvName.setOnClickListener(listener);
        }
    }

    public void setOnFocusClickListener(View.OnClickListener listener) {
        if (vTvFocus != null) {
            vTvFocus.setOnClickListener(listener);
        }
    }

    /**
     * GONE rather than INVISIBLE, so a hidden follow button also gives up its space in the layout.
     */
    public void setFocusVisible(boolean visible) {
        if (vTvFocus != null) {
            if (visible) {
                vTvFocus.setVisibility(VISIBLE);
            } else {
                vTvFocus.setVisibility(GONE);
            }
        }
    }

    /**
     * Switches the follow button between its followed and not-followed looks; the background
     * selector, label and text colour always change together, while visibility is left to
     * setFocusVisible.
     */
    public void setFocusedState(boolean hasFocused) {
        if (hasFocused) {
            // 已关注
            vTvFocus.setBackgroundResource(R.drawable.unfocus_person_selector);
            vTvFocus.setText(R.string.already_focused);
            vTvFocus.setTextColor(vTvFocus.getResources().getColor(R.color._999999));
        } else {
            // 未关注
            vTvFocus.setBackgroundResource(R.drawable.focus_person_style_selector);
            vTvFocus.setText(R.string.add_focus);
            vTvFocus.setTextColor(ContextCompat.getColor(getContext(), R.color.app_theme_btn_normal_color));
        }
    }

    public void setCircleHeadIcon(String path) {
        ViewUtil.loadDefaultAvatar(vIvHead, path);
    }

    /**
     * Same as the one-argument form, but ViewUtil.loadAvatar also receives the user id along with
     * the path.
     */
    public void setCircleHeadIcon(String uid, String path) {
        ViewUtil.loadAvatar(uid, vIvHead, path);
    }

    public void setNickName(String name) {
        vTvName.setText(name);
    }

    public void setAddress(String address) {
        // A null or empty address hides the view instead of leaving a blank line.
        if (TextUtils.isEmpty(address)) {
            vTvAddress.setVisibility(GONE);
        } else {
            vTvAddress.setVisibility(VISIBLE);
            StringBuilder addBuilder = new StringBuilder();
            // A longer address keeps its first 9 and last 8 characters around "...": a
            // 30-character address shows characters 0 to 8, then "...", then characters 22 to 29,
            // which is 20 characters in all.
            if (address.length() > ADDRESS_MAX_LENGTH) {
                addBuilder.append(address.substring(0, 9))
                        .append("...")
                        .append(address.substring(address.length() - 8));
            } else {
                addBuilder.append(address);
            }

            vTvAddress.setText(addBuilder.toString());
        }
    }

    /**
     * 时间戳格式化
     */
    public void setTime(long timeMills) {
        // DateUtils turns the millisecond timestamp into relative text, and that text is shown as
        // it is.
        String relativeTime = DateUtils.getRelativeTime(timeMills);
        vTvTime.setText(relativeTime);
    }

    /**
     * 格式化字符串形式的时间
     *
     * @param timeMills 时间戳格式化的字符创
     */
    public void setTime(String timeMills) {
        // The string is parsed by DateUtils.parseTime with null as the second argument, and the
        // result goes through the long overload, so both overloads show the same relative form.
        setTime(DateUtils.parseTime(timeMills, null));
    }

    /**
     * 设置未发布状态下的 时间显示内容
     */
    public void setTimePublishing(String timeMills) {
        // Unlike setTime, the argument is shown word for word, with no parsing or formatting.
        vTvTime.setText(timeMills);
    }


    public void setPuslishFailedViewVisible(boolean visible) {
        // Delete and resend are shown or hidden together; if either view is absent from the
        // layout, neither one changes.
        if (vTvDelete != null && vTvResend != null) {
            vTvDelete.setVisibility(visible ? VISIBLE : GONE);
            vTvResend.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    public void setOnResendClickListener(View.OnClickListener listener) {
        if (vTvResend != null) {
            vTvResend.setOnClickListener(listener);
        }
    }

    public void setOnDeleteClickListener(View.OnClickListener listener) {
        if (vTvDelete != null) {
            vTvDelete.setOnClickListener(listener);
        }
    }
}
