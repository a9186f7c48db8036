/*
 * Plays media on a chat contact or group instead of a network device: media goes out as chat
 * messages, and player controls go out as hidden JSON messages that carry a numeric customType
 * code. A local image, video or audio file found in the media server's path maps is uploaded
 * resumably first, and a message with the returned URL follows; online items and unmapped videos
 * go as link cards. Each outcome is reported three ways: to the PlaybackListener, as an EventBus
 * DeviceInfoEvent, and as an IntCache entry keyed by the uri, with -1 meaning failure. The timing
 * fields and fileLength are static, shared by every instance and push, and feed only log lines.
 */
package com.talletia.Player;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.contact.IYWDBContact;
import com.alibaba.mobileim.gingko.model.tribe.YWTribe;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest;
import com.beldevia.pocketbox.util.DlnaMediaModelFactory;
import com.umeng.analytics.MobclickAgent;
import com.talletia.callback.PlaybackListener;
import com.talletia.device.IntCache;
import com.talletia.http.HttpFacade;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.utils.FileUtil;
import com.talletia.ifun.base.utils.FormatUtils;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.ifun.bean.httpobjs.HTTPReportRemoteSending;
import com.talletia.ifun.im.ContactTribeUtils;
import com.talletia.ifun.im.ImLoginManager;
import com.talletia.ifun.im.ImMessageHelper;
import com.talletia.ifun.im.ToastDialogs;
import com.talletia.ifun.manager.StringMapCache;
import com.talletia.server.MediaServerManager;
import com.talletia.server.OssService;
import com.talletia.util.AvInfo;
import com.talletia.util.CommonUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.TransportInfo;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is bound to one chat target at construction, and every send and control method
 * addresses that target.
 */
public class RemoteMediaPlayer extends MyMediaPlayer {
    /**
     * Declared as Object because it may be an IYWDBContact or a YWTribe; any other type leaves the
     * id and name empty, and sendFileMessage then sends to it as a group.
     */
    private Object target;
    /**
     * Static, so it is shared by all instances; this class only reads it, in requestPositionInfo.
     */
    public static PositionInfo positionInfo;
    /**
     * Static and read only by requestTransportInfo here; while it stays null that method never
     * calls its callback.
     */
    public static TransportInfo transportInfo = null;
    /**
     * Stays empty unless the target is a contact or a group.
     */
    private String targetId = "";
    private String targetName = "";
    private Context appContext;
    private static final String logTag = "zyf";
    /**
     * Assigned only in the image branch of playMedia, so elapsed times logged for other media
     * count from an earlier image push, or from 0.
     */
    private static long sendStartTime;
    private static long sendEndTime;
    /**
     * Written by playMedia before an upload and read by SendCallback to log a speed.
     */
    private static long fileLength;

    @Override
    public String getPlayerType() {
        return "remote_player";
    }

    @Override
    public String getDeviceName() {
        return targetName;
    }

    /**
     * The IM user id or group id serves as this player's address.
     */
    @Override
    public String getDeviceAddress() {
        return targetId;
    }

    /**
     * For a contact, the user id and a display name looked up from it; for a group, the numeric
     * group id as text and the group's own name.
     */
    public RemoteMediaPlayer(Object target) {
        this.target = target;
        if (this.target instanceof IYWDBContact) {
            targetId = ((IYWDBContact) this.target).getUserId();
            targetName = ContactTribeUtils.getDisplayName(targetId);
        } else if (this.target instanceof YWTribe) {
            targetId = String.valueOf(((YWTribe) this.target).getTribeId());
            targetName = ((YWTribe) this.target).getTribeName();
        }
        appContext = App.getApplication();
    }

    public Object getTarget() {
        return target;
    }

    /**
     * Has nothing to stop, since upload progress arrives through the upload callbacks.
     */
    @Override
    public void stopProgress() {

    }

    /**
     * Sends the uri itself as the message body, with no upload; for example a "video-item-" type
     * gives the body "video:" plus the uri. An unrecognized media type becomes "online". A null or
     * empty uri shows a toast and returns before any login or send.
     */
    public void sendMedia(final String uri, final AvInfo avInfo, final PushParams task, final PlaybackListener callback) {
        if (TextUtils.isEmpty(uri)) {
            ToastDialogs.showShortToast("图片推送失败");
            return;
        }
        // A login attempt precedes every send path in this class.
        ImLoginManager.autoLogin();
        String mediaType;
        String prefix;
        if ("image-item-".equals(avInfo.getMediaType())) {
            mediaType = "image";
            prefix = "image-item-";
        } else if ("video-item-".equals(avInfo.getMediaType())) {
            mediaType = "video";
            prefix = "video-item-";
        } else if ("audio-item-".equals(avInfo.getMediaType())) {
            mediaType = "audio";
            prefix = "audio-item-";
        } else {
            mediaType = "online";
            prefix = "online-item-";
        }

        // The uri fills the uri slot of sendFileMessage, so SendCallback reports progress and
        // failure under the uri the caller gave.
        String cacheKey = uri;
        String fileName = FileUtil.getFileNameFromPath(uri);

        sendFileMessage(cacheKey, mediaType, fileName, uri, target, targetId, task, callback);
        // The share report runs as soon as sendFileMessage returns, whatever the send's outcome.
        reportShare(prefix, uri);
    }

    /**
     * Images, video and audio are uploaded when the media server maps the uri to a local file.
     * Online items and unmapped videos go as a link card. An unmapped image or audio is reported
     * as an error through uploadFile.
     */
    @Override
    public void playMedia(final String uri, String metaData, final AvInfo avInfo, final PushParams task,
                          final PlaybackListener callback) {
        // Runs before any branch, so even the link-card paths attempt a login first.
        ImLoginManager.autoLogin();

        String localPath = null;
        String mediaType = null;
        String prefix = null;

        if ("image-item-".equals(avInfo.getMediaType())) {
            // Start time for the image upload-and-send log; the video and audio branches leave it
            // unchanged.
            sendStartTime = System.currentTimeMillis();
            mediaType = "image";
            prefix = "image-item-";
            // Looks up the local file path served under this uri; null when the uri does not map
            // to a local image.
            localPath = MediaServerManager.getInstance().getImagePathMap().get(uri);
        } else if ("video-item-".equals(avInfo.getMediaType())) {
            mediaType = "video";
            prefix = "video-item-";
            localPath = MediaServerManager.getInstance().getVideoPathMap().get(uri);
        } else if ("online-item-".equals(avInfo.getMediaType())) {
            // The message content is "online:" plus the uri, and the card title comes from
            // metaData.
            sendMediaCard("online" + ":" + uri, metaData, target);
            reportShare("online-item-", uri);
            return;
        } else {
            mediaType = "audio";
            prefix = "audio-item-";
            localPath = MediaServerManager.getInstance().getAudioPathMap().get(uri);
        }

        if (localPath != null) {
            File file = new File(localPath);
            // Stored statically for the speed log in SendCallback.onSuccess.
            fileLength = file.length();
            uploadFile(uri, mediaType, prefix, localPath, file, task, callback);
            reportShare(prefix, uri);
        } else {
            if ("video-item-".equals(avInfo.getMediaType())) {
                // No local file for this video: send the URI as an online link instead
                sendMediaCard("online" + ":" + uri, metaData, target);
                reportShare("online-item-", uri);
                return;
            }
            // localPath is null here, so uploadFile takes its error branch and the listener's
            // onError runs instead of an upload.
            uploadFile(uri, mediaType, prefix, localPath, null, task, callback);
        }
    }

    /**
     * file must be non-null whenever localPath is, because the cache key reads its modification
     * time and length; playMedia always passes them together.
     */
    private void uploadFile(final String uri, final String mediaType, String prefix, String localPath, File file,
                            final PushParams task, final PlaybackListener callback) {
        String cacheKey;
        // The key joins the hex of the path, the modification time and the length. For example,
        // lastModified 1000 and length 2048 give "Android/Dlna/Image/" + hex + "10002048", so
        // editing the file yields a new key.
        if (localPath != null) {
            if ("image-item-".equals(prefix)) {
                cacheKey = "Android/Dlna/Image/" + FormatUtils.toHex(localPath) + file.lastModified() + file.length();
            } else if ("video-item-".equals(prefix)) {
                cacheKey = "Android/Dlna/Video/" + FormatUtils.toHex(localPath) + file.lastModified() + file.length();
            } else if ("audio-item-".equals(prefix)) {
                cacheKey = "Android/Dlna/Audio/" + FormatUtils.toHex(localPath) + file.lastModified() + file.length();
            } else {
                // Has no folder prefix; playMedia only passes the three prefixes above.
                cacheKey = FormatUtils.toHex(localPath) + file.lastModified() + file.length();
            }

            final String fileName = FileUtil.getFileNameFromPath(localPath);
            final String path = localPath;

            // This map travels with the upload request and is read back in reportProgress, so each
            // progress event knows its own uri and receiver.
            Map<String, String> callbackParam = new HashMap<>();
            callbackParam.put("uri", uri);
            callbackParam.put("receiverId", targetId);
            // Snapshot of the IntCache version at upload start; progress is reported only while
            // the current version still equals it, so once the version changes this upload's
            // progress is dropped.
            callbackParam.put("progressUpdateValue", String.valueOf(IntCache.getInstance().getVersion()));

            OSSProgressCallback progressCallback = new OSSProgressCallback() {
                @Override
                public void onProgress(Object request, long currentSize, long totalSize) {
                    reportProgress((ResumableUploadRequest) request, currentSize, totalSize);
                }

                public void reportProgress(ResumableUploadRequest request, long currentSize,
                                           long totalSize) {
                    // Percentage rounded to the nearest integer; for example, 512 of 2048 bytes
                    // gives 25. With a totalSize of 0 the double division gives NaN or infinity
                    // rather than throwing.
                    final int progress = (int) Math.round(currentSize * 100.0 / totalSize);

                    // Reads from the request rather than the enclosing method's map, which this
                    // local variable shadows.
                    Map<String, String> callbackParam = request.getCallbackParam();

                    final String callbackUri = callbackParam.get("uri");
                    final String callbackReceiverId = callbackParam.get("receiverId");
                    String callbackProgressUpdateValue = callbackParam.get("progressUpdateValue");
                    if (String.valueOf(IntCache.getInstance().getVersion()).equals(callbackProgressUpdateValue)) {
                        // The IntCache update and the listener run through mainHandler, while the
                        // EventBus post below runs on the thread that reported progress.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                IntCache.getInstance().put(callbackUri, progress);
                                if (callback != null) {
                                    callback.onProgress(task, progress);
                                }
                            }
                        });
                        EventBus.getDefault().post(new EventMessage.DeviceInfoEvent(progress, callbackUri, callbackReceiverId));
                    }
                }
            };

            // Carries the push context to the upload's result, where success starts the chat send.
            UploadCallback uploadCallback = new UploadCallback(
                    uri,
                    mediaType,
                    cacheKey,
                    fileName,
                    target,
                    targetId,
                    task,
                    callback
            );
            OssService.getInstance().asyncResumableUpload(cacheKey, path, true, callbackParam, progressCallback, uploadCallback);
        } else {
            // Without a local file nothing is uploaded; failure is reported at once as -1 on
            // EventBus and in IntCache, and as onError with "filePath is null".
            EventBus.getDefault().post(new EventMessage.DeviceInfoEvent(-1, uri, targetId));
            IntCache.getInstance().put(uri, -1);
            if (callback != null) {
                callback.onError(task, null, null, null, "filePath is null");
            }
        }
    }

    /**
     * Non-static, so it can call the enclosing player's sendFileMessage. Upload success leads on
     * to the send, and the listener's success only comes later, from SendCallback.
     */
    public class UploadCallback implements com.talletia.server.UploadCallback {
        private String uri;
        private Object target;
        private String receiverId;
        private String mediaType;
        private String cacheKey;
        private String fileName;

        private PushParams task;
        private PlaybackListener callback;

        public UploadCallback(String uri, String mediaType, String cacheKey, String fileName, Object target, String receiverId, PushParams task, PlaybackListener callback) {
            this.uri = uri;
            this.mediaType = mediaType;
            this.cacheKey = cacheKey;
            this.target = target;
            this.receiverId = receiverId;
            this.fileName = fileName;

            this.task = task;
            this.callback = callback;
        }

        @Override
        public void onUploadFailed(ResumableUploadRequest request, ClientException clientExcepion,
                                   ServiceException serviceException) {
            // Sets the end time but logs no duration on failure.
            sendEndTime = System.currentTimeMillis();
            if (clientExcepion != null) {
                Log.i("zyf", "上传失败原因ClientException：" + clientExcepion.getMessage());
            }
            if (serviceException != null) {
                Log.i("zyf", "上传失败原因ClientException：" + serviceException.getMessage());
            }
            if (callback != null) {
                // Only the service exception reaches the listener; a client exception is logged
                // and then dropped.
                callback.onError(task, null, null, serviceException, "");
            }
            EventBus.getDefault().post(new EventMessage.DeviceInfoEvent(-1, uri, receiverId));
            IntCache.getInstance().put(uri, -1);
        }

        @Override
        public void onUploadSucceeded(String url) {
            sendEndTime = System.currentTimeMillis();
            Log.i("zyf", "上传成功耗时：" + (sendEndTime - sendStartTime));
            // The uploaded URL becomes the message path, while the original uri stays the key for
            // progress reporting.
            sendFileMessage(uri, mediaType, fileName, url, target, receiverId, task, callback);
            // Runs right after the send is started, without waiting for the send to succeed.
            cacheUploadedPath(mediaType, uri, url);
        }

        /**
         * The key is the local file path from the media server map, not the uri, so the cache maps
         * a local file to its uploaded URL. A mediaType other than the three leaves the key null.
         */
        private void cacheUploadedPath(String mediaType, String uri, String path) {
            String cacheKey = null;
            if ("image".equals(mediaType)) {
                cacheKey = MediaServerManager.getInstance().getImagePathMap().get(uri);
            } else if ("video".equals(mediaType)) {
                cacheKey = MediaServerManager.getInstance().getVideoPathMap().get(uri);
            } else if ("audio".equals(mediaType)) {
                cacheKey = MediaServerManager.getInstance().getAudioPathMap().get(uri);
            }
            StringMapCache.getInstance().put(cacheKey, path);
        }
    }

    /**
     * The message body is the media type, a colon and the path, such as "image:" plus the uploaded
     * URL. A contact gets a direct message, and any other target is sent as a group message.
     */
    private void sendFileMessage(final String uri, final String mediaType, final String fileName,
                                 final String path, final Object target, final String receiverId, final PushParams task, final PlaybackListener callback) {
        if (target instanceof IYWDBContact) {
            ImMessageHelper.sendCustomMessage(target, mediaType + ':' + path, fileName, new SendCallback(uri,
                    receiverId, path, task, callback));
        } else {
            ImMessageHelper.sendTribeCustomMessage(target, mediaType + ':' + path, fileName, new SendCallback(uri,
                    receiverId, path, task, callback));
        }
    }

    /**
     * Final stage of every file push. Success posts 100 and calls the listener's onSuccess;
     * failure posts -1, stores -1 in IntCache and calls onError.
     */
    private static class SendCallback implements IWxCallback {
        private String uri;
        private String receiverId;
        private PushParams task;
        private PlaybackListener callback;
        private String filePath;

        public SendCallback(String uri, String receiverId, String filePath, PushParams task, PlaybackListener callback) {
            super();
            this.uri = uri;
            this.receiverId = receiverId;
            this.task = task;
            this.callback = callback;
            this.filePath = filePath;
        }

        @Override
        public void onError(int errCode, String description) {
            sendEndTime = System.currentTimeMillis();
            // The logged elapsed time starts from the last image push's sendStartTime.
            Log.i("zyf", "消息发送失败耗时：" + (sendEndTime - sendStartTime) + ",原因：" + errCode + description);
            if (callback != null) {
                callback.onError(task, null, null, null, description);
            }
            EventBus.getDefault().post(new EventMessage.DeviceInfoEvent(-1, uri, receiverId));
            IntCache.getInstance().put(uri, -1);
        }

        @Override
        public void onProgress(int arg0) {
        }

        @Override
        public void onSuccess(Object... arg0) {
            sendEndTime = System.currentTimeMillis();
            // Computed in doubles, KB divided by ms times 1000: 2048000 bytes sent in 2000 ms
            // gives 1000 KB/s. Zero elapsed time gives infinity, not an exception.
            double speed = (fileLength / 1024.0) / (sendEndTime - sendStartTime) * 1000;
            Log.i("zyf", "消息发送成功耗时：" + (sendEndTime - sendStartTime) + "ms , 速度：" + speed + "KB/s,文件大小：" + fileLength + "Byte");
            if (callback != null) {
                // The listener gets the path or URL that was sent, not the original uri.
                callback.onSuccess(task, null, filePath);
            }
            // Success posts 100 on EventBus, but unlike failure it writes nothing to IntCache.
            EventBus.getDefault().post(new EventMessage.DeviceInfoEvent(100, uri, receiverId));
            HttpFacade.postAsync(new HTTPReportRemoteSending(), null);
        }
    }

    /**
     * The cacheKey argument is the "online:" plus uri string and becomes the message content, with
     * the title parsed from the DLNA metadata.
     */
    private void sendMediaCard(String cacheKey, String metaData, Object target) {
        String title = DlnaMediaModelFactory.createFromMetaData(metaData).getTitle();
        ImMessageHelper.sendOnlineUrlMessage(target, cacheKey, title);
    }

    /**
     * Sends the same parameter map as two analytics events, "share" and "send_to_remote". dmrName
     * depends only on whether the target is a group, and dataSource is added only when
     * extractSource returns non-null.
     */
    private void reportShare(String mediaType, String avTransportURI) {
        HashMap<String, String> map = new HashMap<>();
        map.put("mediaType", mediaType);
        map.put("dmrName", target instanceof YWTribe ? "远程群组" : "远程好友");
        String dataSource = extractSource(avTransportURI);
        if (dataSource != null) {
            map.put("dataSource", dataSource);
        }

        map.put("suffixNameByUrl", CommonUtils.getFileExtension(avTransportURI));
        map.put("deviceType", "TV");
        MobclickAgent.onEvent(App.getApplication(), "share", map);

        Logger2.debug("$method$($class$)-->>", "$text$");
        MobclickAgent.onEvent(App.getApplication(), "send_to_remote", map);
    }

    /**
     * Every control method follows this pattern: a JSON object with a customType code, sent as a
     * hidden message to the target, then an "im_sendmsg" analytics event naming the action.
     * JSONException is a checked exception from put, caught and printed.
     */
    @Override
    public void play() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("customType", 33339);
            ImMessageHelper.sendHiddenCustomMessage(target, jsonObject.toString());

            HashMap<String, String> map = new HashMap<>();
            map.put("msgType", "IM_MESSAGE_PLAY");
            MobclickAgent.onEvent(App.getApplication(), "im_sendmsg", map);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void pause() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("customType", 33340);
            ImMessageHelper.sendHiddenCustomMessage(target, jsonObject.toString());

            HashMap<String, String> map = new HashMap<>();
            map.put("msgType", "IM_MESSAGE_PAUSE");
            MobclickAgent.onEvent(App.getApplication(), "im_sendmsg", map);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The ActionCallback2 variants ignore their callback; it is never invoked.
     */
    @Override
    public void play(ActionCallback2 callback) {
        play();
    }

    @Override
    public void stop(ActionCallback2 callback) {
        stop();
    }

    @Override
    public void pause(ActionCallback2 callback) {
        pause();
    }

    @Override
    public void volumeUp() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("customType", 33344);
            ImMessageHelper.sendHiddenCustomMessage(target, jsonObject.toString());

            HashMap<String, String> map = new HashMap<>();
            map.put("msgType", "IM_MESSAGE_ADDVOLUME");
            MobclickAgent.onEvent(App.getApplication(), "im_sendmsg", map);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void volumeDown() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("customType", 33345);

            ImMessageHelper.sendHiddenCustomMessage(target, jsonObject.toString());

            HashMap<String, String> map = new HashMap<>();
            map.put("msgType", "IM_MESSAGE_SUBVOLUME");
            MobclickAgent.onEvent(App.getApplication(), "im_sendmsg", map);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setVolume(int volume) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("customType", 33343);
            // The requested volume travels with the code, unchanged.
            jsonObject.put("targetVolume", volume);
            ImMessageHelper.sendHiddenCustomMessage(target, jsonObject.toString());

            HashMap<String, String> map = new HashMap<>();
            map.put("msgType", "IM_MESSAGE_SETVOLUME");
            MobclickAgent.onEvent(App.getApplication(), "im_sendmsg", map);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The callback is never called; this only sends the request and the analytics event.
     */
    @Override
    public void requestVolume(ActionCallback2 callback) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("customType", 33348);
            ImMessageHelper.sendHiddenCustomMessage(target, jsonObject.toString());

            HashMap<String, String> map = new HashMap<>();
            map.put("msgType", "IM_MESSAGE_GETVOLUME");
            MobclickAgent.onEvent(App.getApplication(), "im_sendmsg", map);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void playPrevious() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("customType", 33346);

            ImMessageHelper.sendHiddenCustomMessage(target, jsonObject.toString());

            HashMap<String, String> map = new HashMap<>();
            map.put("msgType", "IM_MESSAGE_LAST");
            MobclickAgent.onEvent(App.getApplication(), "im_sendmsg", map);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void playNext() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("customType", 33347);
            ImMessageHelper.sendHiddenCustomMessage(target, jsonObject.toString());

            HashMap<String, String> map = new HashMap<>();
            map.put("msgType", "IM_MESSAGE_NEXT");
            MobclickAgent.onEvent(App.getApplication(), "im_sendmsg", map);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stop() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("customType", 33341);
            ImMessageHelper.sendHiddenCustomMessage(target, jsonObject.toString());

            HashMap<String, String> map = new HashMap<>();
            map.put("msgType", "IM_MESSAGE_STOP");
            MobclickAgent.onEvent(App.getApplication(), "im_sendmsg", map);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void seekTo(String time) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("customType", 33342);
            // The time string is sent as given, under the key "tragetPosition".
            jsonObject.put("tragetPosition", time);
            ImMessageHelper.sendHiddenCustomMessage(target, jsonObject.toString());

            HashMap<String, String> map = new HashMap<>();
            map.put("msgType", "IM_MESSAGE_SEEKTO");
            MobclickAgent.onEvent(App.getApplication(), "im_sendmsg", map);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void seekTo(String time, ActionCallback2 callback) {
        seekTo(time);
    }

    /**
     * Sends the hidden message only, with no analytics event; once the TV has reported a state, the
     * callback gets no invocation and reads the last one (transportInfo).
     */
    @Override
    public void requestTransportInfo(ActionCallback2 callback) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("customType", 33335);
            ImMessageHelper.sendHiddenCustomMessage(target, jsonObject.toString());
            // The callback receives null; while transportInfo is still null it is skipped, so the
            // caller gets no answer to this request.
            if (callback != null && transportInfo != null) callback.onSuccess(null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The callback is never called; this only sends the request and the analytics event.
     */
    @Override
    public void requestMediaInfo(ActionCallback2 callback) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("customType", 33337);
            ImMessageHelper.sendHiddenCustomMessage(target, jsonObject.toString());

            HashMap<String, String> map = new HashMap<>();
            map.put("msgType", "IM_MESSAGE_GETMEDIA");
            MobclickAgent.onEvent(App.getApplication(), "im_sendmsg", map);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the hidden message only, with no analytics event; once the TV has reported a position,
     * the callback gets no invocation and reads the last one (positionInfo).
     */
    @Override
    public void requestPositionInfo(ActionCallback2 callback) {
        try {
            JSONObject json = new JSONObject();
            json.put("customType", 33333);
            ImMessageHelper.sendHiddenCustomMessage(target, json.toString());
            // The callback receives null and is skipped entirely while positionInfo is null.
            if (callback != null && positionInfo != null) callback.onSuccess(null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
