/*
 * Lets the user pick a playback device from two tabs: local devices in LocalDmrFragment and remote
 * ones in RemoteFragment, paged by a ViewPager with a tab strip. The fragments are created, or
 * restored from saved state, before initViews, because the adapter hands out those same fields.
 * EventBus events are forwarded to the fragments, and some also trigger ImLoginManager.autoLogin.
 * The activity registers with EventBus at the end of onCreate and unregisters in onDestroy.
 * currentTab follows the selected page and is saved across recreation.
 */
package com.talletia.ifun.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.R;
import com.talletia.ifun.fragment.LocalDmrFragment;
import com.talletia.ifun.fragment.RemoteFragment;
import com.talletia.ifun.im.ImLoginManager;
import com.talletia.ifun.listener.EmptyPageChangeListener;
import com.talletia.ifun.view.CommonTitleView;
import com.talletia.ifun.view.PagerSlidingTabStrip;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChooseDMRActivity extends BaseUiActivity implements View.OnClickListener {
    private CommonTitleView titleView;
    private ViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;

    private DmrPagerAdapter pagerAdapter;
    private LocalDmrFragment localFragment;
    private RemoteFragment remoteFragment;
    private TextView projectionGuide;
    private int currentTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_dmr_activity);
        // Must precede initViews, since the adapter's getItem returns these fields and the saved
        // tab is applied there.
        restoreFragments(savedInstanceState);
        ImLoginManager.autoLogin();
        initViews();
        EventBus.getDefault().register(this);
    }

    protected void restoreFragments(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            localFragment = new LocalDmrFragment();
            remoteFragment = new RemoteFragment();
        } else {
            // The keys must match those written in onSaveInstanceState. Without a saved tab the
            // value falls back to 0.
            localFragment = (LocalDmrFragment) getSupportFragmentManager().getFragment(savedInstanceState, "localDmrFragment");
            remoteFragment = (RemoteFragment) getSupportFragmentManager().getFragment(savedInstanceState, "remoteDmrFragment");
            currentTab = savedInstanceState.getInt("mCurrentTab", 0);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (localFragment != null) {
            // Storing the fragment references lets the fragment manager return the same instances
            // after recreation instead of new ones.
            getSupportFragmentManager().putFragment(outState, "localDmrFragment", localFragment);
        }
        if (remoteFragment != null) {
            getSupportFragmentManager().putFragment(outState, "remoteDmrFragment", remoteFragment);
        }
        // The tab is saved after the fragments and before the superclass call.
        outState.putInt("mCurrentTab", currentTab);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected String getPageName() {
        return "选择播放设备";
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (viewPager != null && tabStrip != null) {
            // The pager and the strip drop their page listeners, and the field is cleared, only
            // when both views were set up by initViews.
            viewPager.setOnPageChangeListener(null);
            tabStrip.setOnPageChangeListener(null);
            pageChangeListener = null;
        }
        EventBus.getDefault().unregister(this);
    }

    private void initViews() {
        titleView = findViewById(R.id.ctv_title);
        titleView.setOnLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });
        projectionGuide = findView(R.id.projection_guide);
        projectionGuide.setOnClickListener(this);

        viewPager = findViewById(R.id.viewpager);
        pagerAdapter = new DmrPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        tabStrip = findView(R.id.tabs);
        tabStrip.setViewPager(viewPager);
        // The listener is given to the tab strip, not the pager, so currentTab changes through the
        // strip.
        tabStrip.setOnPageChangeListener(pageChangeListener);
        // Applies the restored tab once the adapter is attached; on a fresh start currentTab is 0.
        viewPager.setCurrentItem(currentTab);
    }

    /**
     * A field initializer, so the listener already exists when initViews passes it to the tab
     * strip during onCreate.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new EmptyPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            currentTab = position;
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.projection_guide:
                BaseWebviewActivity.start(this, "http://www.screencast.example/help/tutor.html");
                break;
        }
    }

    /**
     * Uses both fragment fields directly, so it must not run before onCreate has assigned them.
     */
    public void refreshDevices() {
        localFragment.notifyAdapterChanged();
        remoteFragment.refreshList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.DeviceStateEvent event) {
        localFragment.resetDevices();
    }

    /**
     * As a sticky subscriber it receives the last posted ClickEvent at registration. Registration
     * follows initViews, so remoteFragment is set when that delivery arrives.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handleMessage(EventMessage.ClickEvent event) {
        remoteFragment.reloadDevices();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.VisibleChangeEvent event) {
        // Auto-login happens only when visible turns true, but both fragments are notified either
        // way, and the remote list reloads with the flag.
        if (event.visible) {
            ImLoginManager.autoLogin();
        }
        localFragment.onNetworkStateChanged(event);
        remoteFragment.reload(event.visible);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.ToggleEvent event) {
        if (event.enabled) {
            ImLoginManager.autoLogin();
        }
        remoteFragment.reload(event.enabled);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.SelectionEvent event) {
        // Only a true selection reloads; a false one is ignored.
        if (event.selected) {
            remoteFragment.reload(true);
        }
    }

    private class DmrPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * The titles are read when the adapter is built in initViews, after the activity has
         * resources.
         */
        private final String[] tabTitles = {getString(R.string.dlna_device), getString(R.string.remote_device)};

        public DmrPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 gives the local fragment and every other position the remote one,
            // matching a count of 2.
            return position == 0 ? localFragment : remoteFragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions beyond the two titles fall back to the superclass title.
            return position < tabTitles.length ? tabTitles[position] : super.getPageTitle(position);
        }
    }
}
