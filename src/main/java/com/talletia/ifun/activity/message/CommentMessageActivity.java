/*
 * Lists comment notifications, using a presenter keyed to type "2" and an adapter bound to the
 * shared list from the base activity. Each row shows the commenter's avatar, name, relative time,
 * the post thumbnail and the comment text. Tapping a row opens the post by its recordId, and
 * tapping the avatar opens the commenter's profile page.
 */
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
import com.talletia.ifun.view.EmojiTextView;
import com.talletia.imagepicker.ImageLoader2;

import java.util.List;

public class CommentMessageActivity extends AbstractMessageListActivity {

    @Override
    protected Presenter createPresenter() {
        // Goes through a protected factory so a subclass can return a different
        // CommentMessagePresenter.
        return createCommentPresenter();
    }

    protected CommentMessagePresenter createCommentPresenter() {
        return new CommentMessagePresenter();
    }

    @Override
    String getTitleText() {
        return getString(R.string.message_comments);
    }

    @Override
    BaseRecyclerViewAdapter createAdapter(List<PushMsgBean> messages) {
        return new CommentAdapter(messages);
    }

    @Override
    public void onMessageClick(PushMsgBean pushMessages) {
        // Reached through presenter.onItemClick after the base activity's bounds check.
        DynamicDetailActivity.launchByRecordId(this, pushMessages.recordId);
    }

    @Override
    protected String getPageName() {
        return "消息评论页面";
    }

    /**
     * An inner, non-static class so its listeners can start activities from
     * CommentMessageActivity.this.
     */
    public class CommentAdapter extends BaseRecyclerViewAdapter<PushMsgBean, BaseRecyclerViewAdapter.BaseViewHolder> {
        public CommentAdapter(List<PushMsgBean> messages) {
            super(messages, R.layout.message_comment_list_item);
        }

        @Override
        public void convert(final PushMsgBean message, BaseViewHolder viewHolder, int position) {
            // 头像
            ImageView avatarIv = (ImageView) viewHolder.getView(R.id.message_comment_list_item_avatar);
            // The default head image is shown when the avatar URL fails or is missing.
            ImageLoader2.loadThumbnail(avatarIv, message.replierHeadUrl, R.drawable.img_head_default);
            // The listener is reattached on every bind, so a recycled row opens the profile of the
            // message it currently shows, captured through the final parameter.
            avatarIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OthersPersonalPageActivity.launch(CommentMessageActivity.this, message.replierUid);
                }
            });
            // 评论用户名
            TextView commentUserName = (TextView) viewHolder.getView(R.id.message_comment_list_item_comment_username);
            commentUserName.setText(message.replierNickName);

            // 评论时间
            TextView commentTimeTv = (TextView) viewHolder.getView(R.id.message_comment_list_item_comment_time);
            // Parses the stored timeStamp and shows it as a time relative to now.
            commentTimeTv.setText(DateUtils.getRelativeTime(DateUtils.parseTime(message.timeStamp, null)));

            // 动态缩略图
            ImageView dynamicImageLeft = (ImageView) viewHolder.getView(R.id.message_comment_list_item_thumbnail);
            // Thumbnail of the commented post, with a placeholder drawable.
            ImageLoader2.loadThumbnail(dynamicImageLeft,
                    message.picUrl,
                    R.drawable.ic_dp_placeholder);

            // 评论内容
            EmojiTextView contentEmojiTextView = (EmojiTextView) viewHolder.getView(R.id.message_comment_list_item_comment_content);
            // EmojiTextView is used so that emoji in the comment text are rendered.
            contentEmojiTextView.setEmojiText(message.commentContent);

        }
    }
}
