/*
 * A compound view that lays out a like, comment and share bar above a horizontal row of liker
 * avatars and a description line. It inflates its layout into itself, wires the three icons to
 * this view as click handler, and forwards taps to one PraiseActionListener. Avatar data goes
 * through PraiseAdapter. When auto-count is on, setData and addData also rewrite the description
 * with the adapter's item count. setShowType chooses which icons are visible.
 */
package com.talletia.ifun.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talletia.ifun.DiscoveryModual.adapter.BaseRecyclerViewAdapter;
import com.talletia.ifun.R;
import com.talletia.ifun.adapter.PraiseAdapter;
import com.talletia.ifun.bean.PraiseListResultBean;

import java.util.List;

/**
 * 点赞评论分享view
 */
public class PraiseView extends RelativeLayout implements View.OnClickListener {
    public final static int ALL = 0;
    public final static int ONLY_PRAISE = 1;

    private ImageView vIvFabulous;
    private ImageView vIvMessage;
    private ImageView vIvShare;

    private TextView vTvDesc;
    private RecyclerView vRvHeads;


    private PraiseActionListener mOnItemClickListener;

    private PraiseAdapter mAdapter;

    private int mCurrentShowType = ALL;
    private boolean isAutoShowLikeCount = false;
    private boolean mIsFabulous = false;

    public PraiseView(Context context) {
        this(context, null);
    }

    public PraiseView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PraiseView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.view_praise, this, true);

        initViews();
        initEvent();
    }

    private void initViews() {
        vRvHeads = (RecyclerView) findViewById(R.id.view_praise_rv_heads);
        vIvFabulous = (ImageView) findViewById(R.id.view_praise_iv_fabulous);
        vIvMessage = (ImageView) findViewById(R.id.view_praise_iv_message);
        vIvShare = (ImageView) findViewById(R.id.view_praise_iv_share);
        vTvDesc = (TextView) findViewById(R.id.view_praise_tv_desc);

        // Applies the default ALL before any caller can change it, so all three icons start
        // visible.
        setShowType(mCurrentShowType);

        mAdapter = new PraiseAdapter(getContext());
        // The description starts with the adapter's count followed by the praise string, whatever
        // the auto-count setting.
        vTvDesc.setText(mAdapter.getDataCount() + getResources().getString(R.string.praise));
        vRvHeads.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        vRvHeads.setAdapter(mAdapter);
    }

    private void initEvent() {
        vIvFabulous.setOnClickListener(this);
        vIvMessage.setOnClickListener(this);
        vIvShare.setOnClickListener(this);
    }

    /**
     * 设置是否开启在设置数据后自动显示总点赞数
     */
    public void setAutoShowLikeCount(boolean isAutoShowLikeCount) {
        this.isAutoShowLikeCount = isAutoShowLikeCount;
    }

    /**
     * 装入数据
     */
    public void setData(List<PraiseListResultBean.PraiseListItemBean> list) {
        // The description is rewritten only when setAutoShowLikeCount(true) was called. Otherwise
        // it keeps whatever text was last set.
        mAdapter.replaceData(list);
        if (isAutoShowLikeCount) {
            int count = mAdapter.getDataCount();
            vTvDesc.setText(count + getResources().getString(R.string.praise));
        }
    }

    /**
     * 增加数据
     */
    public void addData(List<PraiseListResultBean.PraiseListItemBean> list) {
        mAdapter.appendData(list);
        if (isAutoShowLikeCount) {
            int count = mAdapter.getDataCount();
            vTvDesc.setText(count + getResources().getString(R.string.praise));
        }
    }

    /**
     * 设置显示的类型
     */
    public void setShowType(int showType) {
        // Every icon is hidden first, so a value other than ALL or ONLY_PRAISE leaves all three
        // hidden.
        this.mCurrentShowType = showType;

        // 隐藏所有
        resetShowType();

        if (showType == ALL) {
            vIvFabulous.setVisibility(VISIBLE);
            vIvMessage.setVisibility(VISIBLE);
            vIvShare.setVisibility(VISIBLE);
        } else if (showType == ONLY_PRAISE) {
            vIvFabulous.setVisibility(VISIBLE);
        }
    }

    /**
     * 隐藏所有
     */
    private void resetShowType() {
        vIvFabulous.setVisibility(GONE);
        vIvMessage.setVisibility(GONE);
        vIvShare.setVisibility(GONE);
    }

    /**
     * 设置头像下方的文字描述
     */
    public void setDescText(String text) {
        vTvDesc.setText(text);
    }

    /**
     * 设置头像下方的文字描述(点赞数)
     */
    public void setPraiseCountText(int was) {
        // Negative counts are clamped, so -3 shows "共0赞".
        if (was < 0) was = 0;
        vTvDesc.setText(String.format("共%d赞", was));
    }

    /**
     * 设置是否处于点赞状态 注意:会改变点赞状态
     */
    public void setFabulous(boolean was) {
        this.mIsFabulous = was;

        // Changes only the icon's selected state. No listener is called.
        vIvFabulous.setSelected(was);
    }

    @Override
    public void onClick(View view) {
        // Taps are ignored until a listener has been set.
        if (null == mOnItemClickListener) {
            return;
        }

        switch (view.getId()) {
            case R.id.view_praise_iv_fabulous:
                mOnItemClickListener.onFabulousClick(view);
                break;

            case R.id.view_praise_iv_message:
                mOnItemClickListener.onMessageClick(view);
                break;

            case R.id.view_praise_iv_share:
                mOnItemClickListener.onShareClick(view);
                break;
        }
    }

    /**
     * 通过接口设置事件监听
     */
    public void setOnItemClickListener(PraiseActionListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    /**
     * 头像点击事件
     */
    public void setOnHeadItemClickListener(BaseRecyclerViewAdapter.OnItemClickListener listener) {
        // Forwarded to the adapter, so avatar taps go to this listener and not to
        // PraiseActionListener.
        if (mAdapter != null) {
            mAdapter.setOnItemClickListener2(listener);
        }
    }

    public interface PraiseActionListener {
        void onFabulousClick(View v);

        void onMessageClick(View v);

        void onShareClick(View v);
    }
}
