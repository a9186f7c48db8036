/*
 * Plugs ImageContract's view type into BasePresenter; the class body is empty.
 */
package com.talletia.ifun.presenter;

import com.talletia.ifun.base.BasePresenter;
import com.talletia.ifun.contract.ImageContract;

public class ImagePresenter extends BasePresenter<ImageContract.View2> implements ImageContract.Presenter {
}
