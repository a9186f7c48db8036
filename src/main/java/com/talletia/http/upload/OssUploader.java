/*
 * Uploads a batch of image files to object storage through OssService on the PUBLISH thread pool
 * and reports the outcome once through BatchUploadCallback. The run checks that every path exists
 * and is non-empty, then downsamples into a cache directory any image that OssService rejects as
 * it is. It requires a logged-in user id and uploads each file under a key built from the
 * PathProvider's directory, the uid and the current time. The batch succeeds only if every file
 * returns status 200; otherwise the keys already uploaded are deleted. Cached compressed copies
 * are removed before the run ends, and the single-file upload overloads do nothing.
 */
package com.talletia.http.upload;

import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest;
import com.alibaba.sdk.android.oss.model.ResumableUploadResult;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.utils.BitmapUtils;
import com.talletia.ifun.base.utils.CommonUtils;
import com.talletia.ifun.base.utils.CrashUtils;
import com.talletia.ifun.base.utils.DateUtils;
import com.talletia.util.ImageFileUtil;
import com.talletia.util.InSampleSizeCalculator;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.ifun.bean.UserInfoEntity;
import com.talletia.ifun.im.ThreadManager;
import com.talletia.ifun.manager.UserManager;
import com.talletia.server.OssService;
import com.talletia.util.StringUtils;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class OssUploader implements Uploader {
    /**
     * Holds temporary downsampled copies; it is created on demand in each run, and the finally
     * block removes that run's files.
     */
    private final File imageCacheDir = new File(Environment.getExternalStorageDirectory(),  File.separator + "tuitui" + File.separator + "imgCache" + File.separator);
    @Override
    public void upload(final PathProvider pathProvider, final List<String> filePaths, final BatchUploadCallback callback) {
        // With a null callback or an empty or null list, it returns without doing any work and
        // without calling back.
        if (callback == null || CommonUtils.isListEmpty(filePaths)) return;
        ThreadManager.getInstance().getExecutor(ThreadManager.ThreadPoolType.PUBLISH).execute(new Runnable() {
            @Override
            public void run() {
                List<File> cacheFiles = new ArrayList<>();
                // Counted before any checks; it goes into every object key and must equal the
                // number of successful uploads at the end.
                final int fileCount = filePaths.size();
                try {
                    if (!imageCacheDir.exists()){
                        imageCacheDir.mkdirs();
                    }

                    //1.检查文件
                    List<File> files = new ArrayList<>();
                    List<File> badFiles = new ArrayList<>();
                    for (String filePath : filePaths) {
                        File file = new File(filePath);
                        // Any missing or zero-length file fails the whole batch before anything is
                        // compressed or uploaded.
                        if (!file.exists() || file.length() == 0) {
                            badFiles.add(file);
                        } else {
                            files.add(file);
                        }
                    }
                    if (badFiles.size() != 0) {
                        CrashUtils.reportError("OssUploadFileHelper: upload file not exist !");
                        callback.onFailure(null, "不存在或无效文件!");
                        return;
                    }

                    //2.压缩图片
                    List<File> compressedFiles = new ArrayList<>();
                    List<File> compressFailFiles = new ArrayList<>();

                    // The screen size bounds the sampled decode; if OssService rejects these
                    // dimensions, a 4096 by 4096 bound is used instead.
                    int at = CommonUtils.getScreenWidth(App.getApplication());
                    int am = CommonUtils.getScreenHeight(App.getApplication());
                    if (!OssService.isValidDimensions(at, am)){
                        at = 4096;
                        am = 4096;
                    }
                    
                    for (File file : files) {
                        int[] imageSize = BitmapUtils.getImageSize(file);
                        // imageSize holds width and then height; files that OssService accepts as
                        // they are go straight into the upload list.
                        if (!OssService.isUploadable(file.length(),imageSize[0],imageSize[1])){
                            InSampleSizeCalculator calculator = new InSampleSizeCalculator(at,am);
                            Bitmap compressBitmap = BitmapUtils.decodeFileSampled(file.getAbsolutePath(), calculator);
                            File cacheFile = new File(imageCacheDir,file.getName());
                            ImageFileUtil.saveBitmap(compressBitmap,cacheFile.getAbsolutePath());
                            compressBitmap.recycle();
                            // Success is judged only by whether the cache file exists after
                            // saving; only existing copies are recorded for cleanup.
                            if (cacheFile.exists()) {
                                compressedFiles.add(cacheFile);
                                cacheFiles.add(cacheFile);
                            } else {
                                compressFailFiles.add(file);
                            }
                            
                        }else {
                            compressedFiles.add(file);
                        }
                    }
                    if (compressFailFiles.size() != 0) {
                        CrashUtils.reportError("OssUploadFileHelper: compress failed !");
                        callback.onFailure(null, "图片处理失败!");
                        return;
                    }
                    //3.获取uid
                    List<String> successPaths = new ArrayList<>();
                    List<String> successKeys = new ArrayList<>();
                    // A missing uid aborts the batch, while a uid that is not all digits is only
                    // reported and uploading continues.
                    UserInfoEntity info = UserManager.getInstance().getUserInfo();
                    String uid = info != null ? info.uid : null;
                    if (TextUtils.isEmpty(uid)) {
                        CrashUtils.reportError("OssUploadFileHelper: user not login !");
                        callback.onFailure(null, "用户未登录!");
                        return;
                    } else if (!StringUtils.isDigits(uid)) {
                        CrashUtils.reportError("OssUploadFileHelper: uid not pure numbers ! uid is " + (uid != null ? uid : ""));
                    }

                    //4.拼接文件路径，上传文件
                    String savePath = DateUtils.formatNow("yyyy-MM-dd-HH:mm");
                    for (File file : compressedFiles) {
                        String extension = null;
                        try {
                            final String fileName = file.getName();
                            // Takes the suffix from the last dot, so photo.png gives .png; for a
                            // name without a dot, lastIndexOf returns -1, substring throws, and
                            // the default .jpg below applies.
                            extension = fileName.substring(fileName.lastIndexOf("."), fileName.length());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (TextUtils.isEmpty(extension)) {
                            extension = ".jpg";
                        }
                        String dir = null;

                        // The directory is requested per file; a null provider or an empty path
                        // falls back to the OthersPathProvider directory.
                        if (pathProvider != null)
                        {
                            dir = pathProvider.getPath();
                        }
                        if (TextUtils.isEmpty(dir))
                        {
                            dir = PathProviders.getProvider(PathProviders.OthersPathProvider.class).getPath();
                        }
                        Logger2.debug("=====DK","ossPath="+dir);
                        // Key layout is dir, uid, "/", savePath, "/", fileCount, "-", millis and
                        // extension; for example, dir Android/Users/, uid 42, three files and .png
                        // give Android/Users/42/<savePath>/3-<millis>.png.
                        String fileOssPath = new StringBuffer().append(dir).append(uid).
                                append("/").append(savePath).append("/").
                                append(fileCount).append("-").append(System.currentTimeMillis()).append(extension).toString();
                        // Blocking call on this worker thread; progress reports are only logged.
                        ResumableUploadResult result = OssService.getInstance().resumableUpload(fileOssPath, file.getAbsolutePath(), true,
                                new OSSProgressCallback() {
                                    @Override// 进度回调
                                    public void onProgress(Object o, long currentSize, long totalSize) {
                                        logProgress((ResumableUploadRequest) o, currentSize, totalSize);
                                    }

                                    public void logProgress(ResumableUploadRequest request, long currentSize, long totalSize) {
                                        Logger2.debug("=====DK","progress: "+currentSize+" / " + totalSize+request.getObjectKey());
                                    }
                                });
                        // Only status 200 counts; the decoded location is what onSuccess receives,
                        // and the key is kept so it can be deleted if the batch fails.
                        if (result.getStatusCode() == 200) {
                            successPaths.add(URLDecoder.decode(result.getLocation(), "UTF-8"));
                            successKeys.add(fileOssPath);
                        }
                    }

                    // Any failed file fails the whole batch, and this uploader never calls
                    // onPartialSuccess; onFailure fires before the uploaded keys are deleted.
                    if ((fileCount > 0) && (fileCount == successPaths.size())) {
                        callback.onSuccess(successPaths);
                    } else {
                        CrashUtils.reportError("OssUploadFileHelper: upload Oss is failed");
                        callback.onFailure(null, "图片上传失败");
                        deleteFiles(successKeys);
                    }
                } catch (Exception e) {
                    CrashUtils.reportError("OssUploadFileHelper: publish is failed --- " + e.getMessage());
                    e.printStackTrace();
                    callback.onFailure(e, "");
                }  finally {
                    // Runs after every return above as well, so downsampled copies are removed in
                    // each outcome.
                    try {
                        for (File file : cacheFiles){
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        CrashUtils.reportError("OssUploadFileHelper: delete file is failed --- " + e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * No-op: the callback is never invoked.
     */
    @Override
    public void upload(PathProvider pathProvider, String path, UploadCallback callback) {

    }

    /**
     * No-op: the callback is never invoked.
     */
    @Override
    public void upload(PathProvider pathProvider, File file, UploadCallback callback) {

    }

    /**
     * Deletes each key independently; a failing delete is printed and the remaining keys are still
     * attempted.
     */
    public void deleteFiles(List<String> paths) {
        for (String path : paths) {
            try {
                OssService.getInstance().deleteObject(path);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
