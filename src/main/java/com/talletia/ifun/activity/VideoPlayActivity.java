/*
 * Plays a playlist entry full-screen in landscape with a VideoView and MediaController, starting
 * from the entry chosen by the caller. The static listener classes share position, mediaList,
 * videoView and listPopup through their activity reference. A tap on the overlay builds the
 * playlist popup on first use, then shows or dismisses it. Picking an entry restarts playback with
 * its URI, and the switch button broadcasts "switchingScreen" with the current index and closes
 * the screen. Back returns the current index, and a horizontal fling seeks.
 */
package com.talletia.ifun.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.talletia.ifun.R;
import com.talletia.ifun.adapter.PlaylistAdapter2;
import com.talletia.util.ChosenMediaInfo;
import com.talletia.util.SimpleMediaInfo;

import java.util.List;

public class VideoPlayActivity extends Activity {
	VideoView videoView;
	private MediaController mediaController;
	private ChosenMediaInfo chosenMedia;
	/**
	 * Index into mediaList of the playing entry. The playlist listener updates it, and Back
	 * returns it.
	 */
	int position;
	List<SimpleMediaInfo> mediaList;
	String mediaUri;
	LinearLayout showLayout;
	private RelativeLayout switchLayout;
	private TextView uselessTextView;

	// popup_list相关
	PopupWindow listPopup;
	/**
	 * Taken from the "switch_show" extra. When it is true the popup's switch button is made
	 * visible; otherwise the layout's own visibility applies.
	 */
	private boolean showSwitch;
	PlaylistAdapter2 playlistAdapter;

	private int startMsec=0;

	private void initVideo() {
		videoView = (VideoView) findViewById(R.id.videoView);
		showLayout = (LinearLayout) findViewById(R.id.show);

		mediaController = new MediaController(this);
		// mediaUri must be set before this; onCreate takes it from the chosen entry.
		videoView.setVideoPath(mediaUri);
		// 设置videoView与mediaController建立关联
		videoView.setMediaController(mediaController);
		videoView.start();
		videoView.requestFocus();
		showLayout.setOnClickListener(new ShowClickListener(this));
	}

	private void initPopup() {
		// Built on the first overlay tap, so mediaList, position and showSwitch are already set by
		// then.
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		View listLayout = inflater.inflate(R.layout.popvideolist, null);
		switchLayout = (RelativeLayout) listLayout.findViewById(R.id.tv_switch);
		// The anchor comes from the activity layout, not the popup layout; showPopup drops the
		// popup down from it.
		uselessTextView = (TextView) this.findViewById(R.id.useless);

		ListView listView = (ListView) listLayout.findViewById(R.id.listView);
		// The adapter is given the playing index, and the list scrolls to it below.
		playlistAdapter = new PlaylistAdapter2(mediaList, this, position);
		listView.setAdapter(playlistAdapter);
		listView.setOnItemClickListener(new PlaylistItemClickListener2(this));

		// 显示选集按钮
		if (this.showSwitch) {
			switchLayout.setVisibility(View.VISIBLE);
		}
		switchLayout.setOnClickListener(new SwitchClickListener(this));

		listView.setSelectionFromTop(position, 0);
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// The width is 240 dp converted to pixels by VideoShowActivity.dpToPx, and the height
		// fills the parent.
		listPopup = new PopupWindow(listLayout, VideoShowActivity.dpToPx(this, 240.0F), ViewGroup.LayoutParams.FILL_PARENT);
		listPopup.setAnimationStyle(R.style.AnimationFade);
		listPopup.setFocusable(true);
		listPopup.setBackgroundDrawable(new BitmapDrawable());
	}

	/**
	 * Not a strict toggle: an existing popup is only dismissed, and the first call only builds it
	 * without showing it. ShowClickListener pairs that first call with showPopup.
	 */
	final void togglePopup() {
		if (listPopup != null) {
			listPopup.dismiss();
		}
		else {
			initPopup();
		}
	}

	final void showPopup() {
		// Needs listPopup already built by initPopup.
		listPopup.showAsDropDown(uselessTextView, 0, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//强制为横屏
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//保持屏幕常亮
		setContentView(R.layout.videoplay);

		// gestureListener is already set here, because field initializers run when the object is
		// constructed, before onCreate.
		gestureDetector = new GestureDetector(this,gestureListener);

		chosenMedia = (ChosenMediaInfo) getIntent().getSerializableExtra("ChosenInfo");
		position = chosenMedia.getPosition();
		mediaList = chosenMedia.getSimpleList();
		// position must be a valid index into the list, or this line throws.
		mediaUri = mediaList.get(position).getUri();
		startMsec=mediaList.get(position).getMsec();
		showSwitch = getIntent().getBooleanExtra("switch_show", false);
		initVideo();

		// A stored offset resumes playback once and is then cleared in the shared list; for
		// example, 42000 ms seeks to 42 s and writes 0 back.
		if(startMsec!=0){
			videoView.seekTo(startMsec);
			startMsec=0;
			chosenMedia.getSimpleList().get(position).setMsec(startMsec);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first Back press (repeat count 0) is handled here. It puts the playing index
		// into the launching intent as "curposition" and returns it with RESULT_OK; repeats of a
		// held key fall through to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			Intent intent=getIntent();
			intent.putExtra("curposition", position);
			setResult(RESULT_OK, intent);
			finish();
			return true;
		}
		else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private GestureDetector gestureDetector;
	private GestureDetector.OnGestureListener gestureListener=new TouchGestureListener(this);

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every finger-down toggles the overlay before the event reaches the gesture detector, so
		// a fling also toggles it once.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (showLayout.getVisibility() == View.GONE) {
				showLayout.setVisibility(View.VISIBLE);
			}
			else {
				showLayout.setVisibility(View.GONE);
			}
		}
		return gestureDetector.onTouchEvent(event);
	}

	/** A tap on the overlay opens the playlist popup, or closes it when it shows. */
	static class ShowClickListener implements View.OnClickListener {
		private final VideoPlayActivity activity;

		ShowClickListener(VideoPlayActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			if (activity.listPopup != null && activity.listPopup.isShowing()) {
				activity.togglePopup();
			} else {
				if (activity.listPopup == null) {
					activity.togglePopup();
				}
				activity.showPopup();
			}
		}
	}

	/** Plays the tapped playlist item from its start. */
	static class PlaylistItemClickListener2 implements AdapterView.OnItemClickListener {
		private final VideoPlayActivity activity;

		PlaylistItemClickListener2(VideoPlayActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			VideoPlayActivity a = activity;
			// setVideoPath replaces the old stream and start plays the new one; the adapter then
			// gets the new index and is refreshed.
			a.position = position;
			a.mediaUri = a.mediaList.get(position).getUri();
			a.videoView.setVideoPath(a.mediaUri);
			a.videoView.start();
			a.playlistAdapter.setCurrentIndex(position);
			a.playlistAdapter.notifyDataSetChanged();
			a.listPopup.dismiss();
		}
	}

	/** Back to the TV: VideoShowActivity casts the current item again ("switchingScreen"). */
	static class SwitchClickListener implements View.OnClickListener {
		private final VideoPlayActivity activity;

		SwitchClickListener(VideoPlayActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Playback stops before the broadcast carries the index as "position"; the screen then
			// closes without setting a result.
			activity.videoView.stopPlayback();
			activity.sendBroadcast(new Intent("switchingScreen").putExtra("position", activity.position));
			activity.listPopup.dismiss();
			activity.finish();
		}
	}

	/** A horizontal fling seeks 15 s forward (to the right) or back. */
	static class TouchGestureListener extends GestureDetector.SimpleOnGestureListener {
		private final VideoPlayActivity activity;

		TouchGestureListener(VideoPlayActivity activity) {
			this.activity = activity;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Flings with a null first event, or with vertical speed at least as large as
			// horizontal, are ignored.
			if (e1 == null || Math.abs(velocityX) <= Math.abs(velocityY)) {
				return false;
			}
			int step = velocityX > 0 ? 15000 : -15000;
			// Backward seeks clamp at 0. At 10 s a leftward fling computes -5000 and seeks to 0,
			// while a rightward one seeks to 25000 ms.
			activity.videoView.seekTo(Math.max(0, activity.videoView.getCurrentPosition() + step));
			return true;
		}
	}
}
