/*
 * Process-wide repository of device images read from the MediaStore external images table, newest
 * first, with zero-size and GIF entries skipped. One scan builds a flat image list and one album
 * per bucket name. Both lists are held only through weak references, so once they are garbage
 * collected the next request scans again. loadImages scans in a background AsyncTask and reports
 * through its callback, while getAlbums and getImages scan on the calling thread, and findAlbum
 * only searches what is already held.
 */
package com.talletia.imagepicker;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore.Images;
import android.text.TextUtils;

import com.talletia.imagepicker.modal.ImageBucket;
import com.talletia.imagepicker.modal.ImageModal;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MediaImageRepository implements ImageRepository {
    //单实例
    private static volatile MediaImageRepository instance = null;

    /**
     * A scan sets both references together, but the collector may clear either one on its own, so
     * readers check both the reference and what it points to.
     */
    private WeakReference<List<ImageBucket>> albumsRef;
    private WeakReference<List<ImageModal>> imagesRef;

    public static MediaImageRepository getInstance() {
        if (instance == null) {
            synchronized (MediaImageRepository.class) {
                if (instance == null) {
                    instance = new MediaImageRepository();
                }
            }
        }
        return instance;
    }

    private MediaImageRepository() {
    }

    /**
     * A null context or a null cursor leaves the previous references untouched.
     */
    private void scanMedia(Context context) {
        if (context != null) {
            ContentResolver mContentResolver = context.getContentResolver();
            Cursor mCursor = mContentResolver.query(Images.Media.EXTERNAL_CONTENT_URI,
                    null,
                    null, null,
                    String.format("%s DESC", Images.Media.DATE_ADDED));

            if (mCursor != null) {
                List<ImageModal> imageList = new ArrayList<>();
                List<ImageBucket> albumList = new ArrayList<>();
                HashMap<String, ImageBucket> mapBucket = new HashMap<>();
                while (mCursor.moveToNext()) {
                    int size = mCursor.getInt(mCursor.getColumnIndex("_size"));
                    String mime = mCursor.getString(mCursor.getColumnIndex("mime_type"));
                    // The size and MIME columns are read by their raw names; entries of zero or
                    // negative size and GIFs reach neither list.
                    if (size <= 0 || "image/gif".equals(mime)) {
                        //过滤文件大小为0和类型为gif的文件
                        continue;
                    }

                    ImageModal image = new ImageModal();
                    image.imageName = mCursor.getString(mCursor.getColumnIndex(Images.Media.DISPLAY_NAME));
                    image.imagePath = mCursor.getString(mCursor.getColumnIndex(Images.Media.DATA));
                    image.url = FileUriUtils.addFilePrefix(image.imagePath);
                    image.bucketName = mCursor.getString(mCursor.getColumnIndex(Images.Media.BUCKET_DISPLAY_NAME));
                    imageList.add(image);

                    // Albums are keyed by bucket name, so each album is created at the first image
                    // seen for its bucket. Because rows come newest first, albums end up ordered
                    // by their newest image.
                    ImageBucket album = mapBucket.get(image.bucketName);
                    if (album == null) {
                        album = new ImageBucket();
                        album.name = image.bucketName;
                        mapBucket.put(album.name, album);
                        albumList.add(album);
                    }
                    album.addImage(image);
                }
                mCursor.close();
                // Fresh lists replace the references, while lists handed out earlier keep their
                // contents.
                albumsRef = new WeakReference<>(albumList);
                imagesRef = new WeakReference<>(imageList);
            }
        }
    }

    @Override
    public void loadImages(final Context context, final LoadCallback callback) {
        // Without a callback, nothing is scanned.
        if (callback == null) {
            return;
        }
        // When both lists are still held, the callback runs at once on the caller's thread, before
        // loadImages returns. Otherwise it runs later, in onPostExecute on the main thread.
        if (albumsRef != null && albumsRef.get() != null && imagesRef != null && imagesRef.get() != null) {
            callback.onLoaded(albumsRef.get(), imagesRef.get());
            return;
        }
        new AsyncTask<Void, Void, Throwable>() {

            @Override
            protected Throwable doInBackground(Void... params) {
                Throwable throwable = null;
                try {
                    // Exceptions from the scan are returned as the task's result and reported
                    // through onError instead of being thrown on the worker thread.
                    scanMedia(context);
                } catch (Exception e) {
                    throwable = e;
                }
                return throwable;
            }

            @Override
            protected void onPostExecute(Throwable result) {
                notifyResult(result);
            }

            protected void notifyResult(Throwable t) {
                if (t == null) {
                    // Success can still deliver null lists, for example when the context was null
                    // or the query returned no cursor.
                    callback.onLoaded(albumsRef == null ? null : albumsRef.get(),
                            imagesRef == null ? null : imagesRef.get());
                } else {
                    callback.onError(t, t.getMessage());
                }
            }
        }.execute();
    }

    @Override
    public List<ImageBucket> getAlbums(Context context) {
        // Scans synchronously on the calling thread when the albums are not held.
        if (albumsRef == null || albumsRef.get() == null) {
            scanMedia(context);
        }
        return albumsRef == null ? null : albumsRef.get();
    }

    @Override
    public List<ImageModal> getImages(Context context) {
        if (imagesRef == null || imagesRef.get() == null) {
            scanMedia(context);
        }
        return imagesRef == null ? null : imagesRef.get();
    }

    @Override
    public ImageBucket findAlbum(String albumName) {
        // Never starts a scan. It returns null until a scan has run and its albums are still
        // reachable; after that it returns the first album whose name equals albumName.
        if (TextUtils.isEmpty(albumName) || albumsRef == null) {
            return null;
        }
        List<ImageBucket> albums = this.albumsRef.get();
        if (albums == null || albums.isEmpty()) {
            return null;
        }
        for (ImageBucket b : albums) {
            if (b.name.equals(albumName)) {
                return b;
            }
        }
        return null;
    }

    @Override
    public void clear() {
        // Dropping both references makes the next request scan again.
        if (albumsRef != null) {
            albumsRef.clear();
            albumsRef = null;
        }
        if (imagesRef != null) {
            imagesRef.clear();
            imagesRef = null;
        }
    }
}
