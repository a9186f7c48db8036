/*
 * Browses the image containers of a media server and shows their items in a list. onCreate reads a
 * ContainerTypeInfo from the intent and browses that root container through ContainerLoader, which
 * fills the shared items list and messages the handler, which then refreshes the adapter. Tapping
 * a container saves the current items in pendingItems, records the new id in map_containerId at
 * the next historyDepth and browses into it. Tapping a picture sends its resource URI to
 * PlayerManager's current player, or opens the renderer chooser when there is no player. onResume
 * steps historyDepth back and restores pendingItems whenever the depth is above one.
 */
package com.talletia.ifun.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.talletia.ifun.R;
import com.talletia.Player.MyMediaPlayer;
import com.talletia.device.PlayerManager;
import com.talletia.server.MediaServerManager;
import com.talletia.util.ContainerLoader;
import com.talletia.util.DidlUtil;
import com.talletia.util.MediaListItem;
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

    /**
     * Reads the activity's items list for every row, so it shows whatever the latest browse put
     * there.
     */
    ImageListAdapter adapter;

    /**
     * Given to every browse call; its messages only ask the adapter to redraw.
     */
    Handler handler = new ImageListHandler(this);

    private ContainerTypeInfo containerInfo;

    private RelativeLayout tv_back;

    private RelativeLayout top;

    /**
     * The same list object is passed to each ContainerLoader.browse call and read by the adapter,
     * so it is cleared and refilled in place rather than replaced.
     */
    List<MediaListItem> items;

    // pending items for back pressing
    List<MediaListItem> pendingItems;

    String containerId;

    /**
     * Number of levels opened: the root browse in onCreate makes it 1, and each folder tap adds
     * one.
     */
    int historyDepth = 0;

    /**
     * Maps each depth, starting at 1 for the root, to the container id browsed there; when the
     * depth drops, entries are overwritten later rather than removed.
     */
    Map<Integer, String> map_containerId;

    MediaListItem selectedItem;

    /**
     * Called from onDestroy; it drops queued handler messages first and then releases lists and
     * backgrounds, and it needs initView to have run because tv_back and top are used without a
     * null check.
     */
    @SuppressLint("NewApi")
    private void destroyObjects()
    {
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

    /**
     * Must run after setContentView because it looks up views in the imagelist layout; the lists
     * are created before the adapter so getCount always has a list to read.
     */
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
        items = new ArrayList<MediaListItem>();
        pendingItems = new ArrayList<MediaListItem>();
        adapter = new ImageListAdapter(ImageListActivity.this);
        lv_image.setAdapter(adapter);
        lv_image.setOnItemClickListener(new ImageItemClickListener(this));
    }

    final String resolveFilePath(String ipPath)
    {
        String ret = "";
        if (MediaServerManager.getInstance().getImagePathMap().get(ipPath) != null)
        {
            ret = ImageDownloader.Scheme.FILE
                    .wrap(MediaServerManager.getInstance().getImagePathMap().get(ipPath));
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
        // The starting activity must put a ContainerTypeInfo under the key ContainerInfo.
        this.containerInfo = (ContainerTypeInfo) this.getIntent()
                .getSerializableExtra("ContainerInfo");

        // root container Id
        containerId = this.containerInfo.getContainerId();
        // initView has to come first, because the browse needs items and handler and the next
        // lines need map_containerId.
        initView();
        // load the root container and remember its id for back navigation
        ContainerLoader.browse(MediaServerManager.getInstance().getUpnpService(),
                PlayerManager.getInstance().getDevice(), containerId,
                this.items, handler);
        // After this the root sits at depth 1, which onResume treats as the bottom.
        historyDepth++;
        map_containerId.put(historyDepth, containerId);
    }
    
    /**
     * Back closes the whole screen rather than going up one folder; every other key gets the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = true;
        switch (keyCode)
        {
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

    /**
     * On the first start the depth is 1 and nothing happens here. At depth 2 (one folder open) it
     * returns to depth 1, takes the root id and shows the items saved when that folder was opened.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        if (historyDepth > 1)
        {
            historyDepth--;
            containerId = map_containerId.get(historyDepth);
            // Cleared and refilled in place because ContainerLoader and the adapter work on this
            // same list object.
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

    /**
     * Takes a View so it can serve as a click handler; it closes the screen like the back bar
     * does.
     */
    public void undo(View v)
    {
        finish();
    }

    /** A browse is done: show the new items. */
    static class ImageListHandler extends Handler
    {
        private final ImageListActivity activity;

        ImageListHandler(ImageListActivity activity)
        {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg)
        {
            // The adapter is null after destroyObjects, so a browse that finishes after the screen
            // is gone is ignored.
            if (activity.adapter == null)
            {
                return;
            }
            activity.adapter.notifyDataSetChanged();
        }
    }

    /** Rows of the items: a picture (the local file when the phone serves it) and the title. */
    static class ImageListAdapter extends BaseAdapter
    {
        private final ImageListActivity activity;

        ImageListAdapter(ImageListActivity activity)
        {
            this.activity = activity;
        }

        @Override
        public int getCount()
        {
            return activity.items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return activity.items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Rows are recycled: a layout is inflated only when none is offered, and the title and
            // picture are then set again for the new position.
            if (convertView == null)
            {
                convertView = LayoutInflater.from(activity).inflate(R.layout.local_image_item_image, null);
            }
            MediaListItem item = activity.items.get(position);
            ((TextView) convertView.findViewById(R.id.local_image_item_name_tv)).setText(item.toString());
            ImageView image = (ImageView) convertView.findViewById(R.id.local_image_item_image);
            // Containers get a fixed icon; only other items load a picture, from the local file
            // when resolveFilePath finds one.
            if (item.getIsContainer())
            {
                image.setImageResource(R.drawable.icon_image);
            }
            else
            {
                ImageLoader.getInstance().displayImage(activity.resolveFilePath(DidlUtil.getResourceValue(item)), image);
            }
            return convertView;
        }
    }

    static class ImageBackClickListener implements View.OnClickListener
    {
        private final ImageListActivity activity;

        ImageBackClickListener(ImageListActivity activity)
        {
            this.activity = activity;
        }

        @Override
        public void onClick(View v)
        {
            // Leaves the screen instead of going back to the parent folder.
            activity.finish();
        }
    }

    /** A folder is opened (the current items kept for going back); a picture goes to the chosen player. */
    static class ImageItemClickListener implements AdapterView.OnItemClickListener
    {
        private final ImageListActivity activity;

        ImageItemClickListener(ImageListActivity activity)
        {
            this.activity = activity;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            ImageListActivity a = activity;
            a.selectedItem = a.items.get(position);
            if (a.selectedItem.getIsContainer())
            {
                // The current list is saved before browsing because browse refills the very list
                // the adapter shows.
                a.pendingItems.clear();
                a.pendingItems.addAll(a.items);
                a.containerId = a.selectedItem.getId();
                // Depth grows before the put, so the new id is stored one level above the current
                // one; from the root at depth 1, the folder goes in at 2.
                a.historyDepth++;
                a.map_containerId.put(a.historyDepth, a.containerId);
                ContainerLoader.browse(MediaServerManager.getInstance().getUpnpService(),
                        PlayerManager.getInstance().getDevice(), a.containerId, a.items, a.handler);
                return;
            }
            // A picture goes to the current player; without one, the renderer chooser opens and
            // nothing is played.
            MyMediaPlayer player = PlayerManager.getInstance().getPlayer();
            if (player == null)
            {
                a.startActivity(new Intent(a, ChooseDMRActivity.class));
            }
            else
            {
                player.playMedia(DidlUtil.getResourceValue(a.selectedItem), "", null, null, null);
            }
        }
    }
}
