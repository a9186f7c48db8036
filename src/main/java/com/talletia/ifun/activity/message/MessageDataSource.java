/*
 * Contract a message list presenter uses to read and change stored messages, always scoped by a
 * user id and a message type key; reads answer through a ValueCallback, while writes return
 * nothing.
 */
package com.talletia.ifun.activity.message;

import com.talletia.ifun.base.mvp.model.Marker;
import com.talletia.ifun.model.ValueCallback;

/**
 * Generic data source of messages.
 *
 */
public interface MessageDataSource<T> extends Marker {
    void deleteAllMessages(String uid, String messageType);

    void loadMessages(String uid, String messageType, int minId, int limitSize, ValueCallback<T> callback);

    void countMessages(String uid, String messageType, ValueCallback<Integer> callback);

    void deleteMessage(String uid, String messageId);

    void clearMessagesByType(String uid, String messageType);
}
