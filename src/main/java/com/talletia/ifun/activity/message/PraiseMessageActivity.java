package com.talletia.ifun.activity.message;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talletia.ifun.DiscoveryModual.activity.DynamicDetailActivity;
import com.talletia.ifun.DiscoveryModual.adapter.BaseRecyclerViewAdapter;
import com.talletia.ifun.R;
import com.talletia.ifun.activity.OthersPersonalPageActivity;
import com.talletia.ifun.base.mvp.presenter.Presenter;
import com.talletia.ifun.base.utils.DateUtils;
import com.talletia.ifun.data.local.sqlite.beans.PushMsgBean;
import com.talletia.imagepicker.ImageLoader2;

import java.util.List;

/**
 * Lists like notifications, using a presenter keyed to type "1". Each row shows the liker's
 * avatar, name, relative time and the thumbnail of the liked post. Tapping a row opens the post by
 * its recordId, and tapping the avatar opens the liker's profile page.
 */
public class PraiseMessageActivity extends AbstractMessageListActivity {

    @Override
    protected Presenter createPresenter() {
        // Goes through a protected factory so a subclass can return a different
        // PraiseMessagePresenter.
        return createPraisePresenter();
    }

    protected PraiseMessagePresenter createPraisePresenter() {
        return new PraiseMessagePresenter();
    }

    @Override
    String getTitleText() {
        return getString(R.string.message_praised);
    }

    @Override
    BaseRecyclerViewAdapter createAdapter(List<PushMsgBean> messages) {
        // Built over the shared list that the base activity keeps in sync.
        return new PraiseAdapter(messages);
    }

    @Override
    public void onMessageClick(PushMsgBean pushMessages) {
        // Reached through presenter.onItemClick after the base activity's bounds check.
        DynamicDetailActivity.launchByRecordId(this, pushMessages.recordId);
    }

    @Override
    protected String getPageName() {
        return "消息点赞页面";
    }

    /**
     * An inner, non-static class so its avatar listener can start activities from
     * PraiseMessageActivity.this.
     */
    public class PraiseAdapter extends BaseRecyclerViewAdapter<PushMsgBean, BaseRecyclerViewAdapter.BaseViewHolder> {
        public PraiseAdapter(List<PushMsgBean> messages) {
            super(messages, R.layout.message_praise_list_item);
        }

        @Override
        public void convert(final PushMsgBean message, BaseViewHolder viewHolder, int position) {
            ImageView avatarIv = (ImageView) viewHolder.getView(R.id.message_praise_list_item_avatar);
            ImageLoader2.loadThumbnail(avatarIv, message.replierHeadUrl, R.drawable.img_head_default);
            // Reattached on every bind, so a recycled row opens the profile of the message it
            // currently shows.
            avatarIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OthersPersonalPageActivity.launch(PraiseMessageActivity.this, message.replierUid);
                }
            });

            TextView userName = (TextView) viewHolder.getView(R.id.message_praise_list_item_username);
            userName.setText(message.replierNickName);

            TextView commentTimeTv = (TextView) viewHolder.getView(R.id.message_praise_list_item_comment_time);
            // Parses the stored timeStamp and shows it as a time relative to now.
            commentTimeTv.setText(DateUtils.getRelativeTime(DateUtils.parseTime(message.timeStamp, null)));

            ImageView dynamicImageLeft = (ImageView) viewHolder.getView(R.id.message_praise_list_item_thumbnail);

            // Thumbnail of the liked post, with a placeholder drawable.
            ImageLoader2.loadThumbnail(dynamicImageLeft,
                    message.picUrl,
                    R.drawable.ic_dp_placeholder);
        }
    }
}
