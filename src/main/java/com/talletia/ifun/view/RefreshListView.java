/*
 * Extends a list view with a pull-down header and a pull-up footer driven by touch gestures. The
 * header is hidden behind negative top padding equal to its measured height, and the footer behind
 * negative bottom padding. onScroll tracks whether the list sits at its first or last row; touch
 * moves then turn finger distance into padding, while switchViewState updates arrows, texts and
 * spinners and records the state. Releasing past the threshold calls the refresh or load-more
 * listener, and the owner must call onRefreshComplete or onLoadingMoreComplete to return to DONE.
 * Touch handling runs only when a listener is set.
 */
package com.talletia.ifun.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talletia.ifun.R;

public class RefreshListView extends ListView implements AbsListView.OnScrollListener {

	// 实际的padding的距离与界面上偏移距离的比例
	private final static int RATIO = 2;

	private int mFirstItemIndex = -1;// 滚动时第一个可见项的index
	/**
	 * Set to first visible plus visible count, so it equals mTotalItemCount exactly when the last
	 * row is on screen.
	 */
	private int mLastItemIndex = -1;// 滚动时最后一个可见项的index
	private int mTotalItemCount = -1;// 总项数
	private int mMoveY = 0;// 当前触屏位置的Y坐标

	// 头的状态（下拉时，松开时，收缩时，加载中）
	private final static int PULL_To_REFRESH = 1;
	private final static int RELEASE_To_REFRESH = 2;
	private final static int REFRSHING = 3;
	private final static int DONE = 0;
	// 尾的状态（上拉时，松开时，加载中）
	private final static int PULL_To_LOAD_MORE = 4;
	private final static int RELEASE_To_LOAD_MORE = 5;
	private final static int LOADING_MORE = 6;

	/**
	 * Set once a gesture is at the top or bottom edge; a start point is never taken mid-list.
	 */
	private boolean mIsRecord = false;// 是否已记录手势的起始位置
	private int mStartY = 0;// 用于保存手势起始的Y坐标
	private int mViewState = DONE;// 记录当前的状态
	private boolean mBack = false;// 用于判断回弹时的是否翻转动画

	private Context mContext;
	private View mHeadView;// 显示下拉刷新的view
	private ProgressBar mHeadProgressBar;// 下拉刷新图标下面的圈圈bar
	private RotateAnimation animation;// 头部旋转动画
	private RotateAnimation reverseAnimation;// 头部反转动画

	private int mHeadContentHeight;// 头部的view的父容器的实际高度

	private View mFootView;// 显示上拉加载的view
	private TextView mLoadMoreTextView;// footer的文字
	private View mLoadingView;// footer的圈圈bar

	private int mFootContentHeight;// footer的实际高度

	private TextView mRefreshTextview;// 下拉刷新提示文字
	private ImageView mArrowImageView;// 下拉图标

	private OnLoadMoreListener mLoadMoreListener;// 上拉加载的监听器
	private OnRefreshListener mOnRefreshListener;// 下拉刷新的监听器

	public RefreshListView(Context context) {
		super(context);
		mContext = context;
		init(context);
	}

	public RefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init(context);
	}
	
	//按下
	private void doActionDown(MotionEvent event){
		// The start is recorded only when the header row or the last row is visible; otherwise the
		// list just scrolls.
		if ((!mIsRecord) && (mFirstItemIndex == 0)) {
			mStartY = (int) event.getY();
			mIsRecord = true;
		} else if ((!mIsRecord) && (mLastItemIndex == mTotalItemCount)) {
			mStartY = (int) event.getY();
			mIsRecord = true;
		}
	}
	
	//移动
	private void doActionMove(MotionEvent event){
		mMoveY = (int) event.getY();
		// A gesture that began mid-list starts recording here once scrolling brings it to an edge,
		// so the pull is measured from that point.
		if (!mIsRecord && mFirstItemIndex == 0) {
			mStartY = (int) event.getY();
			mIsRecord = true;
		} else if (!mIsRecord && mLastItemIndex == mTotalItemCount) {
			mStartY = (int) event.getY();
			mIsRecord = true;
		}
		// 保证在设置padding的过程中，当前的位置一直是在head，否则如果当listView开始滚动时
		// 也会调用此动作，会出现一些问题
		if (mIsRecord && mViewState != REFRSHING && mIsRecord
				&& mViewState != LOADING_MORE) {
			// Finger travel is halved by RATIO. Example: mStartY 100 and mMoveY 300 give tempY
			// 100; with an 80 px header the top padding becomes 20, and since 100 exceeds 80 a
			// pull moves to the release state.
			int tempY = (mMoveY - mStartY) / RATIO;

			switch (mViewState) {
			case DONE:
				// 往下拉
				if (tempY > 0 && mFirstItemIndex == 0) {
					mHeadView.setPadding(0, tempY - mHeadContentHeight, 0, 0);
					switchViewState(PULL_To_REFRESH);
				}
				// 往上拉
				else if (tempY < 0 && mLastItemIndex == mTotalItemCount) {
					// Bottom padding grows as the finger goes up: tempY -100 with a footer 60 px
					// high gives 40.
					mFootView.setPadding(0, 0, 0, 0 - tempY - mFootContentHeight);
					switchViewState(PULL_To_LOAD_MORE);
				}
				break;
			case PULL_To_REFRESH:
				// Keeps the header pinned at the top while its padding changes.
				setSelection(0);
				mHeadView.setPadding(0, tempY - mHeadContentHeight, 0, 0);
				// 往上推回到起点以上，回到初始状态
				if (tempY < 0) {
					switchViewState(DONE);
					// 下拉超过头部高度，可以松开刷新
				} else if (tempY > mHeadContentHeight) {
					switchViewState(RELEASE_To_REFRESH);
				}
				break;
			case RELEASE_To_REFRESH:
				setSelection(0);
				mHeadView.setPadding(0, tempY - mHeadContentHeight, 0, 0);
				// 往回推，回到下拉刷新状态
				if (tempY >= 0 && tempY <= mHeadContentHeight) {
					// mBack makes switchViewState play the reverse arrow rotation.
					mBack = true;
					switchViewState(PULL_To_REFRESH);
					// 上推到顶了
				} else if (tempY < 0) {
					switchViewState(DONE);
				}
				break;
			case PULL_To_LOAD_MORE:
				// Keeps the list scrolled to the end while the footer padding changes.
				setSelection(mTotalItemCount);
				mFootView.setPadding(0, 0, 0, 0 - tempY - mFootContentHeight);

				// Positive tempY means the finger went back below its start, which returns to
				// DONE; upward travel is negative, so its magnitude is compared with the footer
				// height.
				if (tempY > 0) {
					switchViewState(DONE);
				}
				// 往上拉超过footer的高度，可以松开加载
				else if ((0 - tempY) > mFootContentHeight) {
					switchViewState(RELEASE_To_LOAD_MORE);
				}
				break;
			case RELEASE_To_LOAD_MORE:
				setSelection(mTotalItemCount);
				mFootView.setPadding(0, 0, 0, 0 - tempY - mFootContentHeight);
				// 往下推，回到上拉加载状态
				if (tempY <= 0 && 0 - tempY <= mFootContentHeight) {
					mBack = true;
					switchViewState(PULL_To_LOAD_MORE);
				}
				// 往下推过起点，回到初始状态
				else if (tempY > 0) {
					switchViewState(DONE);
				}
				break;
			default:
				break;
			}

		}
	}
	
	//抬起
	private void doActionUp(MotionEvent event){
		mIsRecord = false;
		mBack = false;
		// While refreshing or loading, lifting the finger leaves the header or footer as it is
		// until the matching complete method runs.
		if (mViewState != REFRSHING && mViewState != LOADING_MORE) {
			switch (mViewState) {
			case DONE:
				mFootView.setVisibility(View.GONE);
				break;
			case PULL_To_REFRESH:
				mHeadView.setPadding(0, -1 * mHeadContentHeight, 0, 0);
				switchViewState(DONE);
				break;
			case RELEASE_To_REFRESH:
				// Zero padding leaves the header fully shown while the refresh runs.
				mHeadView.setPadding(0, 0, 0, 0);
				switchViewState(REFRSHING);
				// onRefresh runs after the state switch, so a listener that completes at once
				// still leaves DONE as the final state.
				onRefresh();
				break;
			case PULL_To_LOAD_MORE:
				mFootView.setPadding(0, 0, 0, -1 * mFootContentHeight);
				switchViewState(DONE);
				mFootView.setVisibility(View.GONE);
				break;
			case RELEASE_To_LOAD_MORE:
				mFootView.setPadding(0, 0, 0, 0);
				switchViewState(LOADING_MORE);
				onLoadMore();
				mFootView.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 初始化
	 * 
	 * @return void
	 */
	private void init(Context context) {
		initHeadView(context);
		initLoadMoreView(context);
		setOnScrollListener(this);
	}

	/**
	 * 初始化头布局
	 * 
	 * @return void
	 */
	private void initHeadView(Context context) {
		mHeadView = LayoutInflater.from(context).inflate(
				R.layout.refresh_header, null);
		mArrowImageView = (ImageView) mHeadView
				.findViewById(R.id.head_arrowImageView);
		mArrowImageView.setMinimumWidth(60);
		mHeadProgressBar = (ProgressBar) mHeadView
				.findViewById(R.id.head_progressBar);
		mRefreshTextview = (TextView) mHeadView
				.findViewById(R.id.head_tipsTextView);

		// The header is measured before layout so its height is known for the hiding padding and
		// the release threshold.
		measureView(mHeadView);
		mHeadContentHeight = mHeadView.getMeasuredHeight();

		mHeadView.setPadding(0, -1 * mHeadContentHeight, 0, 0);
		mHeadView.invalidate();
		// Added as a non-selectable header with no data, so it takes position 0, which is what the
		// mFirstItemIndex == 0 checks rely on.
		addHeaderView(mHeadView, null, false);

		// 箭头图标向上转
		animation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		// The arrow turns half a turn about its centre in 250 ms; fill-after keeps it turned until
		// cleared.
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(250);
		animation.setFillAfter(true);

		// 箭头图标向下转
		reverseAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		// Turns the arrow back in 200 ms when a pull drops below the threshold.
		reverseAnimation.setInterpolator(new LinearInterpolator());
		reverseAnimation.setDuration(200);
		reverseAnimation.setFillAfter(true);
	}

	/**
	 * 初始化Footer状态
	 * 
	 * @param context
	 */
	private void initLoadMoreView(Context context) {
		// The footer is inflated and hidden but not attached here; addFootView attaches it.
		mFootView = LayoutInflater.from(context).inflate(
				R.layout.refresh_footer, null);
		mFootView.setVisibility(View.GONE);
		mLoadMoreTextView = (TextView) mFootView.findViewById(R.id.load_more_tv);
		mLoadingView = mFootView.findViewById(R.id.loading_layout);
		measureView(mFootView);
		mFootContentHeight = mFootView.getMeasuredHeight();
		mFootView.setPadding(0, 0, 0, -1 * mFootContentHeight);
		mFootView.invalidate();
	}

	/**
	 * 获取View的宽和高
	 * 
	 * @param child
	 *            :要测量的view
	 * @return void
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		// A parent spec of 0 is unspecified, so the width is unconstrained unless the params give
		// a fixed width.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);

		int lpHeight = p.height;

		int childHeightSpec;

		// A positive height is used exactly; match or wrap heights are measured unconstrained so
		// the view reports its content height.
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
					MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
		}

		child.measure(childWidthSpec, childHeightSpec);

	}
	
	@Override
	public void onScroll(AbsListView arg0, int firstVisiableItem, int visibleItemCount,
			int totalItemCount) {
		this.mFirstItemIndex = firstVisiableItem;
		// Example: first 5, 4 visible and 9 in total gives 9, the value that marks the bottom
		// edge.
		mLastItemIndex = firstVisiableItem + visibleItemCount ;
		this.mTotalItemCount = totalItemCount;
	}

	@Override
	public void onScrollStateChanged(AbsListView arg0, int arg1) {
	}

	/**
	 * 用于重置刷新和加载更多的状态，可以用于刷新后，没有更多数据，回到初始状态
	 * 
	 * @return void
	 */
	public void onRefreshStateReset() {
		// Collapses both ends to DONE whatever the current state, including a refresh or load in
		// progress.
		mHeadView.setPadding(0, -1 * mHeadContentHeight, 0, 0);
		mFootView.setPadding(0, 0, 0, -1 * mFootContentHeight);
		switchViewState(DONE);
	}

	/**
	 * 设置头部和尾部状态：
	 * @PULL_To_REFRESH 下拉刷新 
	 * @RELEASE_To_REFRESH 松开刷新 
	 * @REFRSHING 加载中
	 * 
	 * @param state
	 * @return void
	 */
	private void switchViewState(int state) {
		// Each branch updates only the header widgets or only the footer widgets.
		switch (state) {
		// 下拉状态
		case PULL_To_REFRESH:
			mHeadProgressBar.setVisibility(View.GONE);
			mArrowImageView.setVisibility(View.VISIBLE);
			mRefreshTextview.setText(R.string.pull_refresh);
			mArrowImageView.clearAnimation();
			// 从松开刷新状态退回下拉刷新状态时，箭头反转
			if (mBack) {
				mBack = false;
				mArrowImageView.clearAnimation();
				mArrowImageView.startAnimation(reverseAnimation);
			}
			break;
		// 松开状态
		case RELEASE_To_REFRESH:
			mHeadProgressBar.setVisibility(View.GONE);
			mArrowImageView.setVisibility(View.VISIBLE);
			mRefreshTextview.setText(R.string.release_refresh);
			mArrowImageView.clearAnimation();
			mArrowImageView.startAnimation(animation);
			break;
		// 加载中状态
		case REFRSHING:
			mHeadProgressBar.setVisibility(View.VISIBLE);
			mArrowImageView.clearAnimation();
			mArrowImageView.setVisibility(View.GONE);
			mRefreshTextview.setText(R.string.refreshing);
			break;
		// 默认状态
		case DONE:
			mArrowImageView.clearAnimation();
			mArrowImageView.setImageResource(R.drawable.refresh_list_pull_down);
			break;

		case PULL_To_LOAD_MORE:
			mFootView.setVisibility(View.VISIBLE);
			mLoadMoreTextView.setText(mContext.getString(R.string.up_load));
			mLoadMoreTextView.setVisibility(View.VISIBLE);
			mLoadingView.setVisibility(View.GONE);
			if (mBack) {
				mBack = false;
			}
			break;

		case RELEASE_To_LOAD_MORE:
			mFootView.setVisibility(View.VISIBLE);
			mLoadMoreTextView.setText(mContext.getString(R.string.release_load));
			mLoadMoreTextView.setVisibility(View.VISIBLE);
			mLoadingView.setVisibility(View.GONE);
			break;
		case LOADING_MORE:
			mFootView.setVisibility(View.VISIBLE);
			mLoadMoreTextView.setVisibility(View.GONE);
			mLoadingView.setVisibility(View.VISIBLE);
			break;

		// An unknown state returns before mViewState is written, so the current state stays.
		default:
			return;
		}

		mViewState = state;
	}

	public void addHeadView() {
		addHeaderView(mHeadView);
	}

	public void removeHeadView() {
		removeHeaderView(mHeadView);
	}

	public void addFootView() {
		addFooterView(mFootView);
	}

	public void removeFootView() {
		removeFooterView(mFootView);
	}

	public int getViewState() {
		return mViewState;
	}

	public void setHeaderViewVisable(int visibility) {
		mHeadView.setVisibility(visibility);
	}

	public void setFooterViewVisable(int visibility) {
		mFootView.setVisibility(visibility);
	}

	//取消
	private void doActionCancel() {
		mIsRecord = false;
		mBack = false;
		if (mViewState != REFRSHING && mViewState != LOADING_MORE) {
			// A cancelled gesture collapses header and footer back to hidden and DONE, unless a
			// refresh or load is running.
			mHeadView.setPadding(0, -1 * mHeadContentHeight, 0, 0);
			mFootView.setPadding(0, 0, 0, -1 * mFootContentHeight);
			mFootView.setVisibility(View.GONE);
			switchViewState(DONE);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Without any listener the pull logic is skipped; either way the event goes on to the
		// list, so normal scrolling continues.
		if (mOnRefreshListener != null || mLoadMoreListener != null) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				doActionDown(event);
				break;
			case MotionEvent.ACTION_MOVE:
				doActionMove(event);
				break;
			case MotionEvent.ACTION_UP:		
				doActionUp(event);
				break;
			case MotionEvent.ACTION_CANCEL:
				doActionCancel();
				break;
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * 加载更多
	 */
	private void onLoadMore() {
		// Without a listener the footer is collapsed at once instead of staying in LOADING_MORE.
		if (mLoadMoreListener != null) {
			mLoadMoreListener.loadMore();
		} else {
			// 没有监听器时直接恢复footer
			onLoadingMoreComplete();
		}
	}

	/**
	 * 加载完毕
	 * 
	 * @return void
	 */
	public void onLoadingMoreComplete() {
		// Restores the hidden footer and DONE, which lets pull gestures work again.
		mFootView.setVisibility(View.GONE);
		mFootView.setPadding(0, 0, 0, -1 * mFootContentHeight);
		switchViewState(DONE);
	}

	/**
	 * 设置底部监听
	 * 
	 * @param loadMoreListener
	 */
	public void setOnLoadMoreListener(OnLoadMoreListener loadMoreListener) {
		mLoadMoreListener = loadMoreListener;
	}

	/**
	 * 下拉刷新
	 */
	private void onRefresh() {
		if (mOnRefreshListener != null) {
			mOnRefreshListener.refresh();
		} else {
			// 没有监听器时直接恢复header
			onRefreshComplete();
		}
	}

	/**
	 * 刷新完毕
	 */
	public void onRefreshComplete() {
		// Hides the header again; callers must invoke it after a refresh, since REFRSHING blocks
		// further pulls.
		mHeadView.setPadding(0, -1 * mHeadContentHeight, 0, 0);
		switchViewState(DONE);
	}

	/**
	 * 下拉刷新监听
	 * 
	 * @param refreshListener
	 */
	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		mOnRefreshListener = refreshListener;
	}

	public void setStateOnLoading() {
		// 3 is REFRSHING, so this shows the header spinner and text without a gesture; the header
		// padding is not changed here.
		switchViewState(3);
	}
	
	public interface OnRefreshListener {
		void refresh();
	}

	public interface OnLoadMoreListener {
		void loadMore();
	}
}
