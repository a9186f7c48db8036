/*
 * Builds a list of the phone's served audio files as (key, file name) pairs, shows it through a
 * music adapter in a list view, and hosts a play-mode switch and a confirm area. onCreate fills
 * the static musicList and musicAdapter, so other classes can reach them, and onCreateView then
 * binds that adapter to the inflated list. The confirm area hides this fragment, and the switch
 * writes its state to preferences and does nothing else here.
 */
package com.talletia.ifun.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.talletia.ifun.R;
import com.talletia.ifun.adapter.MusicListAdapter;
import com.talletia.ifun.application.App;
import com.talletia.server.MediaServerManager;
import com.talletia.util.PreferenceStore;
import com.talletia.util.StringPair;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MenuRightFragment extends Fragment {

	private ListView musicListView;//定义播放列表
	boolean loaded;
	public static MusicListAdapter musicAdapter;// 定义音乐列表适配器
    public static List<StringPair> musicList;//定义音乐列表
	private ToggleButton playModeToggle;//定义播放模式滑动开关
	private RelativeLayout confirmLayout;//定义确定按钮
	
	
	//如果列表中存在音乐项,则返回true，否则返回false，防止进入无音乐项的活动
	public Boolean hasMusic(){
		// The picture screen this once read (playpictureActivity) is not in the app; the music list is checked.
		return musicList.isEmpty()?false:true;
		
	}
	
	//从ServerManager获取音乐列表，并创建音乐列表适配器
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// musicList is rebuilt on each onCreate, so hasMusic gives a meaningful answer only after
		// onCreate has run; before that the static list can still be null.
		musicList = new ArrayList<StringPair>();
		// Filled with the phone's served music (url, file name).
		for (Map.Entry<String, String> e : MediaServerManager.getInstance().getAudioPathMap().entrySet()) {
			// Only the last path segment is kept as the pair's second value, e.g. a value of
			// /music/a/song.mp3 becomes song.mp3.
			musicList.add(new StringPair(e.getKey(), new File(e.getValue()).getName()));
		}
		
		musicAdapter = new MusicListAdapter(musicList, App.getAppContext());
		loaded = true;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.menuright, null);
		playModeToggle = (ToggleButton) view.findViewById(R.id.toggleButton);
		musicListView = (ListView) view.findViewById(R.id.music_list);
		// 给播放列表设置适配器
		musicListView.setAdapter(musicAdapter);
		confirmLayout = (RelativeLayout) view.findViewById(R.id.rl_confirm);
		confirmLayout.setOnClickListener(new ConfirmClickListener(this));

		//滑动开关开启、取消
		playModeToggle.setOnCheckedChangeListener(new PlayModeCheckListener(this));

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/** Closes the menu. */
	static class ConfirmClickListener implements View.OnClickListener {
		private final MenuRightFragment fragment;

		ConfirmClickListener(MenuRightFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onClick(View v) {
			// hide keeps the fragment instance, so its list and adapter survive until it is shown
			// again.
			fragment.getFragmentManager().beginTransaction().hide(fragment).commit();
		}
	}

	/** Keeps the play mode (on: loop the list) in the preferences. */
	static class PlayModeCheckListener implements CompoundButton.OnCheckedChangeListener {
		private final MenuRightFragment fragment;

		PlayModeCheckListener(MenuRightFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Written under musicPlayMode on every toggle, so the preference holds the switch's
			// last state.
			PreferenceStore.getInstance().putValue("musicPlayMode", isChecked);
		}
	}
}
