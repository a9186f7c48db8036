package com.talletia.util;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * Item animator of the media lists: changed rows are redrawn in place, without the cross-fade.
 */
public class CustomItemAnimator extends DefaultItemAnimator {
    public CustomItemAnimator() {
        setSupportsChangeAnimations(false);
    }
}
