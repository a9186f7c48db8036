/*
 * Video counterpart of the image folder list, built from root container 1. It reuses the image row
 * layout and opens LocalVideoListActivity with type 1 when a row is tapped. Rows with a first
 * child path draw their thumbnail through VideoThumbnailLoader, and the rest go through
 * ImageLoader2 with a video placeholder.
 */
package com.talletia.ifun.activity.module_media;

import android.support.annotation.LayoutRes;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.talletia.ifun.DiscoveryModual.adapter.BaseRecyclerViewAdapter;
import com.talletia.ifun.R;
import com.talletia.imagepicker.ImageLoader2;
import com.talletia.util.DidlUtil;
import com.talletia.util.MediaListItem;
import com.talletia.util.VideoThumbnailLoader;

import java.util.List;
import java.util.Locale;

public class LocalVideoFragment extends BaseLocalMediaFragment
{

    /**
     * Holds the video adapter even though the field is named imageAdapter.
     */
    private LocalVideoAdapter imageAdapter;

    private RecyclerView.AdapterDataObserver dataObserver;

    @Override
    public void onDestroy()
    {
        // Base cleanup runs first, then the observer is detached using the instance saved in
        // dataObserver.
        super.onDestroy();
        if (imageAdapter != null && dataObserver != null)
        {
            imageAdapter.unregisterAdapterDataObserver(dataObserver);
        }
    }

    @Override
    void setupRecyclerView()
    {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // Uses the same row layout as the image list, which is why convert looks up the
        // local_image_item view ids.
        imageAdapter = new LocalVideoAdapter(items, R.layout.local_image_item_image);
        imageAdapter.setOnItemClickListener2(new BaseRecyclerViewAdapter.OnItemClickListener()
        {
            @Override
            public void onItemClick(BaseRecyclerViewAdapter adapter, View view, int position)
            {
                // Type 1 selects video, and position indexes the children of root container 1.
                BaseLocalMediaListActivity.launch(getContext(), 1, position, LocalVideoListActivity.class);
            }
        });
        dataObserver = new RecyclerView.AdapterDataObserver()
        {
            @Override
            public void onChanged()
            {
                boolean emptyList = imageAdapter.getItemCount() == 0;
                // Retry shows only when root container 1 itself is missing, not merely when it has
                // no children.
                boolean rootEmpty = DidlUtil.getContainer(1) == null;
                updateEmptyState(emptyList, rootEmpty);
            }
        };
        imageAdapter.registerAdapterDataObserver(dataObserver);
        recyclerView.setAdapter(imageAdapter);
    }

    @Override
    String getItemPrefix()
    {
        return "video-item-";
    }

    @Override
    void loadData()
    {
        // Rebuilds items from root container 1 first, so the observer sees the new count when
        // notified.
        setContainer(DidlUtil.getContainer(1));
        if (imageAdapter != null)
            imageAdapter.notifyDataSetChanged();
    }


    public class LocalVideoAdapter extends
            BaseRecyclerViewAdapter<MediaListItem, BaseRecyclerViewAdapter.BaseViewHolder>
    {
        /**
         * One loader per adapter, shared by every row it binds.
         */
        private VideoThumbnailLoader thumbnailLoader = new VideoThumbnailLoader();

        public LocalVideoAdapter(List<MediaListItem> mData, @LayoutRes int mLayoutRsId)
        {
            super(mData, mLayoutRsId);
        }

        @Override
        public void convert(MediaListItem item, BaseViewHolder holder, int position)
        {

            ImageView imageView = (ImageView) holder.getView(R.id.local_image_item_image);
            String url = item.getFirstChildPath();
            // A non-empty path goes to VideoThumbnailLoader. An empty or null path takes the else
            // branch, which hands it to ImageLoader2 with img_def_loading_video_short as the
            // placeholder.
            if (!TextUtils.isEmpty(url))
            {
                thumbnailLoader.showThumb(url, true, imageView);
            }
            else
            {
                ImageLoader2.loadThumbnail(imageView,
                        ImageDownloader.Scheme.FILE.wrap(url), R.drawable.img_def_loading_video_short);
            }
            ((TextView) holder.getView(R.id.local_image_item_name_tv)).setText(item.toString());
            ((TextView) holder.getView(R.id.local_image_item_num_tv))
                    .setText(String.format(Locale.CHINA, "%d部视频", item.getChildCount()));
        }
    }
}
