/*
 * Shows one type of stored push message as a paged, pull-to-refresh list, with each subclass
 * supplying the presenter, adapter and title. onCreate builds the views and then the adapter, and
 * building the adapter starts the first load by calling presenter.clearCache and then
 * loadMessages; pull-to-refresh and onNewIntent run the same pair. Pages come back through
 * showMessages, are reposted via WeakListHandler and land in onMessagesLoaded, which changes the
 * shared messages list the adapter was built over. Clearing and deleting go through confirmation
 * dialogs that hand off to the presenter.
 */
package com.talletia.ifun.activity.message;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.talletia.ifun.DiscoveryModual.adapter.BaseRecyclerViewAdapter;
import com.talletia.ifun.DiscoveryModual.adapter.ILoadMoreView;
import com.talletia.ifun.R;
import com.talletia.ifun.activity.BaseViewActivity;
import com.talletia.ifun.data.local.sqlite.beans.PushMsgBean;
import com.talletia.ifun.view.CommonTitleView;
import com.talletia.ifun.view.IOSDialog;
import com.talletia.ifun.view.LoadingFrameLayout;
import com.talletia.ifun.view.SimpleEmptyView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract activity containing message list.
 *
 */
public abstract class AbstractMessageListActivity extends BaseViewActivity<MessageListPresenter>
        implements MessageListView<PushMsgBean> {
    protected CommonTitleView titleView;
    protected IOSDialog clearDialog;
    protected IOSDialog deleteDialog;
    protected RecyclerView recyclerView;
    protected BaseRecyclerViewAdapter adapter;
    /**
     * This same instance is given to createAdapter, so every clear and addAll here changes what
     * the adapter shows; replacing the reference would disconnect the two.
     */
    protected List<PushMsgBean> messages = new ArrayList<>();
    protected SwipeRefreshLayout refreshLayout;
    protected LoadingFrameLayout loadingLayout;

    /**
     * Created lazily by the first showMessages call and released in onDestroy.
     */
    private WeakListHandler handler;

    /**
     * Kept in fields because the delete dialog is built only once: its OK listener must act on the
     * most recent long-press, not on the message captured when the dialog was first built.
     */
    private PushMsgBean selectedMessage;
    private int selectedPosition;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews looks up its views, and initAdapter runs after
        // initViews because it attaches the adapter to recyclerView.
        setContentView(R.layout.activity_common_message_list);
        initViews();
        initAdapter();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls see it, then reloads the list from the
        // first page.
        setIntent(intent);
        presenter.clearCache();
        presenter.loadMessages();
    }

    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.activity_common_message_list_recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        titleView = (CommonTitleView) findViewById(R.id.activity_common_message_list_titleView);

        final String title = getTitleText();
        // A null or empty title from the subclass keeps whatever title the layout already shows.
        if (!TextUtils.isEmpty(title)) {
            titleView.setTitle(title);
        }

        titleView.setOnRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showClearDialog();
            }
        });

        titleView.setOnLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });

        refreshLayout = (SwipeRefreshLayout) findViewOf(R.id.activity_common_message_refreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Same clear-then-load pair as the initial load, so a refresh restarts paging from
                // the first page.
                presenter.clearCache();
                presenter.loadMessages();
            }
        });

        loadingLayout = (LoadingFrameLayout) findViewOf(R.id.activity_common_message_LoadingFrameLayout);
        // The spinner stays up until the first onMessagesLoaded hides it.
        loadingLayout.showLoading();
    }

    private void initAdapter() {
        adapter = createAdapter(messages);

        // A subclass that returns null gets no listeners, no empty view and no initial load.
        if (adapter != null) {
            adapter.setOnItemClickListener2(new BaseRecyclerViewAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(BaseRecyclerViewAdapter adapter, View view, int position) {
                    // Ignores positions outside the backing list, such as a click that arrives
                    // after the list was cleared.
                    if (position < 0 || position >= messages.size()) {
                        return;
                    }
                    presenter.onItemClick((PushMsgBean) adapter.getItem(position), position);
                }
            });

            adapter.setOnItemLongClickListener(new BaseRecyclerViewAdapter.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(BaseRecyclerViewAdapter adapter, View view, int position) {
                    // Opens the delete confirmation for the pressed row and reports the long-press
                    // as handled.
                    onDeleteRequest((PushMsgBean) adapter.getItem(position), position);
                    return true;
                }
            });

            adapter.setOnLoadMoreListener(new ILoadMoreView.LoadMoreCallback() {
                @Override
                public void onLoadMore() {
                    presenter.loadMoreMessages();
                }
            });

            // The empty view is installed before the adapter is attached to the RecyclerView.
            showEmptyView();

            recyclerView.setAdapter(adapter);
            presenter.clearCache();
            presenter.loadMessages();
        }
    }

    public void showEmptyView() {
        // A new empty view is built on every call, using the fixed icon and text below.
        final SimpleEmptyView emptyView = new SimpleEmptyView(this);
        emptyView.setEmpty(R.drawable.ic_no_fans, "暂无消息");
        adapter.setEmptyView(emptyView);
    }

    @Override
    public void showMessages(boolean firstPage, List<PushMsgBean> messages) {
        if (handler == null) {
            handler = new WeakListHandler(this);
        }
        // A Handler built with no Looper binds to the looper of the thread that first calls
        // showMessages. The update therefore runs on a later turn of that looper and is skipped if
        // the activity has already been collected.
        handler.postMessages(firstPage, messages);
    }

    /**
     * Stops both the refresh and loading indicators on every delivery, including a null one. A
     * first page replaces the content and a later page appends: with 20 rows shown, a second page
     * of 20 gives 40.
     */
    public void onMessagesLoaded(boolean firstPage, List<PushMsgBean> messages) {
        refreshLayout.setRefreshing(false);
        loadingLayout.hideLoading();
        if (firstPage) {
            this.messages.clear();
            // On a first page this calls adapter.loadMoreSuccess, which resets the load-more
            // footer along with the data.
            notifyDataReset();
        }
        if (messages != null) {
            this.messages.addAll(messages);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    protected void showClearDialog() {
        // Built on first use and reused on later calls.
        if (clearDialog == null) {
            clearDialog = new IOSDialog.Builder(this)
                    .setTitle(getString(R.string.title_hint))
                    .setContent(getString(R.string.clear_all_message))
                    .setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clearDialog.dismiss();
                        }
                    })
                    .setPositiveButton(getString(R.string.button_ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The presenter deletes the stored messages of this type and then
                            // calls back clearMessages. It does neither when no view is attached
                            // or no user id is set.
                            presenter.clearAllMessages();
                            clearDialog.dismiss();
                        }
                    })
                    .build();
        }
        clearDialog.show();
    }

    @Override
    public void clearMessages() {
        // Only the in-memory list is emptied here; deleting the stored rows is the presenter's
        // job.
        messages.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDeleteRequest(final PushMsgBean message, int position) {
        selectedMessage = message;
        // The position is stored with the message; the cancel button resets it to -1, meaning
        // nothing is selected.
        selectedPosition = position;
        if (deleteDialog == null) {
            deleteDialog = new IOSDialog.Builder(this)
                    .setTitle(getString(R.string.title_hint))
                    .setContent(getString(R.string.delete_this_message))
                    .setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deleteDialog.dismiss();
                            selectedMessage = null;
                            selectedPosition = -1;
                        }
                    })
                    .setPositiveButton(getString(R.string.button_ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            deleteDialog.dismiss();
                            // The row leaves the adapter at once, while the stored row is deleted
                            // asynchronously through the presenter.
                            adapter.removeItem(selectedMessage);
                            presenter.deleteMessage(selectedMessage);
                        }
                    })
                    .build();
        }
        deleteDialog.show();
    }

    @Override
    public int getMessageCount() {
        // Read by the presenter in loadMoreMessages to compare against the stored total.
        return messages == null ? 0 : messages.size();
    }

    @Override
    public PushMsgBean getLastMessage() {
        // The last row's _id becomes the paging anchor for the next page; an empty list returns
        // null, which stops load-more.
        return messages == null || messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    @Override
    public void showNoMoreData() {
        if (adapter != null) {
            // Signals the load-more footer that every stored message is already shown.
            adapter.loadMoreComplete();
        }
    }

    @Override
    public void notifyDataReset() {
        if (adapter != null) {
            // Maps to adapter.loadMoreSuccess; the presenter calls this before appending each
            // further page.
            adapter.loadMoreSuccess();
        }
    }

    @Override
    public void notifyDataChanged() {
        if (adapter != null) {
            // Maps to adapter.loadMoreFailure.
            adapter.loadMoreFailure();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // A null token removes every pending post, so no onMessagesLoaded runs against a
            // destroyed activity.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * Receives the shared messages list; returning null turns off listeners and loading.
     */
    abstract BaseRecyclerViewAdapter createAdapter(List<PushMsgBean> messages);

    abstract String getTitleText();

    /**
     * Static and holding only a weak reference, so pending posts do not keep a finished activity
     * in memory.
     */
    private static class WeakListHandler extends Handler {
        private WeakReference<AbstractMessageListActivity> activityRef;

        private WeakListHandler(AbstractMessageListActivity activity) {
            super();
            activityRef = new WeakReference<AbstractMessageListActivity>(activity);
        }

        public void postMessages(final boolean firstPage, final List<PushMsgBean> messages) {
            super.post(new Runnable() {
                @Override
                public void run() {
                    // The activity may have been collected between posting and running; in that
                    // case the page is dropped.
                    if (activityRef != null && activityRef.get() != null) {
                        AbstractMessageListActivity activity = activityRef.get();
                        activity.onMessagesLoaded(firstPage, messages);
                    }
                }
            });
        }
    }
}
