package com.talletia.ifun.contract;

import com.talletia.ifun.base.mvp.BaseContract;

/**
 * The help screen adds nothing to BaseContract.View2.
 */
public interface SearchDeviceHelperContract {
    interface View2 extends BaseContract.View2 {
    }
}
