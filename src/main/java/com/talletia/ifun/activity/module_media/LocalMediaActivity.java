/*
 * Hosts three local media fragments (images, videos, audio) in a view pager with a tab strip,
 * opening on the tab given by the "mediaType" intent extra. Switching tabs clears one of two
 * bitmap caches and stopping the activity clears both. Tab padding is computed from the screen
 * width and the measured tab titles. A storage permission result for request code 1 either makes
 * MediaServerManager load media or shows a reusable PermissionDenyDialog.
 */
package com.talletia.ifun.activity.module_media;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talletia.ifun.R;
import com.talletia.ifun.activity.BaseViewActivity;
import com.talletia.ifun.adapter.TabFragmentAdapter;
import com.talletia.ifun.base.mvp.presenter.Presenter;
import com.talletia.ifun.base.utils.CommonUtils;
import com.talletia.ifun.contract.VideoContract;
import com.talletia.ifun.listener.EmptyPageChangeListener;
import com.talletia.ifun.view.CommonTitleView;
import com.talletia.ifun.view.NoScrollViewPager;
import com.talletia.ifun.view.PagerSlidingTabStrip;
import com.talletia.ifun.view.PermissionDenyDialog;
import com.talletia.server.MediaServerManager;
import com.talletia.util.BitmapCache;

import java.util.ArrayList;
import java.util.List;

public class LocalMediaActivity extends BaseViewActivity implements VideoContract.View2
{
    protected MediaListPresenter createPresenter4()
    {
        return new MediaListPresenter();
    }
    
    @Override
    protected Presenter createPresenter()
    {
        return createPresenter4();
    }
    
    private PagerSlidingTabStrip tabStrip;
    
    private NoScrollViewPager viewPager;
    
    private TabFragmentAdapter<BaseLocalMediaFragment> pagerAdapter;
    
    private CommonTitleView titleView;
    
    private int mediaType;
    
    /**
     * One title per page, in the same order as pages; adjustTabPadding measures all three joined
     * together.
     */
    private final String[] tabTitles = new String[] {"\u6295\u7167\u7247", "\u6295\u89c6\u9891", "\u6295\u97f3\u4e50"};
    
    private List<BaseLocalMediaFragment> pages = new ArrayList<>();
    
    /**
     * Writes nothing into outBundle and skips the superclass's saving.
     */
    @Override
    public void onSaveInstanceState(Bundle outBundle)
    {
        
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
        // Both caches are emptied whenever the activity is no longer visible.
        BitmapCache.getInstance().clearCache();
        ImageLoader.getInstance().clearMemoryCache();
    }
    
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_local_media);
        // Pages and mediaType must exist before initViews builds the adapter and selects the start
        // tab.
        initPages();
        initViews();
        setListeners();
    }
    
    private void initPages()
    {
        pages.add(new LocalImageFragment());
        pages.add(new LocalVideoFragment());
        pages.add(new AudioListFragment());
        if (getIntent() != null)
        {
            // Defaults to 0, the image tab; the value is used directly as the pager index.
            mediaType = getIntent().getIntExtra("mediaType", 0);
        }
    }
    
    private void setListeners()
    {
        titleView.setOnLeftClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }
    
    private void initViews()
    {
        titleView = (CommonTitleView)findViewById(R.id.act_local_media_title);
        tabStrip = (PagerSlidingTabStrip)findViewById(R.id.act_local_media_tabs);
        viewPager = (NoScrollViewPager)findViewById(R.id.act_local_media_pager);
        viewPager.setCanScroll(true);
        pagerAdapter = new TabFragmentAdapter<BaseLocalMediaFragment>(getSupportFragmentManager(), pages, tabTitles);
        viewPager.setAdapter(pagerAdapter);
        // With three pages this keeps every fragment alive instead of recreating them on tab
        // switches.
        viewPager.setOffscreenPageLimit(3);
        int pageMargin =
            (int)TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        viewPager.setPageMargin(pageMargin);
        tabStrip.setViewPager(viewPager);
        tabStrip.setOnPageChangeListener(new EmptyPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                // Selecting the first page clears BitmapCache; selecting any other page clears the
                // ImageLoader memory cache.
                if (position == 0)
                {
                    BitmapCache.getInstance().clearCache();
                }
                else
                {
                    ImageLoader.getInstance().clearMemoryCache();
                }
            }
        });
        adjustTabPadding(tabStrip);
        viewPager.setCurrentItem(mediaType);
    }
    
    /**
     * Spreads the free width over four gaps; if a gap is under 50dp it keeps 50dp on each outer
     * edge instead. Example: screen 1080px, text 600px at density 3.0 gives 120, under 150, so
     * (1080 − 600 − 300) / 2 = 90, and each side gets 45 padding.
     */
    private void adjustTabPadding(PagerSlidingTabStrip tabStrip)
    {
        // Expects the strip's first child to be the ViewGroup holding the tab views, with the
        // first tab a TextView.
        ViewGroup lv = (ViewGroup)tabStrip.getChildAt(0);
        View view = null;
        int childCount = lv.getChildCount();
        if (childCount > 0)
        {
            view = lv.getChildAt(0);
        }
        if (view != null && view instanceof TextView)
        {
            final TextView first = (TextView)view;
            String text = tabTitles[0] + tabTitles[1] + tabTitles[2];
            float textWidth = first.getPaint().measureText(text);
            int screenWidth = CommonUtils.getScreenWidth(this);
            float margin = (screenWidth - textWidth) / 4;
            if (margin < CommonUtils.dpToPx((Context)this, 50.0F))
            {
                margin = (screenWidth - textWidth - CommonUtils.dpToPx((Context)this, 100.0F)) / 2;
                if (margin < 0)
                {
                    margin = 0;
                }
            }
            // The cast applies to margin before the division, so 91.5 becomes 91 and then 45.
            tabStrip.setTabPaddingLeftRight((int)margin / 2);
        }
    }
    
    private PermissionDenyDialog permissionDialog;
    
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Loading needs both the runtime grant and the read-storage app-op to be allowed; failing
        // either shows the explanation dialog.
        if (requestCode == 1)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Permission Granted
                if (CommonUtils.isAppOpAllowed(this, AppOpsManager.OPSTR_READ_EXTERNAL_STORAGE))
                {
                    MediaServerManager.getInstance().loadMedia(this);
                }
                else
                {
                    showPermissionDialog(R.string.storage_permission_desc);
                }
            }
            else
            {
                // Permission Denied
                showPermissionDialog(R.string.storage_permission_desc);
            }
        }
    }
    
    private void showPermissionDialog(int resId)
    {
        // Created on first use and reused for later denials.
        if (permissionDialog == null)
        {
            permissionDialog = new PermissionDenyDialog(this);
        }
        permissionDialog.showDialog(resId);
    }
}
