/*
 * One screen serves three paged user lists, chosen by the "type" extra: the likers of a post, a
 * user's fans, or the users a user follows. onCreate sets the title, wires the adapter's click and
 * load-more callbacks, and requests the first page. load pages by sending the dataId of the last
 * row shown, or "0" when the list is empty, and ignores new calls until the running request
 * finishes. Each request's results are appended to the adapter, or paging is marked complete or
 * failed.
 */
package com.talletia.ifun.DiscoveryModual.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.talletia.http.HttpCallback;
import com.talletia.http.HttpFacade;
import com.talletia.ifun.DiscoveryModual.adapter.BaseRecyclerViewAdapter;
import com.talletia.ifun.DiscoveryModual.adapter.ILoadMoreView;
import com.talletia.ifun.DiscoveryModual.adapter.PraiseListAdapter;
import com.talletia.ifun.DiscoveryModual.api.PraiseRequester;
import com.talletia.ifun.R;
import com.talletia.ifun.activity.BaseActivity;
import com.talletia.ifun.activity.OthersPersonalPageActivity;
import com.talletia.ifun.bean.PraiseListResultBean;
import com.talletia.ifun.bean.httpobjs.HttpGetUserFans;
import com.talletia.ifun.bean.httpobjs.HttpGetUserFocus;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A paged list of users: the likers of a post (circle/like/get), or the fans (user/getFans) or
 * follows (user/getConcerns) of a user. A row opens that user's page.
 */
public class PraiseListActivity extends BaseActivity {
    /**
     * Passed as an int extra; a value other than FANS or FOCUS gets the likers title and the
     * likers request.
     */
    private static final int LIKERS = 0, FANS = 1, FOCUS = 2;
    private int type;
    /**
     * A post's record id for LIKERS, a user id for FANS and FOCUS.
     */
    private String id;
    private PraiseListAdapter adapter;
    /**
     * Drops load-more triggers while a request is in flight; it is cleared only in onFinish.
     */
    private boolean loading;

    public static void start(Context context, String recordId) {
        launch(context, LIKERS, recordId);
    }

    public static void startFans(Context context, String uid) {
        launch(context, FANS, uid);
    }

    public static void startFocus(Context context, String uid) {
        launch(context, FOCUS, uid);
    }

    private static void launch(Context context, int type, String id) {
        context.startActivity(new Intent(context, PraiseListActivity.class).putExtra("type", type).putExtra("id", id));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_praise_list);
        // Falls back to LIKERS when the extra is missing.
        type = getIntent().getIntExtra("type", LIKERS);
        id = getIntent().getStringExtra("id");
        ((TextView) findView(R.id.praise_list_title_tv)).setText(type == FANS ? "粉丝" : type == FOCUS ? "关注" : "赞过的人");
        findViewById(R.id.praise_list_back_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        adapter = new PraiseListAdapter(this, new ArrayList<PraiseListResultBean.PraiseListItemBean>());
        adapter.setOnItemClickListener2(new BaseRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseRecyclerViewAdapter a, View view, int position) {
                // Opens the personal page of the tapped row's uid.
                OthersPersonalPageActivity.launch(PraiseListActivity.this, adapter.getItem(position).uid);
            }
        });
        adapter.setOnLoadMoreListener(new ILoadMoreView.LoadMoreCallback() {
            @Override
            public void onLoadMore() {
                // Returns at once if a page is already loading.
                load();
            }
        });
        RecyclerView recyclerView = findView(R.id.praise_list_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        // The first call sends lastId "0", because the adapter starts empty.
        load();
    }

    private void load() {
        if (loading) return;
        loading = true;
        PraiseListResultBean.PraiseListItemBean last = adapter.getLastItem();
        // Cursor paging: the request carries the last shown row's dataId (for example "57"), and
        // the server decides which rows follow it.
        String lastId = last == null ? "0" : last.dataId;
        HttpCallback<PraiseListResultBean> callback = new HttpCallback<PraiseListResultBean>() {
            @Override
            public void onFinish() {
                loading = false;
            }

            @Override
            public void onSuccess(PraiseListResultBean result) {
                // A missing or empty list ends paging through loadMoreComplete; a non-empty one is
                // appended and marked successful so scrolling can ask for more.
                if (result.userList == null || result.userList.isEmpty()) {
                    adapter.loadMoreComplete();
                } else {
                    adapter.addItems(result.userList);
                    adapter.loadMoreSuccess();
                }
            }

            @Override
            public void onFailure(int code, @Nullable IOException e, String message) {
                // Lets the adapter's load-more view show the failure, then shows the server's
                // message.
                adapter.loadMoreFailure();
                showMessage(message, 0);
            }
        };
        // FANS and FOCUS post request objects through HttpFacade; every other type goes through
        // PraiseRequester with the record id.
        if (type == FANS) {
            HttpGetUserFans request = new HttpGetUserFans();
            request.setData(id, lastId);
            HttpFacade.postAsync(request, callback);
        } else if (type == FOCUS) {
            HttpGetUserFocus request = new HttpGetUserFocus();
            request.setData(id, lastId);
            HttpFacade.postAsync(request, callback);
        } else {
            new PraiseRequester().getPraiseList(id, lastId, callback);
        }
    }
}
