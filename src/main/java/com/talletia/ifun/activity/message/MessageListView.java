/*
 * Callbacks a message presenter uses on its screen: navigation on click, the delete prompt, page
 * delivery with a first-page flag, list clearing, the count and last message used for paging, and
 * load-more footer signals.
 */
package com.talletia.ifun.activity.message;

import com.talletia.ifun.base.mvp.view.View2;
import com.talletia.ifun.data.local.sqlite.beans.PushMsgBean;

import java.util.List;

/**
 * Generic view that shows message list.
 *
 */
public interface MessageListView<T extends PushMsgBean> extends View2 {
    void onMessageClick(T pushMessageEntity);

    void onDeleteRequest(T pushMessageEntity, int position);

    void showMessages(boolean firstPage, List<T> messages);

    void clearMessages();

    int getMessageCount();

    T getLastMessage();

    void showNoMoreData();

    void notifyDataReset();

    void notifyDataChanged();

}
