package com.talletia.ifun.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.talletia.ifun.R;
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
 * This activity lists the images of a container on the DLNA server
 */
@SuppressLint("HandlerLeak")
public class ImageListActivity extends Activity
{

    private ListView lv_image;

    ImageListAdapter adapter;

    Handler handler = new ImageListHandler(this);

    private ContainerTypeInfo containerInfo;

    private RelativeLayout tv_back;

    private RelativeLayout top;

    List<ContainerItem> items;

    // pending items for back pressing
    List<ContainerItem> pendingItems;

    String containerId;

    /**
     * Depth of the container history kept in map_containerId, with keys running from 1 to
     * historyDepth.
     */
    int historyDepth = 0;

    Map<Integer, String> map_containerId;

    ContainerItem selectedItem;

    @SuppressLint("NewApi")
    private void destroyObjects()
    {
        // Pending callbacks are dropped before the fields are nulled, so a queued browse result
        // cannot run against a cleared list or adapter.
        this.handler.removeCallbacksAndMessages(null);
        this.handler = null;
        this.adapter = null;
        this.pendingItems = null;
        this.items = null;
        this.lv_image = null;
        tv_back.setBackground(null);
        top.setBackground(null);
        top = null;
        tv_back = null;
        map_containerId = null;
        System.gc();
    }

    @SuppressLint("UseSparseArrays")
    private void initView()
    {
        tv_back = (RelativeLayout) findViewById(R.id.tv_back);
        top = (RelativeLayout) findViewById(R.id.top);
        tv_back.setOnClickListener(new ImageBackClickListener(this));

        map_containerId = new HashMap<Integer, String>();

        /**
         * image listview init
         */
        lv_image = (ListView) findViewById(R.id.lv_image);
        items = new ArrayList<ContainerItem>();
        pendingItems = new ArrayList<ContainerItem>();
        adapter = new ImageListAdapter(ImageListActivity.this);
        lv_image.setAdapter(adapter);
        lv_image.setOnItemClickListener(new ImageItemClickListener(this));
    }

    /**
     * Returns the mapped local path wrapped in the image loader's file scheme when the server's
     * local path map has an entry for ipPath; otherwise returns ipPath unchanged.
     */
    final String resolveFilePath(String ipPath)
    {
        String ret = "";
        if (ServerManager.getInstance().getLocalPathMap().get(ipPath) != null)
        {
            ret = ImageDownloader.Scheme.FILE
                    .wrap((String) ServerManager.getInstance().getLocalPathMap().get(ipPath));
            return ret;
        }
        else
        {
            return ipPath;
        }
    }

    /**
     * Activity on create method
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.imagelist);
        this.containerInfo = (ContainerTypeInfo) this.getIntent()
                .getSerializableExtra("ContainerInfo");

        // root container Id
        containerId = this.containerInfo.getContainerId();
        initView();
        // load the root container and remember its id for back navigation
        ContainerLoader.browse(ServerManager.getInstance().upnpService,
                DeviceManager.getInstance().getMediaServer(), containerId,
                this.items, handler);
        // historyDepth starts at 0, so the root container id is stored under key 1; onResume only
        // steps back while the depth is above 1, so the root entry is never popped.
        historyDepth++;
        map_containerId.put(historyDepth, containerId);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = true;
        switch (keyCode)
        {
            // The back key finishes the activity directly instead of walking the container
            // history.
            case KeyEvent.KEYCODE_BACK:
            {
                finish();
                break;
            }
                
            default:
            {
                result = super.onKeyDown(keyCode, event);
            }
        }
        return result;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Stepping back one level restores the container id and refills the list from
        // pendingItems; at depth 1 (the root) nothing changes.
        if (historyDepth > 1)
        {
            historyDepth--;
            containerId = map_containerId.get(historyDepth);
            // The adapter shows the items list, so it is refilled in place and then notified
            // rather than replaced.
            items.clear();
            items.addAll(pendingItems);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        this.destroyObjects();
    }

    public void undo(View v)
    {
        finish();
    }
}
