/*
 * Compact comment block: a RecyclerView with a CommentAdapter that starts out showing at most
 * three items, plus a hint line. setData replaces the comments and addData appends to them, and
 * when auto hint is on, each call rewrites the hint from the adapter's comment count. Touches
 * never reach the list rows, so the whole block acts as a single target for the more-discussion
 * listener.
 */
package com.talletia.ifun.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talletia.ifun.R;
import com.talletia.ifun.adapter.CommentAdapter;
import com.talletia.ifun.bean.CommentListResultBean;

import java.util.List;

public class DiscussListView extends RelativeLayout {

    private RecyclerView vRvContent;
    private TextView vTvHint;

    private CommentAdapter mAdapter;
    /**
     * Off by default; setAutoShowHint must be called before setData or addData for those calls to
     * update the hint.
     */
    private boolean mIsAutoShowHint = false;

    /**
     * Passed to the adapter's setMaxCount during setup; setMaxItemCount can replace it later.
     */
    private static final int DEFAULT_MAX_ITEM_COUNT = 3;

    public DiscussListView(Context context) {
        this(context, null);
    }

    public DiscussListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DiscussListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.view_discuss_list, this, true);
        initView();
    }


    private void initView() {
        vRvContent = (RecyclerView) findViewById(R.id.view_discuss_list_rv_content);
        vTvHint = (TextView) findViewById(R.id.view_discuss_list_tv_hint);

        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        vRvContent.setLayoutManager(manager);

        mAdapter = new CommentAdapter(getContext());
        mAdapter.setMaxCount(DEFAULT_MAX_ITEM_COUNT);
        vRvContent.setAdapter(mAdapter);
    }


    /**
     * Intercepting every event keeps touches away from the RecyclerView and its rows. Unless a
     * more-discussion listener is set, onTouchEvent then leaves the gesture unhandled, so it passes
     * on to the parent.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    public void setData(List<CommentListResultBean.CommentItem> list) {
        mAdapter.refreshComments(list);

        if (mIsAutoShowHint) {
            // The hint reads "view all N comments", where N is getCommentCount; for example, 12
            // gives 查看所有12条评论. A count of 0 hides the hint.
            vTvHint.setText("查看所有" + mAdapter.getCommentCount() + "条评论");
            vTvHint.setVisibility(mAdapter.getCommentCount() > 0 ? VISIBLE : GONE);
        }

        // Asks the RecyclerView to rebind all rows now that the adapter's list has been replaced.
        mAdapter.notifyDataSetChanged();
    }

    public void addData(List<CommentListResultBean.CommentItem> list) {
        // Unlike setData, the existing comments stay in place, and the hint then shows
        // getCommentCount as it is after the append.
        mAdapter.appendComments(list);

        if (mIsAutoShowHint) {
            vTvHint.setText("查看所有" + mAdapter.getCommentCount() + "条评论");
            vTvHint.setVisibility(mAdapter.getCommentCount() > 0 ? VISIBLE : GONE);
        }

        mAdapter.notifyDataSetChanged();
    }


    public void setAutoShowHint(boolean show) {
        mIsAutoShowHint = show;
    }

    public void setHintCount(int count) {
        // Sets an "N comments in total" label without changing visibility; a later setData or
        // addData with auto hint on overwrites it.
        vTvHint.setText("共" + count + "条评论");
    }

    public void setMaxItemCount(int count) {
        mAdapter.setMaxCount(count);
    }

    /**
     * The listener goes on the hint, the list and this view itself. Because every touch is
     * intercepted here, taps reach this view's listener, and setting that listener also makes this
     * view clickable.
     */
    public void setOnMoreDiscussClickListener(View.OnClickListener listener) {
        vTvHint.setOnClickListener(listener);
        vRvContent.setOnClickListener(listener);
        setOnClickListener(listener);
    }
}
