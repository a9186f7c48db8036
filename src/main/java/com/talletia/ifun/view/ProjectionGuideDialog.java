/*
 * Guides the user through casting with a receiver app described by an AppBean. Depending on
 * whether that app is installed, it shows either an open button or a download entry, along with an
 * animated guide image, the recommended device name and a don't-show-again checkbox. show does
 * nothing until setAppBean has given it a bean, and each show re-reads the stored
 * show_projection_guide flag, resets the click flags and checks installation again. Clicking open
 * or download records what happened, calls the optional external listener, launches the app or the
 * store and dismisses. Every dismissal stops the animation, sends one openThirdApp statistics
 * event and then forwards to the listener given to setOnDismissListener.
 */
package com.talletia.ifun.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talletia.ifun.R;
import com.talletia.ifun.base.utils.CommonUtils;
import com.talletia.ifun.base.utils.statistics.StatisticsHelper;
import com.talletia.ifun.bean.AppBean;
import com.talletia.ifun.im.ToastDialogs;
import com.talletia.util.PreferenceStore;

import java.util.HashMap;
import java.util.Map;

/**
 * 投屏引导页
 */
public class ProjectionGuideDialog extends Dialog {
    private ImageView vDialogProjectionGuideIvClose;
    private ImageView vDialogProjectionGuideIvGuide;
    private LinearLayout vDialogProjectionGuideLlInstall;
    private TextView vDialogProjectionGuideTvDevice;
    private TextView vDialogProjectionGuideTvOpen;
    private CheckBox vDialogProjectionGuideCbHint;
    private LinearLayout vDialogProjectionGuideLlUninstall;
    private TextView vDialogProjectionGuideTvHintInstall;
    /**
     * True while the box is ticked. It starts as the inverse of the stored flag, which defaults to
     * true, so a missing preference means unticked.
     */
    private boolean isCheckHint;// 是否已经勾选不提示

    private View.OnClickListener onCloseDialogListener;// 关闭弹窗点击事件
    private CompoundButton.OnCheckedChangeListener onCheckHintListener;// 不提示多选框点击事件
    private View.OnClickListener onOpenAppListener;// 打开受控端app点击事件
    private View.OnClickListener onHintInstallListener;// 提示下载点击事件

    /**
     * Both templates take the app name through String.format, for the download entry and the open
     * button.
     */
    private String unInstallHintText = "下载%s";// 未安装应用的提示文本
    private String openHintText = "打开%s";// 安装应用的提示文本

    private String mPlayerName;// 选中的受控端设备名称

    private DialogInterface.OnDismissListener mOnDismissListener;

    private AppBean mAppBean;

    /**
     * Both flags are reset on every show and reported in the dismissal event, so they describe
     * only the latest showing.
     */
    private boolean isClickInstal = false;//是否点击了安装
    private boolean isOpenApp = false;//是否点击了打开应用

    /**
     * Set in show from the installed-package check and reported in the dismissal event.
     */
    private boolean mIsInstallApp;//是否安装了该应用
    private String mAppName;

    public ProjectionGuideDialog(@NonNull Context context) {
        super(context,R.style.common_dialog);
        // Inflated without a parent and set as content, so every view below is looked up on this
        // root.
        View inflate = LayoutInflater.from(context).inflate(R.layout.dialog_projection_guide, null);
        setContentView(inflate);
        isCheckHint = !((boolean)PreferenceStore.getInstance().getValue("show_projection_guide",true));

        vDialogProjectionGuideIvClose = (ImageView)inflate.findViewById(R.id.dialog_projection_guide_iv_close);
        vDialogProjectionGuideIvGuide = (ImageView)inflate.findViewById(R.id.dialog_projection_guide_iv_guide);
        vDialogProjectionGuideLlInstall = (LinearLayout)inflate.findViewById(R.id.dialog_projection_guide_ll_install);
        vDialogProjectionGuideTvDevice = (TextView)inflate.findViewById(R.id.dialog_projection_guide_tv_device);
        vDialogProjectionGuideTvOpen = (TextView)inflate.findViewById(R.id.dialog_projection_guide_tv_open);
        vDialogProjectionGuideCbHint = (CheckBox)inflate.findViewById(R.id.dialog_projection_guide_cb_hint);
        vDialogProjectionGuideLlUninstall = (LinearLayout)inflate.findViewById(R.id.dialog_projection_guide_ll_uninstall);
        vDialogProjectionGuideTvHintInstall = (TextView)inflate.findViewById(R.id.dialog_projection_guide_tv_hint_install);

        // 事件初始化
        // 关闭对话框
        vDialogProjectionGuideIvClose.setOnClickListener(new View.OnClickListener() {//关闭
            @Override
            public void onClick(View v) {
                if (onCloseDialogListener!=null){
                    onCloseDialogListener.onClick(v);
                }
                dismiss();
            }
        });
        // 打开应用
        vDialogProjectionGuideTvOpen.setOnClickListener(new View.OnClickListener() {//打开
            @Override
            public void onClick(View v) {
                // Order matters: the statistics event reads isCheckHint before anything changes,
                // then the external listener runs, and the preference is written before launching.
                // The preference is only ever set to false here; unticking never writes true back.
                isOpenApp = true;
                sendOpenThirdAppHintBaiduEvent();
                if (onOpenAppListener!=null){
                    onOpenAppListener.onClick(v);
                }
                // 已经勾选使用提示语的则将配置改为false（不提示）
                if (isCheckHint){
                    PreferenceStore.getInstance().putValue("show_projection_guide",false);
                }
               //打开第三方应用
                CommonUtils.launchApp(getContext(),mAppBean.getPackageUrl());
                dismiss();
            }
        });
        // 不提示
        vDialogProjectionGuideCbHint.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {//多选框
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (onCheckHintListener!=null){
                    onCheckHintListener.onCheckedChanged(buttonView,isChecked);
                }
                isCheckHint = isChecked;
            }
        });
        // 下载安装
        vDialogProjectionGuideTvHintInstall.setOnClickListener(new View.OnClickListener() {//提示下载
            @Override
            public void onClick(View v) {
                // An empty store URL shows a toast instead of opening a view intent. The dialog
                // closes in both cases.
                isClickInstal = true;
                if (onHintInstallListener!=null){
                    onHintInstallListener.onClick(v);
                }
                // 跳转到应用商店
                if (!TextUtils.isEmpty(mAppBean.getStoreUrl())) {
                    Intent it = new Intent();
                    it.setAction(Intent.ACTION_VIEW);
                    it.setData(Uri.parse(mAppBean.getStoreUrl()));
                    getContext().startActivity(it);
                }else{
                    ToastDialogs.showWhiteToast(getContext(),"请打开应用商店进行下载!");
                }
                dismiss();
            }
        });


        // Registered on the superclass because setOnDismissListener is overridden to store the
        // caller's listener. That keeps this internal one fixed and makes the caller's listener
        // run after the statistics event and after the animation stops.
        super.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                sendOpenThirdAppBaiduEvent();
                closeAnim();
                if (mOnDismissListener!=null){
                    mOnDismissListener.onDismiss(dialog);
                }
            }
        });
        // Only outside taps are blocked. The dialog stays cancelable by back, and cancelling still
        // dismisses it and fires the listener above.
        setCanceledOnTouchOutside(false);//点击外部不取消


        // 窗口大小初始化
        try {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            // 80% of screen width, for example 864px on a 1080px-wide screen.
            attributes.width = (int)(CommonUtils.getScreenWidth(context)*0.8);
            attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            getWindow().setAttributes(attributes);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 打开第三方APP提示事件统计
     */
    private void sendOpenThirdAppHintBaiduEvent() {
        Map<String, String> extractMap = new HashMap<>();
        // Reported as the inverse of the checkbox: ticked sends false.
        extractMap.put("needHintNextTime", isCheckHint ? "false":"true");
        StatisticsHelper.onEventWithParams(getContext(), "openThirdAppHint", "打开第三方APP提示", 1, extractMap);
    }

    /**
     * 打开第三方APP事件统计
     */
    private void sendOpenThirdAppBaiduEvent() {
        Map<String, String> extractMap = new HashMap<>();
        // Values come from the most recent show. A dismissal without a prior show reports a null
        // name and the default flags.
        extractMap.put("appName", mAppName);
        extractMap.put("isInstalled", mIsInstallApp ? "installed" : "unInstalled");
        extractMap.put("isClickInstal", isClickInstal ? "clickInstalled" : "unClickInstalled");
        extractMap.put("isOpenApp", isOpenApp ? "opened" : "unOpened");
        StatisticsHelper.onEventWithParams(getContext(), "openThirdApp", "打开第三方APP", 1, extractMap);
    }

    /**
     * 关闭动画
     */
    private void closeAnim() {
        Drawable drawable = vDialogProjectionGuideIvGuide.getDrawable();
        // Only an AnimationDrawable can be started or stopped. Any other drawable, or none, is
        // ignored; the null check is already implied by instanceof.
        if (drawable != null && drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).stop();
        }
    }

    /**
     * 开启动画
     */
    private void startAnim() {
        Drawable drawable = vDialogProjectionGuideIvGuide.getDrawable();
        if (drawable != null && drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).start();
        }
    }

    /**
     * Without a bean the call is silently ignored and the dialog never appears. The window is
     * shown before its views are refreshed, and every refresh below reads mAppBean.
     */
    @Override
    public void show() {
        //mAppBean 不能为空，否则不去显示
        if(mAppBean != null){
            super.show();
            mAppName = mAppBean.getName();
            isClickInstal = false;
            isOpenApp = false;
            startAnim();
            // The checkbox is synced to the stored flag rather than to the last unsaved tick, so a
            // tick left unsaved by closing the dialog is undone here.
            setCheckState(!(boolean) PreferenceStore.getInstance().getValue("show_projection_guide",true));
            mIsInstallApp = CommonUtils.isAppInstalled(getContext(), mAppBean.getPackageUrl());
            showInstallView(mIsInstallApp);
            if (!TextUtils.isEmpty(mPlayerName)) {
                // The colored span covers the two quotes and the name. For the name "TV", the
                // quote sits at index 2, the name at 3–4 and the closing quote at 5, and the end
                // 4+2=6 is exclusive.
                SpannableString spannableString = new SpannableString(String.format("选择“%s”设备投屏", mPlayerName));
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#ff4a4a"));
                spannableString.setSpan(colorSpan, 2, 4 + mPlayerName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                vDialogProjectionGuideTvDevice.setText(spannableString);
            } else {
                // INVISIBLE keeps the row's space, so the layout does not shift when there is no
                // device name.
                vDialogProjectionGuideTvDevice.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void setAppBean(AppBean appBean){
        mAppBean = appBean;
    }

    public void setRecommendPlayerName(String recommendPlayerName){
        mPlayerName = recommendPlayerName;
    }

    /**
     * Exactly one of the two groups is visible, and only that group's text is filled. mAppBean
     * must already be set.
     */
    public void showInstallView(boolean showInstall){
        vDialogProjectionGuideLlInstall.setVisibility(showInstall?View.VISIBLE:View.GONE);
        vDialogProjectionGuideLlUninstall.setVisibility(!showInstall?View.VISIBLE:View.GONE);
        if(showInstall){
            setOpenAppText(mAppBean.getName());
        }else{
            setUnInstallHint(mAppBean.getName());
        }
    }

    @Override
    public void setOnDismissListener(@Nullable OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    public void setOnCloseDialogListener(View.OnClickListener onCloseDialogListener) {
        this.onCloseDialogListener = onCloseDialogListener;
    }

    public void setOnCheckHintListener(CompoundButton.OnCheckedChangeListener onCheckHintListener) {
        this.onCheckHintListener = onCheckHintListener;
    }

    public void setOnOpenAppListener(View.OnClickListener onOpenAppListener) {
        this.onOpenAppListener = onOpenAppListener;
    }

    public void setOnHintInstallListener(View.OnClickListener onHintInstallListener) {
        this.onHintInstallListener = onHintInstallListener;
    }

    /**
     * 设置"未安装应用"提示文本
     */
    public void setUnInstallHint(String appName){
        vDialogProjectionGuideTvHintInstall.setText(String.format(unInstallHintText,appName));
    }

    /**
     * 设置"已安装应用"提示文本
     */
    public void setOpenAppText(String appName){
        vDialogProjectionGuideTvOpen.setText(String.format(openHintText,appName));
    }

    /**
     * 设置 "多选框" 勾选状态
     */
    public void setCheckState(boolean checked){
        vDialogProjectionGuideCbHint.setChecked(checked);
    }
}
