/*
 * Shows a playlist of media items with a frame of the current item as the background, and lets the
 * user cast items to a DLNA renderer or hand them to the local player. onCreate reads the chosen
 * list and position from the intent, registers a broadcast receiver, reuses a DLNA player if one
 * is already current, builds the views, and after 100 ms starts a worker that extracts a thumbnail
 * and sets it on the main thread. Changing items goes through playCurrent, which stops the
 * renderer and queues message 25. The handler for that message then calls playAt and
 * updateMaxTime, and updateMaxTime restarts the once-a-second progress ticker. The nested static
 * helpers share the activity's position, elapsed, paused and dlnaController fields, and release,
 * called from onDestroy, unregisters the receiver, drops queued work and nulls the fields.
 */
package com.talletia.ifun.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talletia.Player.DlnaPlayer;
import com.talletia.device.DeviceManager;
import com.talletia.device.PlayerManager;
import com.talletia.ifun.R;
import com.talletia.ifun.adapter.DeviceListAdapter;
import com.talletia.ifun.adapter.PlaylistAdapter2;
import com.talletia.server.MediaServerManager;
import com.talletia.util.ChosenMediaInfo;
import com.talletia.util.DidlUtil;
import com.talletia.util.SimpleMediaInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jupnp.model.ModelUtil;
import org.jupnp.model.meta.Device;
import org.jupnp.support.model.TransportState;

/**
 * The nested listeners, runnables and handlers each hold the activity and read and write its
 * package-private fields directly.
 */
@SuppressLint("HandlerLeak")
public class VideoShowActivity extends Activity implements View.OnClickListener {
	private RelativeLayout backLayout, topLayout, menuLayout;
	RelativeLayout controlLayout;
	private TextView musicName, maxTime, startButton,
			restartButton, leftButton, rightButton, dmrListButton;
	TextView nowTime, centerStart;
	
	/**
	 * Taken from the intent in onCreate, and sent to the local player with its position and start
	 * offset set.
	 */
	private ChosenMediaInfo chosenInfo;
	/**
	 * The same list object as chosenInfo.getSimpleList(), so a start offset written through
	 * chosenInfo lands on these items.
	 */
	List<SimpleMediaInfo> mediaList;
	private List<String> popupItems;
	List<String> uriList;
	/**
	 * Filled from DeviceManager's renderers, and dmrNames holds their display names in the same
	 * order.
	 */
	List<Device> dmrDevices;
	List<String> dmrNames;
	PopupWindow popupWindow;
	Dialog dmrDialog;
	DeviceListAdapter dmrAdapter;
	private PlaylistAdapter2 playlistAdapter;
	
	private ListView dmrListView;
	ListView playlistView;
	int screenWidth, thumbWidth;
	private int screenHeight;
	BitmapDrawable backgroundDrawable;
	RelativeLayout videoLayout;
	String mediaUri, mediaMetaData;
	/**
	 * position indexes mediaList, and elapsed counts seconds while the seek bar works in
	 * milliseconds (elapsed * 1000). hideDelay adds seconds to the 2 s delay before message 25, so
	 * 0 gives 2000 ms.
	 */
	int position, elapsed = 0, duration = 0, retries = 0, bufferState = 0, hideDelay = 0;
	/**
	 * paused flips on each centre play/pause tap, and the ticker stops counting while it is true.
	 */
	boolean paused = false, isVolumeUp;
	TransportState transportState;
	@SuppressLint("HandlerLeak")
	DlnaPlayer dlnaController;
	String currentTitle;
	/**
	 * Keyed by display name, so two renderers with the same name share one entry.
	 */
	Map<String, Boolean> dmrChecked;
	/**
	 * messageHandler receives message 25 and runs progressUpdater, and handler drives the ticker
	 * and the thumbnail post. Both are created with the activity, so they use its thread's looper.
	 */
	Handler messageHandler = new MessageHandler(this),
			handler = new Handler();
	SeekBar seekBar;
	
	private Runnable progressUpdater = new ProgressUpdater(this);
	BroadcastReceiver dlnaReceiver = new DlnaStatusReceiver(this);
	Runnable progressTicker = new ProgressTicker(this),
			dlnaPoller = new DlnaStatusPoller(this);
	
	/**
	 * Converts the input value from DPs to PXs. 
	 * @param dp The value in DP
	 * @return The value in PX
	 */
	public static int dpToPx(Context context, float dp) {
		// Rounds to the nearest pixel, so 160 dp at density 1.5 gives 240 + 0.5 = 240.5, truncated
		// to 240.
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}
	
	/**
	 * Retrieves a video frame from the provided URI.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static Bitmap frameBitmap(String queryUri, int width, int height, int position, List<SimpleMediaInfo> mediaList) {
		// Stays null unless extraction succeeds, and any failure below leaves it null.
		Bitmap bitmap = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		
		try {
			// On API 14 and above the overload that takes request headers is used, here with an
			// empty map.
			if (Build.VERSION.SDK_INT >= 14) {
				retriever.setDataSource(queryUri, new HashMap<String, String>());
			}
			else {
				retriever.setDataSource(queryUri);
			}
			
			// A negative time lets the retriever return whatever frame it considers
			// representative.
			if (mediaList.get(position).getProtocolInfo().contains("video/rmf")) {
				/**
				 * For rmf media, let the retriever choose the frame
				 */
				bitmap = retriever.getFrameAtTime(-1);
			}
			else {
				//Convert the duration to microseconds
				String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				// The metadata is in milliseconds. For a 160,000 ms clip this gives 160,000,000
				// µs, and ×31/160 gives 31,000,000 µs, so the frame is taken at 31 s. Multiplying
				// before dividing keeps integer precision, and a missing duration makes parseLong
				// throw, which the RuntimeException catch turns into null.
				long duration = Long.parseLong(durationStr) * 1000;
				
				//Take a frame at 31/160 of the duration
				bitmap = retriever.getFrameAtTime(duration * 31 / 160);
			}
		}
		catch (IllegalArgumentException ex){
			//Return null on failure
		}
		catch (RuntimeException ex) {
			//Return null on failure
		}
		finally {
			// Runs on both the success and failure paths, so the retriever is always released.
			try {
				retriever.release();
			}
			catch (Exception ex) { // release() also declares IOException
				//A failed release discards the frame
				return null;
			}
		}
		return bitmap;
	}
	
	/**
	 * Releases all objects and frees memory.
	 */
	@SuppressLint("NewApi")
	private void release() {
		
		// Pairs with the registerReceiver in onCreate, and a second unregister of the same
		// receiver would throw.
		unregisterReceiver(dlnaReceiver);
		
		// Queued ticks, the delayed updater and any pending message 25 are all removed before the
		// handler reference is dropped, so none of them runs against nulled fields.
		handler.removeCallbacks(progressTicker);
		messageHandler.removeCallbacks(progressUpdater);
		messageHandler.removeCallbacksAndMessages(null);
		messageHandler = null;
		
		dlnaController = null;
		
		// The drawable is detached from its views and its bitmap recycled, unless that has already
		// happened.
		if(backgroundDrawable != null) {
			backgroundDrawable.setCallback(null);
			Bitmap bitmap = backgroundDrawable.getBitmap();
			if(bitmap != null && !bitmap.isRecycled())
				bitmap.recycle();
		}
		
		videoLayout.setBackground(null); 
		topLayout.setBackground(null);
		startButton.setBackground(null);
		menuLayout.setBackground(null);
		controlLayout.setBackground(null);
		
		videoLayout = null;
		topLayout = null;
		startButton = null;
		menuLayout = null;
		controlLayout = null;
		
		mediaList = null;
		dmrChecked = null;
		dmrDevices = null;
		dmrNames = null;
		popupItems = null;
		uriList = null;
		
		dmrAdapter = null;
		playlistAdapter = null;
		
		System.gc();
	}
	
	/**
	 * Marks the DMR at the given index as checked and refreshes the DMR list.
	 * @param index
	 */
	final void selectDmr(int index) {
		// initDmrMap first resets every known name to false, so afterwards only the tapped row's
		// name is true.
		initDmrMap();
		dmrChecked.put(dmrNames.get(index), true);
		dmrAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Opens the local player for the chosen media.
	 * @param info
	 */
	private void openPlayer(ChosenMediaInfo info) {
		// Request code 10 matches the case handled in onActivityResult. The "switch_show" extra is
		// added only while the renderer control bar is visible.
		Intent intent = new Intent(this, VideoPlayActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("ChosenInfo", info);
		intent.putExtras(bundle);
		if (controlLayout.getVisibility() == View.VISIBLE) {
			intent.putExtra("switch_show", true);
		}
		startActivityForResult(intent, 10);
	}
	
	/**
	 * Generates a thumbnail from the provided URI
	 */
	public static Bitmap thumbnail(String queryUri, int width, int height, int position, List<SimpleMediaInfo> mediaList) {
		// OPTIONS_RECYCLE_INPUT recycles the full frame once the centre-cropped width × height
		// copy is made, so only the thumbnail remains.
		Bitmap bitmap = frameBitmap(queryUri, width, height, position, mediaList);
		if(bitmap != null) {
			bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		}
		return bitmap;
	}
	
	/**
	 * Initializes the UI elements. 
	 */
	private void initViews() {
		// Needs mediaList and position to be set already, as onCreate does before calling it.
		currentTitle = "";
		uriList = new ArrayList<String>();
		playlistView = (ListView) findViewById(R.id.rlistView);
		playlistAdapter = new PlaylistAdapter2(mediaList, VideoShowActivity.this, position);
		playlistView.setAdapter(playlistAdapter);
		playlistView.setOnItemClickListener(new PlaylistItemClickListener(this));
		// Scrolls the playlist so the current item sits at the top.
		playlistView.setSelectionFromTop(position, 0);
		
		//Dmr dialog menu control
		dmrDevices = DeviceManager.getInstance().getRenderers();
		dmrNames = new ArrayList<String>();
		// Names are filled before the map and adapter are built from them.
		updateDmrNames();
		initDmrMap();
		dmrAdapter = new DeviceListAdapter(VideoShowActivity.this, dmrNames);
		
		backLayout = (RelativeLayout) findViewById(R.id.tv_back);
		startButton = (TextView) findViewById(R.id.start);
		controlLayout = (RelativeLayout) findViewById(R.id.control);
		menuLayout = (RelativeLayout) findViewById(R.id.menu);
		topLayout = (RelativeLayout) findViewById(R.id.rl_top);
		centerStart = (TextView) findViewById(R.id.c_start);
		restartButton = (TextView) findViewById(R.id.restart);
		leftButton = (TextView) findViewById(R.id.left);
		rightButton = (TextView) findViewById(R.id.right);
		dmrListButton = (TextView) findViewById(R.id.dmr_list);
		musicName = (TextView) findViewById(R.id.music_name);
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		nowTime = (TextView) findViewById(R.id.now_time);
		maxTime = (TextView) findViewById(R.id.max_time);
		backLayout.setOnClickListener(this);
		startButton.setOnClickListener(this);
		centerStart.setOnClickListener(this);
		restartButton.setOnClickListener(this);
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		dmrListButton.setOnClickListener(this);
		menuLayout.setOnClickListener(this);
		seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));
	}
	
	/**
	 * Refresh the playlist switching list item.
	 * @param position
	 */
	private void refreshPlaylist(int position) {
		playlistAdapter.setCurrentIndex(position);
		playlistAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Update the list containing DMRs by names.
	 */
	final void updateDmrNames() {
		// Rebuilds the names index for index from dmrDevices, so row i always names device i.
		// DmrItemClickListener relies on that pairing.
		if(dmrNames.size() > 0) dmrNames.clear();
		int size = dmrDevices.size();
		for(int i = 0; i < size; i ++) {
			dmrNames.add(i, DidlUtil.getDeviceDisplayName(dmrDevices.get(i)));
		}
	}
	
	/**
	 * Plays the media at a given position.
	 * @param position
	 */
	final void playAt(int position) {
		// Positions past the end are ignored. The URI and metadata kept here are the values
		// ProgressUpdater later reads.
		if(position < mediaList.size()){
			mediaUri = mediaList.get(position).getUri();
			mediaMetaData = mediaList.get(position).getMetaData();
			dlnaController.playMedia(mediaUri, mediaMetaData, null, null, null);
			musicName.setText(mediaList.get(position).getName());
		}
	}
	
	/**
	 * Initializes the list of DMRs and their checked states.
	 */
	private void initDmrMap(){
		// Created lazily. Every current name is reset to false, and names no longer listed stay in
		// the map.
		if(dmrChecked == null) {
			dmrChecked = new HashMap<String, Boolean>();
		}
		int size = dmrNames.size();
		for(int i = 0; i < size; i ++) {
			dmrChecked.put(dmrNames.get(i), false);
		}
	}
	
	/**
	 * Creates the popup menu.
	 */
	private void createPopup() {
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.popupwindow, null);
		// The popup is a third of the screen width plus 20 dp wide and a quarter of its height. At
		// 1080×1920 and density 3 that is 360 + 60 = 420 px by 480 px.
		popupWindow = new PopupWindow(view, (screenWidth / 3 + dpToPx(this, 20)), screenHeight / 4);
		popupWindow.setFocusable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupItems = new ArrayList<String>();
		popupItems.add("多媒体");
		popupItems.add("正在播放");
		popupItems.add("意见反馈");
		// Each menu row gets its own listener, found by view id.
		view.findViewById(R.id.media_layout).setOnClickListener(
				new MediaMenuClickListener(this));
		view.findViewById(R.id.recorder_layout).setOnClickListener(
				new RecorderMenuClickListener(this));
		view.findViewById(R.id.fd_layout).setOnClickListener(
				new FeedbackMenuClickListener(this));
	}
	
	/**
	 * Shows the popup menu.
	 */
	private void showPopup() {
		// Anchored directly below the menu button.
		popupWindow.showAsDropDown(menuLayout, 0, 0);
	}
	
	/**
	 * Shows the list of DMRs.
	 */
	final void showDmrDialog() {
		// The dialog is built once and reused, so later calls only show it again.
		if (dmrDialog == null) {
			LayoutInflater inflater = LayoutInflater.from(VideoShowActivity.this);
			View view = inflater.inflate(R.layout.menudialog, null);
			TextView updateButton = (TextView) view.findViewById(R.id.tv_updateDevice);
			updateButton.setOnClickListener(new UpdateDeviceClickListener(this, updateButton));
			dmrListView = (ListView) view.findViewById(R.id.lv_dmr);
			dmrListView.setDividerHeight(0);
			dmrListView.setAdapter(dmrAdapter);
			dmrListView.setOnItemClickListener(new DmrItemClickListener(this));
			
			dmrDialog = new Dialog(VideoShowActivity.this, R.style.new_dialog);
			dmrDialog.setContentView(view);
			Window window = dmrDialog.getWindow();
			WindowManager.LayoutParams layoutParams = window.getAttributes();  
			// Makes the dialog window 80% opaque.
			layoutParams.alpha = 0.8f; 
			window.setAttributes(layoutParams);
			window.setWindowAnimations(R.style.mydialogwindow_anim_style);
			dmrDialog.setOnDismissListener(new DmrDialogDismissListener(this));
		}
		// With no known renderers a centred toast appears instead of the dialog, although the
		// dialog has already been built.
		if(dmrDevices.size() == 0){
			Toast toast = Toast.makeText(getApplicationContext(), "没有可用的远程播放设备", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}else {
			dmrDialog.show();
		}
	}
	
	/**
	 * Plays the current media.
	 */
	final void playCurrent() {
		// Starts a thread that copies the renderer's position into elapsed. Only while the control
		// bar is visible, it stops the renderer and queues message 25 after (hideDelay + 2) s.
		// Removing any earlier message 25 first means quick repeated taps end in one playback of
		// the last chosen position.
		refreshPlaylist(position);
		new Thread(dlnaPoller).start();
		if(View.GONE != controlLayout.getVisibility()) {
			dlnaController.stop();
			messageHandler.removeMessages(25);
			messageHandler.sendEmptyMessageDelayed(25, (hideDelay + 2) * 1000);
		}
	}
	
	/**
	 * Updates the maximum time.
	 */
	final void updateMaxTime() {
		// Removing the pending tick first keeps a single tick chain running. A duration such as
		// "0:03:20" parses to 200 s, giving a seek bar max of 200,000 ms.
		handler.removeCallbacks(progressTicker);
		long duration = ModelUtil.fromTimeString(mediaList.get(position).getDuration());
		seekBar.setMax((int)duration * 1000);
		maxTime.setText(ModelUtil.toTimeString(duration));
		handler.post(progressTicker);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 10 with RESULT_OK is handled. All renderer entries are unchecked, the
		// control bar is hidden, and the playlist highlights the player's "curposition", which
		// defaults to 0.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 10:
				initDmrMap();
				controlLayout.setVisibility(View.GONE);
				position = data.getIntExtra("curposition", 0);
				refreshPlaylist(position);
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// Left and right stay within the playlist bounds and show a toast at either end. The menu
		// popup is created on first use.
		switch (v.getId()) {
		case R.id.tv_back:
			VideoShowActivity.this.finish();
			break;
		case R.id.dmr_list:
			if (dmrDialog != null && dmrDialog.isShowing()) {  
				dmrDialog.dismiss();
			}  
			else {
				showDmrDialog();
			}  
			break;
		case R.id.left:
			if(position > 0){
				position -= 1;
				playCurrent();
			}else {
				Toast.makeText(getApplicationContext(), "已经到了第一个视屏了", Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.menu:
			if (popupWindow == null) {
				createPopup();
				showPopup();
			}
			else if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
			else {
				showPopup();
			}
			break;
		case R.id.restart:
			if (dlnaController != null) dlnaController.stop();
			break;
		case R.id.c_start:
			// The paused flag flips only when a renderer controller exists.
			if (dlnaController != null) { if (paused) dlnaController.play(); else dlnaController.pause(); paused = !paused; }
			break;
		case R.id.right:
			if(position < (mediaList.size()  - 1)){
				position += 1;
				playCurrent();
			}else {
				Toast.makeText(getApplicationContext(), "已经到了最后一个视屏了", Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.start:
			// With the control bar hidden the local player starts the item at 0 ms. Otherwise the
			// renderer is stopped and the seek bar's millisecond progress becomes the item's start
			// offset.
			if(View.GONE == controlLayout.getVisibility()){
				chosenInfo.setPosition(position);
				chosenInfo.getSimpleList().get(position).setMsec(0);
			}else {
				dlnaController.stop();
				chosenInfo.setPosition(position);
				chosenInfo.getSimpleList().get(position).setMsec(seekBar.getProgress());
			}
			openPlayer(chosenInfo);
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.videoshow);
		
		//Register for dlna status updates
		IntentFilter dlnaFilter = new IntentFilter("updateDLNAList");
		dlnaFilter.addAction("switchingScreen");
		registerReceiver(dlnaReceiver, dlnaFilter);

		// The intent must carry "ChosenInfo", and its position must index into its list.
		chosenInfo = (ChosenMediaInfo)getIntent().getSerializableExtra("ChosenInfo");
		position = chosenInfo.getPosition();
		mediaList = chosenInfo.getSimpleList();
		mediaUri = mediaList.get(position).getUri();
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		// 160 dp, used as the height of the background thumbnail.
		thumbWidth = dpToPx(getApplicationContext(), 160);
		
		videoLayout = (RelativeLayout)findViewById(R.id.rl_video);
		
		new Thread(dlnaPoller).start();
		// Reuses the current player only if PlayerManager reports it as a DLNA player; otherwise
		// stays null until a renderer is tapped.
		dlnaController = PlayerManager.getInstance().isDlnaPlayer() ? (DlnaPlayer) PlayerManager.getInstance().getPlayer() : null;
		initViews();
		// the remote control bar shows only while a renderer is chosen
		if (dlnaController == null) controlLayout.setVisibility(View.GONE);
		// Loads the name and the background frame 100 ms after the views exist.
		messageHandler.postDelayed(progressUpdater, 100);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		release();
	}
	
	//Volume keys are forwarded to the DLNA controller
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are also sent to the renderer when one is set. Returning super's result
		// leaves normal key handling in place.
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			isVolumeUp = true;
			if (dlnaController != null) dlnaController.volumeUp();
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			isVolumeUp = false;
			if (dlnaController != null) dlnaController.volumeDown();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** Message 25: the renderer was stopped, so cast the current item and tick its progress. */
	static class MessageHandler extends Handler {
		private final VideoShowActivity activity;

		MessageHandler(VideoShowActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			// Ignored once no controller exists. Resetting elapsed and paused first makes the
			// ticker start counting from 0.
			if (msg.what == 25 && activity.dlnaController != null) {
				activity.elapsed = 0;
				activity.paused = false;
				activity.playAt(activity.position);
				activity.updateMaxTime();
			}
		}
	}

	/** Shows the current item's name and a frame of it as the background. */
	static class ProgressUpdater implements Runnable {
		private final VideoShowActivity activity;

		ProgressUpdater(VideoShowActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// The URI, index and list are copied on the main thread, so a later item change cannot
			// mix values inside the worker.
			activity.musicName.setText(activity.mediaList.get(activity.position).getName());
			final String uri = activity.mediaUri;
			final int index = activity.position;
			final List<SimpleMediaInfo> list = activity.mediaList;
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Frame extraction runs off the main thread, and only a non-null result is
					// posted back.
					final Bitmap bitmap = thumbnail(uri, activity.screenWidth, activity.thumbWidth, index, list);
					if (bitmap != null) {
						activity.handler.post(new Runnable() {
							@Override
							public void run() {
								// Skips the update if release has already nulled the layout.
								if (activity.videoLayout != null) {
									activity.backgroundDrawable = new BitmapDrawable(activity.getResources(), bitmap);
									activity.videoLayout.setBackground(activity.backgroundDrawable);
								}
							}
						});
					}
				}
			}).start();
		}
	}

	/** "updateDLNAList": renderers changed; "switchingScreen": the local player hands its item back to the TV. */
	static class DlnaStatusReceiver extends BroadcastReceiver {
		private final VideoShowActivity activity;

		DlnaStatusReceiver(VideoShowActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// "switchingScreen" supplies a "position" extra, defaulting to the current position.
			// Any other action refreshes the renderer names.
			if ("switchingScreen".equals(intent.getAction())) {
				activity.position = intent.getIntExtra("position", activity.position);
				activity.playCurrent();
			} else {
				activity.updateDmrNames();
				activity.dmrAdapter.notifyDataSetChanged();
			}
		}
	}

	/** Advances the seek bar and time once a second while not paused, up to the duration. */
	static class ProgressTicker implements Runnable {
		private final VideoShowActivity activity;

		ProgressTicker(VideoShowActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Stops rescheduling once elapsed reaches the max, or if there is no seek bar. With a
			// 200,000 ms max the chain ends at elapsed 200, and a max of 0 ends it at once. The
			// long cast keeps the product from overflowing an int.
			if (activity.seekBar == null || (long) activity.elapsed * 1000 >= activity.seekBar.getMax()) {
				return;
			}
			// While paused it keeps redrawing and rescheduling without counting.
			if (!activity.paused) {
				activity.elapsed++;
			}
			activity.seekBar.setProgress(activity.elapsed * 1000);
			activity.nowTime.setText(ModelUtil.toTimeString(activity.elapsed));
			activity.handler.postDelayed(this, 1000);
		}
	}

	/** Takes the renderer's position (seconds) into elapsed. */
	static class DlnaStatusPoller implements Runnable {
		private final VideoShowActivity activity;

		DlnaStatusPoller(VideoShowActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Reads the controller once into a local so the null check and the call see the same
			// object. A null controller or position time leaves elapsed unchanged.
			DlnaPlayer player = activity.dlnaController;
			String time = player == null ? null : player.getPositionTime();
			if (time != null) {
				activity.elapsed = (int) ModelUtil.fromTimeString(time);
			}
		}
	}

	static class PlaylistItemClickListener implements AdapterView.OnItemClickListener {
		private final VideoShowActivity activity;

		PlaylistItemClickListener(VideoShowActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The tapped row becomes the current position, then plays through the same path as the
			// arrow buttons.
			activity.position = position;
			activity.musicName.setText(activity.mediaList.get(position).getName());
			activity.playCurrent();
		}
	}

	/** A dragged position is sought on the renderer. */
	static class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
		private final VideoShowActivity activity;

		SeekBarChangeListener(VideoShowActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Milliseconds are truncated to whole seconds, so progress 75,500 seeks to 75 s,
			// formatted as a time string.
			if (activity.dlnaController != null) {
				activity.elapsed = seekBar.getProgress() / 1000;
				activity.dlnaController.seekTo(ModelUtil.toTimeString(activity.elapsed));
			}
		}
	}

	/** "多媒体": the media libraries of the chosen server. */
	static class MediaMenuClickListener implements View.OnClickListener {
		private final VideoShowActivity activity;

		MediaMenuClickListener(VideoShowActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Each menu action dismisses the popup first.
			activity.popupWindow.dismiss();
			activity.startActivity(new Intent(activity, MediaLibrarySelectActivity.class));
		}
	}

	/** "正在播放": this screen already shows it. */
	static class RecorderMenuClickListener implements View.OnClickListener {
		private final VideoShowActivity activity;

		RecorderMenuClickListener(VideoShowActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.popupWindow.dismiss();
		}
	}

	/** "意见反馈": the feedback screen. */
	static class FeedbackMenuClickListener implements View.OnClickListener {
		private final VideoShowActivity activity;

		FeedbackMenuClickListener(VideoShowActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.popupWindow.dismiss();
			activity.startActivity(new Intent(activity, FeedBackNewActivity.class));
		}
	}

	/** Searches the network again and refreshes the renderer names in the dialog. */
	static class UpdateDeviceClickListener implements View.OnClickListener {
		private final VideoShowActivity activity;

		UpdateDeviceClickListener(VideoShowActivity activity, TextView button) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Names are rebuilt at once from dmrDevices, which this listener never reassigns.
			MediaServerManager.getInstance().refreshRemoteDevices();
			activity.updateDmrNames();
			activity.dmrAdapter.notifyDataSetChanged();
		}
	}

	/** The tapped renderer becomes the player; the control bar shows and the current item is cast. */
	static class DmrItemClickListener implements AdapterView.OnItemClickListener {
		private final VideoShowActivity activity;

		DmrItemClickListener(VideoShowActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The order matters. The new player is stored in PlayerManager so a later instance can
			// reuse it, and the bar is made visible before playCurrent, which only casts while the
			// bar is visible. Dismissing with a controller set keeps the bar shown.
			activity.selectDmr(position);
			activity.dlnaController = new DlnaPlayer(activity.dmrDevices.get(position), MediaServerManager.getInstance().getUpnpService());
			PlayerManager.getInstance().setPlayer(activity.dlnaController);
			activity.controlLayout.setVisibility(View.VISIBLE);
			activity.dmrDialog.dismiss();
			activity.playCurrent();
		}
	}

	/** Closing the dialog without a renderer keeps the control bar hidden. */
	static class DmrDialogDismissListener implements DialogInterface.OnDismissListener {
		private final VideoShowActivity activity;

		DmrDialogDismissListener(VideoShowActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			// The bar is hidden only when dismissing with no controller.
			if (activity.dlnaController == null) {
				activity.controlLayout.setVisibility(View.GONE);
			}
		}
	}
}
