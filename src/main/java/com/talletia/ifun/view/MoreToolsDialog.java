/*
 * Screen-wide dialog pinned to the top, offering three tools: camera capture, a controller dialog
 * and a danmu screen. Clicks route through onClick to a handler that starts its action and then
 * dismisses this dialog. It is built from either a Fragment or an Activity, and that host is later
 * used to create the permission requester for the camera. onRequestPermissionsResult passes the
 * host's permission results on to that requester.
 */
package com.talletia.ifun.view;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.talletia.camera.CameraPhotoCapture;
import com.talletia.ifun.R;
import com.talletia.ifun.activity.DanmuActivity;
import com.talletia.ifun.activity.newlogin.LoginNewActivity;
import com.talletia.ifun.base.utils.CommonUtils;
import com.talletia.ifun.base.utils.permission.PermissionRequester;
import com.talletia.ifun.base.utils.permission.PermissionRequesterImpl;
import com.talletia.ifun.base.utils.statistics.StatisticsHelper;
import com.talletia.ifun.im.ToastDialogs;
import com.talletia.ifun.manager.UserManager;
import com.talletia.util.AnalyticsUtils;

/**
 * 更多工具页面Dialog
 */
public class MoreToolsDialog extends Dialog implements View.OnClickListener {
    private Context mContext;

    private View mView;

    private Activity mActivity;
    /**
     * Exactly one of mActivity and mFragment is set, depending on which constructor was used.
     */
    private Fragment mFragment;
    /**
     * Created lazily and kept, so later clicks reuse the same controller dialog and capture
     * helper.
     */
    private BigController mControllerDialog;
    private CameraPhotoCapture mLiveMedia;
    private PermissionRequester permissionHelper;

    public MoreToolsDialog(Fragment fragment) {
        // Both the dialog and the inflater need this context, so the fragment has to be attached
        // when the dialog is made.
        super(fragment.getContext(), R.style.common_dialog);
        this.mContext = fragment.getContext();
        this.mFragment = fragment;
        initView();
    }
    public MoreToolsDialog(Activity activity) {
        super(activity, R.style.common_dialog);
        this.mContext = activity;
        this.mActivity = activity;
        initView();
    }

    private void initView() {
        // With a null parent, layout params on the layout's root are not applied; the window size
        // is set further down instead.
        mView = LayoutInflater.from(mContext).inflate(R.layout.dialog_more_tools, null);
        setContentView(mView);

        ImageView  iv_close = (ImageView) mView.findViewById(R.id.dialog_more_tools_iv_close);
        TextView   tv_camear = (TextView) mView.findViewById(R.id.dialog_more_tools_tv_camear);
        TextView   tv_yaokongqi = (TextView) mView.findViewById(R.id.dialog_more_tools_tv_yaokongqi);
        TextView   tv_danmu = (TextView) mView.findViewById(R.id.dialog_more_tools_tv_danmu);

        iv_close.setOnClickListener(this);
        tv_camear.setOnClickListener(this);
        tv_yaokongqi.setOnClickListener(this);
        tv_danmu.setOnClickListener(this);

        setCanceledOnTouchOutside(true);
        // Any exception while sizing the window is printed, and the dialog keeps its default
        // window size.
        try {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.width = CommonUtils.getScreenWidth(mContext);
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.TOP;
            getWindow().setAttributes(lp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void doDanmu() {
        // Any login type other than VISITOR opens the danmu screen, and visitors are sent to the
        // login screen instead. Both start from the dialog's context, and the dialog closes either
        // way.
        if (UserManager.getInstance().getLoginType() != UserManager.LoginType.VISITOR) {
            Intent intent = new Intent(getContext(), DanmuActivity.class);
            getContext().startActivity(intent);
        } else {
            getContext().startActivity(new Intent(getContext(), LoginNewActivity.class));
        }
        dismiss();

    }

    private void doController() {
        AnalyticsUtils.onEvent("click_controller");
        clickController();
        dismiss();
    }

    /**
     * 大圆点控制器
     */
    private void clickController() {
        if (mControllerDialog == null) {
            // Built with this dialog's context rather than the host's and reused on later clicks;
            // show is skipped if it is already visible.
            mControllerDialog = new BigController(getContext());
        }
        if (!mControllerDialog.isShowing()) {
            mControllerDialog.show();
        }
    }


    /**
     * 摄像头
     */
    private void doCamear() {
        AnalyticsUtils.onEvent("take_picture");
        if (mLiveMedia == null)
            mLiveMedia = new CameraPhotoCapture(getContext());
        checkStorageAndCameraPermission();
        // The dialog is dismissed without waiting for the permission result; the callback works
        // only through the kept fields.
        dismiss();
    }

    private void checkStorageAndCameraPermission() {
        // Created once from whichever host was given and then reused. onGranted captures a photo
        // and onDenied shows a toast asking for camera and storage access.
        if (permissionHelper == null) {
            if (mFragment != null) {
                permissionHelper = new PermissionRequesterImpl(mFragment);
            } else if (mActivity != null) {
                permissionHelper = new PermissionRequesterImpl(mActivity);
            }
        }
        permissionHelper.requestPermissions(new PermissionRequester.Callback() {
            @Override
            public void onGranted() {
                mLiveMedia.capturePhoto();
            }

            @Override
            public void onDenied(String[] blockedPermissions, String[] grantedPermissions) {
                ToastDialogs.showShortToast("请打开相机和存储权限！");
            }
        }, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Does nothing until the camera flow has created the requester.
        if (permissionHelper != null) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    @Override
    public void onClick(View v) {
        // Only the four views wired in initView use this listener; other ids fall through with no
        // action.
        switch (v.getId()) {

            case R.id.dialog_more_tools_iv_close:
                dismiss();
                break;

            case R.id.dialog_more_tools_tv_camear:
                doCamear();

                break;
            case R.id.dialog_more_tools_tv_yaokongqi:
                //遥控器
                StatisticsHelper.onEventWithCount(getContext(), "controllerAction", "点击遥控器", 1);
                doController();

                break;
            case R.id.dialog_more_tools_tv_danmu:
                //弹幕
                doDanmu();
                break;

        }
    }
}
