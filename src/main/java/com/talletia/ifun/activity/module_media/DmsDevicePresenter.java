/*
 * Empty presenter pairing BasePresenter with AudioListContract's Presenter and View2.
 */
package com.talletia.ifun.activity.module_media;

import com.talletia.ifun.base.BasePresenter;

public class DmsDevicePresenter extends BasePresenter<AudioListContract.Presenter>
    implements AudioListContract.View2 {



}
