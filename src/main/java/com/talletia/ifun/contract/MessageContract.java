/*
 * Pairs an empty Presenter interface with a View2 that extends BaseContract.View2.
 */
package com.talletia.ifun.contract;

import com.talletia.ifun.base.mvp.BaseContract;

public interface MessageContract {
    interface Presenter {

    }

    interface View2 extends BaseContract.View2 {

    }
}
