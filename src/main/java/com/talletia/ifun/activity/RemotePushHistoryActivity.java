/*
 * Sets up the push history screen for remote pushes: it gives the page its title, lists only
 * REMOTE_IM records, and scopes them to the signed-in user's id.
 */
package com.talletia.ifun.activity;

import com.talletia.ifun.R;
import com.talletia.ifun.data.local.sqlite.beans.PushHistoryBean;
import com.talletia.ifun.manager.UserManager;

public class RemotePushHistoryActivity extends PushHistoryActivity {

    @Override
    protected String getPageName() {
        return "远程投屏历史";
    }

    @Override
    protected String getTitleText() {
        return getResources().getString(R.string.remote_push_history);
    }

    @Override
    protected PushHistoryBean.PushType getPushType() {
        return PushHistoryBean.PushType.REMOTE_IM;
    }

    @Override
    protected String getHistoryUserId() {
        // A null uid becomes an empty string, the same value copyBeanForPush stores on saved
        // records.
        String userId = UserManager.getInstance().getUser().uid;
        return userId == null ? "" : userId;
    }
}
