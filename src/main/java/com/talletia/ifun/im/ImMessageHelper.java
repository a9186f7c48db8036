/*
 * Builds and sends IM messages through the core held by ImCoreHolder. Most senders create a
 * message with YWMessageChannel, set SelfContact as author, resolve a conversation with the
 * getOrCreate helpers and hand the message to that conversation's sender, passing 120 as the
 * timeout argument. Hidden custom messages carry a transparent flag and are hidden locally, and
 * the send overloads use them to report playback state as small JSON payloads. The class also
 * updates the user's avatar and marks messages read on the server.
 */
package com.talletia.ifun.im;

import android.text.TextUtils;

import com.alibaba.mobileim.channel.YWEnum;
import com.alibaba.mobileim.channel.cloud.contact.YWProfileInfo;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.contact.IYWContactService;
import com.alibaba.mobileim.contact.IYWDBContact;
import com.alibaba.mobileim.contact.YWContactFactory;
import com.alibaba.mobileim.conversation.YWAudioMessageBody;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWConversationManager;
import com.alibaba.mobileim.conversation.YWCustomMessageBody;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageChannel;
import com.alibaba.mobileim.gingko.model.tribe.YWTribe;
import com.talletia.ifun.base.utils.CrashUtils;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.util.CommonUtils;

import org.json.JSONObject;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.TransportInfo;

public class ImMessageHelper {

  /**
   * Looks up the P2P conversation by user id and creates one for an app contact under the app key
   * only when none exists. The result of getImCore is dereferenced directly, so a core must
   * already exist.
   */
  public static YWConversation getOrCreateUserConversation(String userId) {
    YWConversationManager conversationManager = ImCoreHolder.getImCore().getConversationService();
    YWConversation conversation = conversationManager.getConversationByUserId(userId);
    if (conversation == null) {
      conversation = conversationManager.getConversationCreater()
          .createConversationIfNotExist(YWContactFactory.createAPPContact(userId,
              "YOUR_APP_KEY"));
    }
    return conversation;
  }

  /**
   * Uses the same lookup-then-create pattern for a tribe conversation, keyed by tribe id.
   */
  public static YWConversation getOrCreateTribeConversation(long tribeId) {
    YWConversationManager conversationManager = ImCoreHolder.getImCore().getConversationService();
    YWConversation conversation = conversationManager.getTribeConversation(tribeId);
    if (conversation == null) {
      conversation = conversationManager.getConversationCreater().createTribeConversation(tribeId);
    }
    return conversation;
  }

  /**
   * Dispatches on the runtime type. An IYWDBContact goes to the user path by its user id and a
   * YWTribe goes to the tribe path by its tribe id. Any other object, null included, yields null.
   */
  public static YWConversation getOrCreateConversation(Object target) {
    if (target instanceof IYWDBContact) {
      return getOrCreateUserConversation(((IYWDBContact) target).getUserId());
    } else if (target instanceof YWTribe) {
      return getOrCreateTribeConversation(((YWTribe) target).getTribeId());
    } else {
      return null;
    }
  }

  public static void sendTextMessage(String userId, String content, IWxCallback callback) {
    YWMessage message = YWMessageChannel.createTextMessage(content);
    message.setMessageAuthor(SelfContact.getInstance());
    YWConversation conversation = getOrCreateUserConversation(userId);
    conversation.getMessageSender().sendMessage(message, 120, callback);
  }


  /**
   * The target may be a contact or a tribe. The image message is created with the
   * original-resolution setting.
   */
  public static void sendImageMessage(Object target, String filepath, int width, int height,
      int filesize, String localpath, IWxCallback callback) {
    YWMessage message = YWMessageChannel
        .createImageMessage(filepath, null, width, height, filesize, localpath,
            YWEnum.SendImageResolutionType.ORIGINAL_IMAGE);
    YWConversation conversation = getOrCreateConversation(target);
    conversation.getMessageSender().sendMessage(message, 120, callback);
  }

  public static void sendAudioMessage(String userId, String path, int audioDuration, int filesize,
      String localpath, IWxCallback callback) {
    YWMessage message = YWMessageChannel
        .createAudioMessage(path, audioDuration, filesize, localpath);
    message.setMessageAuthor(SelfContact.getInstance());
    YWAudioMessageBody yWAudioMessageBody = (YWAudioMessageBody) message.getMessageBody();
    // The summary is the text between the last '/' and the last '.', with the slash kept: for
    // /sd/rec/voice01.amr it is /voice01. If the path lacks either character, or the dot comes
    // before the slash, substring throws and the empty catch leaves the summary unset.
    try {
      String name = path.substring(path.lastIndexOf("/"), path.lastIndexOf("."));
      yWAudioMessageBody.setSummary(name);
    } catch (Exception e) {
    }

    YWConversation conversation = getOrCreateUserConversation(userId);
    conversation.getMessageSender().sendMessage(message, 120, callback);
  }

  public static void sendShortVideoMessage(String userId, String path, String localpath, int width,
      int height, int videoDuration, int filesize,
      IWxCallback callback) {
    YWMessage message = YWMessageChannel
        .createShortVideoMessage(path, localpath, width, height, videoDuration, filesize);
    message.setMessageAuthor(SelfContact.getInstance());
    // The summary is taken from the path the same way as for audio messages, and any exception in
    // that step is swallowed.
    YWAudioMessageBody yWAudioMessageBody = (YWAudioMessageBody) message.getMessageBody();
    try {
      String name = path.substring(path.lastIndexOf("/"), path.lastIndexOf("."));
      yWAudioMessageBody.setSummary(name);
    } catch (Exception e) {
    }
    YWConversation conversation = getOrCreateUserConversation(userId);
    conversation.getMessageSender().sendMessage(message, 120, callback);
  }

  /**
   * Sends a P2P-type custom message to the conversation resolved from target. Its summary is the
   * local path, or empty when the path is null.
   */
  public static void sendCustomMessage(Object target, String content, String localpath,
      IWxCallback callback) {
    YWCustomMessageBody customMessageBody = new YWCustomMessageBody();
    customMessageBody.setContent(content);
    // 设置会话摘要
    customMessageBody.setSummary(localpath == null ? "" : localpath);
    YWMessage yMessage;
    yMessage = YWMessageChannel.createCustomMessage(customMessageBody);
    yMessage.setMessageAuthor(SelfContact.getInstance());

    YWConversation conversation = getOrCreateConversation(target);
    conversation.getMessageSender().sendMessage(yMessage, 120, callback);
  }

  /**
   * Sends content as a transparent custom message. A contact target gets a P2P custom message and
   * any other target gets a tribe custom message. The result is only logged.
   */
  public static void sendOnlineUrlMessage(Object target, String content, String localpath) {
    YWCustomMessageBody customMessageBody = new YWCustomMessageBody();
    customMessageBody.setContent(content);
    // 设置会话摘要
    customMessageBody.setSummary(localpath == null ? "" : localpath);
    customMessageBody.setTransparentFlag(1);
    YWMessage yMessage;
    if (target instanceof IYWDBContact) {
      yMessage = YWMessageChannel.createCustomMessage(customMessageBody);
    } else {
      yMessage = YWMessageChannel.createTribeCustomMessage(customMessageBody);
    }
    yMessage.setMessageAuthor(SelfContact.getInstance());
    // Turning off saving and hiding the message locally keep this control message out of the
    // sender's stored and displayed history.
    yMessage.setNeedSave(false);
    yMessage.setLocallyHideMessage(true);

    YWConversation conversation = getOrCreateConversation(target);
    conversation.getMessageSender().sendMessage(yMessage, 120, new IWxCallback() {
      @Override
      public void onSuccess(Object... arg0) {
        Logger2.debug("devlog", "send online url success " + target + " ");
      }

      @Override
      public void onProgress(int arg0) {

      }

      @Override
      public void onError(int arg0, String arg1) {
        Logger2.debug("devlog", "send online url fail " + arg1);
      }

    });
  }

  /**
   * Works like sendCustomMessage but always builds a tribe custom message, whatever type target
   * has.
   */
  public static void sendTribeCustomMessage(Object target, String content, String localpath,
      IWxCallback callback) {
    YWCustomMessageBody customMessageBody = new YWCustomMessageBody();
    customMessageBody.setContent(content);
    // 设置会话摘要
    customMessageBody.setSummary(localpath == null ? "" : localpath);
    YWMessage yMessage;
    yMessage = YWMessageChannel.createTribeCustomMessage(customMessageBody);
    yMessage.setMessageAuthor(SelfContact.getInstance());

    YWConversation conversation = getOrCreateConversation(target);
    conversation.getMessageSender().sendMessage(yMessage, 120, callback);
  }

  /**
   * Unlike sendOnlineUrlMessage, this sets no summary, leaves the save flag at its default and
   * passes no callback, so nothing observes the result.
   */
  public static void sendHiddenCustomMessage(Object target, String content) {
    YWCustomMessageBody customMessageBody = new YWCustomMessageBody();
    customMessageBody.setTransparentFlag(1);
    customMessageBody.setContent(content);

    YWMessage yMessage;
    if (target instanceof IYWDBContact) {
      yMessage = YWMessageChannel.createCustomMessage(customMessageBody);
    } else {
      yMessage = YWMessageChannel.createTribeCustomMessage(customMessageBody);
    }
    yMessage.setMessageAuthor(SelfContact.getInstance());
    yMessage.setLocallyHideMessage(true);

    YWConversation conversation = getOrCreateConversation(target);
    conversation.getMessageSender().sendMessage(yMessage, 120, null);
  }

  /**
   * Sends a P2P custom message with fixed extra data and tips, using custom subtype 25.
   */
  public static void sendSubTypeCustomMessage(String userId, IWxCallback callback) {
    YWCustomMessageBody customMessageBody = new YWCustomMessageBody();
    customMessageBody.setExtraData("extra");
    customMessageBody.setTips("tips");

    YWMessage yMessage = YWMessageChannel.createCustomMessage(customMessageBody);
    yMessage.setCustomMsgSubType(25);
    yMessage.setMessageAuthor(SelfContact.getInstance());
    YWConversation conversation = getOrCreateUserConversation(userId);
    conversation.getMessageSender().sendMessage(yMessage, 120, callback);
  }

  /**
   * Empty or null URLs are ignored. The local SelfContact avatar is set first, so it changes even
   * when the core is missing; in that case the server update is skipped and an error is reported.
   */
  public static void updateProfileIcon(String iconUrl) {
    if (TextUtils.isEmpty(iconUrl)) {
      return;
    }

    SelfContact.getInstance().setAvatarPath(iconUrl);

    YWProfileInfo profileInfo = new YWProfileInfo(SelfContact.getInstance().getUserId(),
        SelfContact.getInstance().getAppKey());
    profileInfo.icon = iconUrl;
    if (ImCoreHolder.getImCore() == null) {
      CrashUtils.reportError(
          ImMessageHelper.class.getSimpleName() + " getIMCore() is NULL, LoginUserId isEmpty = " + (
              CommonUtils.getImId().isEmpty()));
      return;
    }
    IYWContactService imContactService = ImCoreHolder.getImCore().getContactService();
    // The server result is only logged and is not passed back to any caller.
    imContactService.updateProfileInfoToServer(profileInfo, new IWxCallback() {
      @Override
      public void onSuccess(Object... arg0) {
        Logger2.debug("devlog conversationmanager", "update head ok");
      }

      @Override
      public void onProgress(int arg0) {
      }

      @Override
      public void onError(int arg0, String arg1) {
        Logger2.debug("devlog conversationmanager", "update head error " + arg1);
      }
    });
  }

  /**
   * Marks a message read on the server within the P2P conversation of its author, creating that
   * conversation if needed. A null message does nothing.
   */
  public static void setMessageReadStatus(YWMessage message) {
    if (message != null) {
      getOrCreateUserConversation(message.getAuthorUserId())
          .setMsgReadedStatusToServer(message, new IWxCallback() {

            @Override
            public void onSuccess(Object... arg0) {
              Logger2.debug("devlog", "set msg read status success " + message.getMsgReadStatus());
            }

            @Override
            public void onProgress(int arg0) {
            }

            @Override
            public void onError(int code, String msg) {
              Logger2.debug("devlog", "set msg read status fail " + msg);
            }
          });
    }
  }


  /** The TV's state replies to the phone's hidden queries: 33334 position, 33336 transport, 33338 media, 33348 volume. */
  public static void send(String userId, PositionInfo info) {
    // Serializes the whole PositionInfo with fastjson, and the JSON text is then stored as a
    // string value.
    sendState(userId, 33334, "positionInfo", com.alibaba.fastjson.JSON.toJSONString(info));
  }

  public static void send(String userId, TransportInfo info) {
    // Only the enum name of the current transport state is sent, for example PLAYING.
    sendState(userId, 33336, "transportInfo", info.getCurrentTransportState().name());
  }

  public static void send(String userId, MediaInfo info) {
    sendState(userId, 33338, "mediaInfo", com.alibaba.fastjson.JSON.toJSONString(info));
  }

  public static void send(String userId, UnsignedIntegerTwoBytes volume) {
    // The volume is sent as its numeric value in decimal text, so a volume of 30 becomes "30".
    sendState(userId, 33348, "volumeInfo", String.valueOf(volume.getValue()));
  }

  /**
   * Wraps one key/value pair together with its customType in JSON, for example
   * {"customType":33348,"volumeInfo":"30"}. It sends the result as a transparent, locally hidden
   * P2P custom message with no callback.
   */
  private static void sendState(String userId, int customType, String key, String value) {
    // A null user or a missing core drops the update silently. getImCore may run init once here.
    if (userId == null || ImCoreHolder.getImCore() == null) {
      return;
    }
    try {
      JSONObject json = new JSONObject();
      json.put("customType", customType);
      json.put(key, value);
      YWCustomMessageBody body = new YWCustomMessageBody();
      body.setTransparentFlag(1);
      body.setContent(json.toString());
      YWMessage message = YWMessageChannel.createCustomMessage(body);
      message.setMessageAuthor(SelfContact.getInstance());
      message.setLocallyHideMessage(true);
      getOrCreateUserConversation(userId).getMessageSender().sendMessage(message, 120, null);
    } catch (Exception e) {
      // JSON and send failures inside the try are logged rather than thrown to the caller.
      Logger2.debug("devlog", "send state fail " + e.getMessage());
    }
  }
}
