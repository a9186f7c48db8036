/*
 * Gives SwitchFragment a layout, the container view inside it, and two fragments for that
 * container: LocalVideoFragment by default and VideoFragment as the alternate.
 */
package com.talletia.ifun.fragment.local;

import android.support.v4.app.Fragment;

import com.talletia.ifun.R;
import com.talletia.ifun.fragment.VideoFragment;

@Deprecated
public class LocalVideoContainerFragment extends SwitchFragment {
    @Override
    int getLayoutId() {
        return R.layout.fragment_container_2;
    }

    @Override
    int getContainerId() {
        return R.id.fragment_container_framelayout2;
    }

    @Override
    Fragment createAlternateFragment() {
        return new VideoFragment();
    }

    @Override
    Fragment createDefaultFragment() {
        return new LocalVideoFragment();
    }
}
