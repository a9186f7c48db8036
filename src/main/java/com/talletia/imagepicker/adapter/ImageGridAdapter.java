/*
 * Shows a picker's images in a recycler grid, with a check mark on each image and a cover over
 * unchecked images once the selection is full. Tapping the check adds or removes the image through
 * the picker. The picker updates the image's flag and calls onConfirm here, which recomputes
 * whether the selection is full; then the whole grid is rebound. Tapping the image itself reports
 * its position to the item click listener.
 */
package com.talletia.imagepicker.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talletia.ifun.R;
import com.talletia.ifun.application.App;
import com.talletia.ifun.im.ToastDialogs;
import com.talletia.imagepicker.ImagePicker;
import com.talletia.imagepicker.ImageLoader2;
import com.talletia.imagepicker.modal.ImageModal;

import java.util.List;
import java.util.Locale;

public class ImageGridAdapter extends RecyclerView.Adapter<ImageGridAdapter.GridViewHolder> implements ImagePicker.ConfirmListener {

    private List<ImageModal> images;
    /**
     * True once the picker's selection has reached its maximum; it decides which covers
     * onBindViewHolder shows.
     */
    private boolean selectionFull;
    private OnItemClickListener itemClickListener;
    private ImagePicker picker;

    private View.OnClickListener checkClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if(picker != null) {
                switch (v.getId()) {
                    case R.id.choose_image_item_checkImage:
                        // The tag holds the ImageModal bound in onBindViewHolder.
                        ImageModal image = (ImageModal) v.getTag();
                        if(image != null) {
                            // Checked images are removed with the picker's isSelected, and
                            // unchecked ones are appended with deselectImage. deselectImage
                            // returns false at the cap or for a duplicate.
                            if(image.isSelected) {
                                picker.isSelected(image);
                            } else {
                                boolean selected = picker.deselectImage(image);
                                if(!selected) {
                                    // The message is formatted with the picker's current maximum.
                                    ToastDialogs.showWhiteToast(App.getApplication(),String.format(Locale.CHINA, "最多可选%d张图", picker.getMaxCount()));
                                }
                            }

                            // Every item is rebound, because selectionFull may have changed for
                            // all of them, not only the tapped one.
                            notifyDataSetChanged();
                        }

                        break;
                }
            }
        }
    };

    private View.OnClickListener coverClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
        }
    };

    private View.OnClickListener imageClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if(itemClickListener != null) {
                // The tag is the position stored in onBindViewHolder; the cast unboxes it as an
                // Integer.
                itemClickListener.onItemClick(v, (int) v.getTag());
            }
        }
    };


    public ImageGridAdapter(List<ImageModal> images, ImagePicker picker) {
        this.images = images;
        this.picker = picker;

        if(this.picker != null) {
            // Registering as a confirm listener keeps selectionFull current after each change. The
            // initial value is computed here because no change has been reported yet.
            this.picker.setConfirmListener(this);
            if(this.picker.getSelectedCount() >= this.picker.getMaxCount()) {
                selectionFull = true;
            }


        }
    }

    @Override
    public int getItemCount() {
        return images == null ? 0 : images.size();
    }

    @Override
    public GridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.choose_image_item, parent, false);
        return new GridViewHolder(root);
    }

    @Override
    public void onBindViewHolder(GridViewHolder holder, int position) {
        ImageModal data = images.get(position);
        ImageLoader2.loadThumbnail(holder.image, data.url, R.drawable.ic_dp_placeholder);
        // The position is stored for imageClickListener to report.
        holder.image.setTag(position);
        holder.image.setOnClickListener(imageClickListener);

        if(data.isSelected) {
            holder.check.setImageResource(R.drawable.check_true);
        } else {
            holder.check.setImageResource(R.drawable.check_false);
        }

        View coverView = holder.cover;
        // With a maximum of 9 and nine images checked, those nine stay uncovered and every other
        // image gets a visible cover.
        if(selectionFull) {
            if(data.isSelected) {
                coverView.setVisibility(View.GONE);
            } else {
                coverView.setVisibility(View.VISIBLE);
            }
        } else {
            coverView.setVisibility(View.GONE);
        }

        coverView.setOnClickListener(coverClickListener);

        ImageView checkImage = holder.check;
        // The bound image is stored for checkClickListener, which reads it back from the tag.
        checkImage.setTag(data);
        checkImage.setOnClickListener(checkClickListener);
    }

    @Override
    public void onConfirm(List<ImageModal> images) {

        if(images == null || images.isEmpty()) {
            selectionFull = false;
        } else if(images.size() >= picker.getMaxCount()) {
            selectionFull = true;
        } else {
            selectionFull = false;
        }
    }

    class GridViewHolder extends RecyclerView.ViewHolder {

        public ImageView image;
        public ImageView check;
        public View cover;

        public GridViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.choose_image_item_image);
            check = (ImageView) itemView.findViewById(R.id.choose_image_item_checkImage);
            cover = itemView.findViewById(R.id.choose_image_item_cover);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }
}
