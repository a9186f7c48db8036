/*
 * Pairs a Presenter offering cancelAccount with a View2, extending BaseContract.View2, offering
 * showPlaying.
 */
package com.talletia.ifun.contract;

import com.talletia.ifun.base.mvp.BaseContract;

public interface PlayerContract {

    interface Presenter {

        void cancelAccount();
    }

    interface View2 extends BaseContract.View2 {

        void showPlaying();

    }
}
