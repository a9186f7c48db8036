/*
 * Shows a user's push history as a list grouped by day and lets the user push an entry again,
 * delete it, or clear all entries. Subclasses supply the title, push type and user id. loadHistory
 * caches the push type and user id so that refresh, paging and clearing reuse them. The presenter
 * answers through the View2 callbacks, which rewrite historyList; the adapter shares that list by
 * reference. Tapping an entry pushes it again through the current player. Transfer progress is
 * stored in UnreadCountManager under the entry's row id and drawn on that row's progress bar.
 */
package com.talletia.ifun.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.mobileim.contact.IYWDBContact;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.talletia.Player.MyMediaPlayer;
import com.talletia.Player.NoOpTransferCallback;
import com.talletia.Player.PushParams;
import com.talletia.Player.RemoteMediaPlayer;
import com.talletia.device.PlayerManager;
import com.talletia.ifun.DiscoveryModual.adapter.BaseRecyclerViewAdapter;
import com.talletia.ifun.DiscoveryModual.adapter.ILoadMoreView;
import com.talletia.ifun.R;
import com.talletia.ifun.base.mvp.presenter.Presenter;
import com.talletia.ifun.base.utils.DateUtils;
import com.talletia.ifun.base.utils.FormatUtils;
import com.talletia.ifun.contract.PushHistoryContract;
import com.talletia.ifun.data.local.sqlite.beans.PushHistoryBean;
import com.talletia.ifun.manager.UnreadCountManager;
import com.talletia.ifun.manager.UserManager;
import com.talletia.ifun.model.PushHistoryModelImpl;
import com.talletia.ifun.presenter.PushHistoryPresenter;
import com.talletia.ifun.view.CommonTitleView;
import com.talletia.ifun.view.CustomDialog;
import com.talletia.ifun.view.IOSDialog;
import com.talletia.ifun.view.LoadingFrameLayout;
import com.talletia.ifun.view.ScrollTopImageView;
import com.talletia.ifun.view.SimpleEmptyView;
import com.talletia.imagepicker.ImageLoader2;
import com.talletia.server.MediaServerManager;
import com.talletia.util.AudioCoverLoader;
import com.talletia.util.AvInfo;
import com.talletia.util.MediaUrlUtils;
import com.talletia.util.VideoThumbnailLoader;
import com.talletia.util.stats.EventReporter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jupnp.model.action.ActionInvocation;

/**
 * Subclasses fix which history is shown through the three abstract hooks at the end of the class.
 */
public abstract class PushHistoryActivity extends BaseViewActivity implements
		PushHistoryContract.View2, UnreadCountManager.OnCountChangedListener {

	private static final String TAG = "PushHistoryActivity";

	private ScrollTopImageView scrollTopView;

	private CommonTitleView titleView;

	private LoadingFrameLayout loadingLayout;

	private SwipeRefreshLayout refreshLayout;

	private RecyclerView recyclerView;

	/**
	 * This is the adapter's own data list, so after every change here call adapter.refreshData(),
	 * which rebuilds the row-id map and redraws the rows.
	 */
	private List<PushHistoryBean> historyList = new ArrayList<>();

	private PushHistoryAdapter adapter;

	private IOSDialog clearDialog;

	private IOSDialog deleteDialog;

	/**
	 * The delete dialog is built once and reused. Its buttons read these fields at click time, so
	 * they always act on the entry from the latest long press.
	 */
	private PushHistoryBean selectedBean; // 当前选中的bean

	private int selectedPosition; // 当前选中的position

	private CustomDialog errorDialog;

	/**
	 * This is updated by scrollListener. onCountChanged moves a progress bar only while this is
	 * SCROLL_STATE_IDLE.
	 */
	private int scrollState;

	private PushHistoryBean.PushType pushType;

	private String userId;

	protected final int pageSize = 20;

	private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			super.onScrollStateChanged(recyclerView, newState);
			scrollState = newState;
		}
	};

	@Override
	protected Presenter createPresenter() {
		return createHistoryPresenter();
	}

	/**
	 * This is an overridable factory, so a subclass can supply its own presenter. createPresenter
	 * returns whatever it builds.
	 */
	protected PushHistoryPresenter createHistoryPresenter() {
		return new PushHistoryPresenter();
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_push_history);
		// initViews must run before bindListeners, because bindListeners attaches listeners to the
		// adapter and views that initViews creates.
		initViews();
		loadHistory();
		bindListeners();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes both listeners added in bindListeners, so scroll and count changes no longer
		// reach this destroyed screen.
		recyclerView.removeOnScrollListener(scrollListener);
		UnreadCountManager.getInstance().removeListener(this);
	}

	private void initViews() {
		scrollTopView = (ScrollTopImageView) findView(R.id.act_push_history_iv_scrolltop);
		titleView = (CommonTitleView) findView(R.id.activity_push_history_titleView);
		loadingLayout = (LoadingFrameLayout) findView(R.id.activity_push_history_LoadingFrameLayout);
		refreshLayout = (SwipeRefreshLayout) findView(R.id.activity_push_history_refreshLayout);
		recyclerView = (RecyclerView) findView(R.id.activity_push_history_recyclerView);

		recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		adapter = new PushHistoryAdapter(historyList);
		recyclerView.setAdapter(adapter);
		scrollTopView.setRecylerView(recyclerView);

		addEmptyView();

		// The loading overlay stays up until hideProgress runs.
		loadingLayout.showLoading();
		String titleText = getTitleText();
		// A null title from the subclass is shown as an empty title.
		titleView.setTitle(titleText == null ? "" : titleText);
	}

	private void loadHistory() {
		// pushType and userId are cached here and reused by refresh, load-more and clear, so they
		// fix the query for the whole life of the screen.
		pushType = getPushType();
		userId = getHistoryUserId();
		((PushHistoryPresenter) presenter).loadHistory(userId, pushType, 20);
	}

	private void bindListeners() {
		titleView.setOnLeftClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});

		titleView.setOnRightClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showClearDialog();
			}
		});

		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				((PushHistoryPresenter) presenter).loadHistory(userId, pushType, 20);
			}
		});

		adapter.setOnItemLongClickListener(new BaseRecyclerViewAdapter.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(BaseRecyclerViewAdapter baseAdapter, View view, int position) {
				PushHistoryBean bean = null;
				// A position outside historyList gives no bean and no dialog. Returning true still
				// consumes the long press.
				if ((historyList != null) && (position < historyList.size())) {
					bean = historyList.get(position);
				}

				if (bean != null) {
					showDeleteDialog(bean, position);
				}
				return true;
			}
		});

		adapter.setOnLoadMoreListener(new ILoadMoreView.LoadMoreCallback() {
			@Override
			public void onLoadMore() {
				// Passes the push time of the last loaded entry as the paging cursor. With an
				// empty list nothing is requested.
				PushHistoryBean lastBean = getLastHistoryBean();
				if (lastBean != null) {
					((PushHistoryPresenter) presenter).loadHistoryPage(userId, pushType, lastBean.getPushTime(), 20);
				}
			}
		});

		adapter.setOnItemClickListener2(new BaseRecyclerViewAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(BaseRecyclerViewAdapter baseAdapter, View view, int position) {
				if (position < 0 || position >= historyList.size()) {
					return;
				}
				final PushHistoryBean bean = historyList.get(position);
				playHistory(bean, position);
			}
		});

		recyclerView.addOnScrollListener(scrollListener);
		UnreadCountManager.getInstance().addListener(this);
	}

	private PushHistoryBean getLastHistoryBean() {
		return historyList.size() > 0 ? historyList.get(historyList.size() - 1) : null;
	}

	@Override
	public void showProgress() {
		if ((refreshLayout != null) && refreshLayout.isRefreshing()) {
			refreshLayout.setRefreshing(false);
		}
	}

	@Override
	public void hideProgress() {
		if (loadingLayout != null) {
			loadingLayout.hideLoading();
		}
	}

	@Override
	public void showHistory(List<PushHistoryBean> list) {
		historyList.clear();
		historyList.addAll(list);
		adapter.loadMoreSuccess();
		adapter.refreshData();
	}

	@Override
	public void appendHistory(List<PushHistoryBean> list) {
		historyList.addAll(list);
		adapter.refreshData();
	}

	@Override
	public void showEmptyView() {
		historyList.clear();
		adapter.loadMoreSuccess();
		adapter.refreshData();
	}

	protected void showClearDialog() {
		// The dialog is created once and reused. Confirming asks the presenter to clear all
		// history for the cached userId and pushType.
		if (clearDialog == null) {
			clearDialog = new IOSDialog.Builder(this)
					.setTitle(getString(R.string.title_hint))
					.setContent(getString(R.string.clear_all_history))
					.setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							clearDialog.dismiss();
						}
					})
					.setPositiveButton(getString(R.string.button_ok), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							((PushHistoryPresenter) presenter).clearHistory(userId, pushType);
							clearDialog.dismiss();
						}
					})
					.build();
		}
		clearDialog.show();
	}

	protected void showDeleteDialog(PushHistoryBean bean, int position) {
		// These are stored before the dialog shows because the cached dialog's buttons read the
		// fields, not the arguments of the call that first built it.
		this.selectedBean = bean;
		this.selectedPosition = position;
		if (deleteDialog == null) {
			deleteDialog = new IOSDialog.Builder(this)
					.setTitle(getString(R.string.title_hint))
					.setContent(getString(R.string.delete_this_push_history))
					.setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							deleteDialog.dismiss();
							selectedBean = null;
							selectedPosition = -1;
						}
					})
					.setPositiveButton(getString(R.string.button_ok), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							deleteDialog.dismiss();
							if (selectedBean != null) {
								// The entry is removed from the local list (matched by equals)
								// before the presenter deletes the stored record. refreshData then
								// rebuilds the row-id map, so later progress updates find the
								// shifted positions.
								historyList.remove(selectedBean);
								((PushHistoryPresenter) presenter).deleteHistory(selectedBean);
								adapter.refreshData();
							}
						}
					})
					.build();
		}
		deleteDialog.show();
	}

	public void addEmptyView() {
		SimpleEmptyView emptyView = new SimpleEmptyView(this);
		emptyView.setEmpty(R.drawable.ic_no_fans, "暂无消息");
		adapter.setEmptyView(emptyView);
	}

	@Override
	public void showErrorView() {
		adapter.loadMoreComplete();
	}

	@Override
	public void refreshList() {
		adapter.loadMoreSuccess();
	}

	protected void showErrorDialog() {
		// The dialog is built lazily. It is shown only when not already visible, so repeated taps
		// do not stack copies.
		if (errorDialog == null) {
			View errorDialogContentView = LayoutInflater.from(PushHistoryActivity.this).inflate(R.layout
					.dialog_file_error, null);
			findViewIn(errorDialogContentView, R.id.dialog_file_error_btn_ok).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					errorDialog.dismiss();
				}
			});
			errorDialog = new CustomDialog(PushHistoryActivity.this, errorDialogContentView);
		}
		if (!errorDialog.isShowing()) {
			errorDialog.show();
		}
	}

	public void playHistory(final PushHistoryBean bean, int position) {

		if (bean == null) {
			return;
		}

		// UnreadCountManager holds transfer progress per row id. A value strictly between 0 and
		// 100 means a push of this entry is still running, so the tap is ignored. For example, 45
		// returns here, while 0 or 100 allow a new push.
		int unreadCount = UnreadCountManager.getInstance().getCount(bean.getRowId());
		if ((unreadCount > 0 && unreadCount < 100)) {
			return;
		}

		String filePath = bean.getFilePath();
		String thumbnailPath = bean.getThumbnailPath();
		// An entry can be pushed only if it has a thumbnail path or its local file still exists.
		// With neither, the error dialog is shown instead.
		if (TextUtils.isEmpty(thumbnailPath) && (TextUtils.isEmpty(filePath) || !new File(filePath).exists())) {
			showErrorDialog();
		} else {
			String localUrl = MediaUrlUtils.resolveMediaUrl(PushHistoryBean.FromType.LOCAL_SOURCE, bean.getMediaType(),
					filePath);
			String upnpClass = MediaUrlUtils.getUpnpClass(bean.getMediaType(), bean.getFileName());
			String id = null;
			// The AvInfo id prefix follows the media type. Any other type leaves id null.
			if (bean.getMediaType() == PushHistoryBean.MediaType.IMAGE) {
				id = "image-item-";
			} else if (bean.getMediaType() == PushHistoryBean.MediaType.VIDEO) {
				id = "video-item-";
			} else if (bean.getMediaType() == PushHistoryBean.MediaType.AUDIO) {
				id = "audio-item-";
			}
			MyMediaPlayer mPlayer = PlayerManager.getInstance().getPlayer();
			if (mPlayer != null) {
				// The copy is stamped with the current time and a push type derived from the
				// player. It travels in params under "pushInfo" so the success callback can save
				// it as a new history record.
				PushHistoryBean pushBean = copyBeanForPush(bean, mPlayer.getPlayerType());
				PushParams params = new PushParams();
				params.putParam("pushInfo", pushBean);
				reportPlayerType(mPlayer);
				switch (mPlayer.getPlayerType()) {
					// A non-empty localUrl becomes an http URL on the local media server,
					// replacing the stored thumbnail path. Otherwise the stored thumbnail path is
					// pushed as is, if it is not null.
					case "dlna_player":
						if (!TextUtils.isEmpty(localUrl)) {
							thumbnailPath = "http://" + MediaServerManager.getInstance().serverAddress + "/" +
									localUrl;
						}
						if (thumbnailPath != null) {
							mPlayer.playMedia(thumbnailPath, upnpClass, new AvInfo(id), params, new NoOpTransferCallback
									() {
								@Override
								public void onSuccess(PushParams pushParams, ActionInvocation invocation, String
										result) {
									super.onSuccess(pushParams, invocation, result);
									handlePushResult(pushParams, invocation, result);
								}
							});
						}
						break;
					case "remote_player":
						// With a thumbnail path, the remote player is sent that path. Otherwise
						// the local URL is played, but only when MediaUrlUtils maps it to a
						// non-null URL.
						if (!TextUtils.isEmpty(thumbnailPath)) {
							((RemoteMediaPlayer) mPlayer).sendMedia(thumbnailPath, new AvInfo(id), params, new
									NoOpTransferCallback() {
								@Override
								public void onSuccess(PushParams pushParams, ActionInvocation invocation, String
										result) {
									super.onSuccess(pushParams, invocation, result);
									handlePushResult(pushParams, invocation, result);
									// Setting the count to 100 marks the transfer done, which lets
									// playHistory accept the next tap on this entry.
									UnreadCountManager.getInstance().setCount(bean.getRowId(), 100);
								}

								@Override
								public void onProgress(PushParams params, int progress) {
									super.onProgress(params, progress);
									// Each progress report is stored under the row id. convert
									// reads it when the row is bound, and onCountChanged receives
									// count changes for rows on screen.
									UnreadCountManager.getInstance().setCount(bean.getRowId(), progress);
								}
							});
						} else {
							String url = MediaUrlUtils.getUrlForKey(bean.getMediaType(), localUrl);
							if (url != null) {
								mPlayer.playMedia(localUrl, upnpClass, new AvInfo(id), params, new
										NoOpTransferCallback() {
									@Override
									public void onSuccess(PushParams pushParams, ActionInvocation actionInvocation,
											String s) {
										super.onSuccess(pushParams, actionInvocation, s);
										handlePushResult(pushParams, actionInvocation, s);
										UnreadCountManager.getInstance().setCount(bean.getRowId(), 100);
									}

									@Override
									public void onProgress(PushParams params, int progress) {
										super.onProgress(params, progress);
										UnreadCountManager.getInstance().setCount(bean.getRowId(), progress);
									}
								});
							}
						}
						break;
					default:
						break;
				}
			} else {
				// With no player selected, the user is sent to choose a device instead.
				startActivity(new Intent(this, ChooseDMRActivity.class));
			}
		}
	}

	private PushHistoryBean copyBeanForPush(PushHistoryBean source, String playerType) {
		PushHistoryBean bean = new PushHistoryBean();
		// A null uid is stored as an empty string.
		String userId = UserManager.getInstance().getUser().uid;
		bean.setUserId(userId == null ? "" : userId);
		bean.setFileName(source.getFileName());
		bean.setFilePath(source.getFilePath());
		bean.setThumbnailPath(source.getThumbnailPath());
		bean.setFileSize(source.getFileSize());
		bean.setPushTime(System.currentTimeMillis());
		bean.setMediaType(source.getMediaType());
		bean.setFromType(source.getFromType());
		// Any player type other than "dlna_player" is recorded as REMOTE_IM.
		PushHistoryBean.PushType pushType = playerType.equals("dlna_player") ? PushHistoryBean.PushType.LOCAL_DLNA
				: PushHistoryBean.PushType.REMOTE_IM;
		bean.setPushType(pushType);
		bean.setFromDeviceId("");
		bean.setToDeviceId("");
		return bean;
	}

	private void handlePushResult(PushParams pushParams, ActionInvocation invocation, String result) {
		// Without the "pushInfo" copy there is nothing to save.
		if (pushParams == null || pushParams.getParam("pushInfo") == null) {
			return;
		}
		PushHistoryBean pushBean = (PushHistoryBean) pushParams.getParam("pushInfo");
		// A non-empty result string from the player replaces the copy's thumbnail path before the
		// record is saved.
		if (!TextUtils.isEmpty(result) && pushBean != null) {
			pushBean.setThumbnailPath(result);
		}
		PushHistoryModelImpl historyModel = new PushHistoryModelImpl();
		historyModel.saveHistory(pushBean);
	}

	@Override
	public void onCountChanged(String messageId, int progress) {
		// The row id is mapped to an adapter position through the map that refreshData builds. -1
		// means the entry is not in the list.
		int position = adapter.getPositionOf(messageId);
		if (position != -1) {
			// Only a row currently on screen has a holder. Off-screen rows pick up the stored
			// value in convert when they are bound.
			RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
			if (holder != null) {
				ProgressBar progressBar = (ProgressBar) (holder.itemView.findViewById(R.id
						.item_push_history_progress));
				if (progressBar != null && scrollState == RecyclerView.SCROLL_STATE_IDLE) {
					progressBar.setProgress(progress);
				}
			}
		}
	}

	public void reportPlayerType(MyMediaPlayer player) {
		if (player != null) {
			// Defaults to "local". A RemoteMediaPlayer is reported as "remote" when its target is
			// an IYWDBContact and as "remoteTribe" otherwise.
			String type = "local";
			if ("dlna_player".equals(player.getPlayerType())) {
				type = "local";
			} else if (player instanceof RemoteMediaPlayer) {
				type = (((RemoteMediaPlayer) player).getTarget() instanceof IYWDBContact) ? "remote" : "remoteTribe";
			}
			EventReporter.reportPush(type, "History");
		}
	}

	/**
	 * Subclass hooks: the title text (null is shown as empty), the push type to list, and the user
	 * id to query.
	 */
	protected abstract String getTitleText();

	protected abstract PushHistoryBean.PushType getPushType();

	protected abstract String getHistoryUserId();

	/**
	 * Binds history rows and keeps positionMap from row id to adapter position. Only refreshData
	 * rebuilds that map.
	 */
	public static class PushHistoryAdapter extends BaseRecyclerViewAdapter<PushHistoryBean,
			BaseRecyclerViewAdapter.BaseViewHolder> {

		private LinearLayout titleLayout;
		private TextView timeView;
		private ImageView headImageView;
		private ImageView mediaTypeView;
		private TextView nameView;
		private TextView sizeView;
		private ProgressBar progressBar;
		private VideoThumbnailLoader videoThumbLoader = new VideoThumbnailLoader();
		private AudioCoverLoader audioThumbLoader = new AudioCoverLoader();

		// row id -> adapter position
		private Map<String, Integer> positionMap = new HashMap<>();

		public PushHistoryAdapter(List<PushHistoryBean> data) {
			super(data, R.layout.item_push_history);
		}

		@Override
		public void convert(PushHistoryBean item, BaseViewHolder helper, int position) {

			// View references are re-read from the holder on every bind. These fields only hold
			// the row currently being bound.
			titleLayout = (LinearLayout) helper.getView(R.id.item_push_history_ll_title);
			timeView = (TextView) helper.getView(R.id.item_push_history_tv_time);
			headImageView = (ImageView) helper.getView(R.id.item_push_history_iv_headimg);
			mediaTypeView = (ImageView) helper.getView(R.id.item_push_history_iv_mety);
			nameView = (TextView) helper.getView(R.id.item_push_history_tv_name);
			sizeView = (TextView) helper.getView(R.id.item_push_history_tv_size);
			progressBar = (ProgressBar) helper.getView(R.id.item_push_history_progress);

			// The stored transfer progress for this row sets the bar, so a reused row shows its
			// own value.
			int unreadCount = UnreadCountManager.getInstance().getCount(item.getRowId());
			progressBar.setProgress(unreadCount);

			String dateStr = DateUtils.formatDate(item.getPushTime());
			// only the first item of each day shows the date header
			if (position == findPositionByDate(dateStr)) {
				titleLayout.setVisibility(View.VISIBLE);
				// The first row shows the today label when its date equals the current date. Other
				// headers show the formatted date. For example, if rows 0 and 1 were pushed today
				// and row 2 yesterday, headers appear at 0 (today label) and 2.
				if (position == 0) {
					String currentDateStr = DateUtils.formatDate(System.currentTimeMillis());
					if (currentDateStr.equals(dateStr)) {
						timeView.setText("今天");
					} else {
						timeView.setText(dateStr);
					}
				} else {
					timeView.setText(dateStr);
				}
			} else {
				titleLayout.setVisibility(View.GONE);
				timeView.setText("");
			}

			String url = item.getFilePath(); // for local cache, to show thumbnail
			boolean isFileInLocal = true;
			// A missing or empty file path falls back to the thumbnail path. isFileInLocal tells
			// the loaders which kind of source they received.
			if (TextUtils.isEmpty(url) || !new File(url).exists()) {
				isFileInLocal = false;
				url = item.getThumbnailPath(); // for from internet, to show thumbnail
			}
			if (item.getMediaType() == PushHistoryBean.MediaType.VIDEO) {
				mediaTypeView.setImageResource(R.drawable.ic_video);
				mediaTypeView.setVisibility(View.VISIBLE);
				videoThumbLoader.showThumb(url, isFileInLocal, headImageView);
			} else if (item.getMediaType() == PushHistoryBean.MediaType.AUDIO) {
				mediaTypeView.setImageResource(R.drawable.ic_music);
				mediaTypeView.setVisibility(View.VISIBLE);
				audioThumbLoader.showThumb(url, isFileInLocal, headImageView);
			} else if (item.getMediaType() == PushHistoryBean.MediaType.IMAGE) {
				mediaTypeView.setImageResource(-1);
				mediaTypeView.setVisibility(View.GONE);
				if (isFileInLocal) {
					// A local image path is wrapped as a file-scheme URI for the image loader. A
					// network path is passed unchanged.
					ImageLoader2.loadThumbnail(headImageView, ImageDownloader.Scheme.FILE.wrap(url),
							R.drawable.ic_dp_placeholder);
				} else {
					ImageLoader2.loadThumbnail(headImageView, url, R.drawable.ic_dp_placeholder);
				}
			}
			nameView.setText(item.getFileName());
			// The size text and its view are shown only for a positive size.
			sizeView.setText(item.getFileSize() > 0 ? FormatUtils.formatFileSize(item.getFileSize()) : "");
			sizeView.setVisibility(item.getFileSize() > 0 ? View.VISIBLE : View.GONE);
		}

		/**
		 * Returns the index of the first entry whose push time formats to the same date, or -1. It
		 * scans the list from the start on every bind.
		 */
		private int findPositionByDate(String dateStr) {
			if (data == null || TextUtils.isEmpty(dateStr)) {
				return -1;
			}
			for (int i = 0; i < data.size(); i++) {
				String itemdate = DateUtils.formatDate(data.get(i).getPushTime());
				if (dateStr.equals(itemdate)) {
					return i;
				}
			}
			return -1;
		}

		/**
		 * Always call this instead of notifyDataSetChanged alone, so the row-id map matches the
		 * list. If row ids repeat, the later index wins.
		 */
		public void refreshData() {
			positionMap.clear();
			if (data != null) {
				for (int i = 0; i < data.size(); i++) {
					positionMap.put(data.get(i).getRowId(), i);
				}
			}
			notifyDataSetChanged();
		}

		public int getPositionOf(String messageId) {
			// Unknown or null ids give -1.
			Integer position = positionMap.get(messageId);
			return position != null ? position : -1;
		}
	}
}
