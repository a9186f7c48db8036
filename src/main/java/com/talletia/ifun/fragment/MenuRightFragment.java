package com.talletia.ifun.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.talletia.ifun.R;
import com.talletia.ifun.adapter.MusicAdapter;
import com.talletia.ifun.activity.playpictureActivity;
import com.talletia.ifun.application.App;
import com.talletia.server.ServerManager;
import com.talletia.util.MusicItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Right-side menu fragment showing the music list. The list and adapter are static, so all
 * instances share them, and each onCreate replaces both.
 */
public class MenuRightFragment extends Fragment {

	private ListView musicListView;//定义播放列表
	boolean loaded;
	public static MusicAdapter musicAdapter;// 定义音乐列表适配器
    public static List<MusicItem> musicList;//定义音乐列表
	private ToggleButton playModeToggle;//定义播放模式滑动开关
	private RelativeLayout confirmLayout;//定义确定按钮
	
	
	//如果列表中存在音乐项,则返回true，否则返回false，防止进入无音乐项的活动
	public Boolean hasMusic(){
		// Checks playpictureActivity.items, not musicList, so the result depends on that other
		// list only.
		return playpictureActivity.items.isEmpty()?false:true;
		
	}
	
	//从ServerManager获取音乐列表，并创建音乐列表适配器
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		musicList = new ArrayList<MusicItem>();
		// The empty list from the line above is replaced at once; the adapter wraps whatever
		// ServerManager returns.
		musicList = ServerManager.getInstance().getMusicItems();
		
		musicAdapter = new MusicAdapter(musicList, App.getAppContext());
		loaded = true;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, so layout_* attributes on the root of menuright are not
		// applied.
		View view=inflater.inflate(R.layout.menuright, null);
		playModeToggle = (ToggleButton) view.findViewById(R.id.toggleButton);
		// onCreate runs before onCreateView, so musicAdapter is already built when it is attached
		// here.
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
}
