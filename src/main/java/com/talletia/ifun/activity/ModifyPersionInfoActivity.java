/*
 * Profile editor. onCreate loads the current values into three text fields and the picture, and
 * the save button posts all four values to the server behind a loading dialog. A new picture goes
 * through the camera or the album, a crop step and an upload, which only updates headUrl; the new
 * address reaches the server with the next save. After a successful update, the local user info is
 * overwritten with the sent values and the screen closes.
 */
package com.talletia.ifun.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.talletia.http.ApiUrls;
import com.talletia.http.BaseHttpResultBean;
import com.talletia.http.HttpFacade;
import com.talletia.http.MessageHttpCallback;
import com.talletia.http.TokenRequestParams;
import com.talletia.http.upload.PathProviders;
import com.talletia.http.upload.Uploader;
import com.talletia.http.upload.UploaderProvider;
import com.talletia.ifun.R;
import com.talletia.ifun.bean.PersonalInfoBean;
import com.talletia.ifun.bean.UserInfoEntity;
import com.talletia.ifun.bean.httpobjs.HttpGetUserInfo;
import com.talletia.ifun.manager.UserManager;
import com.talletia.ifun.view.PermissionDenyDialog;
import com.talletia.ifun.view.SelectPictureDialog;
import com.talletia.util.ImageFileUtil;
import com.talletia.util.ViewUtil;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Edits the current user's picture, nickname, gender and birthday (user/getUserInfo, user/updateUserInfo;
 * the nickname goes through the word filter). The picture is taken or chosen in SelectPictureDialog,
 * cropped, uploaded to the object store and saved as headUrl.
 */
public class ModifyPersionInfoActivity extends BaseActivity implements View.OnClickListener {
    private EditText nameEdit;
    private EditText genderEdit;
    private EditText birthdayEdit;
    private ImageView headImage;
    /**
     * Address of the picture: first taken from the loaded profile, then replaced by each
     * successful upload, and sent as headUrl on save.
     */
    private String headUrl;
    private SelectPictureDialog pictureDialog;

    @Override
    protected String getPageName() {
        return "修改个人信息界面";
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_info);
        nameEdit = findView(R.id.modify_info_name_et);
        genderEdit = findView(R.id.modify_info_gender_et);
        birthdayEdit = findView(R.id.modify_info_birthday_et);
        headImage = findView(R.id.modify_info_head_iv);
        headImage.setOnClickListener(this);
        // Anonymous subclass so that a refused permission opens a dialog explaining the camera or
        // storage need, chosen by the request code.
        pictureDialog = new SelectPictureDialog(this) {
            @Override
            public void onPermissionsRejected(int requestCode, String[] permissions, int[] grantResults) {
                new PermissionDenyDialog(ModifyPersionInfoActivity.this).showDialog(requestCode == REQUEST_CODE_PERMISSIONS_CAMERA
                        ? R.string.camera_permission_desc : R.string.storage_permission_desc);
            }
        };
        findViewById(R.id.modify_info_back_tv).setOnClickListener(this);
        findViewById(R.id.modify_info_save_tv).setOnClickListener(this);
        HttpGetUserInfo request = new HttpGetUserInfo();
        // The profile request is keyed by the uid of the stored user.
        request.setData(UserManager.getInstance().getUserInfo().uid);
        HttpFacade.postAsync(request, new MessageHttpCallback<PersonalInfoBean>() {
            @Override
            public void onSuccess(PersonalInfoBean info) {
                // The fields are filled only when the profile arrives; until then they are empty
                // and headUrl is null.
                nameEdit.setText(info.nickName);
                genderEdit.setText(info.gender);
                birthdayEdit.setText(info.birthday);
                headUrl = info.headUrl;
                ViewUtil.loadDefaultAvatar(headImage, headUrl);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.modify_info_back_tv) {
            finish();
            return;
        }
        if (v.getId() == R.id.modify_info_head_iv) {
            pictureDialog.show();
            return;
        }
        // Only back, the picture and save have click listeners here, so reaching this point means
        // save was tapped.
        final TokenRequestParams params = new TokenRequestParams();
        params.put("nickName", nameEdit.getText().toString().trim());
        params.put("gender", genderEdit.getText().toString().trim());
        params.put("birthday", birthdayEdit.getText().toString().trim());
        params.put("headUrl", headUrl);
        // The loading dialog is shown before the request and hidden in onFinish.
        showDefaultLoading();
        HttpFacade.postAsync(ApiUrls.UPDATE_USER_INFO_URL, params, BaseHttpResultBean.class, new MessageHttpCallback<BaseHttpResultBean>() {
            @Override
            public void onFinish() {
                dismissLoadingDialog();
            }

            @Override
            public void onSuccess(BaseHttpResultBean result) {
                UserInfoEntity user = UserManager.getInstance().getUserInfo();
                // The filter may have masked words of the nickname, so the sent value is kept.
                user.nickname = params.get("nickName");
                user.gender = params.get("gender");
                user.birthday = params.get("birthday");
                user.avatarUrl = params.get("headUrl");
                UserManager.getInstance().setUserInfo(user);
                showMessage("保存成功", 0);
                // The screen closes only after a successful save.
                finish();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted request answers with no results, which the dialog cannot take.
        if (grantResults.length > 0) {
            pictureDialog.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The photo is cropped to a returned bitmap, the album picture to headFile; either is then
     * uploaded, and its address is sent with the next save.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera, album or crop leaves the current picture unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }
        // Every new picture ends in this one cache file, which each new picture overwrites.
        File headFile = new File(getExternalCacheDir(), "head.jpg");
        switch (requestCode) {
            case SelectPictureDialog.REQUEST_CODE_START_SYSTEM_CAMERA:
                // The camera wrote to the dialog's own file, which is shared as a content URI so
                // that the crop app can read it.
                pictureDialog.cropPhoto(FileProvider.getUriForFile(this, "com.talletia.ifun.fileprovider", pictureDialog.getTakePhotoSavePath()));
                break;
            case SelectPictureDialog.REQUEST_CODE_START_SYSTEM_PICTURE:
                // The crop of the album picture is written into headFile, addressed by its
                // directory and name.
                pictureDialog.cropPhoto(data.getData(), headFile.getParent(), headFile.getName());
                break;
            case SelectPictureDialog.REQUEST_CODE_START_CROP_TAKE_PHOTO_RETURN:
                // This crop returns its bitmap in the "data" extra, so the bitmap is written to
                // headFile before the upload.
                ImageFileUtil.saveBitmap((Bitmap) data.getParcelableExtra("data"), headFile.getPath());
                // falls through: the saved crop is uploaded
            case SelectPictureDialog.REQUEST_CODE_START_CROP_PIC_PHOTO_SAVE:
                uploadHead(headFile);
                break;
        }
    }

    private void uploadHead(File file) {
        // Each upload callback dismisses this loading dialog on the UI thread.
        showDefaultLoading();
        // A single file is uploaded under the users path, and the callbacks post to the UI thread
        // before touching views or dialogs.
        UploaderProvider.getUploader().upload(PathProviders.getProvider(PathProviders.UsersPathProvider.class),
                Collections.singletonList(file.getPath()), new Uploader.BatchUploadCallback() {
                    @Override
                    public void onSuccess(final List<String> paths) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissLoadingDialog();
                                // Only one file was sent, so the first returned path is its
                                // address.
                                headUrl = paths.get(0);
                                ViewUtil.loadDefaultAvatar(headImage, headUrl);
                            }
                        });
                    }

                    @Override
                    public void onPartialSuccess(List<String> successfulPaths, List<String> failedPaths) {
                        // Any partial result is reported through onFailure below, so it shows the
                        // same failure message.
                        onFailure(null, "图片上传失败");
                    }

                    @Override
                    public void onFailure(Throwable e, String message) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissLoadingDialog();
                                showMessage("图片上传失败", 0);
                            }
                        });
                    }
                });
    }
}
