/*
 * Shows local audio folders as a vertical list backed by DidlUtil container 2, and opens
 * LocalAudioListActivity at the tapped position. setupRecyclerView builds the adapter and
 * registers a data observer. loadData then swaps in the container and calls notifyDataSetChanged,
 * which fires that observer. The observer refreshes the empty state from both the adapter count
 * and whether the container exists. onDestroy unregisters the observer that setupRecyclerView
 * registered.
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
import com.talletia.ifun.R;
import com.talletia.ifun.DiscoveryModual.adapter.BaseRecyclerViewAdapter;
import com.talletia.imagepicker.ImageLoader2;
import com.talletia.util.AudioCoverLoader;
import com.talletia.util.DidlUtil;
import com.talletia.util.MediaListItem;

import java.util.List;
import java.util.Locale;

/**
 * 音频列表
 */
public class AudioListFragment extends  BaseLocalMediaFragment {
    private AudioAdapter adapter;
    /**
     * Kept in a field so onDestroy can unregister the same instance that was registered.
     */
    private RecyclerView.AdapterDataObserver dataObserver;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both fields are set only in setupRecyclerView, so this check covers a fragment destroyed
        // before that ran.
        if (adapter != null && dataObserver != null) {
            adapter.unregisterAdapterDataObserver(dataObserver);
        }
    }
    @Override
    void setupRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new AudioAdapter(items, R.layout.local_image_item_image);
        adapter.setOnItemClickListener2(new BaseRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseRecyclerViewAdapter adapter, View view, int position) {
                BaseLocalMediaListActivity.launch(getContext(), 2,
                        position, LocalAudioListActivity.class);
            }
        });
        // Only onChanged is overridden, so the empty state is recomputed after
        // notifyDataSetChanged but not after range notifications such as notifyItemInserted.
        dataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                boolean isEmpty1 = adapter.getItemCount() == 0;
                // The container is looked up again on each change, so this flag follows the
                // current container rather than the one passed to setContainer.
                boolean isEmpty2 = DidlUtil.getContainer(2) == null;
                updateEmptyState(isEmpty1, isEmpty2);
            }
        };
        adapter.registerAdapterDataObserver(dataObserver);
        recyclerView.setAdapter(adapter);
    }

    @Override
    String getItemPrefix() {
        return "audio-item-";
    }

    @Override
    void loadData() {
        setContainer(DidlUtil.getContainer(2));
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public class AudioAdapter extends BaseRecyclerViewAdapter<MediaListItem, BaseRecyclerViewAdapter.BaseViewHolder> {
        private AudioCoverLoader imageHelper;

        public AudioAdapter(List<MediaListItem> data, @LayoutRes int layoutId) {
            super(data, layoutId);
            imageHelper = new AudioCoverLoader();
        }

        @Override
        public void convert(MediaListItem object, BaseViewHolder holder, int position) {
            //-----文件夹封面-----
            ImageView imageView = (ImageView) holder.getView(R.id.local_image_item_image);
            String path = object.getFirstChildPath();
            // A non-empty first child path is drawn through AudioCoverLoader; otherwise
            // ImageLoader2 gets the file-scheme-wrapped path, with the short music placeholder as
            // its default image.
            if (!TextUtils.isEmpty(object.getFirstChildPath())) {
                imageHelper.showThumb(path, true, imageView);
            } else {
                ImageLoader2.loadThumbnail(imageView,
                        ImageDownloader.Scheme.FILE.wrap(path), R.drawable.img_def_loading_music_short);
            }
            //-----文件夹名-----
            TextView textView = (TextView) holder.getView(R.id.local_image_item_name_tv);
            textView.setText(object.toString());
            //-----文件夹数目-----
            TextView textView2 = (TextView) holder.getView(R.id.local_image_item_num_tv);
            // Locale.CHINA fixes the number formatting; e.g. a child count of 12 renders as 12首音乐.
            textView2.setText(String.format(Locale.CHINA, "%d首音乐", object.getChildCount()));
        }
    }

}
