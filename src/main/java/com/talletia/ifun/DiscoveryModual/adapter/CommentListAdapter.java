/*
 * Shows a list of top-level comments, one row per comment with avatar, name, relative time, text
 * and a nested ListView of its replies, on top of a base adapter that holds the data list, the
 * header offset and the load-more footer. Callers change the list through the set, add and remove
 * methods, which turn a data index into an adapter position by adding getHeaderCount before
 * notifying. During binding, each clickable view and the reply list carry the row's comment as
 * their tag. One shared listener per event reads that tag and forwards the comment, with its
 * position, to the menu or reply callback.
 */
package com.talletia.ifun.DiscoveryModual.adapter;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talletia.ifun.R;
import com.talletia.ifun.bean.CommentListResultBean;
import com.talletia.ifun.base.utils.DateUtils;
import com.talletia.ifun.view.EmojiTextView;
import com.talletia.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class CommentListAdapter extends BaseRecyclerViewAdapter<CommentListResultBean.CommentTopLevelItem, BaseRecyclerViewAdapter.BaseViewHolder> {

    /**
     * Receives taps on a row's menu icon, avatar, name and content; if it is null when a row is
     * bound, those views get no listeners from that bind.
     */
    private CommentMenuListener menuListener;
    /**
     * Receives taps on reply rows; the nested list gets item listeners only when this is non-null
     * at bind time.
     */
    private CommentReplyListener replyListener;

    /**
     * The list is raw-typed and goes straight to the base adapter together with the comment row
     * layout.
     */
    public CommentListAdapter(List comments) {
        super(comments, R.layout.dynamic_detail_comment_item);
    }

    /**
     * Replaces the whole content and redraws every row; a null list is ignored and the current
     * comments stay.
     */
    public void setComments(List<CommentListResultBean.CommentTopLevelItem> comments) {
        if (comments != null) {
            data.clear();
            data.addAll(comments);
            notifyDataSetChanged();
        }
    }

    /**
     * Appends a further page of comments after the existing ones; null is ignored.
     */
    public void addMoreComments(List<CommentListResultBean.CommentTopLevelItem> moreComment) {
        if (moreComment != null) {
            data.addAll(moreComment);
            notifyDataSetChanged();
        }
    }
    /**
     * Puts the new comment first; its adapter position equals the header count, so with one header
     * the insert is announced at position 1.
     */
    public void addComment(CommentListResultBean.CommentTopLevelItem comment) {
        if (comment != null) {
            this.data.add(0, comment);
            notifyItemInserted(getHeaderCount());
        }
    }

    public void removeComment(CommentListResultBean.CommentTopLevelItem comment) {
        if (comment != null) {
            // The index is read before removal because indexOf would return -1 afterwards; removal
            // matches by equals, so only the first equal comment goes.
            int index = data.indexOf(comment);
            if (this.data.remove(comment)) {
                notifyItemRemoved(index + this.getHeaderCount());
            }
        }
    }
    /**
     * Appends a reply to the parent's sublist, creating the list on the first reply, then rebinds
     * that row so its nested list is refilled; a parent not in the data is ignored.
     */
    public void addReply(CommentListResultBean.CommentTopLevelItem comment, CommentListResultBean.CommentItem reply) {
        if (comment != null && reply != null) {
            int pos = this.data.indexOf(comment);
            if (pos > -1) {
                List<CommentListResultBean.CommentItem> commentList = data.get(pos).subCommentList;
                if (commentList == null) {
                    commentList = new ArrayList<CommentListResultBean.CommentItem>();
                    data.get(pos).subCommentList = commentList;
                }
                commentList.add(reply);
                notifyItemChanged(pos + this.getHeaderCount());
            }
        }
    }

    /**
     * Rebinds the row only when a reply was actually removed; an absent parent, an empty sublist
     * or an unknown reply leaves everything as it is.
     */
    public void removeReply(CommentListResultBean.CommentTopLevelItem comment, CommentListResultBean.CommentItem reply) {
        if (comment != null && reply != null) {
            int pos = this.data.indexOf(comment);
            if (pos > -1) {
                List<CommentListResultBean.CommentItem> commentList = data.get(pos).subCommentList;
                if (commentList != null && !commentList.isEmpty() && commentList.remove(reply)) {
                    notifyItemChanged(pos + this.getHeaderCount());
                }
            }
        }
    }

    public void setOnMenuListener(CommentMenuListener listener) {
        this.menuListener = listener;
    }

    public void setOnReplyListener(CommentReplyListener listener) {
        this.replyListener = listener;
    }

    @Override
    public void convert(CommentListResultBean.CommentTopLevelItem item, BaseViewHolder holder, int position) {

        ImageView avatarImage = (ImageView) holder.getView(R.id.dynamic_detail_comment_avatar_image);
        View menuImage = holder.getView(R.id.dynamic_detail_comment_menu_image);

        EmojiTextView nameText = (EmojiTextView) holder.getView(R.id.dynamic_detail_comment_name_tv);
        TextView timeText = (TextView) holder.getView(R.id.dynamic_detail_comment_time_tv);
        EmojiTextView contentText = (EmojiTextView) holder.getView(R.id.dynamic_detail_comment_content_tv);

        ListView replyList = (ListView) holder.getView(R.id.dynamic_detail_comment_reply_list);

        // Each view gets the item as its tag because the listener fields are shared by all rows
        // and learn which comment was tapped only from the tapped view.
        if (menuListener != null) {
            menuImage.setTag(item);
            menuImage.setOnClickListener(menuImageClickListener);
            nameText.setTag(item);
            nameText.setOnClickListener(nameAvatarClickListener);
            avatarImage.setTag(item);
            avatarImage.setOnClickListener(nameAvatarClickListener);
            contentText.setTag(item);
            contentText.setOnClickListener(contentClickListener);
            contentText.setOnLongClickListener(contentLongClickListener);
        }

        // Set on every bind because the reply listeners read the parent comment from the ListView
        // that reports the tap.
        replyList.setTag(item);
        if (item.subCommentList != null && !item.subCommentList.isEmpty()) {
            replyList.setVisibility(View.VISIBLE);
            // A recycled row may already hold a reply adapter; it is refilled and reused rather
            // than replaced.
            CommentAdapter adapter = (CommentAdapter) replyList.getAdapter();
            if (adapter == null) {
                adapter = new CommentAdapter();
            }
            adapter.setComments(item.subCommentList);
            replyList.setAdapter(adapter);
        } else {
            // With no replies the nested list is hidden and takes no space.
            replyList.setVisibility(View.GONE);
        }
        if (replyListener != null) {
            replyList.setOnItemClickListener(replyItemClickListener);
            replyList.setOnItemLongClickListener(replyItemLongClickListener);
        }

        ViewUtil.loadDefaultAvatar(avatarImage, item.headUrl);

        nameText.setEmojiText(item.nickName);
        // The stored time string is parsed first and then shown relative to now.
        timeText.setText(DateUtils.getRelativeTime(DateUtils.parseTime(item.time, null)));
        contentText.setEmojiText(item.content);
    }

    /**
     * Drives the footer from the load state: hidden with no text in INIT and SUCCESS, text plus
     * spinner while LOADING, and text without the spinner for COMPLETED and FAILURE.
     */
    @Override
    protected void updateLoadMoreView(BaseViewHolder holder, View loadMoreView, ILoadMoreView.LoadingState state) {

        TextView loadMoreText = (TextView) holder.getView(R.id.common_load_more_tv);
        ProgressBar progressBar = (ProgressBar) holder.getView(R.id.common_load_more_progress_bar);

        switch (state) {
            case INIT:
                holder.itemView.setVisibility(View.GONE);
                loadMoreText.setText("");
                progressBar.setVisibility(View.GONE);
                break;
            case LOADING:
                holder.itemView.setVisibility(View.VISIBLE);
                loadMoreText.setText("加载中...");
                progressBar.setVisibility(View.VISIBLE);
                break;
            case COMPLETED:
                holder.itemView.setVisibility(View.VISIBLE);
                loadMoreText.setText("没有更多评论了哦~");
                progressBar.setVisibility(View.GONE);
                break;
            case FAILURE:
                holder.itemView.setVisibility(View.VISIBLE);
                loadMoreText.setText("加载失败");
                progressBar.setVisibility(View.GONE);
                break;
            case SUCCESS:
                holder.itemView.setVisibility(View.GONE);
                loadMoreText.setText("");
                progressBar.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Maps a tap on a reply row back to its parent comment through the list's tag; if the parent
     * or its replies are null, or the position is past the end of the replies, the callback still
     * fires with a null reply.
     */
    private AdapterView.OnItemClickListener replyItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (replyListener != null) {
                CommentListResultBean.CommentTopLevelItem comment = (CommentListResultBean.CommentTopLevelItem) parent.getTag();
                if (comment != null && comment.subCommentList != null) {
                    if (position < comment.subCommentList.size()) {
                        CommentListResultBean.CommentItem reply = comment.subCommentList.get(position);
                        replyListener.onReplyClick(comment,reply,position);
                    } else {
                        replyListener.onReplyClick(comment,null,position);
                    }
                } else {
                    replyListener.onReplyClick(comment,null,position);
                }
            }
        }
    };

    /**
     * Same mapping as the click listener, for long presses; returning true consumes the press, so
     * the list does not also report a click.
     */
    private AdapterView.OnItemLongClickListener replyItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if (replyListener != null) {
                CommentListResultBean.CommentTopLevelItem comment = (CommentListResultBean.CommentTopLevelItem) parent.getTag();
                if (comment != null && comment.subCommentList != null) {
                    if (position < comment.subCommentList.size()) {
                        CommentListResultBean.CommentItem reply = comment.subCommentList.get(position);
                        replyListener.onReplyLongClick(comment,reply,position);
                    } else {
                        replyListener.onReplyLongClick(comment,null,position);
                    }
                } else {
                    replyListener.onReplyLongClick(comment,null,position);
                }
            }
            return true;
        }
    };

    /**
     * The four view listeners below follow one pattern: read the comment from the view's tag, ask
     * the base adapter for its position, and pass both to the menu listener.
     */
    private View.OnClickListener menuImageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (menuListener != null) {

                CommentListResultBean.CommentTopLevelItem item = (CommentListResultBean.CommentTopLevelItem) view.getTag();
                int pos = getItemPosition(item);
                menuListener.onMenuImageClick(item,pos);
            }
        }
    };

    private View.OnClickListener contentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (menuListener != null) {
                CommentListResultBean.CommentTopLevelItem item = (CommentListResultBean.CommentTopLevelItem) v.getTag();
                int pos = getItemPosition(item);
                menuListener.onContentClick(item, pos);
            }

        }
    };

    /**
     * Returns true even when no listener is set, so a long press on the content never also counts
     * as a click.
     */
    private View.OnLongClickListener contentLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (menuListener != null) {
                CommentListResultBean.CommentTopLevelItem item = (CommentListResultBean.CommentTopLevelItem) v.getTag();
                int pos = getItemPosition(item);
                menuListener.onContentLongClick(item, pos);
            }
            return true;
        }
    };

    private View.OnClickListener nameAvatarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (menuListener != null) {

                CommentListResultBean.CommentTopLevelItem item = (CommentListResultBean.CommentTopLevelItem) view.getTag();
                int pos = getItemPosition(item);
                menuListener.onAvatarNameClick(item,pos);
            }
        }
    };

    /**
     * Callbacks for a top-level comment; index is the position getItemPosition reports for that
     * comment.
     */
    public interface CommentMenuListener {
        void onMenuImageClick(CommentListResultBean.CommentTopLevelItem item, int index);
        void onAvatarNameClick(CommentListResultBean.CommentTopLevelItem item, int index);
        void onContentClick(CommentListResultBean.CommentTopLevelItem item, int index);
        void onContentLongClick(CommentListResultBean.CommentTopLevelItem item, int index);
    }

    /**
     * Callbacks for reply rows; item is null when the tapped position has no matching reply, and
     * position is the row inside the nested list.
     */
    public interface CommentReplyListener {
        void onReplyClick(CommentListResultBean.CommentTopLevelItem parent, CommentListResultBean.CommentItem item, int position);
        void onReplyLongClick(CommentListResultBean.CommentTopLevelItem parent, CommentListResultBean.CommentItem item, int position);
    }
}
