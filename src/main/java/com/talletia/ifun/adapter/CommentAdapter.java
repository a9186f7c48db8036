/*
 * Shows a RecyclerView list of comments, each drawn as one emoji-capable text made of the
 * commenter's nickname, a full-width colon and the content, with the nickname part tinted dark
 * grey. Callers fill the list with refreshComments (replace) or appendComments (add), both routed
 * through updateComments. setMaxCount can cap how many rows show. None of these list methods
 * notifies the RecyclerView, so callers must call a notify method afterwards.
 */
package com.talletia.ifun.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talletia.ifun.R;
import com.talletia.ifun.bean.CommentListResultBean;
import com.talletia.ifun.view.EmojiTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CommentAdapter extends RecyclerView.Adapter
{
    private final static int NICKNAME_COLOR = Color.parseColor("#333333");
    private LayoutInflater inflater;
    private Context context;
    private List<CommentListResultBean.CommentItem> comments;
    /**
     * Row cap read by getItemCount; the constructor sets it to -1, which means no cap.
     */
    private int maxCount;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        CommentViewHolder commentViewHolder = (CommentViewHolder) holder;
        bindComment(commentViewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        CommentViewHolder viewHolder = createHolder(parent, viewType);
        return viewHolder;
    }

    public CommentAdapter(Context context)
    {
        this.maxCount = -1;
        this.comments = new ArrayList<>();
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public void refreshComments(List<CommentListResultBean.CommentItem> comments)
    {
        // A null or empty list clears the current comments. updateComments ignores such input, so
        // without this step a refresh with no results would keep the old rows.
        if (comments == null || comments.size() == 0)
            this.comments.clear();
        updateComments(comments, true);
    }
    /*
    * 加载更多
    * */
    public void appendComments(List<CommentListResultBean.CommentItem> comments)
    {
        updateComments(comments, false);
    }

    /**
     * Null or empty input leaves the list unchanged. Otherwise refresh clears before adding, and
     * append adds to the end.
     */
    public void updateComments(List<CommentListResultBean.CommentItem> comments, boolean refresh)
    {
        if(comments != null && comments.size() > 0)
        {
            if(refresh)
            {
                this.comments.clear();
            }
            this.comments.addAll(comments);
        }
    }

    public int getCommentCount()
    {
        return this.comments.size();
    }

    public CommentViewHolder createHolder(ViewGroup parent, int viewType)
    {
        View itemView = inflater.inflate(R.layout.item_discuss_list_view_adapter, parent, false);
        CommentViewHolder holder = new CommentViewHolder(itemView);
        return holder;
    }

    public void bindComment(CommentViewHolder holder, int position)
    {
        CommentListResultBean.CommentItem commentItem = comments.get(position);
        // Only contentView is filled, because the nickname is part of the same styled text.
        holder.contentView.setEmojiText(buildCommentText(commentItem.nickName, commentItem.content));
    }

    @Override
    public int getItemCount()
    {
        int count = comments.size();
        // Caps the count only when a cap is set and is not above the list size. For example, 10
        // comments with maxCount 3 give 3 rows, with maxCount 20 give 10, and with the default -1
        // give 10.
        if (maxCount >= 0 && maxCount <= count)
        {
            count = maxCount;
        }
        return count;
    }

    /**
     * Any negative value lifts the cap. The new value is read on the next getItemCount call.
     */
    public void setMaxCount(int maxCount)
    {
        this.maxCount = maxCount;
    }
    private SpannableString buildCommentText(String nickname, String content)
    {
        SpannableString comment;
        // A full-width colon is appended using the CHINA locale, so "Tom" becomes "Tom：", whose
        // length of 4 becomes the span's end below.
        nickname = String.format(Locale.CHINA, "%s：", nickname);
        if (nickname == null)
        {
            comment = new SpannableString("");
        }
        else
        {
            comment = new SpannableString(nickname + content);
            if (!TextUtils.isEmpty(nickname))
            {
                int commentLength = nickname.length();
                if (commentLength > 0)
                {
                    // The span covers characters from 0 through the colon, so the content after it
                    // keeps the view's default color.
                    comment.setSpan(new ForegroundColorSpan(NICKNAME_COLOR),
                            0, commentLength, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }
            }
        }
        return comment;
    }

    static class CommentViewHolder extends RecyclerView.ViewHolder
    {
        TextView nameView;
        EmojiTextView contentView;

        public CommentViewHolder(View itemView)
        {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.item_discuss_list_view_tv_name);
            contentView = (EmojiTextView) itemView.findViewById(R.id.item_discuss_list_view_etv_content);
        }
    }
}
