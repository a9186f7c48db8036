/*
 * Lists local video groups from MediaListFragment's mediaItems in a vertical RecyclerView.
 * setupList builds the adapter over that list, a click handler, and an observer that switches the
 * empty view. loadMedia calls loadContainer and then notifies the adapter, or shows the empty
 * state itself when no adapter exists yet. onDestroy unregisters the observer that setupList
 * registered.
 */
package com.talletia.ifun.fragment.local;

import android.support.annotation.LayoutRes;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.talletia.ifun.DiscoveryModual.adapter.BaseRecyclerViewAdapter;
import com.talletia.ifun.R;
import com.talletia.ifun.activity.module_miracast.BaseLocalMediaChildActivity;
import com.talletia.ifun.activity.module_miracast.LocalMediaChildVideoActivity;
import com.talletia.imagepicker.ImageLoader2;
import com.talletia.util.DidlUtil;
import com.talletia.util.MediaListItem;

import java.util.List;
import java.util.Locale;

@Deprecated
public class LocalVideoFragment extends MediaListFragment {

    private VideoAdapter adapter;
    private RecyclerView.AdapterDataObserver dataObserver;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The anonymous observer holds a reference to this fragment, so unregistering it stops the
        // adapter from calling setEmptyState after destruction; the null checks cover a fragment
        // destroyed before setupList ran.
        if (adapter != null && dataObserver != null) {
            adapter.unregisterAdapterDataObserver(dataObserver);
        }
    }

    @Override
    void setupList() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayout.VERTICAL, false));

        adapter = new VideoAdapter(mediaItems, R.layout.local_image_item_image);
        adapter.setOnItemClickListener2(new BaseRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseRecyclerViewAdapter adapter, View view, int position) {
                // Passes the tapped position along with the same constant 1 that loadMedia gives
                // DidlUtil.getContainer.
                BaseLocalMediaChildActivity.start(getContext(), 1, position, LocalMediaChildVideoActivity.class);
            }
        });

        // Toggles the empty view whenever the adapter's data changes
        dataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // Only onChanged is overridden, so just notifyDataSetChanged toggles the empty
                // view; item-range notifications leave it as it was.
                if (adapter.getItemCount() == 0) {
                    setEmptyState(true, false);
                } else {
                    setEmptyState(false, false);
                }
            }
        };
        adapter.registerAdapterDataObserver(dataObserver);
        recyclerView.setAdapter(adapter);
        scrollTopView.setRecylerView(recyclerView);
    }

    @Override
    String getItemPrefix() {
        return "video-item-";
    }

    @Override
    void loadMedia() {
        loadContainer(DidlUtil.getContainer(1));
        // loadMedia can run before setupList, when no adapter exists yet. No observer sees that
        // load, so an empty result shows the empty view here.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else if (mediaItems.isEmpty()) {
            setEmptyState(true, false);
        }
    }

    public class VideoAdapter extends BaseRecyclerViewAdapter<MediaListItem, BaseRecyclerViewAdapter.BaseViewHolder> {

        public VideoAdapter(List<MediaListItem> datas, @LayoutRes int layoutRes) {
            super(datas, layoutRes);
        }

        @Override
        public void convert(MediaListItem data, BaseRecyclerViewAdapter.BaseViewHolder holder, int position) {
            ImageView thumbnail = (ImageView) holder.getView(R.id.local_image_item_image);
            // The first child's path is wrapped into a file-scheme URI for the image loader, with
            // a placeholder drawable until the thumbnail loads.
            ImageLoader2.loadThumbnail(thumbnail, ImageDownloader.Scheme.FILE.wrap(data.getFirstChildPath()), R.drawable.img_def_loading_video_short);

            TextView name = (TextView) holder.getView(R.id.local_image_item_name_tv);
            name.setText(data.toString());

            TextView number = (TextView) holder.getView(R.id.local_image_item_num_tv);
            // The count is formatted with a fixed locale, so the digits are the same whatever the
            // device's locale; for example, 3 children print as 3 followed by the suffix.
            number.setText(String.format(Locale.CHINA, "%d部视频", Integer.valueOf(data.getChildCount())));
        }

    }

}
