/*
 * Shares one prepared image, offering only the five platforms in displayList. Clicking an item
 * builds a share action for that item's platform with the image and the default callback, starts
 * it, and dismisses the dialog.
 */
package com.talletia.ifun.view;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AdapterView;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.talletia.ifun.bean.ShareContentBean;

/**
 * dialog for sharing an image
 */
public class ImageShareDialog extends ShareDialog {

    /**
     * Passed to changeDisplayList in onCreate after the base dialog has been created, replacing
     * the list the base class would show.
     */
    private SHOW_TYPE displayList[] = new SHOW_TYPE[]{SHOW_TYPE.QQ, SHOW_TYPE.QZONE, SHOW_TYPE.WEIXIN, SHOW_TYPE.WEIXIN_FRIEND,
            SHOW_TYPE.WEIBO};
    private UMImage mShareImage;

    public ImageShareDialog(@NonNull Activity cxt, UMImage shareImage) {
        super(cxt);
        mShareImage = shareImage;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        changeDisplayList(displayList);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        ShareContentBean shareAction = shareAdapter.getShareContent(position);
        shareAction(shareAction);
    }

    private void shareAction(ShareContentBean shareData) {
        ShareAction action = new ShareAction((Activity) mContext);
        action.setPlatform(shareData.getShareType());
        action.setCallback(defaultShareListener);
        // For SINA the thumbnail is cleared on mShareImage itself, so any later share of the same
        // image object also goes without it.
        if (shareData.getShareType() == SHARE_MEDIA.SINA) {
            mShareImage.setThumb(null);
        }
        action.withMedia(mShareImage);
        action.share();

        dismiss();
    }
}
