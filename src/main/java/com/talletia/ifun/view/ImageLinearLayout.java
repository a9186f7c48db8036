/*
 * Shows a list of image URLs in a child layout chosen by the list size, loading one URL into each
 * ImageView found in that layout. addData(List) picks a layout resource from the count: 1 to 8
 * select item_layout_1 to item_layout_8, and any other size selects item_layout_9. addData(List,
 * int) inflates that layout, or reuses an inflated copy held weakly per layout id. addData(List,
 * View) makes the view the only child, collects its ImageViews depth-first and calls showImages.
 * Switching to a different child view, or passing empty data, clears the views and evicts and
 * recycles the previous URLs' bitmaps from the loader's shared memory cache.
 */
package com.talletia.ifun.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talletia.ifun.R;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.imagepicker.ImageLoader2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * a ViewGroup displaying appointed number of ImageView.
 */
public class ImageLinearLayout extends LinearLayout {
    /**
     * Receives the clicked ImageView and its index, which is also the index of its URL in the list
     * passed to addData.
     */
    public static interface ItemClickListener {
        void onItemClick(ImageView view, int position);
    }

    /**
     * Static and only ever incremented, so it counts instances built in the process; it is used
     * only in the debug log.
     */
    private static int count = 0;
    /**
     * URLs currently shown; index i is loaded into imageViews.get(i).
     */
    private List<String> mUrls;
    /**
     * ImageViews of the current child layout in depth-first child order; that order decides which
     * URL each view gets.
     */
    private List<ImageView> imageViews = new ArrayList<>();
    /**
     * The attached child view; when addData gets this same view again, re-adding and re-scanning
     * are skipped and only the images are reloaded.
     */
    private View mCurChildView = null;

    /**
     * String resources compared with each ImageView's content description to choose between
     * ImageLoader2.load and loadAvatar.
     */
    private String image_descripe_1;
    private String image_descripe_2;
    private String image_descripe_3;
    private String image_descripe_4;

    public ItemClickListener itemClickListener;

    public ImageLinearLayout(Context context) {
        super(context);
        Logger2.debug("ImageLinearLayout", "count=" + (++count));
    }

    public ImageLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        Logger2.debug("ImageLinearLayout", "count=" + (++count));
    }

    public ImageLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Logger2.debug("ImageLinearLayout", "count=" + (++count));
    }

    public void setOnItemClickListener(ItemClickListener l) {
        itemClickListener = l;
    }

    /**
     * Removes each current URL's bitmap from the shared memory cache and recycles it, so any other
     * view still drawing that bitmap loses it. It runs from clearBeforeAdd, before mUrls is
     * replaced.
     */
    private void recycleImage() {
        if (mUrls != null && !mUrls.isEmpty()) {
            for (String url : mUrls) {
                Bitmap bitmap = ImageLoader.getInstance().getMemoryCache().remove(url);
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }
    }

    /**
     * Appends the ImageViews under child to imageViews, searching nested ViewGroups depth-first
     * and ignoring other views. It is called with this layout itself, so the child layout just
     * added is what gets searched.
     */
    private void getImageViewsInView(View child) {
        if (child instanceof ViewGroup) {
            int childCount = ((ViewGroup) child).getChildCount();
            for (int i = 0; i < childCount; i++) {
                View childView = ((ViewGroup) child).getChildAt(i);
                if (childView instanceof ImageView) {
                    imageViews.add(((ImageView) childView));
                } else if (childView instanceof ViewGroup) {
                    getImageViewsInView(childView);
                }
            }
        } else if (child instanceof ImageView) {
            imageViews.add(((ImageView) child));
        }
    }

    /**
     * If any of the four strings is still null, all four are reloaded from resources; otherwise
     * nothing is done.
     */
    private void initImageDescripe() {
        if (image_descripe_1 == null || image_descripe_2 == null || image_descripe_3 == null || image_descripe_4 == null) {
            image_descripe_1 = getResources().getString(R.string.item_layout_image_width_1);
            image_descripe_2 = getResources().getString(R.string.item_layout_image_width_2);
            image_descripe_3 = getResources().getString(R.string.item_layout_image_width_3);
            image_descripe_4 = getResources().getString(R.string.item_layout_image_width_4);
        }
    }

    /**
     * One handler shared by all image views; it reads the Integer tag set in showImages, so it
     * expects only views tagged there.
     */
    private OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            if (itemClickListener != null) {
                itemClickListener.onItemClick((ImageView) v, position);
            }
        }
    };

    /**
     * Returns without change when there are no views or no URLs.
     */
    private void showImages() {
        if (imageViews == null || imageViews.size() == 0 || mUrls == null || mUrls.isEmpty()) {
            return;
        }

        initImageDescripe();

        int dataSize = mUrls.size();

        String description = null;
        // Views beyond the URL count keep center-crop but get no image, tag or listener. For
        // example, with 9 views and 4 URLs only views 0 to 3 are loaded.
        for (int i = 0; i < imageViews.size(); i++) {
            ImageView view = imageViews.get(i);
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);

            if (dataSize > i) {
                try {
                    // The cast throws if the description is a CharSequence other than String;
                    // description then becomes null, and a null description leads to loadAvatar.
                    description = (String) view.getContentDescription();
                } catch (Exception e) {
                    e.printStackTrace();
                    description = null;
                }

                Logger2.debug("ImageLinearLayout", "imageView.description=" + description);

                // Descriptions equal to image_descripe_3 or image_descripe_4 use
                // ImageLoader2.load; every other value, including image_descripe_1,
                // image_descripe_2 and null, uses loadAvatar.
                if (!(image_descripe_1.equals(description)) && !(image_descripe_2.equals(description))) {
                    if ((image_descripe_3.equals(description)) || (image_descripe_4.equals(description))) {
                        ImageLoader2.load(view, mUrls.get(i), R.drawable.ic_image_empty);
                    } else {
                        ImageLoader2.loadAvatar(view, mUrls.get(i), R.drawable.ic_image_empty);
                    }
                } else {
                    ImageLoader2.loadAvatar(view, mUrls.get(i), R.drawable.ic_image_empty);
                }

                // onClickListener reads this index tag back to report the position.
                view.setTag(i);
                view.setOnClickListener(onClickListener);
            }
        }
    }

    /**
     * The views are removed before the old URLs' cached bitmaps are recycled. mCurChildView is
     * reset so that the next addData adds its view again.
     */
    private void clearBeforeAdd() {
        imageViews.clear();
        removeAllViews();
        recycleImage();
        mCurChildView = null;
    }

    /**
     * A null view, or a null or empty list, only clears the layout; mUrls keeps the previous list.
     */
    public void addData(List<String> urls, View childView) {
        // clear existing view and Image
        if (childView == null || urls == null || urls.isEmpty()) {
            clearBeforeAdd();
            return;
        }

        // get total ImageView of the layout
        if (mCurChildView == null || mCurChildView != childView) {
            clearBeforeAdd();
            // Makes the child fill this layout, replacing params lost when it was inflated with no
            // parent.
            childView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // A view can have only one parent, so a cached layout still attached elsewhere is
            // detached before it is added here.
            if (childView.getParent() != null) {
                ((ViewGroup) childView.getParent()).removeView(childView);
            }
            addView(childView);
            getImageViewsInView(this);
            mCurChildView = childView;
        }
        // The old URLs are recycled above, so the new ones are kept only now.
        mUrls = urls;
        // show images
        showImages();
    }

    /**
     * Layout ids of zero or below are ignored and nothing changes. The inflated view is kept per
     * id through a weak reference, so it is reused while still reachable and inflated again after
     * it has been collected.
     */
    public void addData(List<String> urls, int layoutId) {
        if (layoutId > 0) {
            View itemImageLayout;
            if (mViewOfLayoutId == null) {
                // Inflated with no parent, so the root's XML layout params are dropped;
                // addData(List, View) sets MATCH_PARENT params itself.
                itemImageLayout = LayoutInflater.from(getContext()).inflate(layoutId, null);
                mViewOfLayoutId = new SparseArray<>();
                mViewOfLayoutId.put(layoutId, new WeakReference<>(itemImageLayout));
            } else {
                WeakReference<View> weakReference = mViewOfLayoutId.get(layoutId);
                itemImageLayout = weakReference == null ? null : weakReference.get();
                if (itemImageLayout == null) {
                    itemImageLayout = LayoutInflater.from(getContext()).inflate(layoutId, null);
                    mViewOfLayoutId.put(layoutId, new WeakReference<>(itemImageLayout));
                }
            }
            addData(urls, itemImageLayout);
        }
    }

    /**
     * Created lazily by the first addData call with a layout id; keys are layout resource ids.
     */
    private SparseArray<WeakReference<View>> mViewOfLayoutId;

    /**
     * For example, 3 URLs select item_layout_3, and its ImageViews take the URLs in order; 12 URLs
     * keep item_layout_9. A null or empty list goes straight to the view overload with null, which
     * clears the layout.
     */
    public void addData(List<String> urls) {
        int layoutId = R.layout.item_layout_9;
        if (urls != null && !urls.isEmpty()) {
            switch (urls.size()) {
                case 1:
                    layoutId = R.layout.item_layout_1;
                    break;
                case 2:
                    layoutId = R.layout.item_layout_2;
                    break;
                case 3:
                    layoutId = R.layout.item_layout_3;
                    break;
                case 4:
                    layoutId = R.layout.item_layout_4;
                    break;
                case 5:
                    layoutId = R.layout.item_layout_5;
                    break;
                case 6:
                    layoutId = R.layout.item_layout_6;
                    break;
                case 7:
                    layoutId = R.layout.item_layout_7;
                    break;
                case 8:
                    layoutId = R.layout.item_layout_8;
                    break;
            }
            addData(urls, layoutId);
        } else {
            addData(urls, (View) null);
        }
    }
}
