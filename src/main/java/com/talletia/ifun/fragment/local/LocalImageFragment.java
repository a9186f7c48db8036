/*
 * Lists the sub-containers of the DIDL container that DidlUtil.getContainer(0) returns as image
 * folder rows. Each row shows a thumbnail of the folder's first child, the folder title and its
 * child count. Media is loaded during view binding, and setupList then wraps the same mediaItems
 * list. An observer shows the empty page when a full refresh leaves no rows. Tapping a row opens
 * LocalMediaChildImageActivity with the row position.
 */
package com.talletia.ifun.fragment.local;

import android.support.annotation.LayoutRes;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.talletia.ifun.DiscoveryModual.adapter.BaseRecyclerViewAdapter;
import com.talletia.ifun.R;
import com.talletia.ifun.activity.module_miracast.BaseLocalMediaChildActivity;
import com.talletia.ifun.activity.module_miracast.LocalMediaChildImageActivity;
import com.talletia.imagepicker.ImageLoader2;
import com.talletia.util.DidlUtil;
import com.talletia.util.MediaListItem;

import java.util.List;
import java.util.Locale;

import org.jupnp.support.model.container.Container;

@Deprecated
public class LocalImageFragment extends MediaListFragment {
    /**
     * Created in setupList, so loadMedia must handle null before then.
     */
    private ImageAdapter imageAdapter;
    /**
     * Shows or hides the empty page after each full data-set change. It is unregistered in
     * onDestroy.
     */
    private RecyclerView.AdapterDataObserver scrollObserver;

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (imageAdapter != null && scrollObserver != null) {
            imageAdapter.unregisterAdapterDataObserver(scrollObserver);
        }
    }

    @Override
    void setupList() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // Wraps the list that bindViews may already have filled. Later loads refill it in place
        // and then notify.
        imageAdapter = new ImageAdapter(mediaItems, R.layout.local_image_item_image);
        imageAdapter.setOnItemClickListener2(new BaseRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseRecyclerViewAdapter baseAdapter, View view, int position) {
                BaseLocalMediaChildActivity.start(getContext(), 0, position, LocalMediaChildImageActivity.class);
            }
        });
        scrollObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                if (imageAdapter.getItemCount() == 0) {
                    setEmptyState(true, false);
                } else {
                    setEmptyState(false, false);
                }
            }
        };
        imageAdapter.registerAdapterDataObserver(scrollObserver);
        recyclerView.setAdapter(imageAdapter);
        scrollTopView.setRecylerView(recyclerView);
    }

    @Override
    String getItemPrefix() {
        return "image-item-";
    }

    @Override
    void loadMedia() {
        Container container = DidlUtil.getContainer(0);
        // Lists only the direct sub-containers, one row per folder.
        loadContainer(container);
        // Before setupList no adapter or observer exists, so an empty result shows the empty page
        // here.
        if (imageAdapter != null) {
            imageAdapter.notifyDataSetChanged();
        } else if (mediaItems.isEmpty()) {
            setEmptyState(true, false);
        }
    }

    public class ImageAdapter extends BaseRecyclerViewAdapter<MediaListItem, BaseRecyclerViewAdapter.BaseViewHolder> {
        public ImageAdapter(List<MediaListItem> data, @LayoutRes int layoutResId) {
            super(data, layoutResId);
        }
        @Override
        public void convert(final MediaListItem item, final BaseViewHolder holder, final int position) {
            final ImageView imageView = (ImageView) holder.getView(R.id.local_image_item_image);
            // The first child's file path is wrapped as a file URI for the image loader. The
            // placeholder shows until the thumbnail loads.
            String uri = ImageDownloader.Scheme.FILE.wrap(item.getFirstChildPath());
            ImageLoader2.loadThumbnail(imageView, uri, R.drawable.ic_dp_placeholder);

            TextView titleTv = (TextView) holder.getView(R.id.local_image_item_name_tv);
            titleTv.setText(item.toString());

            TextView countTv = (TextView) holder.getView(R.id.local_image_item_num_tv);
            // A fixed locale keeps the number format independent of the device locale.
            countTv.setText(String.format(Locale.CHINA, "%d张照片", item.getChildCount()));
        }
    }
}
