/*
 * Routes incoming IM messages for a contact or tribe by subtype. System and unknown messages are
 * marked read, and system messages in tribes are also deleted; custom messages from the paired
 * remote player update the shared playback position and transport state in RemoteMediaPlayer and
 * send an analytics event. The loader helpers look up or create a P2P or tribe conversation
 * through ImCoreHolder and ask the SDK message loader for a page of 20 or the next page, passing
 * the caller's callback. loadUnreadMessages replays unread P2P messages through the same handler
 * one at a time, and downloadMedia hands media to OssService with a cache folder chosen by media
 * kind.
 */
package com.talletia.ifun.im;

import android.widget.Toast;

import com.alibaba.mobileim.channel.YWEnum;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.contact.IYWContact;
import com.alibaba.mobileim.contact.YWContactFactory;
import com.alibaba.mobileim.conversation.IYWConversationService;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.conversation.YWCustomMessageBody;
import com.alibaba.mobileim.conversation.YWImageMessageBody;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.gingko.model.tribe.YWTribe;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.talletia.Player.MyMediaPlayer;
import com.talletia.Player.RemoteMediaPlayer;
import com.talletia.device.PlayerManager;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.ifun.image.ImageLoadCallback;
import com.talletia.ifun.image.ImageLoaderUtils;
import com.talletia.server.OssService;
import com.talletia.util.CommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportState;
import org.json.JSONObject;

public class ImMessages {

    public static int messageCount = 0;

    /**
     * The numeric tribe ID becomes the decimal string target, and isTribe is true, so system
     * messages are also removed from the tribe conversation.
     */
    public static void handleTribeMessages(YWTribe tribe, List<YWMessage> messages) {
        handleMessages(String.valueOf(tribe.getTribeId()), true, messages);
    }

    /**
     * A whole batch is dropped when the contact's ID equals the signed-in IM ID, ignoring case;
     * handleMessages also filters each message, but with a case-sensitive match.
     */
    public static void handleContactMessages(IYWContact contact, List<YWMessage> messages) {
        if (!contact.getUserId().equalsIgnoreCase(CommonUtils.getImId())) {
            handleMessages(contact.getUserId(), false, messages);
        }
    }

    /**
     * Each message is handled on its own by subtype; the target string is used only to delete
     * system messages when isTribe is true.
     */
    public static void handleMessages(String target, boolean isTribe, List<YWMessage> messages) {
        for (YWMessage message : messages) {

            // 消息类型
            final int type = message.getSubType();

            // Self-authored messages are skipped; the rest of the batch is still handled.
            if (CommonUtils.getImId().equals(message.getAuthorUserId())) {
                continue;
            }

            switch (type) {

                case -1:
                    Logger2.debug("zyf",
                        "receive system message " + message.getConversationId() + " " + message.getSubType() + " " + message.getContent());
                    // System messages get the read flag set on the object and are then passed to
                    // ImMessageHelper; subtype 0 below only gets the flag.
                    message.setMsgReadStatus(1);
                    ImMessageHelper.setMessageReadStatus(message);

                    if (isTribe) {
                        // deleteTribeMessage parses target as a long; a non-numeric value prints
                        // the error and skips the delete.
                        deleteTribeMessage(target, message);
                    }

                    break;

                case 0:
                    message.setMsgReadStatus(1);
                    break;

                case 1:
                case 2:
                case 3:
                case 4:
                case 6:
                case 17:
                case 66: {
                    // Only custom bodies are inspected; a message in this subtype group with any
                    // other body type is left as it is and sends no analytics event.
                    if (message.getMessageBody() instanceof YWCustomMessageBody) {
                        YWCustomMessageBody customMessageBody = (YWCustomMessageBody) message.getMessageBody();
                        try {

                            // remotePlayer may be null. Position and state updates are applied
                            // only when the author matches its device address, so messages from
                            // other senders change nothing.
                            MyMediaPlayer remotePlayer = PlayerManager.getInstance().getPlayer();
                            int customType = customMessageBody.getCustomType();
                            // In the analytics payload, msgType is added only when an update was
                            // applied, but the event below is sent for every custom type,
                            // including unrecognised ones.
                            HashMap<String, String> data = new HashMap<String, String>();
                            data.put("device", "phone");

                            switch (customType) {

                                    // 远端播放进度
                                    case 33334:
                                        if (remotePlayer != null && message.getAuthorUserId().equals(remotePlayer.getDeviceAddress())) {
                                            final JSONObject jsonObject = new JSONObject(customMessageBody.getContent());
                                            // The content is JSON whose positionInfo field is
                                            // itself a JSON string. fastjson parses it a second
                                            // time into a PositionInfo, which is stored in
                                            // RemoteMediaPlayer's static field.
                                            RemoteMediaPlayer.positionInfo = com.alibaba.fastjson.JSONObject.parseObject(jsonObject.getString("positionInfo"), PositionInfo.class);

                                            data.put("msgType", "IM_MESSAGE_POSITIONINFO");
                                        }
                                        break;

                                    // 远端播放状态
                                    case 33336:
                                        if (remotePlayer != null && message.getAuthorUserId().equals(remotePlayer.getDeviceAddress())) {
                                            final JSONObject jsonObject = new JSONObject(customMessageBody.getContent());
                                            String transportStatusString = jsonObject.getString("transportInfo");
                                            // BACKSTOPPED 时提示用户，并把播放状态置为 STOPPED
                                            if (transportStatusString.equalsIgnoreCase("BACKSTOPPED")){
                                                transportStatusString = "STOPPED";
                                                ToastDialogs.showErrorToast(App.getApplication(), "您需要打开电视端多屏推推之后才可以观看哦！", Toast.LENGTH_LONG);
                                            }

                                            // Enum valueOf needs an exact, case-sensitive constant
                                            // name. Any other string throws
                                            // IllegalArgumentException, which is caught below, and
                                            // the previous transportInfo is kept.
                                            RemoteMediaPlayer.transportInfo = new TransportInfo(TransportState.valueOf(transportStatusString));
                                            Logger2.debug("zyf receiver ", transportStatusString + " " + RemoteMediaPlayer.transportInfo + " ");
                                            data.put("msgType", "IM_MESSAGE_TRANSPORTINFO");
                                        }

                                        break;

                                    // 远端音量
                                    case 33348: {
                                        // The volumeInfo value is read but not kept; a missing key
                                        // throws JSONException, which skips the analytics event
                                        // for this message.
                                        final JSONObject jsonObject = new JSONObject(customMessageBody.getContent());
                                        jsonObject.getString("volumeInfo");
                                    }
                                        break;

                                    default:
                                        break;
                            }
                            MobclickAgent.onEvent(App.getApplication(), "im_recvmsg", data);

                        } catch (Exception e) {
                            // Parse and enum errors end the handling of this message only; the
                            // outer loop carries on with the next one.
                            e.printStackTrace();
                            Logger2.debug("zyf remotereceiver", "error " + e.getMessage());
                        }
                    }
                }
                break;
                default:
                    // Subtypes outside the listed cases are logged, marked read and persisted
                    // through ImMessageHelper, the same as system messages but never deleted.
                    Logger2.debug("zyf", "receive unknown message " + message.getConversationId() + " " + message.getSubType() + " " + message.getContent());
                    message.setMsgReadStatus(1);
                    ImMessageHelper.setMessageReadStatus(message);
                    break;
            }
        }
    }

    /**
     * For subtypes 66 and 17, images go through the image loader and any other media is downloaded
     * by MediaDownloader on the thread pool. For subtypes 1, 4 and 6, the original-resolution
     * image is loaded. A successful image load ends in onImageShown.
     */
    private static void loadImageMessage(final String conversationId, final int type, final YWMessage message) {
        String msgType = CommonUtils.getMessageType(message);

        if (type == 66 || type == 17) {

            if (msgType.equals("image")) {

                // substring(6) drops the first six characters of the content to get the URL that
                // is also used as the disk cache key below; content shorter than six characters
                // throws StringIndexOutOfBoundsException. The summary is passed as the image URL.
                final String url = message.getMessageBody().getContent().substring(6);
                final String imgUrl = message.getMessageBody().getSummary();

                ImageLoaderUtils.loadImageWithCallback(url, imgUrl, new ImageLoadCallback() {
                    @Override
                    public void onSuccess(String url) {
                        onImageShown(message, conversationId);
                    }

                    @Override
                    public void onFailure(String failedUrl) {
                        // On failure the disk cache is checked under the outer url, not failedUrl.
                        // An existing file whose name does not end in tmp still counts as shown.
                        File f = ImageLoader.getInstance().getDiskCache().get(url);
                        if (f != null && f.exists()) {
                            if (!f.getName().endsWith("tmp")) {
                                // When the summary URL has a compressed name, the cached file is
                                // run through decompressLz4File at its path, with the version read
                                // from that same URL, before it is reported.
                                if (ImageLoaderUtils.isCompressedName(imgUrl)) {
                                    ImageLoaderUtils.decompressLz4File(f.getAbsolutePath(), ImageLoaderUtils.getZipVersion(imgUrl));
                                }
                                onImageShown(message, conversationId);
                            }
                        }
                    }

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onProgress(String url, int thumbnailSize) {

                    }
                });
            } else {

                // Non-image media of these subtypes is fetched off the calling thread, on the
                // shared pool.
                MediaDownloader downloader = new MediaDownloader(message, true, conversationId);
                ThreadManager.getPool().execute(downloader);
            }

        } else if (type == 1 || type == 4 || type == 6) {
            // The body is cast to YWImageMessageBody, so any other body type throws
            // ClassCastException here; load failures are ignored.
            String imgUrl = ((YWImageMessageBody) message.getMessageBody()).getContent(YWEnum.ShowImageResolutionType.ORIGINAL_IMAGE);
            String summary = message.getMessageBody().getSummary();
            ImageLoaderUtils.loadImageWithCallback(imgUrl, summary, new ImageLoadCallback() {
                @Override
                public void onSuccess(String url) {
                    onImageShown(message, conversationId);
                }

                @Override
                public void onFailure(String url) {

                }

                @Override
                public void onStart() {

                }

                @Override
                public void onProgress(String url, int percent) {

                }
            });
        }
    }

    private static void openMessageImage(final String conversationId, final int type, final YWMessage message) {
        // Only subtypes 66 and 17 are downloaded. The media kind is read before the download so
        // the callback can choose between onImageShown and onImageOpened.
        if (type == 66 || type == 17) {
            final String msgType = CommonUtils.getMessageType(message);

            downloadMedia(message, new DownloadCallback() {

                @Override
                public void onSuccess2(String filePath) {
                    if (msgType.equals("image")) {
                        onImageShown(message, conversationId);
                    } else {
                        onImageOpened(message, conversationId);
                    }
                }

                @Override
                public void onError2() {

                }
            });
        }
    }

    /**
     * Receives the result of downloadMedia, which passes it straight to OssService.downloadObject.
     */
    public interface DownloadCallback {
        void onSuccess2(String str);

        void onError2();
    }

    public static void downloadMedia(YWMessage message, final DownloadCallback callback) {
        // A null message does nothing, and the callback is never invoked.
        if (message != null) {
            String url = message.getMessageBody().getContent();
            String msgType = CommonUtils.getMessageType(message);
            String originUrl = message.getMessageBody().getSummary();
            String fileFolder = null;
            // The cache folder is chosen by media kind: image, video or audio. Any other kind
            // leaves fileFolder null, and it is still passed to downloadObject.
            if (msgType.equals("image")) {
                fileFolder = CommonUtils.getCacheFolder(App.getApplication(), "image");
            } else if (msgType.equals("video")) {
                fileFolder = CommonUtils.getCacheFolder(App.getApplication(), "video");
            } else if (msgType.equals("audio")) {
                fileFolder = CommonUtils.getCacheFolder(App.getApplication(), "audio");
            }
            // The body content is the object to download, and the summary is passed as the origin
            // URL.
            OssService.getInstance().downloadObject(url, fileFolder, originUrl, callback);
        }
    }

    private static void onImageShown(final YWMessage message, final String conversationId) {
    }

    private static void onImageOpened(final YWMessage message, final String conversationId) {
    }

    // 加载未读消息
    public static void loadUnreadMessages() {

        // Only P2P conversations with a positive unread count are visited. For each one, a page of
        // 20 messages is requested, and UnreadMessageCallback replays the unread ones.
        final IYWConversationService conversationService = ImCoreHolder.getImCore().getConversationService();

        // 取得会话列表
        final List<YWConversation> conversationList = conversationService.getConversationList();
        List<YWMessage> resultMessages = new ArrayList<>();

        for (YWConversation conversation : conversationList) {
            if (conversation.getConversationType() == YWConversationType.P2P) {
                int unreadCount = conversation.getUnreadCount();
                Logger2.debug("zyf", conversation.getConversationId() + "有" + unreadCount + "个未读消息");
                // The current resultMessages list is handed to the callback. The variable is then
                // replaced by the list that loadMessage returns, so each conversation's callback
                // can hold a different list.
                if (unreadCount > 0) {
                    // 读取聊天记录
                    resultMessages = conversation.getMessageLoader().loadMessage(20, new UnreadMessageCallback(resultMessages));
                }
            }
        }
    }

    /**
     * Filters a loaded page down to unread messages from other users and feeds them to
     * handleContactMessages.
     */
    private static class UnreadMessageCallback implements IWxCallback {
        private List<YWMessage> messages;

        public UnreadMessageCallback(List<YWMessage> messages) {
            this.messages = messages;
        }

        @Override
        public void onSuccess(Object... result) {

            // result[0] must be the list of loaded messages; the cast is unchecked.
            List<YWMessage> resultMessages = (List<YWMessage>) result[0];
            List<YWMessage> unreadMessages = new ArrayList<>(1);

            for (YWMessage message : resultMessages) {

                // Read status 0 means unread. Messages authored by the signed-in IM ID, ignoring
                // case, are skipped.
                if (message.getMsgReadStatus() == 0 && !CommonUtils.getImId().equalsIgnoreCase(message.getAuthorUserId())) {
                    unreadMessages.add(message);
                    // Each unread message is handled alone: the one-element list is filled, passed
                    // with a contact built from the author ID, then cleared for reuse.
                    handleContactMessages(YWContactFactory.createAPPContact(message.getAuthorUserId(), "YOUR_APP_KEY"), unreadMessages);
                    unreadMessages.clear();
                }
            }
            // Clears the list given to the constructor once the page has been processed.
            messages.clear();
        }

        @Override
        public void onProgress(int progress) {

        }

        @Override
        public void onError(int errCode, String description) {

        }
    }

    // 加载联系人消息（一页限定消息）
    public static List<YWMessage> loadContactMessages(final String uid, IWxCallback callback) {
        // Without an IM core, an empty list is returned and the callback is never called.
        if (ImCoreHolder.getImCore() == null) {
            return new ArrayList<>();
        }
        // 创建会话
        final IYWConversationService conversationService = ImCoreHolder.getImCore().getConversationService();
        // The P2P conversation is created from an app contact with this uid if it does not exist
        // yet; loadMessage then requests a page of 20 messages.
        YWConversation conversation = conversationService.getConversationCreater().createConversationIfNotExist(YWContactFactory.createAPPContact(uid, "YOUR_APP_KEY"));

        // 读取聊天记录
        return conversation.getMessageLoader().loadMessage(20, callback);
    }

    // 更多加载联系人消息
    public static void loadMoreContactMessages(final String uid, IWxCallback callback) {
        if (ImCoreHolder.getImCore() == null) {
            return;
        }
        // 创建会话
        final IYWConversationService conversationService = ImCoreHolder.getImCore().getConversationService();
        // An existing conversation is looked up with uid as the conversation ID before falling
        // back to creating one for an app contact with that uid.
        YWConversation conversation = conversationService.getConversationByConversationId(uid);
        if (conversation == null) {
            conversation = conversationService.getConversationCreater().createConversationIfNotExist(YWContactFactory.createAPPContact(uid, "YOUR_APP_KEY"));
        }

        // 读取聊天记录
        conversation.getMessageLoader().loadMoreMessage(callback);
    }

    // 加载群聊消息（一页限定消息）
    public static List<YWMessage> loadTribeMessages(final String tribeId, IWxCallback callback) {
        // 群聊 ID 为 long 类型，解析失败时直接返回
        try {
            // This parse only validates the ID. A non-numeric tribeId returns an empty list
            // without calling back, and the ID is parsed again below.
            Long.parseLong(tribeId);
        } catch (NumberFormatException e) {
            return new ArrayList<>();
        }
        if (ImCoreHolder.getImCore() == null) {
            return new ArrayList<>();
        }
        // 创建会话
        final IYWConversationService conversationService = ImCoreHolder.getImCore().getConversationService();
        YWConversation conversation = conversationService.getTribeConversation(Long.parseLong(tribeId));
        if (conversation == null) {
            // A tribe conversation is created if none exists for the ID, so the load always has a
            // conversation to read from.
            conversation = conversationService.getConversationCreater().createTribeConversation(Long.parseLong(tribeId));
        }

        // 读取聊天记录
        return conversation.getMessageLoader().loadMessage(20, callback);
    }

    // 更多加载群消息
    public static void loadMoreTribeMessages(final String tribeId, IWxCallback callback) {
        // 群聊 ID 为 long 类型，解析失败时直接返回
        try {
            // This is the same validation as in loadTribeMessages, but here a failure just
            // returns, so the callback is never invoked.
            Long.parseLong(tribeId);
        } catch (NumberFormatException e) {
            return;
        }
        if (ImCoreHolder.getImCore() == null) {
            return;
        }
        // 创建会话
        final IYWConversationService conversationService = ImCoreHolder.getImCore().getConversationService();
        YWConversation conversation = conversationService.getTribeConversation(Long.parseLong(tribeId));
        if (conversation == null) {
            conversation = conversationService.getConversationCreater().createTribeConversation(Long.parseLong(tribeId));
        }

        // 读取聊天记录
        conversation.getMessageLoader().loadMoreMessage(callback);
    }

    // 加载联系人所有图片
    public static void loadAllImageMessages(final String uid, IWxCallback callback) {
        if (ImCoreHolder.getImCore() == null) {
            return;
        }
        // 创建会话
        final IYWConversationService conversationService = ImCoreHolder.getImCore().getConversationService();
        // This is the same lookup-or-create as loadMoreContactMessages; loadAllImageMessage then
        // asks the loader for the conversation's image messages through the callback.
        YWConversation conversation = conversationService.getConversationByConversationId(uid);
        if (conversation == null) {
            conversation = conversationService.getConversationCreater().createConversationIfNotExist(YWContactFactory.createAPPContact(uid, "YOUR_APP_KEY"));
        }

        // 读取图片消息
        conversation.getMessageLoader().loadAllImageMessage(callback);
    }

    // 删除联系人消息
    public static void deleteContactMessage(final String uid, final YWMessage message) {
        if (ImCoreHolder.getImCore() == null) {
            return;
        }
        // 创建会话
        final IYWConversationService conversationService = ImCoreHolder.getImCore().getConversationService();
        // The message is deleted from the conversation found by uid, or from a newly created one.
        YWConversation conversation = conversationService.getConversationByConversationId(uid);
        if (conversation == null) {
            conversation = conversationService.getConversationCreater().createConversationIfNotExist(YWContactFactory.createAPPContact(uid, "YOUR_APP_KEY"));
        }

        // 删除消息
        conversation.getMessageLoader().deleteMessage(message);
    }

    // 删除群消息
    public static void deleteTribeMessage(final String tribeId, final YWMessage message) {
        // 群聊 ID 为 long 类型，解析失败时直接返回
        long id = 0;
        try {
            // Unlike the loaders, a parse failure here prints the stack trace before returning;
            // the parsed id is reused for both the lookup and the creation.
            id = Long.parseLong(tribeId);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return;
        }
        if (ImCoreHolder.getImCore() == null) {
            return;
        }
        // 创建会话
        final IYWConversationService conversationService = ImCoreHolder.getImCore().getConversationService();
        YWConversation conversation = conversationService.getTribeConversation(id);
        if (conversation == null) {
            conversation = conversationService.getConversationCreater().createTribeConversation(id);
        }

        // 删除消息
        conversation.getMessageLoader().deleteMessage(message);
    }
}
