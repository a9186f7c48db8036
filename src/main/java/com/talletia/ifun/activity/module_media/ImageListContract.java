/*
 * Declares empty Presenter and View2 contracts for an image list, with Presenter extending
 * BasePresenter.
 */
package com.talletia.ifun.activity.module_media;

import com.talletia.ifun.base.mvp.BaseContract;

public interface ImageListContract {
    public interface Presenter extends BaseContract.BasePresenter {

    }

    public interface View2 {

    }
}
