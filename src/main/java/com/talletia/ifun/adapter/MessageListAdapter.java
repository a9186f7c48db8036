/*
 * Binds MessageItem entries to fragment_message_list_item rows in a RecyclerView. Each bind sets
 * the divider, right arrow, icon, title and unread badge, and each optional part is shown or
 * hidden according to the item. A null item leaves the recycled row's views untouched.
 */
package com.talletia.ifun.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talletia.ifun.DiscoveryModual.adapter.BaseRecyclerViewAdapter;
import com.talletia.ifun.R;

import java.util.List;

public class MessageListAdapter extends
        BaseRecyclerViewAdapter<MessageListAdapter.MessageItem, BaseRecyclerViewAdapter.BaseViewHolder> {

    public MessageListAdapter(final List<MessageItem> list) {
        super(list, R.layout.fragment_message_list_item);
    }

    @Override
    public void convert(final MessageItem item, final BaseViewHolder holder, final int position) {
        if (item != null) {

            // Every optional view is set to either VISIBLE or GONE on each bind, so a recycled row
            // does not carry over the previous item's state.
            View bigDivider = holder.getView(R.id.message_fragment_list_item_big_divider);
            if (item.showBigDivider) {
                bigDivider.setVisibility(View.VISIBLE);
            } else {
                bigDivider.setVisibility(View.GONE);
            }

            ImageView rightIv = (ImageView)holder.getView(R.id.message_fragment_list_item_right_iv);
            if (item.showRightIcon) {
                rightIv.setVisibility(View.VISIBLE);
            } else {
                rightIv.setVisibility(View.GONE);
            }

            ImageView icon = (ImageView)holder.getView(R.id.message_fragment_list_item_icon_iv);
            try {
                // Visibility is restored first because a row recycled from a failed icon bind
                // would still be hidden.
                if (icon.getVisibility() != View.VISIBLE) {
                    icon.setVisibility(View.VISIBLE);
                }
                icon.setImageResource(item.iconRes);
            } catch (Exception e) {
                icon.setVisibility(View.GONE);
            }

            TextView title = (TextView)holder.getView(R.id.message_fragment_list_item_title_tv);
            // A null or empty title becomes an empty string.
            title.setText(TextUtils.isEmpty(item.title) ? "" : item.title);

            TextView unread = (TextView)holder.getView(R.id.message_fragment_list_item_unread_tv);
            // Only a positive count shows the badge. For example, 5 is shown as "5", while 0 or a
            // negative count hides it.
            if (item.unreadCount > 0) {
                unread.setVisibility(View.VISIBLE);
                unread.setText(String.valueOf(item.unreadCount));
            } else {
                unread.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Mutable holder whose public fields are read directly by convert. The adapter itself does not
     * read itemId.
     */
    public static class MessageItem {
        public int itemId;
        public int iconRes;
        public String title;
        public int unreadCount;
        public boolean showRightIcon;
        public boolean showBigDivider;

        /**
         * Leaves every field at its default: 0 ids and counts, a null title and both flags false.
         */
        public MessageItem() {
        }

        public MessageItem(final int id, final int iconResId, final String text, final int unreadNum, final boolean isShowRightIv, final boolean isShowBigDivide) {
            itemId = id;
            iconRes = iconResId;
            title = text;
            unreadCount = unreadNum;
            showRightIcon = isShowRightIv;
            showBigDivider = isShowBigDivide;
        }
    }

}
