/*
 * A Runnable that downloads the media file referenced by a custom-subtype message into the app's
 * video or audio cache folder. run derives the URL, file name and folder from the message.
 * downloadFile then checks free space, validates the target paths and streams into a
 * temp_-prefixed file that is renamed when complete. If that temp file already exists, the
 * transfer instead resumes from its length through AppContext via fetchFile. onDownloadEnd is an
 * empty hook called as each path finishes.
 */
package com.talletia.ifun.im;

import com.alibaba.mobileim.conversation.YWMessage;
import com.talletia.ifun.application.App;
import com.talletia.util.AppContext;
import com.talletia.util.CommonUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import okhttp3.Response;

public class MediaDownloader implements Runnable {

    private YWMessage message;
    private boolean keepLocal = false;
    private String tag = "";
    private String localDir;
    private String fileName;
    private String mediaType;

    public MediaDownloader(YWMessage message, boolean keepLocal, String tag) {
        super();
        this.message = message;
        this.keepLocal = keepLocal;
        this.tag = tag;
    }

    @Override
    public void run() {
        String downloadUrl = null;
        int msgSubType = this.message.getSubType();
        // Only subtypes 66 and 17 set the URL and name; for other subtypes url, localDir and
        // fileName are still null when downloadFile runs. The URL is the content after its first
        // six characters, and the summary is used as the file name.
        if (msgSubType == 66 || msgSubType == 17) {
            String msgContent = this.message.getMessageBody().getContent().substring(
                6);

            downloadUrl = msgContent;
            fileName = this.message.getMessageBody().getSummary();
            mediaType = CommonUtils.getMessageType(this.message);

            // Any media type other than video or audio leaves localDir unset.
            if (mediaType.equals("video")) {
                localDir = CommonUtils.getCacheFolder(App.getApplication(), "video");
            } else if (mediaType.equals("audio")) {
                localDir = CommonUtils.getCacheFolder(App.getApplication(), "audio");
            }
        }
        downloadFile(downloadUrl, localDir, fileName);

    }

    private void downloadFile(String url, String localDir, String fileName) {
        int localSpace = com.talletia.ifun.base.utils.CommonUtils.getAvailableSpaceMb(localDir);
        // Less than 100 MB free ends the download at once with a toast. A negative reading is not
        // treated as low, so the download proceeds.
        if (localSpace < 100 && localSpace >= 0) {
            onDownloadEnd();
            ToastDialogs.showErrorToast(App.getApplication(), "存储空间不足,部分功能可能无法使用,请腾出空间!", 0);
        } else {
            // 先写入 temp_ 前缀的临时文件，下载完成后再改名
            String tempDir = localDir;
            String tempFileName = "temp_" + fileName;
            // Paths are built by plain concatenation, so localDir must end with a separator.
            // realFileName comes out equal to fileName.
            String tempFileAbsName = tempDir + tempFileName;
            String realFileName = tempFileName.substring("temp_".length());
            String realFileAbsName = tempDir + realFileName;
            File f = null;
            HttpURLConnection httpUrl = null;
            BufferedInputStream bis = null;
            BufferedOutputStream bos = null;
            URL is = null;
            boolean resumed = false;
            try {
                // Rejects names whose canonical paths fall outside localDir, such as names
                // containing ../ segments.
                if (!isInsideDir(tempDir, tempFileAbsName) || !isInsideDir(tempDir, realFileAbsName)) {
                    throw new IOException("invalid file name: " + fileName);
                }
                f = new File(tempFileAbsName);
                // An existing temp file means an earlier attempt stopped partway. fetchFile
                // continues from the file's length and calls onDownloadEnd itself, so resumed
                // stops the call in finally.
                if (f.exists()) {
                    fetchFile(url, tempFileAbsName, f.length());
                    resumed = true;
                    return;
                }
                File dir = new File(tempDir);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                f.createNewFile();
                is = new URL(url);
                httpUrl = (HttpURLConnection) is.openConnection();
                httpUrl.setReadTimeout(15000);
                bis = new BufferedInputStream(httpUrl.getInputStream());
                FileOutputStream fis = new FileOutputStream(f);
                bos = new BufferedOutputStream(fis);
                byte[] buf = new byte[1024];
                int len = -1;
                while ((len = bis.read(buf)) != -1) {
                    bos.write(buf, 0, len);
                    // Flushing after every 1 KB chunk keeps the temp file's length in step with
                    // the bytes received if the transfer stops.
                    bos.flush();
                }
                File tf = new File(realFileAbsName);
                f.renameTo(tf);

            } catch (Exception e) {
                ToastDialogs.showErrorToast(App.getApplication(), "下载异常：" + e.getMessage(), 0);
                e.printStackTrace();
                // Deleting the partial temp file on failure means the next run starts over instead
                // of resuming.
                if (f != null) {
                    f.delete();
                }
            } finally {
                // Runs on success and on failure. On the resume path fetchFile calls it when the
                // transfer ends. The low-space path calls it directly.
                if (!resumed) {
                    onDownloadEnd();
                }
                try {
                    if (bis != null)
                        bis.close();
                    if (bos != null)
                        bos.close();
                    if (httpUrl != null)
                        httpUrl.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Compares canonical paths with a trailing separator added to the base, so /cache/audio2/x is
     * not accepted as inside /cache/audio.
     */
    private static boolean isInsideDir(String dir, String path) throws IOException {
        String base = new File(dir == null ? "" : dir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    public void onDownloadEnd() {

    }

    public void fetchFile(String remoteURL, String filePath, long offset) {
        AppContext.init();
        AppContext.download(remoteURL, filePath, offset,
            new AppContext.ResponseCallback() {
                @Override
                public void onFailure(Response arg0, IOException arg1) {
                    onDownloadEnd();
                }

                @Override
                public void onComplete(String localPath) {
                    File temp = new File(localPath);
                    // The finished file goes to localDir plus fileName, the same name the direct
                    // path renames to.
                    File dest = new File(localDir + fileName);
                    temp.renameTo(dest);
                    onDownloadEnd();
                }
            });
    }

}
