package com.talletia.ifun.base.mvp;

/**
 * Common roots of the contracts.
 */
public interface BaseContract {
    interface View2 extends com.talletia.ifun.base.mvp.view.View2 {
    }

    interface BasePresenter {
    }
}
