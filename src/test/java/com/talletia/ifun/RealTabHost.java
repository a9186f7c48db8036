package com.talletia.ifun;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost run its own code, as on a device: Robolectric's default TabHost shadow keeps tabs in a list and
 * adds each indicator to the TabHost itself, not to the TabWidget, so a tap on a tab label does nothing.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
    /** Its tab specs too (the default shadow keeps the indicator to itself). */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
