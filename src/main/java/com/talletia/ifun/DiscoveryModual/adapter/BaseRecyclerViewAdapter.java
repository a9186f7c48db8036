/*
 * A generic RecyclerView adapter that arranges a data list between at most one header row and one
 * footer row, with an optional trailing load-more row. When an empty view is set and there is no
 * data, it shows that single row in place of all the others. getItemCount and getItemViewType work
 * out the same row layout, createHolder builds a holder for each row type, and bindViewHolder
 * subtracts the header row to turn adapter positions into data indexes for the subclass's convert.
 * Binding a row near the end also drives paging: the shared ILoadMoreView state moves to LOADING,
 * which calls the listener, and the caller reports back through loadMoreSuccess, loadMoreFailure
 * or loadMoreComplete.
 */
package com.talletia.ifun.DiscoveryModual.adapter;

import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talletia.ifun.R;
import com.talletia.ifun.DiscoveryModual.adapter.ILoadMoreView.LoadingState;
import com.talletia.ifun.DiscoveryModual.adapter.ILoadMoreView.RequestLoadMoreListener;
import com.talletia.ifun.base.utils.Logger2;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView的BaseAdapter
 */
public abstract class BaseRecyclerViewAdapter<T, K extends BaseRecyclerViewAdapter.BaseViewHolder> extends RecyclerView.Adapter {

    /**
     * View-type codes; getItemViewType returns only these five, and content rows are the only ones
     * passed to convert.
     */
    private static final int TYPE_CONTENT = -10000;
    private static final int TYPE_LOAD_MORE = TYPE_CONTENT - 1;
    private static final int TYPE_HEADER = TYPE_CONTENT - 2;
    private static final int TYPE_FOOTER = TYPE_CONTENT - 3;
    private static final int TYPE_EMPTY = TYPE_CONTENT - 4;
    /**
     * Fallback layout for the load-more row when neither a custom ILoadMoreView nor a positive
     * layout resource is set; updateLoadMoreView looks up common_load_more_tv and
     * common_load_more_progress_bar inside whichever layout is used.
     */
    private static final int LOAD_MORE_LAYOUT_RES = R.layout.common_load_more_layout;

    /**
     * Never null after construction; the caller's list reference is kept as is, so outside edits
     * reach the adapter but only appear after a notify call.
     */
    protected List<T> data;

    private int itemLayoutRes;
    /**
     * Created by the first addHeaderViewOriented call; all header views share it, so the header
     * takes one row however many views it holds.
     */
    private LinearLayout headerLayout;              // 头部容器
    private LinearLayout footerLayout;              // 尾部容器
    /**
     * Once set, this replaces every other row (header, footer, load-more) whenever getDataCount is
     * 0.
     */
    private View emptyView;                         // 空视图

    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;

    /**
     * Set only by setOnLoadMoreListener with a non-null listener and never reset here; while true
     * it adds one row at the very end.
     */
    private boolean loadMoreEnabled = false;        // 是否开启上拉加载
    /**
     * Custom load-more layout; 0 means the default layout. setLoadMoreView and
     * setLoadMoreViewResId each clear the other option.
     */
    private int loadMoreLayoutRes;
    /**
     * Holds the loading state; built lazily in createHolder when null. DefaultLoadMoreView starts
     * with a null state until the first setLoadingState2.
     */
    private ILoadMoreView loadMoreView;
    private RequestLoadMoreListener loadMoreListener;
    /**
     * Most recently created load-more holder; setLoadingState2 redraws it, and while it is null a
     * state change is only stored.
     */
    private BaseViewHolder loadMoreViewHolder;
    /**
     * Number of rows before the load-more row whose binding may start the next page.
     */
    private int preloadCount = 1;                   // 预加载item数目

    /**
     * itemLayoutRes is inflated once per content holder.
     */
    public BaseRecyclerViewAdapter(List<T> data, @LayoutRes int itemLayoutRes) {
        this.data = data == null ? new ArrayList<T>() : data;
        this.itemLayoutRes = itemLayoutRes;
    }

    public List<T> getData() {
        return data;
    }

    /**
     * 根据对象查询所在位置
     */
    public int getItemPosition(T t) {
        // Matches by equals; -1 when t is null or not in the list.
        return t != null && data != null ? data.indexOf(t) : -1;
    }

    /**
     * A null or empty list does nothing; otherwise every row is refreshed, not only the appended
     * range.
     */
    public void addItems(List<T> list) {
        if (list != null && !list.isEmpty()) {
            data.addAll(list);
            notifyDataSetChanged();
        }
    }

    public void addItem(T item) {
        if (item != null && data.add(item)) {
            // Adapter position is header rows plus data index; e.g. with a header and 3 items
            // after the add, position 1 + 3 - 1 = 3.
            notifyItemInserted(getHeaderCount() + data.size() - 1);
        }
    }

    public void addItemAt(int location, T item) {
        if (item != null) {
            // location is a data index; List.add throws IndexOutOfBoundsException outside 0..size.
            data.add(location, item);
            notifyItemInserted(getHeaderCount() + location);
        }
    }

    public void removeItems(List<T> list) {
        if (list != null && !list.isEmpty()) {
            // removeAll drops every element equal to any element of list.
            data.removeAll(list);
            notifyDataSetChanged();
        }
    }

    public boolean removeItem(T item) {
        if (item != null) {
            // The index is read before removal so the notified row matches; remove(Object) drops
            // the first equal element, the same one indexOf found.
            int location = data.indexOf(item);
            if (location >= 0 && data.remove(item)) {
                int position = getHeaderCount() + location;
                notifyItemRemoved(position);
                return true;
            }
        }
        return false;
    }

    /**
     * 获取最后一项
     */
    public T getLastItem() {
        int count = getDataCount();
        // null for an empty list, otherwise the element at data index count - 1.
        return count == 0 ? null : getItem(count - 1);
    }

    /**
     * 获取数据个数
     *
     * @return 纯数据个数
     */
    public int getDataCount() {
        return data == null ? 0 : data.size();
    }

    /**
     * @return Whether to add the empty view to the recycler view ，没数据时要不要显示
     */
    private boolean isEmptyViewShown() {
        return emptyView != null && getDataCount() == 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The empty check must come first because the list then has one row; load-more is tested
        // before footer so it stays last. Example: header, 3 items, footer and load-more give 6
        // rows: 0 header, 1-3 content, 4 footer, 5 load-more.
        if (isEmptyViewShown()) {
            return TYPE_EMPTY;
        } else if (position < getHeaderCount()) {
            return TYPE_HEADER;
        } else if (loadMoreEnabled && position == getItemCount() - 1) {
            return TYPE_LOAD_MORE;
        } else if (getFooterCount() > 0 && position >= getHeaderCount() + data.size()) {
            return TYPE_FOOTER;
        } else {
            return TYPE_CONTENT;
        }
    }

    @Override
    public int getItemCount() {
        int count;
        // Must agree with getItemViewType row by row, or bound types and positions drift apart.
        if (isEmptyViewShown()) {
            count = 1;
        } else {
            count = getHeaderCount();
            count += (data != null ? data.size() : 0);
            count += getFooterCount();

            if (loadMoreEnabled) {
                count += 1;
            }
        }
        return count;
    }

    /**
     * 根据position获取数据，已经排除Loadmore、Header、Footer 和 Empty
     */
    public T getItem(int position) {
        // Takes a data index, not an adapter position; callers convert with toDataPosition first.
        return data == null ? null : data.get(position);
    }

    /**
     * Builds the holder for content rows; this default returns a plain BaseViewHolder.
     */
    public K createViewHolder(View v) {
        return (K) new BaseViewHolder(v);
    }

    private int toDataPosition(int position) {
        int headPosition = getHeaderCount();
        // Example: with a header, adapter position 3 is data index 2; with no header the two are
        // equal.
        return position - headPosition;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((BaseViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public final void bindViewHolder(BaseViewHolder holder, int position) {
        //预加载
        preloadIfNeeded(position);
        if (getItemViewType(position) == TYPE_CONTENT) {
            int pos = toDataPosition(position);
            // Only content rows reach convert, and they get the data index, not the adapter
            // position.
            convert(getItem(pos), (K) holder, pos);
        }
    }


    public BaseViewHolder createHolder(ViewGroup parent, int viewType) {
        BaseViewHolder baseViewHolder;

        if (viewType == TYPE_HEADER) {
            // Header and footer holders wrap the single shared container, not the individual
            // views.
            baseViewHolder = new BaseViewHolder(headerLayout);
        } else if (viewType == TYPE_FOOTER) {
            baseViewHolder = new BaseViewHolder(footerLayout);
        } else if (viewType == TYPE_LOAD_MORE) {
            // The load-more View is built once and reused, so each later holder of this type wraps
            // the same View.
            if (loadMoreView == null) {
                if (loadMoreLayoutRes > 0) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(loadMoreLayoutRes, parent, false);
                    loadMoreView = new DefaultLoadMoreView(view);
                } else {
                    View view = LayoutInflater.from(parent.getContext()).inflate(LOAD_MORE_LAYOUT_RES, parent, false);
                    loadMoreView = new DefaultLoadMoreView(view);
                }
            }
            View loadMoreViewItem = loadMoreView.getLoadMoreView();
            loadMoreViewItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            baseViewHolder = new BaseViewHolder(loadMoreViewItem);
            loadMoreViewHolder = baseViewHolder;
            // Hides the row until a load starts; it has no effect when the stored state is
            // COMPLETED.
            setLoadingState2(LoadingState.INIT);        // 设置为默认的状态
        } else if (viewType == TYPE_EMPTY) {
            baseViewHolder = new BaseViewHolder(emptyView);
        } else {
            baseViewHolder = createViewHolder(LayoutInflater.from(parent.getContext()).inflate(this.itemLayoutRes, parent, false));
            // Listeners are attached only at creation and only if already set, so a listener set
            // later misses existing holders.
            setItemListeners(baseViewHolder);//使item可以响应点击与长按
        }
        return baseViewHolder;
    }

    private void setItemListeners(final BaseViewHolder baseViewHolder) {
        if (baseViewHolder != null) {
            final View itemView = baseViewHolder.itemView;
            if (itemView != null) {
                //为每个Item添加点击监听
                if (getOnItemClickListener() != null) {
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // getAdapterPosition is read at click time, so the index is current
                            // after inserts or removals; the header row is subtracted to give a
                            // data index.
                            getOnItemClickListener().onItemClick(BaseRecyclerViewAdapter.this, view, toDataPosition(baseViewHolder.getAdapterPosition()));
                        }
                    });
                }

                //为每个Item添加长按监听
                if (getOnItemLongClickListener() != null) {
                    itemView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            boolean result = getOnItemLongClickListener().onItemLongClick(BaseRecyclerViewAdapter.this, v, toDataPosition(baseViewHolder.getAdapterPosition()));
                            // Returning true consumes the long press, so no click follows.
                            return result;
                        }
                    });
                }
            }
        }
    }

    //=========================================点击事件的接口监听（包含点击和长按）=======================================================
    public void setOnItemClickListener2(@Nullable OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.itemLongClickListener = listener;
    }

    public final OnItemLongClickListener getOnItemLongClickListener() {
        return this.itemLongClickListener;
    }

    public final OnItemClickListener getOnItemClickListener() {
        return itemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(BaseRecyclerViewAdapter adapter, View view, int position);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(BaseRecyclerViewAdapter adapter, View view, int position);
    }

    //=====================================Header & Footer=====================================================
    public int getHeaderCount() {
        // 0 or 1: the header is one row, and only once it has at least one child.
        return headerLayout == null || headerLayout.getChildCount() == 0 ? 0 : 1;
    }

    public int getFooterCount() {
        return footerLayout == null || footerLayout.getChildCount() == 0 ? 0 : 1;
    }


    public void addHeaderView(View header) {
        addHeaderViewOriented(header, -1, LinearLayout.VERTICAL);
    }

    public void addHeaderViewAt(View header, int index) {
        addHeaderViewOriented(header, index, LinearLayout.VERTICAL);
    }

    /**
     * orientation applies only when the container is first created; -1 and -2 are MATCH_PARENT and
     * WRAP_CONTENT.
     */
    public void addHeaderViewOriented(View header, int index, int orientation) {
        if (header == null) {
            return;
        }

        if (headerLayout == null) {
            headerLayout = new LinearLayout(header.getContext());
            if (orientation == LinearLayout.VERTICAL) {
                headerLayout.setOrientation(LinearLayout.VERTICAL);
                headerLayout.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
            } else {
                headerLayout.setOrientation(LinearLayout.HORIZONTAL);
                headerLayout.setLayoutParams(new RecyclerView.LayoutParams(-2, -1));
            }
        }

        final int childCount = headerLayout.getChildCount();
        // Out-of-range indexes append; e.g. with 2 children, index 5 or -1 becomes 2.
        index = (index < 0 || index > childCount) ? childCount : index;
        headerLayout.addView(header, index);

        // Only the first child creates a new row; later views change the existing row's content
        // inside the LinearLayout.
        if (headerLayout.getChildCount() == 1) {
            notifyItemInserted(0);
        }
    }

    public void addFooterView(View footer) {
        addFooterViewOriented(footer, -1, LinearLayout.VERTICAL);
    }

    public void addFooterViewAt(View footer, int index) {
        addFooterViewOriented(footer, index, LinearLayout.VERTICAL);
    }

    public void addFooterViewOriented(View footer, int index, int orientation) {
        if (footer == null) {
            return;
        }

        if (footerLayout == null) {
            footerLayout = new LinearLayout(footer.getContext());
            if (orientation == LinearLayout.VERTICAL) {
                footerLayout.setOrientation(LinearLayout.VERTICAL);
                footerLayout.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
            } else {
                footerLayout.setOrientation(LinearLayout.HORIZONTAL);
                footerLayout.setLayoutParams(new RecyclerView.LayoutParams(-2, -1));
            }
        }

        final int childCount = footerLayout.getChildCount();
        index = (index < 0 || index > childCount) ? childCount : index;
        footerLayout.addView(footer, index);

        if (footerLayout.getChildCount() == 1) {
            // The footer row follows the header and data; e.g. a header and 4 items put it at
            // position 5.
            final int position = getHeaderCount() + data.size();
            notifyItemInserted(position);
        }
    }


    /*
     * 空数据时显示该视图（此时不显示头部、尾部和加载更多）
     */
    public void setEmptyView(View emptyView) {
        // A null view is ignored, so this cannot remove an empty view once one is set.
        if (emptyView != null) {
            this.emptyView = emptyView;
            this.emptyView.setLayoutParams(new RecyclerView.LayoutParams(-1, -1));
            notifyDataSetChanged();
        }
    }

    public View getEmptyView() {
        return emptyView;
    }

    public static class BaseViewHolder extends RecyclerView.ViewHolder {

        /**
         * Caches views by id so findViewById runs once per id; a lookup that returns null is
         * searched again on the next call.
         */
        private SparseArray<View> views = new SparseArray<>();

        public BaseViewHolder(View v) {
            super(v);
        }

        public final <T extends View> T getView(@IdRes int id) {
            View view = views.get(id);
            if (view == null) {
                view = itemView.findViewById(id);
                views.put(id, view);
            }
            return (T) view;
        }
    }

    /**
     * 默认的加载视图
     */
    public static class DefaultLoadMoreView implements ILoadMoreView {

        private LoadingState loadingState;
        private View view;

        public DefaultLoadMoreView(View view) {
            this.view = view;
        }

        @Override
        public void setLoadingState(LoadingState state) {
            this.loadingState = state;
        }

        @Override
        public LoadingState getLoadingState() {
            return this.loadingState;
        }

        @Override
        public View getLoadMoreView() {
            return this.view;
        }
    }

    /**
     * 更新加载视图
     */
    protected void updateLoadMoreView(BaseViewHolder holder, View v, LoadingState loadingState) {
        // setLoadingState2 stores the new state before calling this, so the guard only blocks
        // direct calls made while the stored state is COMPLETED.
        if (loadMoreView != null
                && loadMoreView.getLoadingState() == LoadingState.COMPLETED
                && loadingState != LoadingState.COMPLETED) {
            return;
        }
        final TextView tv_load_more = (TextView) holder.getView(R.id.common_load_more_tv);

        ProgressBar pb_load_more_progress = holder.getView(R.id.common_load_more_progress_bar);

        Logger2.debug("BaseRecyclerViewAdapter", "onLoadMoreStateChanged=" + loadingState.name());
        // INIT and SUCCESS hide the whole row; LOADING shows text and spinner; FAILURE and
        // COMPLETED show text only.
        switch (loadingState) {
            case INIT:
                holder.itemView.setVisibility(View.GONE);
                tv_load_more.setText("");
                pb_load_more_progress.setVisibility(View.GONE);
                break;
            case LOADING:
                holder.itemView.setVisibility(View.VISIBLE);
                tv_load_more.setText("加载中...");
                pb_load_more_progress.setVisibility(View.VISIBLE);
                break;
            case SUCCESS:
                holder.itemView.setVisibility(View.GONE);
                tv_load_more.setText("");
                pb_load_more_progress.setVisibility(View.GONE);
                break;
            case FAILURE:
                holder.itemView.setVisibility(View.VISIBLE);
                tv_load_more.setText("加载失败");
                pb_load_more_progress.setVisibility(View.GONE);
                break;
            case COMPLETED:
                holder.itemView.setVisibility(View.VISIBLE);
                tv_load_more.setText("已经到底了哦~");
                pb_load_more_progress.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * 预加载逻辑：检查是否需要预加载，及更改加载状态
     *
     * @param position 位置
     */
    private void preloadIfNeeded(int position) {
        // Example: a header, 8 items and load-more make 10 rows. With preloadCount 1, binding row
        // 8 or 9 triggers (10-1-1=8). The header row never triggers. LOADING blocks repeat
        // requests, and COMPLETED stops them until a page arrives again (loadMoreSuccess).
        if (loadMoreListener != null && loadMoreView != null
                && loadMoreView.getLoadingState() != LoadingState.LOADING
                && loadMoreView.getLoadingState() != LoadingState.COMPLETED
                && !isEmptyViewShown()
                && position > getHeaderCount()
                && position >= getItemCount() - 1 - preloadCount) {
            // LOADING calls the listener right away, inside the current bind.
            setLoadingState2(LoadingState.LOADING);
        }
    }

    /**
     * 设置自定义的LoadMoreView
     *
     * @param loadMoreView 加载视图
     */
    public void setLoadMoreView(ILoadMoreView loadMoreView) {
        // Clearing the resource makes createHolder keep this custom view instead of inflating one.
        this.loadMoreView = loadMoreView;
        this.loadMoreLayoutRes = 0;
    }

    public void setLoadMoreViewResId(@LayoutRes int res) {
        this.loadMoreLayoutRes = res;
        // Forces createHolder to inflate res the next time it builds a load-more row.
        loadMoreView = null;
    }

    /**
     * 上拉加载（预加载条目数量为1）
     *
     * @param listener 监听
     */
    public void setOnLoadMoreListener(RequestLoadMoreListener listener) {
        setOnLoadMoreListener(1, listener);
    }

    /**
     * 上拉加载
     *
     * @param preloadCount 预加载条目数量
     * @param listener     监听
     */
    public void setOnLoadMoreListener(int preloadCount, RequestLoadMoreListener listener) {
        // preloadCount is stored even when listener is null; a null listener neither enables nor
        // disables paging.
        this.preloadCount = preloadCount;
        if (listener != null) {
            this.loadMoreListener = listener;
            this.loadMoreEnabled = true;
        }
    }


    /**
     * 设置加载状态，同时更新界面
     */
    private void setLoadingState2(LoadingState loadingState) {
        // Only SUCCESS, a page that arrives again (a refresh), replaces COMPLETED. INIT and the rest
        // leave it.
        if (loadMoreView == null || (loadMoreView.getLoadingState() == LoadingState.COMPLETED
                && loadingState != LoadingState.SUCCESS)) {
            return;
        }
        // The state is stored before onLoadMore runs, so binds during that callback see LOADING
        // and do not request again.
        loadMoreView.setLoadingState(loadingState);

        Logger2.debug("BaseRecyclerViewAdapter", "LoadingState=" + loadingState.name());

        if (loadingState == LoadingState.LOADING) {
            if (loadMoreListener != null) {
                loadMoreListener.onLoadMore();
                Logger2.debug("BaseRecyclerViewAdapter", "触发loadMore");
            }
        }

        // Redraws only the last created load-more holder.
        if (loadMoreViewHolder != null) {
            updateLoadMoreView(loadMoreViewHolder, loadMoreViewHolder.itemView, loadingState);
        }
    }

    /**
     * 加载更多成功
     */
    public void loadMoreSuccess() {
        setLoadingState2(LoadingState.SUCCESS);
    }

    /**
     * 加载更多失败
     */
    public void loadMoreFailure() {
        // FAILURE does not block preloadIfNeeded, so the next bind near the end asks for the page
        // again.
        setLoadingState2(LoadingState.FAILURE);
    }

    /**
     * 加载更多完成
     */
    public void loadMoreComplete() {
        setLoadingState2(LoadingState.COMPLETED);
    }


    /**
     * 转换
     */
    public abstract void convert(T t, K k, int position);
}
