/*
 * Supplies the layout, container view id and two image fragments to SwitchFragment:
 * LocalImageFragment is the default and DlnaImageFragment is the alternate.
 */
package com.talletia.ifun.fragment.local;

import android.support.v4.app.Fragment;

import com.talletia.ifun.R;
import com.talletia.ifun.fragment.DlnaImageFragment;

@Deprecated
public class ImageContainerFragment extends SwitchFragment {

    @Override
    int getLayoutId() {
        return R.layout.fragment_container;
    }

    @Override
    int getContainerId() {
        return R.id.fragment_container_framelayout;
    }

    @Override
    Fragment createAlternateFragment() {
        return new DlnaImageFragment();
    }

    @Override
    Fragment createDefaultFragment() {
        return new LocalImageFragment();
    }
}
