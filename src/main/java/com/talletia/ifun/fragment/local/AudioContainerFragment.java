/*
 * Supplies the layout, container view id and two audio fragments to SwitchFragment:
 * LocalAudioFragment is the default and AudioFragment is the alternate.
 */
package com.talletia.ifun.fragment.local;

import android.support.v4.app.Fragment;

import com.talletia.ifun.R;
import com.talletia.ifun.fragment.AudioFragment;

@Deprecated
public class AudioContainerFragment extends SwitchFragment {
    @Override
    int getContainerId() {
        return R.id.fragment_container_framelayout3;
    }

    @Override
    int getLayoutId() {
        return R.layout.fragment_container_3;
    }

    @Override
    Fragment createAlternateFragment() {
        return new AudioFragment();
    }

    @Override
    Fragment createDefaultFragment() {
        return new LocalAudioFragment();
    }
}
