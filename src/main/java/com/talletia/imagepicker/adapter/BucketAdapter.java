/*
 * Adapts a list of image albums to a list view, showing each album's name, its image count in
 * parentheses and its first image as a cover thumbnail. Rows are reused through a view holder kept
 * in each view's tag. An album with no images shows the placeholder drawable instead of loading an
 * image.
 */
package com.talletia.imagepicker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talletia.ifun.R;
import com.talletia.imagepicker.ImageLoader2;
import com.talletia.imagepicker.modal.ImageBucket;
import com.talletia.imagepicker.modal.ImageModal;

import java.util.List;

public class BucketAdapter extends BaseAdapter {

    private List<ImageBucket> buckets;

    private LayoutInflater inflater;
    private Context context;

    public BucketAdapter(List<ImageBucket> buckets, Context context) {
        this.buckets = buckets;
        this.context = context;
        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        // A null album list counts as empty, but getBucket indexes the list directly, so positions
        // must stay below getCount.
        return buckets == null ? 0 : buckets.size();
    }

    @Override
    public Object getItem(int position) {
        return getBucket(position);
    }

    public ImageBucket getBucket(int position) {
        return buckets.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the slot, not the album, when the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // New rows inflate the layout and cache their child lookups in the tag. Recycled rows
        // reuse the cached holder and are fully rebound below.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.bucket_item, null);
            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.bucket_item_name);
            holder.countView = (TextView) convertView.findViewById(R.id.bucket_item_count);
            holder.imageView = (ImageView) convertView.findViewById(R.id.bucket_item_image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ImageBucket bucket = getBucket(position);
        int count = bucket.getImageCount();
        holder.nameView.setText(bucket.name);
        // For example, an album of 12 images shows "(12)".
        holder.countView.setText(String.format("(%s)", count));

        if(count > 0) {
            ImageModal first = bucket.getImages().get(0);
            ImageLoader2.loadThumbnail(holder.imageView, first.url, R.drawable.ic_dp_placeholder); // 设置封面
        } else {
            // Setting the placeholder explicitly replaces a cover left over from the row's
            // previous album when the view is recycled.
            holder.imageView.setImageResource(R.drawable.ic_dp_placeholder);
        }

        return convertView;
    }

    class ViewHolder {
        public TextView nameView;
        public TextView countView;
        public ImageView imageView;
    }
}
