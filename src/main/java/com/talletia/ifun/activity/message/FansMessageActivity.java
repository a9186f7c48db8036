/*
 * Lists follower notifications, using a presenter keyed to type "0". Each row shows the follower's
 * round avatar, a name capped at 20 characters and a relative time, and tapping a row opens that
 * follower's profile page.
 */
package com.talletia.ifun.activity.message;

import android.text.InputFilter;
import android.widget.TextView;

import com.talletia.ifun.DiscoveryModual.adapter.BaseRecyclerViewAdapter;
import com.talletia.ifun.R;
import com.talletia.ifun.activity.OthersPersonalPageActivity;
import com.talletia.ifun.base.mvp.presenter.Presenter;
import com.talletia.ifun.base.utils.DateUtils;
import com.talletia.ifun.data.local.sqlite.beans.PushMsgBean;
import com.talletia.imagepicker.ImageLoader2;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class FansMessageActivity extends AbstractMessageListActivity {
    /**
     * Largest number of name characters shown in a row.
     */
    private static final int MAX_NAME_LENGTH = 20;

    @Override
    protected Presenter createPresenter() {
        // Goes through a protected factory so a subclass can return a different
        // FansMessagePresenter.
        return createFansPresenter();
    }

    protected FansMessagePresenter createFansPresenter() {
        return new FansMessagePresenter();
    }

    @Override
    protected String getPageName() {
        return "消息粉丝页面";
    }

    @Override
    String getTitleText() {
        return getString(R.string.message_fans);
    }

    @Override
    BaseRecyclerViewAdapter createAdapter(List<PushMsgBean> messages) {
        return new FansAdapter(messages);
    }

    @Override
    public void onMessageClick(PushMsgBean pushMessages) {
        // Uses replierUid, the follower's user id, as the profile to open.
        OthersPersonalPageActivity.launch(this, pushMessages.replierUid);
    }

    public class FansAdapter extends BaseRecyclerViewAdapter<PushMsgBean, BaseRecyclerViewAdapter.BaseViewHolder> {
        public FansAdapter(List<PushMsgBean> data) {
            super(data, R.layout.message_fans_list_item);
        }

        @Override
        public void convert(PushMsgBean pushMessages, BaseViewHolder viewHolder, int position) {
            TextView nameTv = (TextView) viewHolder.getView(R.id.message_fans_list_item_name_tv);
            // The filter is set before setText on every bind, and setText applies it: a
            // 25-character nickname shows only its first 20 characters.
            nameTv.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_NAME_LENGTH)});
            TextView timeTv = (TextView) viewHolder.getView(R.id.message_fans_list_item_time_tv);

            // The avatar view is a CircleImageView, with the default head image as the
            // placeholder.
            ImageLoader2.loadThumbnail(
                    (CircleImageView) viewHolder.getView(R.id.message_fans_list_item_avatar_iv),
                    pushMessages.replierHeadUrl,
                    R.drawable.img_head_default);

            nameTv.setText(pushMessages.replierNickName);
            // Parses the stored timeStamp and shows it as a time relative to now.
            timeTv.setText(DateUtils.getRelativeTime(DateUtils.parseTime(pushMessages.timeStamp, null)));
        }
    }
}
