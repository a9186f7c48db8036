/*
 * Connects the follower list to the local message database under the type key "0", which every
 * load, count, clear and mark-read uses.
 */
package com.talletia.ifun.activity.message;

import com.talletia.ifun.data.local.sqlite.beans.PushMsgBean;

import java.util.List;

public class FansMessagePresenter extends MessageListPresenter {
    @Override
    MessageDataSource<List<PushMsgBean>> createDataSource() {
        return new LocalMessageDataSource();
    }

    @Override
    String getMessageType() {
        return "0";
    }

}
