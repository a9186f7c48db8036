package com.talletia.ifun.activity.module_media;

import com.talletia.ifun.base.mvp.BaseContract;

/**
 * Contract of the media-server browsing screen; its view adds nothing to BaseContract.View2.
 */
public interface DmsMediaContract {
    interface View extends BaseContract.View2 {
    }
}
