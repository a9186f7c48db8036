/*
 * Shows buttons for the video, audio and image libraries of a media server. onCreate closes the
 * screen at once unless both the UPnP service and a device exist; otherwise it browses the root
 * container "0" into items. When that browse reports back, the handler runs classifyItems, which
 * picks one container per library by matching titles and reveals the button panel. Each button
 * then opens a list screen with that container's id and a type string that differs per button. The
 * sunshine background drawable is dropped in onStop and set again in onResume.
 */
package com.talletia.ifun.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talletia.ifun.R;
import com.talletia.device.PlayerManager;
import com.talletia.server.MediaServerManager;
import com.talletia.util.ContainerLoader;
import com.talletia.util.MediaListItem;
import com.talletia.util.ContainerTypeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * This activity is to list media library in DLNA server, user can select
 * different media library to view
 */
@SuppressLint({ "DefaultLocale", "HandlerLeak" })
public class MediaLibrarySelectActivity extends Activity
implements View.OnClickListener
{
    // Filled by the root browse and read by classifyItems; destroyObjects nulls it, and the
    // handler checks for that.
    List<MediaListItem> items;

    private RelativeLayout rl_layout;

    private TextView videos;

    private TextView audios;

    private TextView images;

    private TextView left;

    // Set by classifyItems; when several containers match one library, the last match in list
    // order wins.
    private MediaListItem videoContainerItem;

    private MediaListItem audioContainerItem;

    private MediaListItem imageContainerItem;

    private Handler handler = new MediaSelectHandler(this);

    private RelativeLayout tv_back;

    private RelativeLayout sunshine;

    private RelativeLayout media_top;

    // Needs the mediaselect layout to be set; the three library buttons and the back bar all use
    // this activity's onClick.
    private void initView()
    {
        this.items = new ArrayList<MediaListItem>();
        rl_layout = (RelativeLayout) findViewById(R.id.rl_layout);
        sunshine = (RelativeLayout) findViewById(R.id.sunshine);
        videos = (TextView) findViewById(R.id.videos);
        audios = (TextView) findViewById(R.id.audios);
        images = (TextView) findViewById(R.id.images);
        left = (TextView) findViewById(R.id.left);
        tv_back = (RelativeLayout) findViewById(R.id.tv_back);
        media_top = (RelativeLayout) findViewById(R.id.media_top);
        videos.setOnClickListener(this);
        audios.setOnClickListener(this);
        images.setOnClickListener(this);
        tv_back.setOnClickListener(this);
    }

    // Also runs when onCreate finished early: the handler is always cleared, but the views are
    // touched only when initView ran, which a non-null tv_back shows.
    @SuppressLint("NewApi")
    private void destroyObjects()
    {
        this.handler.removeCallbacksAndMessages(null);
        this.handler = null;
        this.rl_layout = null;
        if (tv_back == null)
        {
            // views were never initialised because the activity finished early
            return;
        }
        if (media_top!=null)
        {
            media_top.setBackground(null);
        }
        tv_back.setBackground(null);
        left.setBackground(null);
        videos.setBackground(null);
        audios.setBackground(null);
        images.setBackground(null);
        sunshine.setBackground(null);
        this.sunshine = null;
        this.videos = null;
        this.audios = null;
        this.images = null;
        this.items = null;
        System.gc();
    }
    
    // Frees the background drawable while the screen is hidden; onResume loads it again from the
    // resource.
    @Override
    @SuppressLint("NewApi")
    protected void onStop()
    {
        super.onStop();
        if ((sunshine != null) && (sunshine.getBackground() != null))
        {
            sunshine.setBackground(null);
        }
        System.gc();
    }

    // Walks items in order and returns at the first non-container before the panel is made
    // visible, so the panel appears only when every item is a container, including when the list
    // is empty. Titles are lower-cased and tested for video, audio and image words, in English and
    // Chinese, in that priority. For example, "Music Videos" contains "video" and becomes the
    // video library.
    final void classifyItems()
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).getIsContainer())
            {
                String name = items.get(i).toString().toLowerCase();
                if (name.contains("video") || name.contains("movie")
                        || name.contains("视频"))
                {
                    videoContainerItem = items.get(i);
                }
                else if ((name.contains("audio")) || (name.contains("music"))
                        || name.contains("音乐"))
                {
                    audioContainerItem = items.get(i);
                }
                else if (name.contains("image") || name.contains("photo")
                        || name.contains("pic") || name.contains("图片")
                        || name.contains("照片") || name.contains("相册"))
                {
                    imageContainerItem = items.get(i);
                }
            }
            else
            {
                return;
            }
        }
        rl_layout.setVisibility(View.VISIBLE);
    }

    // Each library button wraps the chosen container's id and a per-button type string in a
    // ContainerTypeInfo under the key ContainerInfo, the key ImageListActivity reads.
    @Override
    public void onClick(View v)
    {
        Intent intent;
        Bundle args;
        switch (v.getId())
        {
            case R.id.videos:
            {
                // A library whose container the server root does not hold opens nothing.
                if (videoContainerItem == null)
                {
                    break;
                }
                intent = new Intent(this, VideoListActivity.class);
                ContainerTypeInfo info = new ContainerTypeInfo(
                        videoContainerItem.getId(), "1");
                args = new Bundle();
                args.putSerializable("ContainerInfo", info);
                intent.putExtras(args);
                startActivity(intent);
                break;
            }
            case R.id.audios:
            {
                if (audioContainerItem == null)
                {
                    break;
                }
                // Audio also opens VideoListActivity; only the container and the type string
                // differ from the video case.
                intent = new Intent(this, VideoListActivity.class);
                ContainerTypeInfo info = new ContainerTypeInfo(
                        audioContainerItem.getId(), "2");
                args = new Bundle();
                args.putSerializable("ContainerInfo", info);
                intent.putExtras(args);
                startActivity(intent);
                break;
            }
            case R.id.images:
            {
                if (imageContainerItem == null)
                {
                    break;
                }
                intent = new Intent(this, ImageListActivity.class);
                ContainerTypeInfo info = new ContainerTypeInfo(
                        imageContainerItem.getId(), "3");
                args = new Bundle();
                args.putSerializable("ContainerInfo", info);
                intent.putExtras(args);
                startActivity(intent);
                break;
            }
            case R.id.tv_back:
            {
                this.finish();
                break;
            }
            default:
            {
                break;
            }
        }
    }

    // Both checks must pass before initView and the browse. Calling finish here leaves the views
    // null, which destroyObjects allows for.
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mediaselect);
        if (MediaServerManager.getInstance().getUpnpService() == null)
        {
            finish();
        }
        else
        {
            if(PlayerManager.getInstance().getDevice()==null)
            {
                finish();
            }
            else
            {
                initView();
                // Browses the root container id "0" on PlayerManager's device; the result arrives
                // through the handler.
                ContainerLoader.browse(
                        MediaServerManager.getInstance().getUpnpService(),
                        PlayerManager.getInstance().getDevice(), "0", items, handler);
            }
        }
  
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        this.destroyObjects();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Puts back the drawable that onStop removed.
        if (sunshine.getBackground() == null)
        {
            sunshine.setBackgroundResource(R.drawable.sunshine);
        }
    }

    /** The root browse is done: sort the containers into the three libraries. */
    static class MediaSelectHandler extends Handler
    {
        private final MediaLibrarySelectActivity activity;

        MediaSelectHandler(MediaLibrarySelectActivity activity)
        {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg)
        {
            // items is null once destroyObjects has run, so a late browse result is dropped.
            if (activity.items == null)
            {
                return;
            }
            activity.classifyItems();
        }
    }
}
