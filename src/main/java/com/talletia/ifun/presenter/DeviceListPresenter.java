/*
 * Ties DeviceListContract's view and presenter to BasePresenter; it adds no methods or state.
 */
package com.talletia.ifun.presenter;

import com.talletia.ifun.base.BasePresenter;
import com.talletia.ifun.contract.DeviceListContract;

public class DeviceListPresenter extends BasePresenter<DeviceListContract.View2> implements DeviceListContract.Presenter {
}
