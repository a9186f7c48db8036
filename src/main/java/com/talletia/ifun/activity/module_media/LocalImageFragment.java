/*
 * Lists the image folders found as the children of root container 0. Each row shows a thumbnail
 * from the folder's first child path, the folder name and its photo count. Tapping a row opens
 * LocalImageListActivity for that folder's position. An adapter data observer reruns the
 * empty-state logic whenever loadData notifies a full change.
 */
package com.talletia.ifun.activity.module_media;

import android.support.annotation.LayoutRes;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.talletia.ifun.DiscoveryModual.adapter.BaseRecyclerViewAdapter;
import com.talletia.ifun.R;
import com.talletia.imagepicker.ImageLoader2;
import com.talletia.util.DidlUtil;
import com.talletia.util.MediaListItem;

import java.util.List;
import java.util.Locale;

public class LocalImageFragment extends BaseLocalMediaFragment
{

    private LocalImageAdapter imageAdapter;

    /**
     * Kept in a field so onDestroy can unregister the same observer instance.
     */
    private RecyclerView.AdapterDataObserver dataObserver;

    @Override
    public void onDestroy()
    {
        // The base cleanup (EventBus, scroll view) runs first; the observer is detached
        // afterwards.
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

        // Gets the base class's items list, so the entries that setContainer rebuilds appear here
        // after notifyDataSetChanged.
        imageAdapter = new LocalImageAdapter(items, R.layout.local_image_item_image);
        imageAdapter.setOnItemClickListener2(new BaseRecyclerViewAdapter.OnItemClickListener()
        {
            @Override
            public void onItemClick(BaseRecyclerViewAdapter adapter, View view, int position)
            {
                // Type 0 is the image type, and position indexes the children of root container 0
                // in the order setContainers added them.
                BaseLocalMediaListActivity.launch(getContext(), 0, position, LocalImageListActivity.class);
            }
        });
        // Runs on notifyDataSetChanged. For example, zero rows with a null root shows the empty
        // view with retry, while zero rows under an existing root shows it without retry, and any
        // rows hide it.
        dataObserver = new RecyclerView.AdapterDataObserver()
        {
            @Override
            public void onChanged()
            {
                boolean emptyList = imageAdapter.getItemCount() == 0;
                boolean rootEmpty = DidlUtil.getContainer(0) == null;
                updateEmptyState(emptyList, rootEmpty);
            }
        };
        imageAdapter.registerAdapterDataObserver(dataObserver);
        recyclerView.setAdapter(imageAdapter);
    }

    @Override
    String getItemPrefix()
    {
        return "image-item-";
    }

    @Override
    void loadData()
    {
        // Rebuilds items from root container 0 before notifying, so the observer checks the new
        // count; the null check lets this run before setupRecyclerView.
        setContainer(DidlUtil.getContainer(0));
        if (imageAdapter != null)
            imageAdapter.notifyDataSetChanged();
    }

    public class LocalImageAdapter extends
            BaseRecyclerViewAdapter<MediaListItem, BaseRecyclerViewAdapter.BaseViewHolder>
    {

        public LocalImageAdapter(List<MediaListItem> mData, @LayoutRes int mLayoutRsId)
        {
            super(mData, mLayoutRsId);
        }

        /**
         * The thumbnail loads from the first child path wrapped in the file scheme, with
         * ic_dp_placeholder as the placeholder. The count label is formatted with Locale.CHINA.
         */
        @Override
        public void convert(MediaListItem item, BaseViewHolder holder, int position)
        {
            ImageLoader2.loadThumbnail((ImageView) holder.getView(R.id.local_image_item_image),
                    ImageDownloader.Scheme.FILE.wrap(item.getFirstChildPath()), R.drawable.ic_dp_placeholder);
            ((TextView) holder.getView(R.id.local_image_item_name_tv)).setText(item.toString());
            ((TextView) holder.getView(R.id.local_image_item_num_tv))
                    .setText(String.format(Locale.CHINA, "%d张照片", item.getChildCount()));
        }
    }
}
