/*
 * A ListView adapter that shows each comment as one EmojiTextView line, "nick 回复
 * answerNick：content", with both names in a highlight color. It keeps its own copy of the comment
 * list, replaced by setComments. getView creates the text view in code the first time and reuses
 * it through the holder kept in the view's tag.
 */
package com.talletia.ifun.DiscoveryModual.adapter;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.talletia.ifun.R;
import com.talletia.ifun.bean.CommentListResultBean;
import com.talletia.ifun.view.EmojiTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CommentAdapter extends BaseAdapter {

    /**
     * A private copy: the constructor and setComments copy the caller's elements, so later outside
     * edits to that list do not show here.
     */
    private List<CommentListResultBean.CommentItem> comments = new ArrayList<>();
    /**
     * Static, so every instance shares this color.
     */
    private static int highlightColor = Color.parseColor("#ff4a4a");

    public CommentAdapter() {

    }

    public CommentAdapter(List<CommentListResultBean.CommentItem> commentList) {
        if (commentList != null) {
            comments.addAll(commentList);
        }
    }

    public void setComments(List<CommentListResultBean.CommentItem> commentList) {
        comments.clear();
        if (commentList != null) {
            comments.addAll(commentList);
        }
        // Called after the copy is replaced, so the list view redraws from the new contents.
        notifyDataSetInvalidated();
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    public CommentListResultBean.CommentItem getComment(int position) {
        return comments.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getComment(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids do not stay with a comment when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CommentViewHolder commentViewHolder = null;
        if (convertView == null) {
            commentViewHolder = new CommentViewHolder();
            commentViewHolder.textView = new EmojiTextView(parent.getContext());
            // Adds 10 pixels of line spacing with multiplier 1; setTextSize(13) is in sp, and the
            // padding adds 10 pixels below.
            commentViewHolder.textView.setLineSpacing(10, 1F);
            commentViewHolder.textView.setBackgroundResource(R.drawable.common_pressed_selector);
            commentViewHolder.textView.setTextSize(13);
            commentViewHolder.textView.setPadding(0, 0, 0, 10);
            // The text view is the whole row, and its tag holds the holder for reuse.
            convertView = commentViewHolder.textView;
            convertView.setTag(commentViewHolder);
        } else {
            commentViewHolder = (CommentViewHolder) convertView.getTag( );
        }

        CommentListResultBean.CommentItem comment = getComment(position);
        SpannableString commentSpannableString = buildCommentText(comment.nickName, comment.answerNickName, comment.content);

        commentViewHolder.textView.setEmojiText(commentSpannableString);
        return convertView;
    }


    private SpannableString buildCommentText(String nickName, String answerNickName, String content) {
        SpannableString string;
        // String.format writes "null" for a null name, so the prefix always has the fixed
        // separators.
        String pre = String.format(Locale.CHINA, "%s 回复 %s：", nickName, answerNickName);
        if (pre == null) {
            string = new SpannableString("");
        } else {
            string = new SpannableString(pre + content);
            if (!TextUtils.isEmpty(nickName)) {
                int length = nickName.length();
                if (length > 0) {
                    // The first name starts at index 0 and spans its own length.
                    string.setSpan(new ForegroundColorSpan(highlightColor), 0, length, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }
            }
            if (!TextUtils.isEmpty(answerNickName)) {
                // The reply target sits just before the final colon, so lastIndexOf finds it and
                // length (pre minus the colon) ends the span. Example: "A 回复 B：" has length 7, so
                // pos is 5 and the span covers [5, 6), just "B".
                int pos = pre.lastIndexOf(answerNickName);
                int length = pre.length() - 1;
                if (length > pos) {
                    string.setSpan(new ForegroundColorSpan(highlightColor), pos, length, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }
            }
        }
        return string;
    }

    class CommentViewHolder {
        public EmojiTextView textView;
    }
}
