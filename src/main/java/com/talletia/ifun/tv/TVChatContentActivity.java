/*
 * Shows the message history of one contact or tribe on a TV screen, with remote-driven focus,
 * paging and bulk deletion. onCreate binds the views, then loads the first messages named by the
 * intent's "userid" and "istribe" extras into a RecyclerView adapter, then attaches listeners. The
 * order matters because the listeners read the conversation and adapter built while loading. New
 * data arrives through the load callback, the conversation's message listener and
 * MessageSyncEvent; each path redraws the list and copies the message list into MessageCache.
 * onDestroy removes the listeners registered here.
 */
package com.talletia.ifun.tv;

import com.talletia.util.AppConfig;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.conversation.IYWConversationUnreadChangeListener;
import com.alibaba.mobileim.conversation.IYWMessageListener;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.gingko.model.tribe.YWTribe;
import com.umeng.analytics.MobclickAgent;
import com.talletia.ifun.R;
import com.talletia.ifun.application.App;
import com.talletia.ifun.bus.event.ChatRefreshEvent;
import com.talletia.ifun.bus.event.MessageSyncEvent;
import com.talletia.ifun.base.utils.CommonUtils;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.ifun.base.utils.statistics.StatisticsHelper;
import com.talletia.ifun.im.ImMessages;
import com.talletia.ifun.im.ToastDialogs;
import com.talletia.ifun.im.ContactTribeUtils;
import com.talletia.ifun.im.MessageCache;
import com.talletia.ifun.im.ImMessageHelper;
import com.talletia.imagepicker.ImageLoader2;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TVChatContentActivity extends Activity {
	private RecyclerView chatList;
	private ChatAdapter chatAdapter;
	/**
	 * List handed to the adapter and copied into MessageCache after refreshes; its first element
	 * drives the 30-day paging check.
	 */
	private List<YWMessage> messages;
	private ChatLoadCallback loadCallback;
	private TextView deviceName;
	private TextView menuHint;
	private ImageView senderHead;
	private Button clearAllButton;
	private TextView noDataView;
	/**
	 * Kept so onDestroy can unregister the same observer instance.
	 */
	private RecyclerView.AdapterDataObserver adapterObserver;
	private String userId = "";

	private boolean isTribe = false;
	/**
	 * Adapter position last seen focused while scrolling down; paging is checked only when it
	 * changes, so repeated scroll callbacks on the same row start no extra loads.
	 */
	private int lastFocusedPosition = -1;
	/**
	 * Adapter position to rebind after the next layout, or -1 when nothing waits; set just before
	 * notifyDataSetChanged and cleared by the layout listener.
	 */
	private int pendingFocusPosition = -1;
	/**
	 * Rows passed to the layout manager, and also the width of the paging window inside each block
	 * of ten positions.
	 */
	private int visibleCount = 5;
	private YWConversation conversation = null;
	private IYWMessageListener messageListener = null;
	private IYWConversationUnreadChangeListener unreadListener = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tv_chatcontent_activity);

		initViews();

		loadData();

		initListeners();

		EventBus.getDefault().register(this);
	}

	private void initViews() {
		this.menuHint = (TextView) findViewById(R.id.menu);
		this.menuHint.setText("按遥控器\"菜单\"键管理文件");

		this.deviceName = (TextView) findViewById(R.id.device_name);

		this.senderHead = (ImageView) findViewById(R.id.sender_head);

		this.clearAllButton = (Button) findViewById(R.id.clear_all);

		this.noDataView = (TextView) findViewById(R.id.no_data_view);

		this.chatList = (RecyclerView) findViewById(R.id.content_list);
		FocusLayoutManager focusLayoutManager = new FocusLayoutManager(
				TVChatContentActivity.this, this.visibleCount, 1, false);
		this.chatList.setLayoutManager(focusLayoutManager);
		this.chatList.addItemDecoration(new SpacingItemDecoration(10));
		// No item animator, so a full redraw doesn't animate rows while focus is being restored.
		this.chatList.setItemAnimator(null);
		this.chatList.setVerticalScrollBarEnabled(true);
	}

	public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
		private int spacing;

		public SpacingItemDecoration(int spacing) {
			this.spacing = spacing;
		}

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			outRect.left = spacing;
			outRect.right = spacing;
			outRect.bottom = spacing * 2 - 2;
		}
	}

	/**
	 * Does nothing without an intent, which leaves the adapter, list and conversation unset.
	 */
	private void loadData() {
		Intent intent = this.getIntent();
		if (intent != null) {
			this.loadCallback = new ChatLoadCallback();
			this.userId = intent.getStringExtra("userid");
			this.isTribe = intent.getBooleanExtra("istribe", false);
			if (this.isTribe) {
				YWTribe tribe = ContactTribeUtils.getTribe(this.userId);
				if (tribe != null) {
					this.deviceName.setText(tribe.getTribeName());
				}

				this.senderHead.setImageResource(R.drawable.ic_trible_default);
				// The loader returns a list right away and reports later batches through
				// loadCallback.
				this.messages = ImMessages.loadTribeMessages(this.userId, this.loadCallback);
				Logger2.debug("zyf", "tribe list size " + this.messages.size());
				// The cache is only overwritten when the tribe list has content; an empty first
				// load leaves the cache as it was.
				if (!this.messages.isEmpty()) {
					MessageCache.getInstance().setMessages(this.messages);
				}

				// The tribe id arrives as a string; fall back to -1 when it is not numeric
				long tribeId;
				try {
					tribeId = Long.parseLong(this.userId);
				} catch (NumberFormatException e) {
					tribeId = -1L;
				}
				// Example: userId "12345" gives tribe id 12345, while "abc" gives -1.
				this.conversation = ImMessageHelper.getOrCreateTribeConversation(tribeId);
				// The unread listener only logs, but it is kept in a field so onDestroy can remove
				// it.
				this.unreadListener = new IYWConversationUnreadChangeListener() {
					public void onUnreadChange() {
						Logger2.debug("zyf", "unread changed");
					}
				};
				this.conversation.addUnreadChangeListener(this.unreadListener);
			} else {
				this.deviceName.setText(ContactTribeUtils.getDisplayName(this.userId) + "发来的消息");
				ImageLoader2.loadAvatar(this.senderHead, ContactTribeUtils.getContactAvatar(this.userId), R.drawable.img_head_default);
				// Contacts register no unread listener, so unreadListener stays null on this path.
				this.messages = ImMessages.loadContactMessages(this.userId, this.loadCallback);
				this.conversation = ImMessageHelper.getOrCreateUserConversation(this.userId);
			}

			this.chatAdapter = new ChatAdapter(this, this.userId, this.isTribe, this.messages);
			// Stable ids let the RecyclerView match rows to items across notifyDataSetChanged,
			// which helps the focused row survive a redraw.
			this.chatAdapter.setHasStableIds(true);
			// onChanged only fires for full data-set changes, so the empty-state text is switched
			// on notifyDataSetChanged and not on notifyItemChanged.
			this.adapterObserver = new RecyclerView.AdapterDataObserver() {
				@Override
				public void onChanged() {
					if (TVChatContentActivity.this.chatAdapter.getItemCount() == 0) {
						TVChatContentActivity.this.noDataView.setVisibility(View.VISIBLE);
					} else {
						TVChatContentActivity.this.noDataView.setVisibility(View.GONE);
					}

				}
			};
			this.chatAdapter.registerAdapterDataObserver(this.adapterObserver);
			this.chatList.setAdapter(this.chatAdapter);
		}
	}

	private void initListeners() {
		this.clearAllButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TVChatContentActivity.this.showClearAllDialog();
			}
		});
		// Only updates are handled; onItemComing and onInputStatus do nothing.
		this.messageListener = new IYWMessageListener() {
			public void onItemUpdated() {
				// The focused row is saved before the redraw so the layout listener can rebind it
				// afterwards.
				TVChatContentActivity.this.pendingFocusPosition =
						TVChatContentActivity.this.chatList
								.getChildAdapterPosition(TVChatContentActivity.this.chatList.getFocusedChild());
				TVChatContentActivity.this.chatAdapter.notifyDataSetChanged();
				MessageCache.getInstance().setMessages(TVChatContentActivity.this.messages);
				EventBus.getDefault().post(new ChatRefreshEvent());
			}

			public void onItemComing() {
			}

			public void onInputStatus(byte status) {
			}
		};
		// The conversation is null only when loadData found no intent.
		if (this.conversation != null) {
			this.conversation.getMessageLoader().addMessageListener(this.messageListener);
		}

		// Runs after every layout: first rebinds the saved row through refreshItemAt, then gives
		// focus to the first visible child if none holds focus, so the remote always has a row to
		// move from.
		this.chatList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				if (TVChatContentActivity.this.pendingFocusPosition != -1) {
					TVChatContentActivity.this.refreshItemAt(TVChatContentActivity.this.pendingFocusPosition);
					TVChatContentActivity.this.pendingFocusPosition = -1;
				}

				if (TVChatContentActivity.this.chatList.getFocusedChild() == null &&
						TVChatContentActivity.this.chatList.getChildCount() > 0) {
					View firstChild = TVChatContentActivity.this.chatList.getChildAt(0);
					if (firstChild != null) {
						firstChild.requestFocus();
					}
				}

			}
		});
		this.chatList.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// Paging is only checked when scrolling down or not moving.
				if (dy >= 0) {
					View focusedChild = TVChatContentActivity.this.chatList.getFocusedChild();
					if (focusedChild != null) {
						int position = TVChatContentActivity.this.chatList.getChildAdapterPosition(focusedChild);
						if (TVChatContentActivity.this.lastFocusedPosition != position) {
							TVChatContentActivity.this.lastFocusedPosition = position;
							// Example with visibleCount 5: focus reaching position 23 gives 3,
							// which lies in 0..4, so older messages load; position 27 gives 7 and
							// loads nothing. The loop below amounts to checking indexInPage <
							// visibleCount.
							int indexInPage = TVChatContentActivity.this.lastFocusedPosition % 10;

							// load older messages only while the first message is less than 30 days old
							for (position = 0; position < TVChatContentActivity.this.visibleCount; ++position) {
								if (indexInPage == position && System.currentTimeMillis() - TVChatContentActivity.this.messages.
										get(0).getTimeInMillisecond() < 2592000000L) {
									// The loader follows isTribe; results come back through
									// loadCallback.
									if (TVChatContentActivity.this.isTribe) {
										ImMessages.loadMoreTribeMessages(TVChatContentActivity.this.userId, TVChatContentActivity.this.loadCallback);
									} else {
										ImMessages.loadMoreContactMessages(TVChatContentActivity.this.userId, TVChatContentActivity.this.loadCallback);
									}
									break;
								}
							}
						}
					}

				}
			}

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int state) {
				switch (state) {
					default:
				}

			}
		});
	}

	/**
	 * -1 means no saved row. The one-element payload is passed to the adapter's bind for that row,
	 * allowing a partial bind instead of a full rebind.
	 */
	private void refreshItemAt(int position) {
		if (position != -1) {
			List payload = new ArrayList(1);
			payload.add(Integer.valueOf(1));
			this.chatAdapter.notifyItemChanged(position, payload);
		}
	}

	/**
	 * With no rows only a toast is shown; otherwise a confirm dialog of 320 by 200 dp is built
	 * from clearall_dialog.
	 */
	private void showClearAllDialog() {
		if (this.chatAdapter.getItemCount() == 0) {
			ToastDialogs.showWhiteToast(this, "已经没有消息了呢~~");
		} else {
			final AlertDialog dialog = new AlertDialog.Builder(this).create();
			// show() comes before setContentView because an AlertDialog installs its own content
			// when first shown, which would replace a layout set earlier.
			dialog.show();
			final View view = this.getLayoutInflater().inflate(R.layout.clearall_dialog, null);
			dialog.setContentView(view);
			final Window window = dialog.getWindow();
			if (window != null) {
				WindowManager.LayoutParams attributes = window.getAttributes();
				attributes.width = CommonUtils.dpToPx((Context) this, 320.0F);
				attributes.height = CommonUtils.dpToPx((Context) this, 200.0F);
				window.setAttributes(attributes);
			}

			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
					boolean unhandled = false;
					boolean handled;
					// Key code 4 is KeyEvent.KEYCODE_BACK; it closes the dialog and consumes the
					// key, while other keys are left to default handling.
					if (keyCode == 4) {
						dialog.dismiss();
						handled = true;
					} else {
						handled = unhandled;
					}

					return handled;
				}
			});
			RelativeLayout cancelButton = (RelativeLayout) view.findViewById(R.id.cancel);
			final RelativeLayout confirmButton = (RelativeLayout) view.findViewById(R.id.confirm);
			// Left from cancel and right from confirm jump to the other button, so the remote can
			// move between them.
			cancelButton.setNextFocusLeftId(R.id.confirm);
			confirmButton.setNextFocusRightId(R.id.cancel);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			confirmButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Deletes the conversation's messages, empties the cache and redraws; the data
					// observer then shows the empty-state text if the adapter reports zero rows.
					TVChatContentActivity.this.conversation.getMessageLoader().deleteAllMessage();
					MessageCache.getInstance().clear();
					TVChatContentActivity.this.chatAdapter.notifyDataSetChanged();
					dialog.dismiss();
					StatisticsHelper.onEvent(App.getContext(), "clickClearAllConfirm", AppConfig.getDeviceName());
				}
			});
		}
	}

	/**
	 * The hint text is the only record of which mode is shown, so it flips in step with the
	 * adapter's edit mode toggled in onKeyDown.
	 */
	private void toggleMenuHint() {
		if (this.menuHint.getText().toString().equals("按\"OK\"删除,按\"菜单\"退出文件管理")) {
			this.menuHint.setText("按遥控器\"菜单\"键管理文件");
		} else {
			this.menuHint.setText("按\"OK\"删除,按\"菜单\"退出文件管理");
		}
	}

	/**
	 * Menu switches the hint and the adapter's edit mode together; Back finishes the activity.
	 * Returning false leaves every key to the system as well.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			this.toggleMenuHint();
			this.chatAdapter.toggleEditMode();
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
		}

		return false;
	}

	/**
	 * Same steps as the message listener's update: save focus, redraw, refresh the cache and post
	 * ChatRefreshEvent. Delivered on the main thread because it touches views.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void handleMessage(MessageSyncEvent event) {
		this.pendingFocusPosition = this.chatList.getChildAdapterPosition(this.chatList.getFocusedChild());
		this.chatAdapter.notifyDataSetChanged();
		MessageCache.getInstance().setMessages(this.messages);
		EventBus.getDefault().post(new ChatRefreshEvent());
	}

	public void onResume() {
		super.onResume();
		// Page name paired with onPageEnd in onPause for analytics.
		MobclickAgent.onPageStart("电视历史记录");
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("电视历史记录");
		MobclickAgent.onPause(this);
	}

	/**
	 * Unregisters from EventBus first so no sync event reaches a destroyed activity, then removes
	 * conversation listeners, releases the adapter and clears the shared cache.
	 */
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		if (this.conversation != null) {
			this.conversation.getMessageLoader().removeMessageListener(this.messageListener);
			if (this.unreadListener != null) {
				this.conversation.removeUnreadChangeListener(this.unreadListener);
			}
		}

		this.chatAdapter.release();
		this.chatAdapter.unregisterAdapterDataObserver(this.adapterObserver);
		MessageCache.getInstance().clear();
		super.onDestroy();
	}

	/**
	 * Shared by the first load and every later page load.
	 */
	class ChatLoadCallback implements IWxCallback {
		ChatLoadCallback() {
		}

		public void onSuccess(Object... results) {
			// results[0] is read as the loaded batch; the callback doesn't add it to the list
			// itself, it only redraws and copies the messages field into the cache when the batch
			// is non-empty.
			List loaded = (List)results[0];
			if (loaded != null && loaded.size() > 0) {
				TVChatContentActivity.this.chatAdapter.notifyDataSetChanged();
				MessageCache.getInstance().setMessages(TVChatContentActivity.this.messages);
			}

			StringBuilder builder = (new StringBuilder()).append(TVChatContentActivity.this.userId).append(" load msg success ");
			int loadedCount;
			if (loaded == null) {
				loadedCount = 0;
			} else {
				loadedCount = loaded.size();
			}

			Logger2.debug("zyf chat ", builder.append(loadedCount).append(" current msg size ").append(TVChatContentActivity.this.messages.size()).toString());
		}

		/**
		 * Failures are only logged; the list keeps what it has.
		 */
		public void onError(int code, String info) {
			Logger2.debug("zyf", "load msg onError " + code + info);
		}

		public void onProgress(int progress) {
		}
	}
}
