/*
 * Pages through a copy of an image list in a view pager, one zoomable image view per page, loading
 * each image at the large size with loading and failure drawables. Views removed in destroyItem go
 * into a pool, and instantiateItem reuses them before creating new ones; release empties that
 * pool. It also counts how many selected images come before a given image.
 */
package com.talletia.imagepicker.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talletia.ifun.R;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.utils.CommonUtils;
import com.talletia.imagepicker.ImageLoader2;
import com.talletia.imagepicker.ImageSizes;
import com.talletia.imagepicker.TouchImageView;
import com.talletia.imagepicker.modal.ImageModal;

import java.util.ArrayList;
import java.util.List;

public class PreviewAdapter extends PagerAdapter {

    private List<ImageModal> images;
    private List<ImageView> recycledViews;
    private ViewGroup.LayoutParams layoutParams;
    private View.OnClickListener clickListener;

    /**
     * Computed once, when the class is first loaded, from the application context.
     */
    private static final int SCREEN_WIDTH = CommonUtils.getScreenWidth(App.getApplication());


    public PreviewAdapter(List<ImageModal> images) {
        if(images != null) {
            // The copy keeps the page count fixed even if the caller later changes its own list. A
            // null list leaves images null and the count at zero.
            this.images = new ArrayList<>();
            this.images.addAll(images);
        }

        layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Counts images flagged selected that come before the given one, compared by identity. For
     * example, flags [true, false, true] and the third image give 2. An image not in the list gets
     * the count over the whole list, not -1.
     */
    public int selectedIndexOf(ImageModal image) {
        if(image == null || images == null) {
            return -1;
        }

        int number = 0;
        for(ImageModal img : images) {
            if(image == img) {
                break;
            } else {
                number = img.isSelected ? number + 1 : number;
            }
        }

        return number;
    }

    @Override
    public int getCount() {
        return images == null ? 0 : images.size();
    }

    /**
     * Range-checked lookup: a position outside the list, or a null or empty list, gives null
     * instead of throwing.
     */
    public ImageModal getImage(int position) {
        return position >= 0 && images != null && !images.isEmpty() && position < images.size()
                ? images.get(position)
                : null;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the page key, so an identity check is enough.
        return view == object;
    }

    private ImageView createImageView(Context context) {
        ImageView imageView = new TouchImageView(context);
        imageView.setLayoutParams(layoutParams);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The listener is attached only when a view is created. Views created before
        // setClickListener is called get none, and pooled views keep whatever they had.
        if(clickListener != null) {
            imageView.setOnClickListener(clickListener);
        }

        return imageView;
    }

    @Override
    public Object instantiateItem(final ViewGroup parent, int position) {
        ImageView imageView = null;
        if(recycledViews != null && !recycledViews.isEmpty()) {
            // The first pooled view is taken and removed from the pool, so no two pages share a
            // view.
            imageView = recycledViews.get(0);
            recycledViews.remove(0);
        }

        if(imageView == null) {
            imageView = createImageView(parent.getContext());
        }

        ImageModal modal = images.get(position);
        if(modal != null) {
            ImageLoader2.getInstance().display(imageView, false, modal.url, R.drawable.icon_image_loading, R.drawable.tv_faild_photo,R.drawable.tv_faild_photo,
                    ImageSizes.getLargeSize(), ImageSizes.getLargeSize());
        } else {
            imageView.setImageResource(R.drawable.tv_faild_photo);
        }

        // addView throws IllegalStateException for a view that still has a parent, so a pooled
        // view still attached elsewhere is detached first.
        if(imageView.getParent() != null) {
            ((ViewGroup) imageView.getParent()).removeView(imageView);
        }

        parent.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ImageView imageView = (ImageView) object;
        // The detached view goes into the pool for the next instantiateItem.
        container.removeView(imageView);

        if(recycledViews == null) {
            recycledViews = new ArrayList<>();
        }
        recycledViews.add((ImageView) object);
    }

    /**
     * Drops the pooled views; the adapter keeps working and creates new views as needed.
     */
    public void release() {
        if(recycledViews != null) {
            recycledViews.clear();
            recycledViews = null;
        }
    }
}
