/*
 * Promotional dialog whose image is scaled to 90% of the screen width, with a close button and a
 * detail button that passes a URL to BaseWebviewActivity.start. show() does not display it
 * directly. It first asks the server for a pop-over switch and shows the dialog only when the
 * reply allows it. It then keeps the reply's URL for the detail button and clears a per-user
 * preference flag, so the dialog appears once per user.
 */
package com.talletia.ifun.view;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.talletia.http.BaseHttpResultBean;
import com.talletia.http.HttpCallback;
import com.talletia.http.HttpFacade;
import com.talletia.ifun.R;
import com.talletia.ifun.activity.BaseWebviewActivity;
import com.talletia.ifun.base.utils.BitmapUtils;
import com.talletia.ifun.base.utils.CommonUtils;
import com.talletia.ifun.base.utils.CrashUtils;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.ifun.bean.PopOverSwitchResultBean;
import com.talletia.ifun.bean.httpobjs.HttpGetPopOverSwitch;
import com.talletia.ifun.manager.UserManager;
import com.talletia.util.PreferenceStore;

import java.io.IOException;

public class ActiveDialog extends Dialog implements View.OnClickListener {

    private final ImageView vPic;
    private String detailUrl;

    public ActiveDialog(@NonNull Context context) {
        super(context, R.style.common_dialog);
        final View view = LayoutInflater.from(context).inflate(R.layout.active_dialog, null);
        setContentView(view);
        view.findViewById(R.id.close).setOnClickListener(this);
        view.findViewById(R.id.show_detail).setOnClickListener(this);
        vPic = (ImageView) view.findViewById(R.id.pic);
        showActivePic();
        setCanceledOnTouchOutside(false);

        try {
            // If the window or its attributes are unavailable, the exception is printed and the
            // theme's default window size stays.
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // 设置dialog的屏幕占比
            params.width = (int) ((CommonUtils.getScreenWidth(context) * 0.9));
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER;
            getWindow().setAttributes(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showActivePic() {
        int[] size = BitmapUtils.getResourceImageSize(getContext(), R.drawable.img_active);
        int w = size[0];
        int h = size[1];
        ViewGroup.LayoutParams layoutParams = vPic.getLayoutParams();
        if (layoutParams != null) {
            // Keeps the image's aspect ratio at the dialog's width: a 600x300 image on a
            // 1080-pixel screen gets 300 * (972 / 600) = 486 pixels of height. Without layout
            // params the image is not set at all.
            layoutParams.height = (int) (h * (CommonUtils.getScreenWidth(getContext()) * 0.9 / w));
            vPic.setLayoutParams(layoutParams);
            vPic.setImageResource(R.drawable.img_active);
        }


    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                dismiss();
                break;
            case R.id.show_detail:
                // detailUrl is set only once the server reply has shown the dialog. An empty one
                // is reported and logged, and the dialog is dismissed either way.
                if (!TextUtils.isEmpty(detailUrl)) {
                    BaseWebviewActivity.start(getContext(), detailUrl);
                } else {
                    CrashUtils.reportError("ActiveDialog --- 活动介绍Url为空!");
                    Logger2.error("DK", "活动介绍Url为空!");
                }
                dismiss();
                break;
        }
    }

    @Override
    public void show() {
        String uid = UserManager.getInstance().getUser().uid;
        // A missing uid falls back to an empty suffix, so all users without one share a single
        // flag key.
        final String userId = uid == null ? "" : uid;
        Boolean isFirstShowActiveDialog = (Boolean) PreferenceStore.getInstance().getValue("isFirstShowActiveDialog" + userId, true);
        if (isFirstShowActiveDialog) {
            HttpFacade.postAsync(new HttpGetPopOverSwitch(), new HttpCallback() {
                @Override
                public void onSuccess(BaseHttpResultBean result) {
                    handleSwitchResult((PopOverSwitchResultBean) result);
                }

                public void handleSwitchResult(PopOverSwitchResultBean result) {
                    // When this field is not 1, nothing is shown and the flag stays true, so the
                    // next show() asks the server again.
                    if (result.isOperationActivityEnd == 1) {
                        ActiveDialog.super.show();
                        detailUrl = result.jump2url;
                        PreferenceStore.getInstance().putValue("isFirstShowActiveDialog" + userId, false);
                    }
                }

                @Override
                public void onFailure(int errCode, @Nullable IOException e, String msg) {
                    Logger2.warn("zyf", "(%s)接口请求失败,错误码:%s ,%s", "http://service.example/ifun/getPopOverSwitch", errCode, msg);
                }
            });
        }
    }
}
