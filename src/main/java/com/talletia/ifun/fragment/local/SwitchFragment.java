/*
 * Hosts two child fragments in one container and switches between them by hiding and showing, so
 * each keeps its state while out of view. A ResultEvent stores its result in the static
 * sharedState and shows the alternate child; a CancelEvent returns to the default child. Children
 * are tagged when added, so a restored instance can find them again. Subclasses supply the layout,
 * the container id and the two children, which are created lazily on first show.
 */
package com.talletia.ifun.fragment.local;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.fragment.BaseFragment;
import com.talletia.ifun.fragment.MediaListFragment;
import com.talletia.util.ContentDirectoryBrowser;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@Deprecated
public abstract class SwitchFragment extends BaseFragment {

    /**
     * Static, so its value outlives this fragment and is shared across instances; it is written on
     * each ResultEvent before the alternate child is shown.
     */
    public static ContentDirectoryBrowser sharedState;
    private Fragment defaultFragment;           // 默认显示
    private Fragment alternateFragment;         // 备选
    private Fragment shownFragment;             // 展示
    private static final String TAG_DEFAULT = "switch_default";
    private static final String TAG_ALTERNATE = "switch_alternate";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            defaultFragment = getChildFragmentManager().findFragmentByTag(TAG_DEFAULT);
            alternateFragment = getChildFragmentManager().findFragmentByTag(TAG_ALTERNATE);
            // After recreation the alternate child counts as shown only if it exists and isn't
            // hidden; otherwise the default is taken as shown.
            shownFragment = alternateFragment != null && !alternateFragment.isHidden() ? alternateFragment : defaultFragment;
        }
        // Registered in onCreate and unregistered in onDestroy, so events still arrive while the
        // view is destroyed.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), null, false);
        // Each view creation brings back the default child, even if the alternate was showing
        // before.
        showDefaultFragment();
        return view;
    }

    // 显示一个fragment
    private void showFragment(Fragment next) {
        // Does nothing for a null target or the one already showing, so repeated events commit no
        // empty transactions.
        if (next != null && shownFragment != next) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            if (shownFragment != null) {
                transaction.hide(shownFragment);
            }
            if (!next.isAdded()) {
                // The tag follows which field holds the fragment, matching the lookups in
                // onCreate.
                transaction.add(getContainerId(), next, next == defaultFragment ? TAG_DEFAULT : TAG_ALTERNATE);
            }
            transaction.show(next);
            // Allows a commit after state is saved, since event handlers may run then; a switch
            // made that way may be lost on restore.
            transaction.commitAllowingStateLoss();
            shownFragment = next;
        }
    }

    // 显示默认Fragment
    private void showDefaultFragment() {
        if (defaultFragment == null) {
            defaultFragment = createDefaultFragment();
        }
        if (defaultFragment != null) {
            showFragment(defaultFragment);
        }
    }

    // 显示备选Fragment
    private void showAlternateFragment() {
        if (alternateFragment == null) {
            alternateFragment = createAlternateFragment();
        }
        if (alternateFragment != null) {
            showFragment(alternateFragment);
        }
    }

    public int getViewMode() {
        // Defaults to 1; a shown MediaListFragment reports its own depth instead.
        int result = 1;
        if (shownFragment != null && shownFragment instanceof MediaListFragment) {
            result = ((MediaListFragment) shownFragment).getDepth();
        }
        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.CancelEvent event) {
        showDefaultFragment();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.ResultEvent event) {
        sharedState = event.getResult();
        showAlternateFragment();
    }

    abstract int getContainerId();

    abstract int getLayoutId();

    abstract Fragment createDefaultFragment();

    abstract Fragment createAlternateFragment();
}
