/*
 * Configures the shared push-history screen for local DLNA pushes: supplies its page name, title,
 * the LOCAL_DLNA filter and an empty user id.
 */
package com.talletia.ifun.activity;

import com.talletia.ifun.R;
import com.talletia.ifun.data.local.sqlite.beans.PushHistoryBean;

/**
 * 本地投屏历史界面
 */
public class LocalPushHistoryActivity extends PushHistoryActivity {
    @Override
    protected String getPageName() {
        return "本地投屏历史";
    }

    @Override
    protected String getTitleText() {
        return getResources().getString(R.string.local_push_history);
    }

    @Override
    protected PushHistoryBean.PushType getPushType() {
        return PushHistoryBean.PushType.LOCAL_DLNA;
    }

    @Override
    protected String getHistoryUserId() {
        return "";
    }
}
