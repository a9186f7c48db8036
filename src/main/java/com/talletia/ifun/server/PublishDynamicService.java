/*
 * Drains the pending-post cache one post at a time: publishNext takes the head, uploads its
 * pictures if it has any, sends the publish request with the uploaded URLs joined by semicolons,
 * and finish removes the post, posts its outcome on EventBus and moves to the next. The field
 * current holds the post in flight and doubles as the busy flag that keeps a second start from
 * beginning a parallel chain. When the cache is empty the service stops itself.
 */
package com.talletia.ifun.server;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.talletia.http.HttpFacade;
import com.talletia.http.HttpCallback;
import com.talletia.http.upload.PathProviders;
import com.talletia.http.upload.Uploader;
import com.talletia.http.upload.UploaderProvider;
import com.talletia.ifun.DiscoveryModual.UnPublishDynamicCache;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.EventBus.EventMessage.PublishDynamicMessage.PublishState;
import com.talletia.ifun.bean.PublishDynamicResultBean;
import com.talletia.ifun.bean.UnPublishDynamicBean;
import com.talletia.ifun.bean.httpobjs.HttpPublishDynamicV1;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.util.List;

/**
 * Publishes the posts queued in UnPublishDynamicCache one after another: uploads the pictures to
 * the object store, then circle/record/V1/publish; posts SUCCESS or FAILURE for each.
 */
public class PublishDynamicService extends Service {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private UnPublishDynamicBean current;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start while a post is in flight is ignored; the running chain picks up anything newly
        // queued when it peeks again.
        if (current == null) {
            publishNext();
        }
        // NOT_STICKY means a killed service is not recreated until something starts it again.
        return START_NOT_STICKY;
    }

    private void publishNext() {
        // Peek, not remove: the post stays queued until finish drops it, whatever the outcome.
        current = UnPublishDynamicCache.peekPendingDynamic();
        if (current == null) {
            stopSelf();
            return;
        }
        if (current.filePaths == null || current.filePaths.isEmpty()) {
            // A post with no pictures skips the upload and publishes an empty picture field.
            publish("");
            return;
        }
        UploaderProvider.getUploader().upload(PathProviders.getProvider(PathProviders.FindUsersPathProvider.class),
                current.filePaths, new Uploader.BatchUploadCallback() {
                    @Override
                    public void onSuccess(final List<String> paths) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Upload results are handed back to the main thread before
                                // publishing; for paths a and b the field sent is a;b.
                                publish(TextUtils.join(";", paths));
                            }
                        });
                    }

                    @Override
                    public void onPartialSuccess(List<String> successfulPaths, List<String> failedPaths) {
                        // A partial upload counts as a whole failure, so no post goes out with
                        // only some of its pictures.
                        onFailure(null, "图片上传失败");
                    }

                    @Override
                    public void onFailure(Throwable e, String message) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                finish(false);
                            }
                        });
                    }
                });
    }

    private void publish(String picUrls) {
        HttpPublishDynamicV1 request = new HttpPublishDynamicV1();
        // A post without a visibility is published as public.
        int scope = current.visibility == null ? UnPublishDynamicBean.DynamicVisibility.PUBLIC.getVisibility() : current.visibility.getVisibility();
        request.setData(current.content, picUrls, current.locatiion, scope);
        HttpFacade.postAsync(request, new HttpCallback<PublishDynamicResultBean>() {
            @Override
            public void onSuccess(PublishDynamicResultBean result) {
                current.recordId = result.recordId;
                finish(true);
            }

            @Override
            public void onFailure(int code, IOException e, String message) {
                finish(false);
            }
        });
    }

    private void finish(boolean success) {
        UnPublishDynamicBean done = current;
        // Removing before notifying and before the next peek lets publishNext move on to the
        // following post, after a failure as well as a success.
        UnPublishDynamicCache.removePendingDynamic(done);
        EventBus.getDefault().post(new EventMessage.PublishDynamicMessage(success ? PublishState.SUCCESS : PublishState.FAILURE, done));
        publishNext();
    }
}
