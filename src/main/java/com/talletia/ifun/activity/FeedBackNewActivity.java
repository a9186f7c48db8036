/*
 * Feedback screen that inflates its layout, finds the title bar, the add-QQ-group image and a
 * RecyclerView, and routes clicks on the image to the presenter's addQqGroup. It acts as the
 * MvpView for that presenter, handing out itself as the context; createPresenter delegates to
 * createFeedBackPresenter, which a subclass can override to supply its own FeedBackPresenter.
 */
package com.talletia.ifun.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.talletia.ifun.R;
import com.talletia.ifun.presenter.FeedBackPresenter;
import com.talletia.ifun.presenter.MvpPresenter;
import com.talletia.ifun.view.CommonTitleView;
import com.talletia.ifun.view.MvpView;
import com.talletia.util.ListItem;

import java.util.List;

public class FeedBackNewActivity extends BaseViewActivity implements View.OnClickListener, MvpView
{
    private CommonTitleView titleView;
    private ImageView addQqGroupView;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_feedback_new);

        initViews();

    }

    /**
     * Must run after setContentView, since the lookups search the inflated act_feedback_new
     * layout.
     */
    private void initViews()
    {
        titleView = (CommonTitleView) findView(R.id.act_feedback_new_ctv_title);
        addQqGroupView = (ImageView) findView(R.id.act_feedback_new_add_qq_group);
        recyclerView = (RecyclerView) findView(R.id.act_feedback_new_recyclerview);

        addQqGroupView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        // Only the add-QQ-group view registers this listener, so any other id falls through the
        // switch without effect.
        switch (v.getId())
        {
            case R.id.act_feedback_new_add_qq_group:
                ((FeedBackPresenter) presenter).addQqGroup();
                break;
        }
    }

    @Override
    public Context getActivityContext()
    {
        return this;
    }

    @Override
    public void showData(boolean isDailyListData, List<ListItem> items)
    {

    }

    @Override
    protected MvpPresenter createPresenter()
    {
        return createFeedBackPresenter();
    }

    /**
     * Returns a fresh presenter on each call; kept separate from createPresenter so the concrete
     * presenter type can be swapped in a subclass.
     */
    protected FeedBackPresenter<MvpView> createFeedBackPresenter()
    {
        return new FeedBackPresenter<>();
    }
}
