/*
 * Wraps one OSS SDK client in a lazily created singleton and exposes operations on objects:
 * download, ranged and image-processed reads, put from a file or bytes, append, resumable upload,
 * head, delete, copy, existence check and listing. Most of them target the BUCKET_NAME bucket. The
 * constructor builds the client in STS mode, so requests get temporary credentials from
 * getFederationToken, which makes a blocking call to the app's own server. Several async methods
 * check the key or local file first and return null instead of a task when the check fails, so
 * callers must null-check the returned OSSAsyncTask. Only asyncResumableUpload moves its results
 * onto the main thread, through mainHandler. The static helpers check image size and dimension
 * limits before an upload.
 */
package com.talletia.server;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.common.utils.BinaryUtil;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.AppendObjectRequest;
import com.alibaba.sdk.android.oss.model.AppendObjectResult;
import com.alibaba.sdk.android.oss.model.CopyObjectRequest;
import com.alibaba.sdk.android.oss.model.CopyObjectResult;
import com.alibaba.sdk.android.oss.model.DeleteObjectRequest;
import com.alibaba.sdk.android.oss.model.DeleteObjectResult;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.HeadObjectRequest;
import com.alibaba.sdk.android.oss.model.HeadObjectResult;
import com.alibaba.sdk.android.oss.model.ListObjectsRequest;
import com.alibaba.sdk.android.oss.model.ListObjectsResult;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.alibaba.sdk.android.oss.model.Range;
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest;
import com.alibaba.sdk.android.oss.model.ResumableUploadResult;
import com.talletia.http.HttpFacade;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.utils.CrashUtils;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.ifun.bean.AliYunOssCertificateBean;
import com.talletia.ifun.bean.httpobjs.HttpAliYunCertificate;
import com.talletia.ifun.base.utils.IoUtils;
import com.talletia.ifun.im.ImMessages;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * 阿里云OSS访问服务，提供两种初始化方式
 */
public class OssService {

    /**
     * Volatile is what makes the double-checked locking in getInstance sound: without it another
     * thread could see a non-null reference before the constructor has finished.
     */
    private static volatile OssService instance;
    public static final String BUCKET_NAME = "tuituioss";
    private String bucketName;
    /**
     * All request methods share this client. The constructor assigns it, and each later
     * initWithKeys or initWithFederation call replaces it for every request made after that.
     */
    private OSS ossClient;
    private String endpoint = "http://oss-cn-shenzhen.aliyuncs.com";
    /**
     * Bound to the main looper, so any Runnable posted here runs on the UI thread.
     * asyncResumableUpload uses it to deliver its results.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    //oss配置规则 尺寸限制 文件大小限制
    public static final int MAX_DIMENSION = 4096 * 4;
    /**
     * MAX_DIMENSION is 16384 per side and MAX_PIXELS is 16,777,216 in total. For example,
     * 8192x4096 passes both side checks but fails the pixel check with 33,554,432 pixels.
     */
    public static final int MAX_PIXELS = 4096 * 4096; // max number of pixels
    /**
     * Measured in bytes, and the check is strict: isUploadable rejects a file of exactly 20971520
     * bytes.
     */
    public static final int MAX_FILE_SIZE = 20971520; //20M

    /**
     * 文件存在
     */
    public static final int STATUS_EXISTS = 100;
    /**
     * 文件不存在
     */
    public static final int STATUS_NOT_EXISTS = 101;
    /**
     * 客户端有错误
     */
    public static final int STATUS_CLIENT_ERROR = 102;
    /**
     * 服务错误
     */
    public static final int STATUS_SERVICE_ERROR = 103;

    /**
     * STS鉴权模式初始化，使用默认endpoint
     */
    private OssService(Context context, String bucketName) {
        // Uses the STS provider, so no secret is stored in the app. The SDK asks
        // getFederationToken for credentials when it needs them.
        initWithFederation(context, endpoint);
    }

    /**
     * The outer null check skips locking once the instance exists. The inner check inside the lock
     * stops two racing threads from both constructing a client. The application context is passed
     * so the singleton never holds an Activity.
     */
    public static OssService getInstance() {
        if (instance == null) {
            synchronized (OssService.class) {
                if (instance == null) {
                    instance = new OssService(App.getApplication(), BUCKET_NAME);
                }
            }
        }
        return instance;
    }

    /**
     * 初始化方式一：明文AK/SK，很不安全，建议在测试环境中使用。
     */
    public void initWithKeys(Context context, String endpoint, String accessKeyId, String accessKeySecret) {
        // The key pair is fixed for the life of this client; no token refresh takes place in this
        // mode.
        OSSPlainTextAKSKCredentialProvider credentialProvider = new OSSPlainTextAKSKCredentialProvider(accessKeyId, accessKeySecret);
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15 * 1000); // 连接超时15秒
        conf.setSocketTimeout(15 * 1000); // socket超时15秒
        conf.setMaxConcurrentRequest(5); // 最大并发请求数5个
        conf.setMaxErrorRetry(2); // 失败后最大重试次数2次
        // Replaces the STS client built by the constructor, so every later request through this
        // singleton signs with these keys.
        ossClient = new OSSClient(context, endpoint, credentialProvider, conf);
    }

    /**
     * 初始化方式二：STS鉴权模式，从自己的服务端获取临时授权
     */
    public void initWithFederation(Context context, String endpoint) {
        // The provider asks the app's own server for temporary credentials. HttpFacade.postSync
        // blocks the calling thread until that server answers.
        OSSFederationCredentialProvider federationCredentialProvider = new OSSFederationCredentialProvider() {
            @Override
            public OSSFederationToken getFederationToken() {
                AliYunOssCertificateBean oem = HttpFacade.postSync(new HttpAliYunCertificate());
                OSSFederationToken token = null;
                // A null or unsuccessful response leaves token null, so no credentials are
                // supplied. The failure is reported through CrashUtils instead of being thrown.
                if (oem == null || !oem.isSuccess()) {
                    Logger2.debug("OssService", "getFederationToken goes wrong");
                    CrashUtils.reportError("调用自己接口获取oss授权失败");
                } else {
                    Logger2.debug("OssService", "getFederationToken is ok");
                    // The key pair, security token and expiration are passed on exactly as the
                    // server returned them.
                    token = new OSSFederationToken(oem.AccessKeyId, oem.AccessKeySecret, oem.SecurityToken,
                            oem.Expiration);
                }

                return token;
            }
        };
        // Same settings as initWithKeys: 15 second connect and socket timeouts, at most 5
        // concurrent requests, and 2 retries after a failure.
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15 * 1000); // 连接超时15秒
        conf.setSocketTimeout(15 * 1000); // socket超时15秒
        conf.setMaxConcurrentRequest(5); // 最大并发请求数5个
        conf.setMaxErrorRetry(2); // 失败后最大重试次数2次
        ossClient = new OSSClient(context, endpoint, federationCredentialProvider, conf);
    }

    /**
     * objectKey 是需要下载的文件名dirPath是指定下载地址，filename是指定下载名称
     */
    public OSSAsyncTask downloadObject(final String objectKey, final String dirPath, final String fileName, final ImMessages.DownloadCallback callback) {
        // An empty key returns null at once, and the callback is never invoked, so callers must
        // treat a null task as an immediate failure themselves.
        OSSAsyncTask task = null;
        if (TextUtils.isEmpty(objectKey)) {
            Log.w("asyncGetObject", "ossObjectNull");
            return task;
        }
        GetObjectRequest get = new GetObjectRequest(BUCKET_NAME, objectKey);
        task = ossClient.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                // This stream is closed in the finally block on every path, including when the
                // target file already exists and nothing is read.
                InputStream inputStream = result.getObjectContent();
                new BufferedInputStream(inputStream);
                byte[] buffer = new byte[2048];
                int len = 0;
                // The path is built by plain concatenation, so dirPath must end with a separator.
                // For example, "/a/b/" plus "x.jpg" gives "/a/b/x.jpg", while "/a/b" would give
                // "/a/bx.jpg".
                File downParent = new File(dirPath + fileName);
                BufferedOutputStream outputStream = null;
                boolean writing = false;
                try {
                    // 目标文件已存在时不再重复下载
                    if (!downParent.exists()) {
                        File paretFile = new File(dirPath);
                        if (!paretFile.exists()) {
                            paretFile.mkdirs();
                        }
                        // The flag is set before the file is created. That way a failure during
                        // creation, writing or closing deletes the partial file in the catch
                        // block.
                        writing = true;
                        downParent.createNewFile();
                        FileOutputStream out = new FileOutputStream(downParent);
                        outputStream = new BufferedOutputStream(out);

                        // Copies in chunks of at most 2048 bytes and flushes after each one.
                        while ((len = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, len);
                            outputStream.flush();
                        }
                        // The file is closed before writing is cleared, so an IOException thrown
                        // by close also counts as a failed write and removes the file.
                        outputStream.close();
                        writing = false;
                    }

                    // The caller receives the full local path, the same concatenation used to
                    // create the file.
                    callback.onSuccess2(dirPath + fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    // The output is closed before the delete so the file handle is released first.
                    IoUtils.closeQuietly(outputStream);
                    if (writing) {
                        downParent.delete();
                    }
                    callback.onError2();
                } finally {
                    IoUtils.closeQuietly(outputStream);
                    IoUtils.closeQuietly(inputStream);
                }
            }

            @Override
            public void onFailure(GetObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                // Client and service failures are both collapsed into onError2, and the exceptions
                // are not passed on.
                callback.onError2();
            }
        });
        return task;
    }

    /**
     * 下载range范围内的数据
     *
     * @param objectKey 指定需要下载的文件名
     * @param rangeSin  rangeSin比rangeEnd小
     * @param rangeEnd  范围结束位置，为-1时读到文件末尾
     */
    public OSSAsyncTask asyncGetObjectRange(String objectKey, int rangeSin, int rangeEnd,
            @NonNull OSSCompletedCallback<GetObjectRequest, GetObjectResult> completedCallback) {
        OSSAsyncTask task = null;
        if (TextUtils.isEmpty(objectKey)) {
            Log.w("asyncGetObject", "ossObjectNull");
            return task;
        }
        GetObjectRequest get = new GetObjectRequest(BUCKET_NAME, objectKey);
        // Per the doc, rangeEnd of -1 reads to the end of the object. Otherwise both ends are byte
        // offsets, inclusive in HTTP range terms: (0, 99) asks for the first 100 bytes, and (100,
        // -1) asks for everything from byte 100 on.
        Range rang = rangeEnd == -1 ? new Range(rangeSin, -1) : new Range(rangeSin, rangeEnd);
        get.setRange(rang);

        task = ossClient.asyncGetObject(get, completedCallback);
        return task;
    }

    /**
     * 按图像处理参数获取图片
     *
     * @param process : 图像处理方式，例如 resize,m_fixed,w_100,h_100
     */
    public OSSAsyncTask asyncGetObjectProcess(String objectKey, String process,
            @NonNull OSSCompletedCallback<GetObjectRequest, GetObjectResult> completedCallback) {
        // Unlike the other getters, there is no empty-key check here, so an empty objectKey goes
        // straight to the SDK.
        GetObjectRequest get = new GetObjectRequest(BUCKET_NAME, objectKey);
        // The process string is sent as the x-oss-process parameter, so the server returns the
        // transformed image instead of the stored bytes.
        get.setxOssProcess(process);
        OSSAsyncTask task = ossClient.asyncGetObject(get, completedCallback);
        return task;
    }

    /**
     * 上传文件
     *
     * @param objectKey         :上传后oss的对象名  如 demo.jpg(可跟相对路径)
     * @param localPath         :要上传本地文件绝对路径
     * @param isCheckMD5        :是否进行md5文件校验
     * @param completedCallback :完成回调
     * @param progressCallback  :上传进度回调
     */
    public OSSAsyncTask asyncPutFile(String objectKey, String localPath, boolean isCheckMD5,
            @NonNull OSSCompletedCallback<PutObjectRequest, PutObjectResult> completedCallback, OSSProgressCallback<PutObjectRequest> progressCallback) {
        OSSAsyncTask task = null;
        // Returns null without calling either callback when the key is empty or the local file is
        // missing.
        if (TextUtils.isEmpty(objectKey)) {
            Log.w("asyncPutObject", "ossObjectNull");
            return task;
        }
        File file = new File(localPath);
        if (!file.exists()) {
            Log.w("asyncPutObject", "localFileNotExist");
            return task;
        }
        //文件名
        PutObjectRequest put = new PutObjectRequest(BUCKET_NAME, objectKey, localPath);
        // A Content-MD5 header lets the server verify the body it received. If hashing throws an
        // IOException, the stack trace is printed and the upload goes on without any metadata.
        if (isCheckMD5) {
            try {
                ObjectMetadata metadata = new ObjectMetadata();

                // ---------- 设置ContentType ----------
                metadata.setContentType("application/octet-stream");

                // ---------- 通过文件名计算md5值 ----------
                metadata.setContentMD5(BinaryUtil.calculateBase64Md5(file.getAbsolutePath()));
                put.setMetadata(metadata);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (progressCallback != null) {
            put.setProgressCallback(progressCallback);
        }
        // The completion and progress callbacks are invoked by the SDK as the upload proceeds.
        task = ossClient.asyncPutObject(put, completedCallback);
        return task;
    }

    /**
     * 上传文件  开启md5校验
     *
     * @param objectKey         :上传后oss的对象名  如 demo.jpg(可跟相对路径)
     * @param localPath         : 要上传本地文件绝对路径
     * @param completedCallback : 完成回调
     * @param progressCallback  : 上传进度回调
     */
    public OSSAsyncTask asyncPutFile(String objectKey, String localPath,
            @NonNull OSSCompletedCallback<PutObjectRequest, PutObjectResult> completedCallback, OSSProgressCallback<PutObjectRequest> progressCallback) {
        // MD5 verification is always switched on by this overload.
        return asyncPutFile(objectKey, localPath, true, completedCallback, progressCallback);
    }

    /**
     * 上传文件,objectKey上传后在oss上的对象名  支持上传 相对路径 如 aaa/bbb/demo.jpg
     */
    public OSSAsyncTask asyncPutBytes(String objectKey, byte[] data, boolean isMD5,
            @NonNull OSSCompletedCallback<PutObjectRequest, PutObjectResult> completedCallback,
            OSSProgressCallback<PutObjectRequest> progressCallback) {
        OSSAsyncTask task = null;

        if (TextUtils.isEmpty(objectKey)) {
            Log.w("asyncPutObject", "ossObjectNull");
            return task;
        }
        // An empty array is rejected as well as null, so a zero-byte object cannot be created
        // through this method.
        if (data == null || data.length <= 0) {
            Log.w("asyncPutObject", "dataNull");
            return task;
        }

        // 构造上传请求
        PutObjectRequest put = new PutObjectRequest(BUCKET_NAME, objectKey, data);
        // The MD5 is computed over the in-memory array. Any exception while building the metadata
        // is only printed, and the put proceeds without Content-Type or Content-MD5.
        if (isMD5) {
            try {
                ObjectMetadata metadata = new ObjectMetadata();
                // ---------- 设置ContentType ----------
                metadata.setContentType("application/octet-stream");
                // ---------- 计算md5值----------
                metadata.setContentMD5(BinaryUtil.calculateBase64Md5(data));
                put.setMetadata(metadata);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (progressCallback != null) {
            // 进度回调
            put.setProgressCallback(progressCallback);
        }
        task = ossClient.asyncPutObject(put, completedCallback);
        return task;
    }

    /***
     * 利用字节数组上传文件
     ***/
    public OSSAsyncTask asyncPutBytes(String objectKey, byte[] data,
            @NonNull OSSCompletedCallback<PutObjectRequest, PutObjectResult> completedCallback, OSSProgressCallback<PutObjectRequest> progressCallback) {
        // Delegates with MD5 verification switched on.
        return asyncPutBytes(objectKey, data, true, completedCallback, progressCallback);
    }

    /**
     * 追加上传
     */
    public OSSAsyncTask asyncAppendFile(String objectKey, String localPath, int position, boolean isCheckMD5,
            OSSProgressCallback<AppendObjectRequest> progressCallback,
            OSSCompletedCallback<AppendObjectRequest, AppendObjectResult> completedCallback) {
        OSSAsyncTask task = null;
        if (TextUtils.isEmpty(objectKey)) {
            Log.w("asyncAppendObject", "ossObjectNull");
            return task;
        }
        File file = new File(localPath);
        if (!file.exists()) {
            Log.w("asyncAppendObject", "localFileNotExist");
            return task;
        }

        //文件名
        AppendObjectRequest appendObjectRequest = new AppendObjectRequest(BUCKET_NAME, objectKey, localPath);
        // position tells the server the byte offset at which the appended data should start in the
        // object.
        appendObjectRequest.setPosition(position);
        // When MD5 is requested, the hash covers the whole local file, and a hashing failure drops
        // the metadata without aborting the append.
        if (isCheckMD5) {
            try {
                ObjectMetadata metadata = new ObjectMetadata();
                metadata.setContentType("application/octet-stream");
                // ---------- 通过文件名计算md5值 ----------
                metadata.setContentMD5(BinaryUtil.calculateBase64Md5(file.getAbsolutePath()));
                appendObjectRequest.setMetadata(metadata);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (progressCallback != null) {
            appendObjectRequest.setProgressCallback(progressCallback);
        }
        task = ossClient.asyncAppendObject(appendObjectRequest, completedCallback);
        return task;
    }

    /***追加上传文件***/
    public OSSAsyncTask asyncAppendFile(String objectKey, String localPath, int position,
            OSSProgressCallback<AppendObjectRequest> progressCallback,
            OSSCompletedCallback<AppendObjectRequest, AppendObjectResult> completedCallback) {
        // Delegates with MD5 verification switched on; note the progress callback comes before the
        // completion callback in this parameter order.
        return asyncAppendFile(objectKey, localPath, position, true, progressCallback, completedCallback);
    }

    /**
     * 断点续传上传文件，结果在UI线程回调
     */
    public OSSAsyncTask asyncResumableUpload(String objectKey, String localPath, boolean isUseRecord, Map<String, String> callParams,
            OSSProgressCallback<ResumableUploadRequest> progressCallback, UploadCallback callback) {
        OSSAsyncTask task = null;
        if (TextUtils.isEmpty(objectKey)) {
            Log.w("asyncResumableUpload", "ossObjectNull");
            return task;
        }
        File file = new File(localPath);
        if (!file.exists()) {
            Log.w("asyncResumableUpload", "localFile is not exists");
            return task;
        }
        ResumableUploadRequest request = null;
        // With a record directory, the SDK saves upload progress there, so a later call for the
        // same key and file can continue instead of starting over.
        if (isUseRecord) {//若果使用了record 断点续传将是有效的  具体参照ResumableUploadRequest
            // The record directory is created under external storage when it is missing; the
            // result of mkdirs is not checked.
            String recordDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/tuitui/oss_record/";

            File recordDir = new File(recordDirectory);
            // 要保证目录存在，如果不存在则主动创建
            if (!recordDir.exists()) {
                recordDir.mkdirs();
            }
            request = new ResumableUploadRequest(BUCKET_NAME, objectKey, file.getAbsolutePath(), recordDir.getAbsolutePath());
        } else {//木有使用该方法就不存在断点续传   而是一个很普通的上传流程
            request = new ResumableUploadRequest(BUCKET_NAME, objectKey, file.getAbsolutePath());
        }
        if (progressCallback != null) {
            request.setProgressCallback(progressCallback);
        }
        if (callParams != null) {
            // callParams is attached as the upload's callback parameters; a null map leaves the
            // request without them.
            request.setCallbackParam(callParams);
        }
        // The anonymous callback does not pass the SDK thread's result straight to UploadCallback.
        // Instead it reposts it through mainHandler, so UI code can handle it directly.
        task = ossClient.asyncResumableUpload(request, new OSSCompletedCallback<ResumableUploadRequest, ResumableUploadResult>() {
            @Override
            public void onSuccess(ResumableUploadRequest request, ResumableUploadResult result) {
                handleSuccess(request, result);
            }

            @Override
            public void onFailure(ResumableUploadRequest request, ClientException clientExcepion, ServiceException serviceException) {
                handleFailure(request, clientExcepion, serviceException);
            }

            public void handleSuccess(final ResumableUploadRequest request, final ResumableUploadResult result) {
                // 运行在UI线程
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null result is dropped here: onUploadSucceeded is never called, and no
                        // failure is reported either. On success the caller gets only the object's
                        // location.
                        if (result != null) {
                            callback.onUploadSucceeded(result.getLocation());
                        }
                    }
                });
            }

            public void handleFailure(final ResumableUploadRequest request, final ClientException clientException,
                    final ServiceException serviceException) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The request and both exceptions are forwarded as received; either
                        // exception may be null, depending on whether the failure was local or
                        // from the service.
                        callback.onUploadFailed(request, clientException, serviceException);
                    }
                });
            }
        });
        return task;
    }

    /**
     * Blocking counterpart of asyncResumableUpload. It returns only after the upload ends, so it
     * must not run on the main thread. It returns null when validation fails, and it takes no
     * callback parameters.
     */
    public ResumableUploadResult resumableUpload(String objectKey, String localPath, boolean isUseRecord,
            OSSProgressCallback progressCallback) throws ClientException, ServiceException {
        ResumableUploadResult result = null;
        if (TextUtils.isEmpty(objectKey)) {
            Log.w("asyncResumableUpload", "ossObjectNull");
            return result;
        }
        File file = new File(localPath);
        if (!file.exists()) {
            Log.w("asyncResumableUpload", "localFile is not exists");
            return result;
        }
        ResumableUploadRequest request = null;
        if (isUseRecord) {//若果使用了record 断点续传将是有效的  具体参照ResumableUploadRequest
            String recordDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/tuitui/oss_record/";

            File recordDir = new File(recordDirectory);
            // 要保证目录存在，如果不存在则主动创建
            if (!recordDir.exists()) {
                recordDir.mkdirs();
            }
            request = new ResumableUploadRequest(BUCKET_NAME, objectKey, file.getAbsolutePath(), recordDir.getAbsolutePath());
        } else {//木有使用该方法就不存在断点续传   而是一个很普通的上传流程
            request = new ResumableUploadRequest(BUCKET_NAME, objectKey, file.getAbsolutePath());
        }
        if (progressCallback != null) {
            request.setProgressCallback(progressCallback);
        }
        // ClientException and ServiceException from the SDK propagate to the caller instead of
        // being caught here.
        result = ossClient.resumableUpload(request);
        return result;
    }

    /**
     * 注意 该方法中不开启断点续传功能   如果想用断点续传直接使用其他方法
     */
    public OSSAsyncTask asyncResumableUpload(String objectKey, String localPath, Map<String, String> callParams,
            OSSProgressCallback<ResumableUploadRequest> progressCallback, UploadCallback callback) {
        // Always passes isUseRecord as false, so an interrupted upload starts again from the
        // beginning.
        return asyncResumableUpload(objectKey, localPath, false, callParams, progressCallback, callback);
    }

    /**
     * 查找文件元信息
     *
     * @param objectKey :文件名
     */
    public OSSAsyncTask asyncHeadObject(String objectKey, OSSCompletedCallback<HeadObjectRequest, HeadObjectResult> completedCallback) {
        // No key validation: the objectKey is passed to the SDK as given, and the object's
        // metadata arrives in the callback.
        HeadObjectRequest head = new HeadObjectRequest(BUCKET_NAME, objectKey);
        OSSAsyncTask task = ossClient.asyncHeadObject(head, completedCallback);
        return task;
    }

    /**
     * 删除文件
     *
     * @param objectKey :oss文件名
     */
    public OSSAsyncTask asyncDeleteObject(String objectKey, OSSCompletedCallback<DeleteObjectRequest, DeleteObjectResult> completedCallback) {
        DeleteObjectRequest deleteObjectRequest = new DeleteObjectRequest(BUCKET_NAME, objectKey);
        OSSAsyncTask task = ossClient.asyncDeleteObject(deleteObjectRequest, completedCallback);
        return task;
    }

    /**
     * Synchronous delete. It blocks until the server answers and throws the SDK exceptions instead
     * of catching them.
     */
    public DeleteObjectResult deleteObject(String objectKey) throws ClientException, ServiceException {
        DeleteObjectRequest deleteObjectRequest = new DeleteObjectRequest(BUCKET_NAME, objectKey);
        return ossClient.deleteObject(deleteObjectRequest);
    }

    /**
     * 拷贝oss文件
     *
     * @param sourceBucket    : 原文件所在bucket
     * @param sourceObjectKey : 原文件名
     * @param destBucket      : 目标文件所在bucket
     * @param destObjectKey   : 目标文件名
     */
    public OSSAsyncTask asyncCopyObject(String sourceBucket, String sourceObjectKey, String destBucket, String destObjectKey,
            OSSCompletedCallback<CopyObjectRequest, CopyObjectResult> completedCallback) {
        // Both buckets come from the caller, so this is the one request here that can act outside
        // BUCKET_NAME.
        CopyObjectRequest copyObjectRequest = new CopyObjectRequest(sourceBucket, sourceObjectKey, destBucket, destObjectKey);
        OSSAsyncTask task = ossClient.asyncCopyObject(copyObjectRequest, completedCallback);
        return task;
    }

    /**
     * 检查文件是否存在
     * objectKey1表示存储空间名
     * objectKey2表示object完整路径
     */
    public int checkObjectExists(String objectKey1, String objectKey2) {

        // The initial 0 is never returned: every path below assigns one of the four STATUS
        // constants.
        int result = 0;

        try {
            // ---------- 第一个参数表示存储空间名，可以传入变量 ----------
            // ---------- 第二个参数是object完整路径，完整路径中不包含Bucket名称 ----------
            boolean exist = ossClient.doesObjectExist(objectKey1, objectKey2);
            // A true answer maps to STATUS_EXISTS (100) and false to STATUS_NOT_EXISTS (101).
            if (exist == true) {
                result = STATUS_EXISTS;
            } else {
                result = STATUS_NOT_EXISTS;
            }
        } catch (ClientException e) {
            // A ClientException means no valid server response was obtained, for example because
            // of a network or local error.
            result = STATUS_CLIENT_ERROR;
            e.printStackTrace();
        } catch (ServiceException e) {
            // A ServiceException means the server answered with an error; its code, request id,
            // host id and raw message are logged so the failure can be traced.
            result = STATUS_SERVICE_ERROR;
            Log.e("ErrorCode", e.getErrorCode());
            Log.e("RequestId", e.getRequestId());
            Log.e("HostId", e.getHostId());
            Log.e("RawMessage", e.getRawMessage());
        }
        return result;
    }

    /**
     * 列出存储空间objectKey下所有的文件
     */
    public OSSAsyncTask asyncListObjects(String objectKey, OSSCompletedCallback<ListObjectsRequest, ListObjectsResult> completedCallback) {
        // Passing all filters as null selects the plain ListObjectsRequest branch in the overload
        // below.
        return asyncListObjects(objectKey, null, null, null, null, completedCallback);

    }

    /**
     * 同步的查找所有文件，等待任务结束后返回
     */
    public OSSAsyncTask asyncListObjects(String objectKey, String param1, String keyContent, String param2, Integer max,
            OSSCompletedCallback<ListObjectsRequest, ListObjectsResult> completedCallback) {
        ListObjectsRequest listObjects;
        // The plain constructor is used only when all four optional arguments are null. If any one
        // of them is set, the full constructor is used, with the remaining nulls passed through
        // unchanged.
        if (param1 == null && keyContent == null && param2 == null && max == null) {
            listObjects = new ListObjectsRequest(objectKey);
        } else {
            listObjects = new ListObjectsRequest(objectKey, param1, keyContent, param2, max);
            // With URL encoding requested, the server returns keys URL-encoded, so callers of this
            // branch have to decode them.
            listObjects.setEncodingType("url");
        }
        OSSAsyncTask task = ossClient.asyncListObjects(listObjects, completedCallback);
        // Blocks the calling thread until the listing completes, so the returned task is already
        // finished. Despite the async name, this method must not be called on the main thread.
        task.waitUntilFinished();
        return task;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    private void reserved(String path) {
    }

    public String getBucketName() {
        return BUCKET_NAME;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    /**
     * All four limits must hold. For example, a 3000x4000 image of 5,242,880 bytes passes, since
     * 12,000,000 pixels is within 16,777,216. At 5000x4000 the 20,000,000 pixels exceed the limit,
     * so the result is false.
     */
    public static boolean isUploadable(long byteLength, int width, int height) {
        return byteLength < MAX_FILE_SIZE && width * height <= MAX_PIXELS && width <= MAX_DIMENSION && height <= MAX_DIMENSION;
    }

    /**
     * 简单检测  文件大小这块 没能处理
     */
    public static boolean isValidDimensions(int width, int height) {
        // Applies the same pixel and side limits as isUploadable but ignores the byte size;
        // 16384x1 passes, while 16385x1 fails the side check.
        return width * height <= MAX_PIXELS && width <= MAX_DIMENSION && height <= MAX_DIMENSION;
    }
}
