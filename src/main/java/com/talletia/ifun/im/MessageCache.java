/*
 * A singleton that holds the currently loaded chat messages and filters them by media kind.
 * setMessages replaces the list with a copy of the given one. LoadMessagesCallback prepends each
 * non-empty loaded batch and posts a LoadEvent so views can refresh. The getters build a new list
 * on each call and classify messages by subtype and by the prefix of the body content.
 */
package com.talletia.ifun.im;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.conversation.YWMessage;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.base.utils.Logger2;

import java.util.ArrayList;
import java.util.List;

public class MessageCache {

  private static MessageCache INSTANCE = new MessageCache();
  private List<YWMessage> messages = new ArrayList<>();

  private MessageCache() {
  }

  public static MessageCache getInstance() {
    return INSTANCE;
  }

  public void setMessages(List<YWMessage> messages) {
    this.messages.clear();
    // Copies the elements, so later changes to the caller's list don't affect the cache.
    this.messages.addAll(messages);
  }

  public void prependMessages(List<YWMessage> messages) {
    this.messages.addAll(0, messages);
  }

  public void clear() {
    this.messages.clear();
  }

  public List<YWMessage> getImageMessages() {
    List<YWMessage> imageMessages = new ArrayList<>();
    for (YWMessage message : messages) {
      int subType = message.getSubType();
      // Subtypes 66 and 17 count as images only when their content starts with image; subtypes 1,
      // 4 and 6 always count.
      if (subType == 66
          || subType == 17) {
        String msgContent = message.getMessageBody().getContent();
        if (msgContent.startsWith("image")) {
          imageMessages.add(message);
        }
      } else if (subType == 1 || subType
          == 4) {
        imageMessages.add(message);
      } else if (subType == 6) {
        imageMessages.add(message);
      }
    }
    return imageMessages;
  }

  public List<YWMessage> getVideoMessages() {
    List<YWMessage> videoMessages = new ArrayList<>();
    for (YWMessage message : messages) {
      // The video and audio checks look only at the content prefix, for every subtype.
      String msgContent = message.getMessageBody().getContent();
      if (msgContent.startsWith("video")) {
        videoMessages.add(message);
      }
    }
    return videoMessages;
  }

  public List<YWMessage> getAudioMessages() {
    List<YWMessage> audioMessages = new ArrayList<>();
    for (YWMessage message : messages) {
      String msgContent = message.getMessageBody().getContent();
      if (msgContent.startsWith("audio")) {
        audioMessages.add(message);
      }
    }
    return audioMessages;
  }

  public static class LoadMessagesCallback implements IWxCallback {

    @Override
    public void onSuccess(Object... arg0) {
      List<YWMessage> messages = (List<YWMessage>) arg0[0];
      // A null or empty batch changes nothing and posts no event.
      if (messages != null && messages.size() > 0) {
        MessageCache.getInstance().prependMessages(messages);
        org.greenrobot.eventbus.EventBus.getDefault().post(new EventMessage.LoadEvent());
      }
    }

    @Override
    public void onProgress(int arg0) {

    }

    @Override
    public void onError(int code, String message) {
      Logger2.debug("devlog", "load msg onError " + code + message);
    }
  }
}
