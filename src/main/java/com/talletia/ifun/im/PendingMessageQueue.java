/*
 * A singleton queue of messages paired with tags in two parallel lists, where the entries at index
 * i of each list belong together; add and clear keep the two lists aligned.
 */
package com.talletia.ifun.im;

import com.alibaba.mobileim.conversation.YWMessage;

import java.util.ArrayList;
import java.util.List;

public class PendingMessageQueue {

  private static PendingMessageQueue INSTANCE = new PendingMessageQueue();
  private List<YWMessage> messages = new ArrayList<>();
  private List<String> tags = new ArrayList<>();

  private PendingMessageQueue() {
  }

  public static PendingMessageQueue getInstance() {
    return INSTANCE;
  }

  public void add(YWMessage message, String tag) {
    this.messages.add(message);
    this.tags.add(tag);
  }

  /**
   * Returns the live list, so edits made through it can break the pairing with tags.
   */
  public List<YWMessage> getMessages() {
    return messages;
  }

  public List<String> getTags() {
    return tags;
  }

  public void clear() {
    this.messages.clear();
    this.tags.clear();
  }

  public int size() {
    return this.messages.size();
  }
}
