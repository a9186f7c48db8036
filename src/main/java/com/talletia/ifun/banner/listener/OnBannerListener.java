/*
 * Callback for a click on a banner page, given the page's index in the images list.
 */
package com.talletia.ifun.banner.listener;

public interface OnBannerListener {
    void onBannerClick(int position);
}
