/*
 * Empty presenter over ImageListContract; DmsMediaListFragment.newPresenter creates it.
 */
package com.talletia.ifun.activity.module_media;

import com.talletia.ifun.base.BasePresenter;

public class DmsMediaPresenter extends BasePresenter<ImageListContract.Presenter>
        implements ImageListContract.View2 {


}
