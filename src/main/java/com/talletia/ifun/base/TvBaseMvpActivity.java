/*
 * Base for MVP activities that registers each instance in ActivityStack from onCreate to
 * onDestroy. It also reports page start/end and resume/pause to MobclickAgent, but only when a
 * subclass returns a non-empty page name.
 */
package com.talletia.ifun.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.umeng.analytics.MobclickAgent;
import com.talletia.ifun.base.activitystack.ActivityStack;
import com.talletia.ifun.base.mvp.base.BaseMVPActivity;
import com.talletia.ifun.base.BasePresenter;

public abstract class TvBaseMvpActivity<P extends BasePresenter> extends BaseMVPActivity<P> {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().push(this);
    }

    /**
     * By default this returns null, which turns off the MobclickAgent calls in onResume and
     * onPause. Subclasses override it to turn them on.
     */
    protected String getPageName() {
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        String pageName = getPageName();
        if (!TextUtils.isEmpty(pageName)) {
            MobclickAgent.onPageStart(pageName);
            MobclickAgent.onResume(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        String pageName = getPageName();
        if (!TextUtils.isEmpty(pageName)) {
            MobclickAgent.onPageEnd(pageName);
            MobclickAgent.onPause(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.getInstance().remove(this);
    }
}
