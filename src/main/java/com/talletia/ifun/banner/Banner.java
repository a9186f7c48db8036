/*
 * Hosts a ViewPager of pages built from the images list, plus a TextView counter in a bottom
 * corner. The setters chain and only store state. start() installs a fresh adapter and refreshes
 * the counter; if auto play is already on, it also schedules turnTask, which advances one page
 * every delayTime and reposts itself. Page changes from swipes and from turnTask both update the
 * counter through the page-change listener, and clicks reach the OnBannerListener with the page's
 * index.
 */
package com.talletia.ifun.banner;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talletia.ifun.banner.listener.OnBannerListener;
import com.talletia.ifun.banner.loader.ImageLoaderInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Picture carousel: a ViewPager of the images, turning every delayTime ms while auto play is on,
 * with a "n/total" indicator (style 1) placed by indicatorGravity (6 = bottom right).
 */
public class Banner extends FrameLayout {
    private final ViewPager pager;
    private final TextView indicator;
    private final List<Object> images = new ArrayList<>();
    private ImageLoaderInterface imageLoader;
    private OnBannerListener listener;
    /**
     * Milliseconds between automatic turns; it is read at each repost, so a new value applies from
     * the next turn on.
     */
    private int delayTime = 2000;
    private int bannerStyle;
    /**
     * Starts false, so start() turns pages automatically only after startAutoPlay has been called.
     */
    private boolean autoPlay;

    private final Runnable turnTask = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling itself once auto play is off or there is at most one image. The
            // modulo wraps the last page round to the first, e.g. with 3 images, item 2 goes to 0.
            if (autoPlay && images.size() > 1) {
                pager.setCurrentItem((pager.getCurrentItem() + 1) % images.size());
                postDelayed(this, delayTime);
            }
        }
    };

    public Banner(Context context) {
        this(context, null);
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 150dp converted to pixels, e.g. 300px at density 2.
        setMinimumHeight((int) (150 * getResources().getDisplayMetrics().density));
        pager = new ViewPager(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicator = new TextView(context);
        addView(indicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateIndicator();
            }
        });
    }

    public Banner setBannerStyle(int bannerStyle) {
        this.bannerStyle = bannerStyle;
        return this;
    }

    public Banner setIndicatorGravity(int type) {
        // Type 5 centres the counter, 6 puts it at the right and any other value at the left; the
        // counter always stays at the bottom.
        int gravity = type == 5 ? Gravity.CENTER_HORIZONTAL : type == 6 ? Gravity.RIGHT : Gravity.LEFT;
        ((LayoutParams) indicator.getLayoutParams()).gravity = Gravity.BOTTOM | gravity;
        return this;
    }

    public Banner setDelayTime(int delayTime) {
        this.delayTime = delayTime;
        return this;
    }

    public Banner setOnBannerListener(OnBannerListener listener) {
        this.listener = listener;
        return this;
    }

    public Banner setImageLoader(ImageLoaderInterface imageLoader) {
        this.imageLoader = imageLoader;
        return this;
    }

    public Banner setImages(List<?> imageUrls) {
        // The caller's list may be this banner's source later on, so it is copied.
        List<Object> copy = new ArrayList<Object>(imageUrls);
        images.clear();
        images.addAll(copy);
        return this;
    }

    public Banner start() {
        // A new adapter each time makes the pager rebuild its pages from the current images list.
        pager.setAdapter(new BannerAdapter());
        updateIndicator();
        if (autoPlay) startAutoPlay();
        return this;
    }

    public void startAutoPlay() {
        autoPlay = true;
        // Removing any pending turn first keeps at most one queued, so repeated calls do not make
        // the pages turn faster.
        removeCallbacks(turnTask);
        postDelayed(turnTask, delayTime);
    }

    public void stopAutoPlay() {
        autoPlay = false;
        removeCallbacks(turnTask);
    }

    private void updateIndicator() {
        // Shown only for style 1 with more than one image; the text is 1-based, e.g. item 0 of 3
        // reads "1/3".
        indicator.setVisibility(bannerStyle == 1 && images.size() > 1 ? VISIBLE : GONE);
        indicator.setText((pager.getCurrentItem() + 1) + "/" + images.size());
    }

    private class BannerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Uses the loader's own view when it supplies one, otherwise a centre-cropped
            // ImageView; the loader still draws into whichever view results.
            View view = imageLoader == null ? null : imageLoader.createImageView(getContext());
            if (view == null) {
                ImageView imageView = new ImageView(getContext());
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                view = imageView;
            }
            if (imageLoader != null) imageLoader.displayImage(getContext(), images.get(position), view);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is the page's index in images, captured when the page was built.
                    if (listener != null) listener.onBannerClick(position);
                }
            });
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
