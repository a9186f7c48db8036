/*
 * Runs a UPnP media server and renderer on the device and publishes the phone's images, videos and
 * audio as a browsable content tree. start() binds the UPnP service. When it connects, a worker
 * thread registers the caller's listeners, clears the registry, starts a periodic device search,
 * and brings up the server device and the renderer according to stored toggles. loadMedia()
 * queries MediaStore and builds three root containers grouped by folder, registering every node in
 * MediaDirectory and recording resource ids against file paths in three maps. The add* methods
 * graft newly seen files into that tree afterwards, so they only work once loadMedia() has created
 * the roots.
 */
package com.talletia.server;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;

import com.beldevia.pocketbox.upnp.MediaRenderer;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.util.AppConstants;
import com.talletia.util.DeviceRegistryListener;
import com.talletia.util.PreferenceStore;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.jupnp.android.AndroidUpnpService;
import org.jupnp.android.AndroidRouter;
import org.jupnp.model.DiscoveryOptions;
import org.jupnp.model.ModelUtil;
import org.jupnp.model.ValidationException;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.protocol.MessageListener;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.WriteStatus;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.container.FirstChildPath;
import org.jupnp.support.model.item.AudioItem;
import org.jupnp.support.model.item.ImageItem;
import org.jupnp.support.model.item.VideoItem;
import org.jupnp.util.MimeType;

@SuppressLint("DefaultLocale") 
public class MediaServerManager {

    /**
     * Holds the single shared manager; volatile so the double-checked lock in getInstance() never
     * hands out a half-built object to another thread.
     */
    private static volatile MediaServerManager instance;

    /**
     * The server device built by startDms(); stopDms() removes this same object from the registry.
     */
    public LocalDevice localDevice;
    private AndroidUpnpService upnpService;
    /**
     * Created on the service-connection worker thread, so it is null until the UPnP service has
     * connected; startDms() dereferences it without a check.
     */
    public MediaServerDevice deviceFactory;
    private ServiceConnection serviceConnection;
    /**
     * Guards loadMedia() so the MediaStore scan runs once per process; it is set after the scans
     * even if one of them threw.
     */
    public boolean mediaLoaded = false;
    /**
     * Images of 20480 bytes (20 KiB) or less are excluded by the query in scanImages(), as are
     * GIFs.
     */
    private static final int minImageSize = 20480;
    /**
     * Each of the three maps is keyed by a Res value such as "image-item-42.jpg" and holds the
     * absolute file path behind it, so a request for a resource id can be resolved to a file.
     */
    private Map<String, String> imagePathMap = new HashMap<String, String>();
    private Map<String, String> videoPathMap = new HashMap<String, String>();
    private Map<String, String> audioPathMap = new HashMap<String, String>();
    /**
     * Folder (bucket) names whose videos sort first; the array position becomes the CASE rank in
     * videoSortOrder(), so "Camera" ranks 0 and "QQ" ranks 5.
     */
    private static final String[] videoBucketNames = {"Camera",
            "camera", "Download", "download","WeiXin","QQ"};
    /**
     * Image bucket names ranked by position in imageSortOrder(), from "Camera" at 0 to "wallpaper"
     * at 10.
     */
    private static final String[] imageBucketNames = {"Camera",
            "camera", "DCIM", "Screenshots", "screenshots", "Download", "download","WeiXin","QQ","Wallpaper","wallpaper"};
    /**
     * The three roots are built by the scans with fixed ids "1" (videos), "2" (audios) and "3"
     * (images) under parent "0"; the add* methods return early while their root is still null.
     */
    private Container  videoRoot; 
    private Container audioRoot;
    private Container imageRoot; 
    public boolean ready;
    /**
     * Cached "ip:8192" string, filled on the first successful getServerAddress() call and reused
     * afterwards.
     */
    public String serverAddress;

    /**
     * The timer and its task are created together in startSearchTimer() and cancelled together in
     * stop().
     */
    private Timer searchTimer;

    private TimerTask searchTask;

    /**
     * Double-checked locking: the unsynchronised null test keeps later calls lock-free, and the
     * second test inside the lock stops two racing threads from each creating an instance.
     */
    public static MediaServerManager getInstance() {

        if (instance == null) {
            synchronized (MediaServerManager.class) {
                if (instance == null) {
                    instance = new MediaServerManager();
                }
            }
        }
        return instance;
    }

    private MediaServerManager() {
    }

    /**
     * Binds the UPnP service on the first call and does the rest of the setup once it connects;
     * later calls only attach the new listeners to the running service. Must be called before
     * startDms(), stopDms() or refreshRemoteDevices() can have any effect, because all of them
     * need upnpService.
     */
    public void start(final Context context,final String deviceName, final DeviceRegistryListener listener,final MessageListener messageListener) {

        // A non-null service means a previous bind already connected, so only the listeners are
        // added and nothing is rebound or cleared.
        if (upnpService != null) {
            upnpService.getRegistry().addListener(listener);
            ((AndroidRouter) upnpService.get().getRouter())
                    .getProtocolFactory()
                    .addListener(messageListener);
            Logger2.debug("zyf initUpnpservice", "注册设备监听器");
            return;
        }

        // The callback runs on the main thread; registry clearing, device creation and renderer
        // setup are handed to a worker thread so they do not block it.
        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Logger2.debug("zyf", "upnp onServiceDisconnected ");
            }

            @Override
            public void onServiceConnected(ComponentName name, final IBinder service) {


                // Each connection gets its own thread, and the string-literal lock below makes
                // connections that arrive close together run this setup one after another.
                new Thread() {

                    @Override
                    public void run() {
                        // String literals are interned, so this locks a JVM-wide object shared
                        // with any other code that synchronises on the same literal.
                        synchronized ("thread_key") {
                            long now = System.currentTimeMillis();
                            upnpService = (AndroidUpnpService) service;
                            upnpService.getRegistry().addListener(listener);
                            // Removing every local and remote device first means devices left from
                            // an earlier session are not re-announced or shown, and remote devices
                            // are only re-learned through the search that follows.
                            upnpService.getRegistry().removeAllLocalDevices();
                            upnpService.getRegistry().removeAllRemoteDevices();
                            ((AndroidRouter) upnpService.get().getRouter())
                                    .getProtocolFactory()
                                    .addListener(messageListener);
                            // Started before the server device is created, so the first search
                            // goes out even if device creation throws below.
                            startSearchTimer();
                            Logger2.debug("zyf onServiceConnected",
                                    "绑定Upnp成功！");
                            try {
                                // If construction or startDms() throws, the exception is only
                                // printed; the renderer below is still started because it sits
                                // outside this try.
                                deviceFactory = new MediaServerDevice();
                                // The server is published only when the stored "dmsToggleState" is
                                // true; it defaults to false, so a fresh install starts without a
                                // media server.
                                if ((boolean) PreferenceStore.getInstance().getValue(
                                        "dmsToggleState", false)) {
                                    startDms(deviceName);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            // Runs on every connection, while the server itself was optional
                            // above; startRenderer() checks its own toggle.
                            startRenderer();
                        }
                    }
                }.start();


            }
        };

        // BIND_AUTO_CREATE creates the service if it is not running; the rest of start() happens
        // asynchronously in onServiceConnected.
        context.bindService(new Intent(context, IFunUpnpService.class),
                serviceConnection,
                Context.BIND_AUTO_CREATE);

    }

    /**
     * Adds the local renderer when "dmrToggleState" is true (the default). The advertised name is
     * the stored "localName", or AppConstants.getDeviceName() when none is stored.
     */
    private void startRenderer() {
        if ((boolean) PreferenceStore.getInstance().getValue("dmrToggleState", true)) {
            String deviceName = (String) PreferenceStore.getInstance().getValue("localName", AppConstants.getDeviceName());
            MediaRenderer.getInstance().setUpnpService(upnpService);
            MediaRenderer.getInstance().addLocalMediaRender(deviceName);
        }
    }

    /**
     * Each step is guarded on its own, so stop() can be called before start() or after a partial
     * start without a NullPointerException from these fields.
     */
    public void stop(Context context) {
        if (context != null && serviceConnection != null) {
            context.unbindService(serviceConnection);
        }
        // searchTask is created in the same block as searchTimer, so it is non-null whenever the
        // timer is.
        if (searchTimer != null) {
            searchTimer.cancel();
            searchTask.cancel();
        }
        // Shuts down the UPnP stack itself, not just the binding, so remote devices and the local
        // devices are dropped.
        if (upnpService != null && upnpService.get() != null) {
            upnpService.get().shutdown();
        }
        if (deviceFactory != null) {
            deviceFactory.stop();
        }
    }

    public AndroidUpnpService getUpnpService() {
        return upnpService;
    }

    /**
     * Starts at most one search timer, because searchTimer is only created while it is null.
     */
    private void startSearchTimer() {
        if (searchTimer == null) {
            searchTimer = new Timer();
            searchTask = new TimerTask() {

                @Override
                public void run() {
                    if (upnpService != null) {
                        upnpService.getControlPoint().search();
                    }
                }
            };
            // The first search runs immediately (delay 0), then repeats every 1800 × 1000 ms, that
            // is every 30 minutes.
            searchTimer.schedule(searchTask, 0, 1800 * 1000);
        }
    }

    /**
     * Unpublishes the server device but keeps localDevice, so a later startDms() replaces it with
     * a freshly created one.
     */
    public void stopDms() {
        if (localDevice != null && upnpService != null) {
            upnpService.getRegistry().removeDevice(localDevice);
        }
    }

    /**
     * Builds a new device with the given name each time and publishes it only when the UPnP
     * service is bound; if it is not bound, the device is kept in localDevice but not registered.
     */
    public void startDms(String deviceName) {
        localDevice = deviceFactory.createDevice(deviceName);

        if (localDevice != null && upnpService != null) {
            // Both flags of DiscoveryOptions are set to true when registering the local device.
            DiscoveryOptions options = new DiscoveryOptions(true, true);
            upnpService.getRegistry().addDevice(localDevice, options);
        }
    }

    /**
     * Forgets every known remote device before searching, so the list is rebuilt from the devices
     * that answer this search.
     */
    public void refreshRemoteDevices() {
        if (upnpService != null) {
            upnpService.getRegistry().removeAllRemoteDevices();
            upnpService.getControlPoint().search();
        }
    }

    /**
     * On Android 6.0 and later, the media scan runs only if both storage permissions are already
     * granted; otherwise the missing ones are requested and the method returns. On older versions
     * the install-time grant is assumed and the scan runs directly.
     */
    public void startListening(Activity context) {

        //如果 API level 是大于等于 23(Android 6.0) 时
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //判断是否具有权限
            int readSoragePermission = ActivityCompat.checkSelfPermission(context,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE);
            int writeSoragePermission = ActivityCompat.checkSelfPermission(context,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

            List<String> permissions = new ArrayList<>();
            if (readSoragePermission == PackageManager.PERMISSION_DENIED) {
                permissions.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (writeSoragePermission == PackageManager.PERMISSION_DENIED) {
                permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            // Only permissions that are actually denied are put in the request, so with only write
            // denied the dialog asks for that one alone.
            if (permissions.size() > 0) {
                String[] permissionsStr = new String[permissions.size()];
                for (int i = 0; i < permissions.size(); i++) {
                    permissionsStr[i] = permissions.get(i);
                }
                //请求权限方法
                context.requestPermissions(permissionsStr,
                        1);
                // Request code 1 identifies this request in the activity's permission result;
                // nothing in this method starts the scan after the user answers.
                return;
            } else {
                loadMedia(context);
            }
        } else {
            loadMedia(context);
        }
    }


    /**
     * Builds the whole content tree once: it resets MediaDirectory, resolves the server address,
     * then scans images, videos and audios, each in its own try so a failing query does not stop
     * the others.
     */
    public void loadMedia(Activity context) {

        // Repeated calls after a finished scan return at once, leaving the existing tree and path
        // maps untouched.
        if (mediaLoaded ) {
            return;
        }
        // Resetting the directory first means every node the scans register lands in a fresh tree
        // under its root node.
        MediaDirectory.reset();
        MediaNode root = MediaDirectory.getRoot();
        try {
            // Resolved here so the address is cached before any item is served; a failure is
            // printed and the scans go on regardless.
            getServerAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }


        // The scan order sets the order of the root's children: images ("3") are added first, then
        // videos ("1"), then audios ("2").
        try { 
            scanImages(root, context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            scanVideos(root, context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            scanAudios(root, context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Posted sticky so a subscriber that registers after the scan still receives this event.
        org.greenrobot.eventbus.EventBus.getDefault().postSticky(new EventMessage.CancelEvent());

        // Set even when every scan threw, so a failed scan is not retried by later calls.
        mediaLoaded = true;

    }

    /**
     * Builds an ORDER BY clause that puts listed buckets first in array order and the rest after
     * them. It looks like "(case when bucket_display_name = 'Camera' then 0 … when
     * bucket_display_name = 'QQ' then 5 else bucket_display_name end),bucket_display_name DESC".
     * Returns null, meaning the default order, if the list is empty.
     */
    private String videoSortOrder() {
        if (videoBucketNames == null || videoBucketNames.length == 0) {
            return null;
        }
        StringBuilder orderBy = new StringBuilder();
        orderBy.append("(case");
        // Starts at -1 and is incremented before use, so the first bucket gets rank 0.
        int orderIndex = -1;
        for (String bucketName : videoBucketNames) {
            orderIndex++;
            orderBy.append(" when ").append(MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME).append(" = '").append(bucketName).append("' then ").append(orderIndex);
        }
        // Buckets that are not listed rank by their own name, and the second key then orders
        // buckets whose rank ties by name, descending.
        orderBy.append(" else ").append(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME).append(" end),");
        orderBy.append(MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME).append(" DESC");

        return orderBy.toString();
    }

    /**
     * Creates the "Videos" root, reads every external video row, and then groups the items into
     * one child container per folder name. A file's folder is the last segment of its parent
     * directory, so two different directories both named "Camera" share a single container.
     */
    private void scanVideos(MediaNode root, Activity context) {
        videoRoot = new Container();
        videoRoot.setClazz(new DIDLObject.Class("object.container"));
        videoRoot.setId("1");
        videoRoot.setParentID("0");
        videoRoot.setTitle("Videos");
        videoRoot.setCreator("TuiTui MediaServer");
        videoRoot.setRestricted(true);
        videoRoot.setWriteStatus(WriteStatus.NOT_WRITABLE);
        videoRoot.setChildCount(0);
        // The root's child count is kept in step by hand, because it is set explicitly rather than
        // derived from the container list.
        root.getContainer().addContainer(videoRoot);
        root.getContainer().setChildCount(root.getContainer().getChildCount() + 1);
        // Registering the node under id "1" lets the directory look the container up by the same
        // id it advertises.
        MediaDirectory.putNode("1", new MediaNode("1", videoRoot));
        VideoItem item = null;
        List<String> videoFolders = new ArrayList<>();
        List<VideoItem> videoFileName = new ArrayList<>();
        List<String> videoFilePath = new ArrayList<>();

        Cursor cursor = null;
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        ContentResolver cr = context.getContentResolver();
        String[] columns = {MediaStore.Video.Media._ID,
                MediaStore.Video.Media.TITLE, MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.ARTIST, MediaStore.Video.Media.MIME_TYPE,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.RESOLUTION};

        // The sort order decides the order in which folders are first seen, and so the order of
        // the folder containers under the root.
        cursor = cr.query(uri, columns, null, null, videoSortOrder());

        StringBuilder sb = new StringBuilder();
        Res res = null;

        if (cursor != null) {
            while (cursor.moveToNext()) {
                String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
                String artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.ARTIST));
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                String thumb_id = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
                long duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                String resolute = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.RESOLUTION));
                String mime = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));
                String extension = videoExtension(mime);
                // One builder is reused for every row, so its length is reset before each id is
                // built, e.g. "video-item-57.mp4" for _ID 57 with mime "video/mp4".
                sb.setLength(0);
                sb.append("video-item-").append(thumb_id).append(".").append(extension);
                String id = sb.toString();
                // The path list grows in step with videoFileName, so index i in one always matches
                // index i in the other; the grouping loop below relies on that pairing.
                videoFilePath.add(path);

                // For "/storage/emulated/0/DCIM/Camera/a.mp4" the parent is
                // "/storage/emulated/0/DCIM/Camera", whose last segment "Camera" becomes the
                // folder name. A path with no slash is used whole as its own folder name.
                if (path != null && path.lastIndexOf('/') > -1) {
                    String folder = path.substring(0, path.lastIndexOf('/'));
                    folder = lastPathSegment(folder);

                    if (!videoFolders.contains(folder)) {
                        videoFolders.add(folder);
                    }
                } else {
                    if (!videoFolders.contains(path)) {
                        videoFolders.add(path);
                    }
                }
                // The Res value is the item id, so the same id keys videoPathMap and names the
                // resource the client requests.
                res = videoRes(id, mime, extension, size, duration, resolute);
                item = new VideoItem(id, videoRoot.getId(), title, artist, res);
                videoFileName.add(item);
                // The path is recorded here, before grouping, so a video can be resolved to its
                // file even if grouping fails to place it.
                videoPathMap.put(res.getValue(), path);
            }
            cursor.close();
        }

        // Folder ids are "video" plus the folder name, e.g. "videoCamera", so two folders with the
        // same last segment would produce the same id.
        for (int index = 0; index < videoFolders.size(); index++) {
            sb.setLength(0);
            String id = sb.append("video").append(videoFolders.get(index)).toString();
            Container container = new Container();
            container.setClazz(new DIDLObject.Class("object.container"));
            container.setCreator("TuiTui MediaServer");
            container.setRestricted(true);
            container.setWriteStatus(WriteStatus.NOT_WRITABLE);
            container.setId(id);
            container.setTitle(videoFolders.get(index));
            container.setChildCount(0);
            container.setParentID(videoRoot.getId());
            videoRoot.addContainer(container);
            videoRoot.setChildCount(videoRoot.getChildCount() + 1);
            MediaDirectory.putNode(id, new MediaNode(id, container));

            boolean updateThumb = false;
            // Walks backwards so an item can be removed at iter without shifting the indexes still
            // to be visited. Each placed item leaves both lists, so later folders scan fewer
            // entries. Items end up in the container in reverse query order.
            for (int iter = videoFileName.size() - 1; iter >= 0; iter--) {
                String path = videoFilePath.get(iter);
                String folder = path;

                int lastSlash = path.lastIndexOf('/');
                if (lastSlash > -1) {
                    folder = path.substring(0, lastSlash);
                    folder = lastPathSegment(folder);
                }

                if (videoFolders.get(index).equals(folder)) {
                    // The first match in this backward walk is the last matching row of the query,
                    // and that file's path becomes the container's first-child path.
                    if (!updateThumb) {
                        FirstChildPath.set(container, path);
                        updateThumb = true;
                    }
                    container.addItem(videoFileName.get(iter));
                    container.setChildCount(container.getChildCount() + 1);
                    MediaDirectory.putNode(videoFileName.get(iter).getId(), new MediaNode(videoFileName.get(iter).getId(), videoFileName.get(iter), path));
                    // Removing from both lists at the same index keeps the item and path lists
                    // aligned.
                    videoFileName.remove(iter);
                    videoFilePath.remove(iter);
                }
            }
        }
        videoFolders.clear();
    }
    
    
    /**
     * Orders audio by artist descending, then title ascending within each artist, which fixes the
     * order in which audio folders are first met.
     */
    private String audioSortOrder() {
        return MediaStore.Audio.AudioColumns.ARTIST + " DESC,"
                + MediaStore.Audio.AudioColumns.TITLE + " ASC";
    }

    /**
     * Builds the "Audios" root with id "2" using the same scan-then-group steps as scanVideos().
     * The differences are that the resources carry a duration but no resolution, and the folder
     * containers are not marked restricted.
     */
    private void scanAudios(final MediaNode root, Activity activity) {
        audioRoot = new Container();
        audioRoot.setClazz(new DIDLObject.Class("object.container"));
        audioRoot.setId("2");
        audioRoot.setParentID("0");
        audioRoot.setTitle("Audios");
        audioRoot.setCreator("TuiTui MediaServer");
        audioRoot.setRestricted(true);
        audioRoot.setWriteStatus(WriteStatus.NOT_WRITABLE);
        audioRoot.setChildCount(0);
        root.getContainer().addContainer(audioRoot);
        root.getContainer().setChildCount(root.getContainer().getChildCount() + 1);
        // The container is registered under "2", the same id that children created below use as
        // their parent id.
        MediaDirectory.putNode("2", new MediaNode("2", audioRoot));
        AudioItem item = null;
        List<String> audioFolders = new ArrayList<>();
        List<AudioItem> audioFileName = new ArrayList<>();
        List<String> audioFilePath = new ArrayList<>();

        Cursor cursor = null;
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver cr = activity.getContentResolver();
        String[] columns = {MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.MIME_TYPE,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.ALBUM};

        // Every row is read without a selection, so all external audio files are included,
        // whatever their size.
        cursor = cr.query(uri, columns, null, null, audioSortOrder());
        StringBuilder sb = new StringBuilder();
        Res res = null;

        if (cursor != null) {
            while (cursor.moveToNext()) {
                String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                String artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
                long duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                String thumb_id = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                String mime = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));

                String extension = audioExtension(mime);
                sb.setLength(0);
                sb.append("audio-item-").append(thumb_id).append(".").append(extension);
                String id = sb.toString();
                res = audioRes(id, mime, extension, size, duration);
                audioFilePath.add(path);

                if (path != null && path.lastIndexOf('/') > -1) {
                    String folder = path.substring(0, path.lastIndexOf('/'));
                    folder = lastPathSegment(folder);

                    if (!audioFolders.contains(folder)) {
                        audioFolders.add(folder);
                    }
                } else {
                    if (!audioFolders.contains(path)) {
                        audioFolders.add(path);
                    }
                }
                item = new AudioItem(id, audioRoot.getId(), title,
                        artist, res);
                audioFileName.add(item);
                audioPathMap.put(res.getValue(), path);
            }
            cursor.close();
        }

        // Folder containers get ids like "audioMusic"; items go through the same backward walk
        // with removal as the video grouping.
        for (int index = 0; index < audioFolders.size(); index++) {
            sb.setLength(0);
            String id = sb.append("audio").append(audioFolders.get(index)).toString();
            Container container = new Container();
            container.setClazz(new DIDLObject.Class("object.container"));
            container.setCreator("TuiTui MediaServer");
            container.setWriteStatus(WriteStatus.NOT_WRITABLE);
            container.setId(id);
            container.setTitle(audioFolders.get(index));
            container.setChildCount(0);
            container.setParentID(audioRoot.getId());
            audioRoot.addContainer(container);
            audioRoot.setChildCount(audioRoot.getChildCount() + 1);
            MediaDirectory.putNode(id, new MediaNode(id, container));
            boolean updateThumb = false;

            // Iterating backwards lets remove(iter) run safely inside the loop and puts items in
            // reverse cursor order.
            for (int iter = audioFileName.size() - 1; iter >= 0; iter--) {
                String path = audioFilePath.get(iter);
                String folder = path;

                int lastSlash = path.lastIndexOf('/');
                if (lastSlash > -1) {
                    folder = path.substring(0, lastSlash);
                    folder = lastPathSegment(folder);
                }

                if (audioFolders.get(index).equals(folder)) {
                    if (!updateThumb) {
                        FirstChildPath.set(container, path);
                        updateThumb = true;
                    }

                    container.addItem(audioFileName.get(iter));
                    container.setChildCount(container.getChildCount() + 1);
                    MediaDirectory.putNode(audioFileName.get(iter).getId(), new MediaNode(audioFileName.get(iter).getId(), audioFileName.get(iter), path));
                    audioFileName.remove(iter);
                    audioFilePath.remove(iter);
                }
            }
        }
        audioFolders.clear();
    }

    /**
     * Same CASE-based ordering as videoSortOrder(), over the longer image bucket list, so
     * "Screenshots" ranks 3 and "wallpaper" ranks 10.
     */
    private String imageSortOrder() {
        if (imageBucketNames == null || imageBucketNames.length == 0) {
            return null;
        }

        StringBuilder orderBy = new StringBuilder();
        orderBy.append("(case");

        int orderIndex = -1;
        for (String bucketName : imageBucketNames) {
            orderIndex++;
            orderBy.append(" when ").append(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME).append(" = '").append(bucketName).append("' then ").append(orderIndex);
        }

        orderBy.append(" else ").append(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME).append(" end),");
        orderBy.append(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME).append(" DESC");

        return orderBy.toString();
    }

    /**
     * Builds the "Images" root with id "3" and groups images by folder name in the same way as the
     * video scan. Only images larger than minImageSize that are not GIFs are queried.
     */
    private void scanImages(final MediaNode root, Activity activity) {
        imageRoot = new Container();
        imageRoot.setClazz(new DIDLObject.Class("object.container"));
        imageRoot.setId("3");
        imageRoot.setParentID("0");
        imageRoot.setTitle("Images");
        imageRoot.setCreator("TuiTui MediaServer");
        imageRoot.setRestricted(true);
        imageRoot.setWriteStatus(WriteStatus.NOT_WRITABLE);
        imageRoot.setChildCount(0);
        root.getContainer().addContainer(imageRoot);
        root.getContainer().setChildCount(root.getContainer().getChildCount() + 1);
        MediaDirectory.putNode("3", new MediaNode("3", imageRoot));
        ImageItem item = null;
        List<String> imageFolders = new ArrayList<>();
        List<ImageItem> imageFileName = new ArrayList<>();
        List<String> imageFilePath = new ArrayList<>();

        Cursor cursor = null;
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver cr = activity.getContentResolver();
        String[] columns = {MediaStore.Images.Media._ID,
                MediaStore.Images.Media.TITLE, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.SIZE};

        // Expands to "_size > ? and mime_type != ?", filled with "20480" and "image/gif" below;
        // bound parameters keep the values out of the SQL text.
        String selection = String.format("%s > ? and %s != ?", MediaStore.Images.ImageColumns.SIZE,
                MediaStore.Images.ImageColumns.MIME_TYPE);
        String selectionArgs[] = new String[]{String.valueOf(minImageSize), "image/gif"};

        cursor = cr.query(uri, columns, selection, selectionArgs, imageSortOrder());
        StringBuilder sb = new StringBuilder();
        Res res = null;

        if (cursor != null) {
            while (cursor.moveToNext()) {
                String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE));
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                String mime = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE));
                String thumb_id = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
                String extension = imageExtension(mime);
                sb.setLength(0);
                sb.append("image-item-").append(thumb_id).append(".").append(extension);
                String id = sb.toString();
                res = imageRes(id, mime, extension, size);
                imageFilePath.add(path);

                if (path != null && path.lastIndexOf('/') > -1) {
                    String folder = path.substring(0, path.lastIndexOf('/'));
                    folder = lastPathSegment(folder);

                    if (!imageFolders.contains(folder)) {
                        imageFolders.add(folder);
                    }
                } else {
                    if (!imageFolders.contains(path)) {
                        imageFolders.add(path);
                    }
                }

                // The parent id is written as the literal "3", which matches imageRoot's id set
                // above; the creator field is a fixed placeholder string.
                item = new ImageItem(id, "3", title, "unkown", res);
                imageFileName.add(item);
                imagePathMap.put(res.getValue(), path);
            }
            cursor.close();
        }

        // Image folder containers get ids like "imageScreenshots", and each is registered in
        // MediaDirectory before its items are placed.
        for (int index = 0; index < imageFolders.size(); index++) {
            sb.setLength(0);
            String id = sb.append("image").append(imageFolders.get(index)).toString();
            Container container = new Container();
            container.setClazz(new DIDLObject.Class("object.container"));
            container.setCreator("TuiTui MediaServer");
            container.setRestricted(true);
            container.setWriteStatus(WriteStatus.NOT_WRITABLE);
            container.setChildCount(0);
            container.setId(id);
            container.setParentID(imageRoot.getId());
            container.setTitle(imageFolders.get(index));
            imageRoot.addContainer(container);
            imageRoot.setChildCount(imageRoot.getChildCount() + 1);
            MediaDirectory.putNode(id, new MediaNode(id, container));
            boolean updateThumb = false;

            // Backward walk with removal, as in the other scans; the last query row in each folder
            // supplies the container's first-child path.
            for (int iter = imageFileName.size() - 1; iter >= 0; iter--) {
                String path = imageFilePath.get(iter);
                String folder = path;

                int lastSlash = path.lastIndexOf('/');
                if (lastSlash > -1) {
                    folder = path.substring(0, lastSlash);
                    folder = lastPathSegment(folder);
                }

                if (imageFolders.get(index).equals(folder)) {
                    if (!updateThumb) {
                        FirstChildPath.set(container, path);
                        updateThumb = true;
                    }

                    container.addItem(imageFileName.get(iter));
                    container.setChildCount(container.getChildCount() + 1);
                    MediaDirectory.putNode(imageFileName.get(iter).getId(), new MediaNode(
                            imageFileName.get(iter).getId(), imageFileName.get(iter), path));
                    imageFileName.remove(iter);
                    imageFilePath.remove(iter);
                }

            }
        }

        imageFolders.clear();
    }

    /**
     * Adds one image from a MediaStore cursor row to the folder container with the same name and
     * returns the new item's id. Returns null if the root has not been built, the path has no
     * folder, or no resource can be made. If no container title matches, the id is still returned
     * and the path recorded, but the item joins no container.
     */
    public String addImageFromCursor(Cursor cursor) {
        if (cursor == null || imageRoot == null) {
            return null;
        }
        String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
        String name = parentFolderName(path);

        if (name != null) {
            Res res = imageResFromCursor(cursor);

            // The path map is updated before the container search, so the id resolves to the file
            // whether or not a matching folder exists.
            if (res == null || imagePathMap == null) {
                return null;
            } else {
                imagePathMap.put(res.getValue(), path);
                ImageItem item = imageItemFromCursor(cursor, res);
                // Only the root's direct child containers are searched, by title, which is the
                // folder's last path segment.
                List<Container> container = imageRoot.getContainers();

                for (int iter = 0; iter < container.size(); iter++) {
                    Container innerContainer = container.get(iter);
                    if (innerContainer.getTitle().equals(name)) {
                        // Inserted at index 0 so the newest image comes first in the folder, and
                        // its path becomes the container's first-child path just below.
                        innerContainer.getItems().add(0, item);
                        innerContainer.setChildCount(innerContainer.getChildCount() + 1);
                        MediaDirectory.putNode(item.getId(), new MediaNode(item.getId(), item, path));
                        FirstChildPath.set(innerContainer, path);

                        org.greenrobot.eventbus.EventBus.getDefault().post(new EventMessage.ContainerRemoveEvent(path, name, innerContainer));
                        break;
                    }
                }
                // The Res value doubles as the item id, e.g. "image-item-42.jpg".
                return res.getValue();

            }
        }
        return null;
    }

    /**
     * Adds an image by file path, outside MediaStore, and returns its generated id. If no existing
     * folder container matches, one is created on the last pass of the loop. When imageRoot has no
     * containers at all, the loop body never runs, so the path is recorded but the item is not
     * placed.
     */
    public String addImageFromPath(String path) {
        if (path == null || imageRoot == null) {
            return null;
        }

        String name = parentFolderName(path);

        // A path like "/photo.jpg" gives an empty folder name and is rejected, as is a path with
        // no slash.
        if (name == null || "".equals(name)) {
            return null;
        }

        File in = new File(path);

        // The id is built from the current time in milliseconds, e.g.
        // "image-item-1700000000000.jpg", so two calls in the same millisecond produce the same
        // id. The type is always image/jpg, whatever the file's real format.
        String id = "image-item-" + System.currentTimeMillis() + ".jpg";
        Res res = new Res(new MimeType("image", "jpg"), in.length(), id);
        imagePathMap.put(res.getValue(), path);

        ImageItem item = new ImageItem(res.getValue(),  "3", in.getName(), "", res);
        List<Container> container = imageRoot.getContainers();

        // A matching folder ends the loop at once; the create branch runs only when the last
        // container also fails to match, so it fires at most once.
        for (int iter = 0; iter < container.size(); iter++) {
            Container innerContainer = container.get(iter);
            if (innerContainer.getTitle().equals(name)) {
                innerContainer.getItems().add(0, item);
                innerContainer.setChildCount(innerContainer.getChildCount() + 1);
                MediaDirectory.putNode(item.getId(), new MediaNode(item.getId(), item, path));
                FirstChildPath.set(innerContainer, path);
                org.greenrobot.eventbus.EventBus.getDefault().post(new EventMessage.ContainerRemoveEvent(path, name, innerContainer));
                break;
            } else if (!innerContainer.getTitle().equals(name) && iter == container.size() - 1) {
                // no folder matched: create one for this image
                Container newContainer = new Container();
                newContainer.setClazz(new DIDLObject.Class("object.container"));
                newContainer.setCreator("TuiTui MediaServer");
                newContainer.setRestricted(true);
                newContainer.setWriteStatus(WriteStatus.NOT_WRITABLE);
                newContainer.setChildCount(0);
                // The new container follows the same "image" + folder-name id scheme as
                // scanImages(), so it matches an id the scan would have produced.
                newContainer.setId("image" + name);
                newContainer.setParentID(imageRoot.getId());
                newContainer.setTitle(name);
                imageRoot.addContainer(newContainer);
                imageRoot.setChildCount(imageRoot.getChildCount() + 1);
                MediaDirectory.putNode("image" + name, new MediaNode("image" + name, newContainer));
                newContainer.addItem(item);
                newContainer.setChildCount(newContainer.getChildCount() + 1);
                MediaDirectory.putNode(item.getId(), new MediaNode(item.getId(), item, path));
                FirstChildPath.set(newContainer, path);
                break;
            }

        }
        // Returns the id even when no container received the item, so the caller can still look
        // the file up in imagePathMap.
        return id;
    }

    /**
     * Adds one video from a MediaStore cursor row to the folder container with the same name.
     * Unlike addImageFromPath(), it never creates a folder, so a video from a new folder only gets
     * a path-map entry.
     */
    public void addVideoFromCursor(Cursor cursor) {
        if (cursor == null || videoRoot == null) {
            return;
        }
        String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
        String name = parentFolderName(path);

        if (name != null) {
            Res res = videoResFromCursor(cursor);
            if (res == null || videoPathMap == null) {
                return;
            } else {
                videoPathMap.put(res.getValue(), path);
                VideoItem item = videoItemFromCursor(cursor, res);
                List<Container> container = videoRoot.getContainers();

                // Stops at the first container whose title equals the folder name; the item goes
                // to the front and the event is posted only when one matches.
                for (Container iter : container) {
                    if (iter.getTitle().equals(name)) {
                        iter.getItems().add(0, item);
                        iter.setChildCount(iter.getChildCount() + 1);
                        MediaDirectory.putNode(item.getId(), new MediaNode(item.getId(), item, path));
                        FirstChildPath.set(iter, path);

                        org.greenrobot.eventbus.EventBus.getDefault().post(new EventMessage.ContainerAddEvent(path, name, iter));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Maps an image mime subtype to the file extension used in item ids: "image/jpeg" gives "jpg"
     * and "image/x-ms-bmp" gives "bmp". Any other subtype, and a null mime, also give "jpg".
     */
    private String imageExtension(String mime) {

        String extension = lastPathSegment(mime);
        if (extension != null) {
            if (extension.equals("jpeg")) {
                extension = "jpg";
            } else if (extension.equals("x-ms-bmp")) {
                extension = "bmp";
            } else {
                // A PNG therefore gets a ".jpg" id, e.g. "image-item-7.jpg", while imageRes()
                // still keeps its real mime type "image/png".
                extension = "jpg";
            }
        } else {
            extension = "jpg";
        }
        return extension;
    }

    /**
     * Maps a video mime subtype to an extension, e.g. "video/x-matroska" to "mkv" and "video/3gpp"
     * to "3gp". Only the first four checks are case-sensitive.
     */
    private String videoExtension(String mime) {
        String extension = lastPathSegment(mime);
        if (extension != null) {
            if (extension.equals("rmf")) {
                extension = "rmvb";
            } else if (extension.equals("x-ms-wmv")) {
                extension = "wmv";
            } else if (extension.equals("x-matroska")) {
                extension = "mkv";
            } else if (extension.equals("mp2p")) {
                extension = "mpg";
            } else if (extension.equalsIgnoreCase("x-ms-asf")) {
                //"video/x-ms-asf"
                extension = "asf";
            } else if (extension.equalsIgnoreCase("avi") || extension.equalsIgnoreCase("x-msvideo")) {
                //"video/avi"  or  "video/x-msvideo"
                extension = "avi";
            } else if (extension.equalsIgnoreCase("x-flv")) {
                //"video/x-flv"
                extension = "flv";
            } else if (extension.equalsIgnoreCase("quicktime")) {
                //"quicktime"
                extension = "mov";
            } else if (extension.equalsIgnoreCase("mpeg")) {
                //"mpeg"
                extension = "mpg";
            } else if (extension.equalsIgnoreCase("3gpp")) {
                //"3gpp"
                extension = "3gp";
            } else if (extension.equalsIgnoreCase("webm")) {
                //"webm"
                extension = "webm";
            } else {
                // Unlisted subtypes, such as "mp4" itself, and a null mime fall back to "mp4".
                extension = "mp4";
            }
        } else {
            extension = "mp4";
        }
        return extension;
    }

    /**
     * Maps an audio mime subtype to an extension: "audio/mpeg" gives "mp3" and "audio/x-wav" gives
     * "wav". Any subtype containing "ape", e.g. "x-ape", gives "ape". Anything else gives "mp3".
     */
    private String audioExtension(String mime) {
        String extension = lastPathSegment(mime);
        if (extension != null) {
            if (extension.equals("mpeg")) {
                extension = "mp3";
            } else if (extension.equals("x-wav")) {
                extension = "wav";
            } else if (extension.contains("ape")) {
                extension = "ape";
            } else if (extension.equals("flac")) {
                extension = "flac";
            } else {
                extension = "mp3";
            }
        } else {
            extension = "mp3";
        }
        return extension;
    }

    /**
     * Builds the same kind of resource as imageRes() from a live cursor row, for the add path
     * after the scan. Returns null only when the cursor is null.
     */
    private Res imageResFromCursor(Cursor cursor) {
        Res res = null;
        if (cursor == null) {

        } else {
            String mime = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE));
            String extension = imageExtension(mime);
            // _ID is read as an int here but as a string during the scan; for integer ids both
            // give the same text, so an id like "image-item-42.jpg" matches what the scan would
            // have built.
            String id = "image-item-" + cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID)) + "." + extension;
            long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
            String section = "image";
            String format = extension;

            // The mime type splits at its first slash into type and subtype, e.g. "image/png" into
            // "image" and "png". Without a slash, "image" and the derived extension are used
            // instead.
            if (mime != null && mime.indexOf('/') > -1) {
                section = mime.substring(0, mime.indexOf('/'));
                format = mime.substring(mime.indexOf('/') + 1);
            }
            res = new Res(new MimeType(section, format), size, id);
        }
        return res;
    }

    /**
     * The format parameter is only a fallback: a mime with a slash overrides both parts, so the
     * Res mime type follows MediaStore rather than the item-id extension.
     */
    private Res imageRes(String id, String mime, String format, long size) {
        String section = "image";

        if (mime != null && mime.indexOf('/') > -1) {
            section = mime.substring(0, mime.indexOf('/'));
            format = mime.substring(mime.indexOf('/') + 1);
        }
        return new Res(new MimeType(section, format), size, id);
    }

    /**
     * Video counterpart of imageResFromCursor(), adding the duration and resolution columns that
     * the scan also reads.
     */
    private Res videoResFromCursor(Cursor cursor) {
        Res res = null;
        if (cursor == null) {

        } else {
            String mime = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));
            String extension = videoExtension(mime);
            String id = "video-item-" + cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID)) + "." + extension;
            long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
            long duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
            String resolution = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.RESOLUTION));
            String section = "video";
            String format = extension;

            if (mime != null && mime.indexOf('/') > -1) {
                section = mime.substring(0, mime.indexOf('/'));
                format = mime.substring(mime.indexOf('/') + 1);
            }

            res = new Res(new MimeType(section, format), size, id);
            // MediaStore durations are in milliseconds and are divided down to whole seconds
            // before formatting; 125000 ms becomes 125 s, an hours:minutes:seconds string for 2
            // min 5 s.
            res.setDuration(ModelUtil.toTimeString(duration / 1000));
            res.setResolution(resolution);
        }
        return res;
    }

    /**
     * Same mime split as imageRes(), defaulting the type to "video". The duration is converted
     * from milliseconds to seconds, and the raw resolution string (e.g. "1920x1080") is attached.
     */
    private Res videoRes(String id, String mime, String format, long size, long duration, String resolution) {
        String section = "video";

        if (mime != null && mime.indexOf('/') > -1) {
            section = mime.substring(0, mime.indexOf('/'));
            format = mime.substring(mime.indexOf('/') + 1);
        }
        Res res = new Res(new MimeType(section, format), size, id);
        res.setDuration(ModelUtil.toTimeString(duration / 1000));
        res.setResolution(resolution);
        return res;
    }

    /**
     * Audio resources carry size and duration but no resolution; the type defaults to "audio" when
     * the mime has no slash.
     */
    private Res audioRes(String id, String mime, String format, long size, long duration) {
        String section = "audio";

        if (mime != null && mime.indexOf('/') > -1) {
            section = mime.substring(0, mime.indexOf('/'));
            format = mime.substring(mime.indexOf('/') + 1);
        }
        Res res = new Res(new MimeType(section, format), size, id);
        res.setDuration(ModelUtil.toTimeString(duration / 1000));
        return res;
    }

    /**
     * Uses the Res value as the item id and puts the item under parent "3", the image root.
     * Returns null if the cursor or resource is null.
     */
    private ImageItem imageItemFromCursor(Cursor cursor, Res res) {
        ImageItem item = null;
        if (cursor == null || res == null) {

        } else {
            String name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE));
            item = new ImageItem(res.getValue(), "3", name, "unkown", res);
        }

        return item;
    }

    /**
     * Puts the video item under parent "1", the video root, with the Res value as its id.
     */
    private VideoItem videoItemFromCursor(Cursor cursor, Res res) {
        VideoItem item = null;

        if (cursor == null || res == null) {

        } else {
            String name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
            item = new VideoItem(res.getValue(), "1", name, "unkown", res);
        }
        return item;
    }

    /**
     * Returns the last segment of the file's parent directory, e.g. "Camera" for
     * ".../DCIM/Camera/a.jpg". Returns null for a null path or one without a slash, and an empty
     * string for "/a.jpg".
     */
    private String parentFolderName(String path) {
        String name = null;

        if (path != null && path.lastIndexOf('/') > -1) {
            String folder = path.substring(0, path.lastIndexOf('/'));
            name = lastPathSegment(folder);
        }

        return name;
    }

    /**
     * Returns the text after the last slash, e.g. "jpeg" for "image/jpeg". Null, empty input,
     * input with no slash, and input ending in a slash such as "a/b/" are returned unchanged.
     */
    public String lastPathSegment(String url) {
        if (url != null && url.length() > 0) {
            int index = url.lastIndexOf('/');
            // The upper bound keeps a trailing slash from producing an empty segment; such input
            // is returned whole instead.
            if (index > -1 && index < url.length() - 1) {
                url = url.substring(index + 1);
            }
        }
        return url;
    }

    private InetAddress getLocalIpAddress() throws UnknownHostException {
        WifiManager wifiManager = (WifiManager) App.getApplication().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();
        // Each shift moves the next byte into the low eight bits, and the 0xff mask keeps only
        // those bits, so every octet lands in the range 0–255.
        String ip = String.format("%d.%d.%d.%d",
                (ipAddress & 0xff),
                (ipAddress >> 8 & 0xff),
                (ipAddress >> 16 & 0xff),
                (ipAddress >> 24 & 0xff));
        return InetAddress.getByName(ip);
    }

    public String getServerAddress() throws UnknownHostException {

        if (serverAddress == null) {
            InetAddress host = getLocalIpAddress();
            if (host != null) {
                // Port 8192 is appended as a fixed value after the IP address.
                serverAddress = host.getHostAddress() + ":8192";
            }
        }
        Logger2.debug("getAddress：", serverAddress);
        return serverAddress;
    }

    /**
     * Returns the live maps, not copies, so callers see entries added later by the add* methods
     * and can change them.
     */
    public Map<String, String> getImagePathMap() {
        return imagePathMap;
    }

    public Map<String, String> getVideoPathMap() {
        return videoPathMap;
    }

    public Map<String, String> getAudioPathMap() {
        return audioPathMap;
    }
}
