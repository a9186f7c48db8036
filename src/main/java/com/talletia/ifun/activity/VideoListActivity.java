/*
 * Browses a media server's folders through the UPnP service against the current player device and
 * lists the entries. Picking a file hands every file of the listed folder to a playback screen.
 * onCreate reads the ContainerTypeInfo extra, builds the list and adapter, then starts a browse of
 * its container. That browse is given the shared containerList and loadHandler, and any message to
 * loadHandler refreshes the adapter. Each opened folder is recorded in pageIdMap under the next
 * page number, page 1 being the starting container.
 */
package com.talletia.ifun.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.view.Window;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talletia.ifun.R;
import com.talletia.ifun.adapter.ContainerAdapter;
import com.talletia.device.PlayerManager;
import com.talletia.server.MediaServerManager;
import com.talletia.util.ChosenMediaInfo;
import com.talletia.util.ContainerLoader;
import com.talletia.util.ContainerTypeInfo;
import com.talletia.util.DidlUtil;
import com.talletia.util.MediaListItem;
import com.talletia.util.SimpleMediaInfo;

import org.jupnp.support.model.Res;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("HandlerLeak")
public class VideoListActivity extends Activity{

	private ListView listView;
	/**
	 * The same list object is held by the adapter and passed to every browse; assigning a new list
	 * here would leave the adapter showing the old one.
	 */
	List<MediaListItem> containerList;
	ContainerAdapter containerAdapter;
	/**
	 * Maps page number to container id. Opening two folders from the start leaves keys 1, 2 and 3.
	 */
	Map<Integer,String> pageIdMap;
	private RelativeLayout backLayout;
	private RelativeLayout topLayout;
	private TextView leftTextView;
	MediaListItem currentContainer;
	ContainerTypeInfo containerInfo;
	/**
	 * Depth counter that matches pageIdMap's keys; it is 0 until onCreate increments it.
	 */
	int pageNumber=0;
	String containerId;

	@SuppressLint("NewApi")
	private void clearViews(){
		// Queued load messages are removed first. Because containerAdapter is nulled here,
		// ContainerLoadHandler checks it for null.
		loadHandler.removeCallbacksAndMessages(null);
		loadHandler=null;
		pageIdMap=null;
		currentContainer=null;
		containerInfo=null;
		containerAdapter=null;
		containerList=null;
		listView.setBackground(null);
		listView=null;
		backLayout.setBackground(null);
		backLayout=null;
		topLayout.setBackground(null);
		topLayout=null;
		leftTextView.setBackground(null);
		leftTextView=null;
	}

	Handler loadHandler=new ContainerLoadHandler(this);

	@SuppressLint("UseSparseArrays")
	private void initViews(){
		backLayout= (RelativeLayout) findViewById(R.id.tv_back);
		topLayout= (RelativeLayout) findViewById(R.id.top);
		leftTextView=(TextView) findViewById(R.id.left);
		
		backLayout.setOnClickListener(new VideoListBackListener(this));
		pageIdMap=new HashMap<Integer,String>();
		containerList=new ArrayList<MediaListItem>();
		listView=(ListView) findViewById(R.id.listView);
		// containerInfo must already come from the intent, which onCreate reads before calling
		// initViews.
		containerAdapter=new ContainerAdapter(containerList,this,containerInfo.getContainerType());

		listView.setAdapter(containerAdapter);
		listView.setOnItemClickListener(new ContainerItemClickListener(this));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.vedio);
		// This must come before initViews, which reads containerInfo; a missing "ContainerInfo"
		// extra fails on the next line.
		containerInfo=(ContainerTypeInfo)getIntent().getSerializableExtra("ContainerInfo");
		containerId=containerInfo.getContainerId();
		initViews();
		// Results arrive later through loadHandler; the page is recorded right after the browse is
		// started.
		ContainerLoader.browse(MediaServerManager.getInstance().getUpnpService(),PlayerManager.getInstance().getDevice(),containerId,containerList,loadHandler);

		pageNumber++;
		pageIdMap.put(pageNumber, containerId);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		clearViews();
	}

	/** A browse is done: show the new rows. */
	static class ContainerLoadHandler extends Handler {
		private final VideoListActivity activity;

		ContainerLoadHandler(VideoListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			// Any message counts as a finished browse.
			ContainerAdapter adapter = activity.containerAdapter;
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	static class VideoListBackListener implements View.OnClickListener {
		private final VideoListActivity activity;

		VideoListBackListener(VideoListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.finish();
		}
	}

	/**
	 * A folder is opened; a file opens the controller screen of the library (video "1" or music "2")
	 * with all files of this folder as the playlist.
	 */
	static class ContainerItemClickListener implements AdapterView.OnItemClickListener {
		private final VideoListActivity activity;

		ContainerItemClickListener(VideoListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			VideoListActivity a = activity;
			a.currentContainer = a.containerList.get(position);
			if (a.currentContainer.getIsContainer()) {
				// A folder tap browses into it with the same list and handler, records it under
				// the next page number, and returns without starting playback.
				a.containerId = a.currentContainer.getId();
				a.pageNumber++;
				a.pageIdMap.put(a.pageNumber, a.containerId);
				ContainerLoader.browse(MediaServerManager.getInstance().getUpnpService(), PlayerManager.getInstance().getDevice(), a.containerId, a.containerList, a.loadHandler);
				return;
			}
			List<SimpleMediaInfo> list = new ArrayList<SimpleMediaInfo>();
			// chosen counts files only. For rows [folder, A, B], tapping B at position 2 gives
			// chosen 1, because the folder is skipped before list.size() is read.
			int chosen = 0;
			for (MediaListItem item : a.containerList) {
				if (item.getIsContainer()) continue;
				if (item == a.currentContainer) chosen = list.size();
				Res res = item.getItem().getFirstResource();
				String meta;
				try {
					meta = DidlUtil.buildItemXml(item);
				} catch (IOException e) {
					// If the DIDL build fails, the file is still added, with empty metadata.
					meta = "";
				}
				// URI, protocol info and duration come from the item's first resource, and the
				// last argument is 0.
				list.add(new SimpleMediaInfo(res.getValue(), item.toString(), meta, res.getProtocolInfo().toString(), res.getDuration(), 0));
			}
			// Any type other than "1" opens the music screen.
			boolean video = "1".equals(a.containerInfo.getContainerType());
			Intent intent = new Intent(a, video ? VideoShowActivity.class : MusicShowActivity.class);
			intent.putExtra("ChosenInfo", new ChosenMediaInfo(chosen, a.containerInfo.getContainerType(), list));
			a.startActivity(intent);
		}
	}
}
