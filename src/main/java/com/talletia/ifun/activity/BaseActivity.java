package com.talletia.ifun.activity;

/**
 * Plain screen: a BaseUiActivity that can close itself.
 */
public abstract class BaseActivity extends BaseUiActivity {

    protected void closePage() {
        finishIfNotFinishing();
    }
}
