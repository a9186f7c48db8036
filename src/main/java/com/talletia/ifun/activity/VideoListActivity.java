package com.talletia.ifun.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talletia.ifun.R;
import com.talletia.ifun.adapter.ContainerAdapter;
import com.talletia.server.DeviceManager;
import com.talletia.server.ServerManager;
import com.talletia.util.ContainerItem;
import com.talletia.util.ContainerLoader;
import com.talletia.util.ContainerTypeInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handler leaks are suppressed because clearViews removes pending loader messages first.
 */
@SuppressLint("HandlerLeak")
public class VideoListActivity extends Activity{

	private ListView listView;
	List<ContainerItem> containerList;
	ContainerAdapter containerAdapter;
	Map<Integer,String> pageIdMap;
	private RelativeLayout backLayout;
	private RelativeLayout topLayout;
	private TextView leftTextView;
	ContainerItem currentContainer;
	private ContainerTypeInfo containerInfo;
	int pageNumber=0;
	String containerId;

	@SuppressLint("NewApi")
	private void clearViews(){
		// Clear queued messages before nulling the handler, so late loader results are dropped.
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
		containerList=new ArrayList<ContainerItem>();
		listView=(ListView) findViewById(R.id.listView);
		// containerInfo must already be read from the intent, which onCreate does before
		// initViews. The adapter gets the same list object that the loader fills.
		containerAdapter=new ContainerAdapter(containerList,this,containerInfo.getContainerType());

		listView.setAdapter(containerAdapter);
		listView.setOnItemClickListener(new ContainerItemClickListener(this));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.vedio);
		// The "ContainerInfo" extra is required; without it the next line throws
		// NullPointerException.
		containerInfo=(ContainerTypeInfo)getIntent().getSerializableExtra("ContainerInfo");
		containerId=containerInfo.getContainerId();
		initViews();
		ContainerLoader.load(ServerManager.getInstance().service,DeviceManager.getInstance().getDevice(),containerId,containerList,loadHandler);

		// pageNumber starts at 0, so the first page is stored under key 1. After onCreate the map
		// is {1: containerId}.
		pageNumber++;
		pageIdMap.put(pageNumber, containerId);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		clearViews();
	}
}
