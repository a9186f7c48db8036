/*
 * Shows a strip of image thumbnails, each wrapped in a SelectableImage whose selected flag marks
 * the current item, and reports taps by position to a listener. setCurrentPosition moves that mark
 * from the old position to the new one. addItem and removeItem change the list, finding items by
 * equals against a fresh wrapper; when an earlier item is removed, currentPosition shifts so it
 * still points at the same item. A cover is shown over thumbnails whose image is not flagged
 * selected.
 */
package com.talletia.imagepicker.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talletia.ifun.R;
import com.talletia.imagepicker.ImageLoader2;
import com.talletia.imagepicker.modal.ImageModal;
import com.talletia.imagepicker.modal.SelectableImage;

import java.util.ArrayList;
import java.util.List;

public class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.ThumbnailHolder> {

    private List<SelectableImage> items;
    private OnItemSelectedListener listener;
    /**
     * -1 means there is no current item; getItemAt returns null for it.
     */
    private int currentPosition = -1;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(listener != null) {
                // The tag is the position stored in onBindViewHolder.
                listener.onItemSelected((int)v.getTag());
            }
        }
    };

    public interface OnItemSelectedListener {
        void onItemSelected(int position);
    }

    /**
     * The constructor is private, so instances come from create, which wraps each image.
     */
    private ThumbnailAdapter(List<SelectableImage> items) {
        this.items = items;
    }

    public static ThumbnailAdapter create(List<ImageModal> images) {
        ThumbnailAdapter adapter;

        // A null image list gives an empty, mutable list, so addItem can still append.
        if(images == null) {
            adapter = new ThumbnailAdapter(new ArrayList<SelectableImage>());
        } else {
            List<SelectableImage> flow = new ArrayList<>();
            for(ImageModal img : images) {
                flow.add(new SelectableImage(img));
            }

            adapter = new ThumbnailAdapter(flow);
        }

        return adapter;
    }

    public void addItem(ImageModal image) {
        if(image != null) {
            SelectableImage selectable = new SelectableImage(image);
            // A duplicate is not added, but the list is still rebound.
            if(!items.contains(selectable)) {
                items.add(selectable);
            }

            notifyDataSetChanged();
        }
    }

    public void removeItem(ImageModal image) {
        if(image != null) {
            SelectableImage selectable = new SelectableImage(image);
            int index = items.indexOf(selectable);
            if(index >= 0) {
                items.remove(index);
                // If the current item is at 3 and the item at 1 is removed, the current item moves
                // to 2, so currentPosition follows it. Removing the current item itself leaves
                // currentPosition unchanged.
                if(index < currentPosition) {
                    currentPosition--;
                }
            }

            notifyDataSetChanged();
        }
    }

    private SelectableImage getItemAt(int position) {
        return items != null && !items.isEmpty() && position >= 0 && position < items.size()
                ? items.get(position)
                : null;
    }

    /**
     * Clears the flag on the old item and sets it on the new one. getItemAt tolerates out-of-range
     * positions such as -1, and an unchanged position does nothing.
     */
    public void setCurrentPosition(int currentPosition) {
        if(currentPosition != this.currentPosition && items != null) {
            SelectableImage current = getItemAt(this.currentPosition);
            if(current != null) {
                current.selected = false;
            }

            current = getItemAt(currentPosition);
            if(current != null) {
                current.selected = true;
            }

            notifyDataSetChanged();
            this.currentPosition = currentPosition;
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public ThumbnailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view  = LayoutInflater.from(parent.getContext()).inflate(R.layout.preview_recylerview_item, parent, false);
        return new ThumbnailHolder(view);
    }

    @Override
    public void onBindViewHolder(ThumbnailHolder holder, int position) {
        // The selected mark shows the current item; the cover is handled separately below.
        final SelectableImage item = getItemAt(position);
        if(item != null) {
            if(item.selected) {
                holder.selectedMark.setVisibility(View.VISIBLE);
            } else {
                holder.selectedMark.setVisibility(View.INVISIBLE);
            }

            if(item.image != null) {
                ImageLoader2.loadThumbnail(holder.image, item.image.url, R.drawable.ic_image_empty);
                // The cover goes over thumbnails whose image is not flagged isSelected, and is
                // hidden for those that are.
                if(item.image.isSelected) {
                    holder.cover.setVisibility(View.INVISIBLE);
                } else {
                    holder.cover.setVisibility(View.VISIBLE);
                }
            }

            // The position is stored for clickListener to report.
            holder.itemView.setTag(position);
            holder.itemView.setOnClickListener(clickListener);
        }
    }

    class ThumbnailHolder extends RecyclerView.ViewHolder {

        public View cover;
        public View selectedMark;
        public ImageView image;

        public ThumbnailHolder(View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.preview_recycler_item_cover);
            selectedMark = itemView.findViewById(R.id.preview_recycler_item_selected);
            image = (ImageView) itemView.findViewById(R.id.preview_recycler_item_image);
        }
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }
}
