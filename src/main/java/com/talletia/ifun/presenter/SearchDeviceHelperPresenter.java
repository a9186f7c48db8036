package com.talletia.ifun.presenter;

import com.talletia.ifun.base.BasePresenter;
import com.talletia.ifun.contract.SearchDeviceHelperContract;

/**
 * Presenter of the "device not found" help screen, which needs no work from it.
 */
public class SearchDeviceHelperPresenter extends BasePresenter<SearchDeviceHelperContract.View2> {
}
