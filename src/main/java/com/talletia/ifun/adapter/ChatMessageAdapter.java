/*
 * Feeds a ListView with chat bubbles built from a list of DataItem entries. A priority of 1 picks
 * the left-hand layout with a fixed admin avatar. Any other priority picks the right-hand layout
 * with the signed-in user's avatar. getItemViewType and getView both branch on that same priority
 * test, so the ListView only hands back a recycled row of the matching layout. The list is held by
 * reference, so changes to it appear only after the adapter is notified.
 */
package com.talletia.ifun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talletia.ifun.R;
import com.talletia.ifun.bean.UserInfoEntity;
import com.talletia.ifun.manager.UserManager;
import com.talletia.util.DataItem;
import com.talletia.util.ViewUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class ChatMessageAdapter extends BaseAdapter
{
    private LayoutInflater inflater;
    private List<DataItem> dataList;


    public ChatMessageAdapter(Context context, List<DataItem> dataList)
    {
        this.dataList = dataList;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount()
    {
        return dataList.size();
    }

    @Override
    public Object getItem(int position)
    {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Returns 0 or 1, and the result must stay below getViewTypeCount. For example, priority 1
     * gives TYPE_LEFT (0), while priority 3 gives TYPE_RIGHT (1).
     */
    @Override
    public int getItemViewType(int position)
    {
        DataItem dataItem = dataList.get(position);
        // priority 1 marks a message shown on the left
        if (dataItem.getPriority() == 1)
        {
            return MessageType.TYPE_LEFT;
        }
        else
        {
            return MessageType.TYPE_RIGHT;
        }
    }

    @Override
    public int getViewTypeCount()
    {
        // There are two layouts, left and right, and this must match the number of distinct values
        // getItemViewType can return.
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view;
        ViewHolder holder;
        DataItem dataItem = dataList.get(position);
        int messageType = dataItem.getPriority();
        // A fresh row is inflated only when there is nothing to recycle. The holder caches the
        // avatar and text views so later binds skip findViewById.
        if (convertView == null)
        {
            if (messageType == 1)
            {
                view = inflater.inflate(R.layout.chatting_item_msg_text_left, null);
            }
            else
            {
                view = inflater.inflate(R.layout.chatting_item_msg_text_right, null);
            }
            holder = new ViewHolder();
            holder.avatarView = (CircleImageView) view.findViewById(R.id.iv_userhead);
            holder.contentView = (TextView) view.findViewById(R.id.tv_chatcontent);
            holder.msgType = messageType;
            view.setTag(holder);
        }
        else
        {
            // A recycled row carries the ViewHolder tag set in the branch above, and the view-type
            // split makes it the same layout as this item.
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }

        // Text and avatar are set on every bind, since a recycled row still shows the previous
        // item's content.
        holder.contentView.setText(dataItem.getKey());
        if (messageType != 1)
        {
            UserInfoEntity userInfoEntity = UserManager.getInstance().getUserInfo();
            // With no user info available, the bundled default head image is shown instead of
            // loading a URL.
            if (userInfoEntity != null)
            {
                ViewUtil.loadDefaultAvatar(holder.avatarView, userInfoEntity.avatarUrl);
            }
            else
            {
                holder.avatarView.setImageResource(R.drawable.ic_user_head);
            }
        }
        else
        {
            holder.avatarView.setImageResource(R.drawable.ic_admin_head);
        }
        return view;
    }

    static class ViewHolder
    {
        public CircleImageView avatarView;
        public TextView contentView;
        public int msgType = 1;
    }

    public interface MessageType
    {
        int TYPE_LEFT = 0;
        int TYPE_RIGHT = 1;
    }
}
