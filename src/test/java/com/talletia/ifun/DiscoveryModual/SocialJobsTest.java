/*
 * Checks the social jobs against the server of StandInServerRule: publishing and the hot feed,
 * paging, picture upload, the image picker, resending a failed post, likes, praise messages, the
 * word filter and token refresh. waitFor is this class's own loop, which idles the main looper
 * between sleeps and asserts at the end. Several tests redirect the HTTP client through the
 * http.proxyPort system property, either to an unreachable port or to a scripted socket, then
 * restore server.port(). tearDown logs out and drops PreferenceStore.instance, so a Last-Modified
 * saved by one test cannot turn the next word download into "not modified".
 */
package com.talletia.ifun.DiscoveryModual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.talletia.http.HttpCallback;
import com.talletia.http.filter.SensitiveWordsDownloader;
import com.talletia.ifun.DiscoveryModual.activity.DynamicDetailActivity;
import com.talletia.ifun.DiscoveryModual.activity.PraiseListActivity;
import com.talletia.ifun.DiscoveryModual.activity.PublishDynamicActivity;
import com.talletia.ifun.DiscoveryModual.adapter.BaseRecyclerViewAdapter;
import com.talletia.ifun.DiscoveryModual.adapter.PraiseListAdapter;
import com.talletia.ifun.DiscoveryModual.api.DynamicRequester;
import com.talletia.ifun.Host;
import com.talletia.ifun.R;
import com.talletia.ifun.activity.AccountJobsTest;
import com.talletia.ifun.activity.message.PraiseMessageActivity;
import com.talletia.ifun.adapter.DynamicFeedAdapter;
import com.talletia.ifun.data.local.sqlite.beans.PushMsgBean;
import com.talletia.ifun.data.local.sqlite.dao.PushMessageDao;
import com.talletia.ifun.bean.DynamicListBean;
import com.talletia.ifun.fragment.HotFragment;
import com.talletia.ifun.manager.UserManager;
import com.talletia.ifun.server.PublishDynamicService;
import com.talletia.util.AppContext;
import com.talletia.util.PreferenceStore;
import com.talletia.imagepicker.ImagePicker;
import com.talletia.imagepicker.ImagePickerHolder;
import com.talletia.imagepicker.MediaImageRepository;
import com.talletia.imagepicker.ImagePickerImpl;
import com.talletia.imagepicker.activity.ImagesActivity;
import com.talletia.imagepicker.modal.ImageModal;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import javax.imageio.ImageIO;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StandInServer;
import stubserver.StandInServerRule;

/** The social jobs against the stand-in server: account, publish and feed, word filter, token refresh. */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest {
    @Rule
    public final StandInServerRule server = new StandInServerRule();

    @After
    public void tearDown() {
        UserManager.getInstance().logout();
        // the store outlives the test's application: a saved Last-Modified would make the next download "not modified"
        PreferenceStore.instance = null;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each round checks the condition, then runs the main looper's pending work and sleeps 25
        // ms, for at most 200 rounds, about 5 s. The final check inside assertTrue lets a
        // condition that became true during the last round still pass.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue("timed out", condition.call());
    }

    /**
     * Unlike FeedActionsTest, this does not log out first. A caller switching accounts must log
     * out beforehand, or the wait passes at once on the old login.
     */
    private static void register(String phone) throws Exception {
        Host.sendRegistration(phone);
        waitFor(() -> UserManager.getInstance().isLoggedIn());
    }

    private static void publish(String text) throws Exception {
        ActivityController<PublishDynamicActivity> controller = Robolectric.buildActivity(PublishDynamicActivity.class).setup();
        ((EditText) controller.get().findViewById(R.id.publish_dynamic_content_et)).setText(text);
        controller.get().findViewById(R.id.publish_dynamic_send_tv).performClick();
        Robolectric.buildService(PublishDynamicService.class).create().startCommand(0, 1);
        waitFor(() -> UnPublishDynamicCache.peekPendingDynamic() == null);
    }

    /**
     * Hosts HotFragment in container 4711. commitNow makes its view exist before the list is
     * looked up.
     */
    private static RecyclerView hostHot(FragmentActivity host) {
        FrameLayout box = new FrameLayout(host);
        box.setId(4711);
        host.setContentView(box);
        HotFragment hot = new HotFragment();
        host.getSupportFragmentManager().beginTransaction().add(4711, hot).commitNow();
        return hot.getView().findViewById(R.id.fragment_hot_rv_content);
    }

    /**
     * Returns the first record of the first feed page. If the load fails, the caller sees
     * waitFor's timeout, since onFailure does nothing.
     */
    private static DynamicListBean.DynamicBean firstOfFeed() throws Exception {
        AtomicReference<DynamicListBean> feed = new AtomicReference<>();
        new DynamicRequester().getDynamics(0, 0, new HttpCallback() {
            @Override
            public void onSuccess(com.talletia.http.BaseHttpResultBean result) {
                feed.set((DynamicListBean) result);
            }

            @Override
            public void onFailure(int code, IOException e, String message) {
            }
        });
        waitFor(() -> feed.get() != null);
        return feed.get().recordList.get(0);
    }

    @Test
    public void registeredUserPublishesAndHotFeedShowsAndOpensThePost() throws Exception {
        register("13800000001");
        assertEquals(UserManager.LoginType.PHONE, UserManager.getInstance().getLoginType());
        publish("第一条动态");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RecyclerView feed = hostHot(host);
        DynamicFeedAdapter adapter = (DynamicFeedAdapter) feed.getAdapter();
        // One post and one header row, the banner, must both be present before any row is used.
        waitFor(() -> adapter.getDataCount() == 1 && adapter.getHeaderCount() == 1);
        assertEquals("第一条动态", adapter.getItem(0).content);
        // Plain ints used as measure specs carry mode UNSPECIFIED with sizes 1080 and 1920. The
        // layout that follows places the children so getChildAt can reach them.
        feed.measure(1080, 1920);
        feed.layout(0, 0, 1080, 1920);
        // the banner's pages (its pictures) take the banner's height
        assertTrue(((ViewGroup) feed.findViewById(R.id.layout_head_banner_v)).getChildAt(0).getHeight() > 0);
        // Child index getHeaderCount() is the first post row, because the banner is child 0.
        feed.getChildAt(adapter.getHeaderCount()).performClick();
        assertEquals(DynamicDetailActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    /** J15: once the feed has shown its end, a refresh that brings a full first page lets it load the next one. */
    @Test
    public void hotFeedLoadsTheNextPageAfterARefreshOnceItHadShownItsEnd() throws Exception {
        register("13800000011");
        publish("动态0");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RecyclerView feed = hostHot(host);
        DynamicFeedAdapter adapter = (DynamicFeedAdapter) feed.getAdapter();
        waitFor(() -> adapter.getDataCount() == 1);
        // Scrolling far past the single post reaches the footer, which must show its end-of-list
        // text before more posts are added.
        feed.scrollBy(0, 100000);
        waitFor(() -> feed.findViewById(R.id.common_load_more_tv) != null
                && "已经到底了哦~".equals(((TextView) feed.findViewById(R.id.common_load_more_tv)).getText().toString()));
        for (int i = 1; i <= 10; i++) {
            publish("动态" + i);
        }
        ((HotFragment) host.getSupportFragmentManager().findFragmentById(4711)).loadDynamicList(true); // the pull's refresh
        // After the refresh, the first page holds the ten newest posts. The next scroll must then
        // load page two with the oldest post, 动态0, at index 10.
        waitFor(() -> adapter.getDataCount() == 10);
        feed.scrollBy(0, 100000);
        waitFor(() -> adapter.getDataCount() == 11);
        assertEquals("动态0", adapter.getItem(10).content);
    }

    @Test
    public void postWithTwoPicturesIsUploadedAndTheFeedServesThem() throws Exception {
        register("13800000007");
        // Keeps each file's bytes so they can be compared with what the feed's picture URLs serve.
        byte[][] bytes = new byte[2][];
        ActivityController<PublishDynamicActivity> controller = Robolectric.buildActivity(PublishDynamicActivity.class).setup();
        ((EditText) controller.get().findViewById(R.id.publish_dynamic_content_et)).setText("两张图");
        GridView grid = controller.get().findViewById(R.id.publish_dynamic_image_grid);
        grid.performItemClick(null, 0, 0); // the add tile opens the picker
        ImagePicker picker = ImagePickerHolder.getPicker();
        for (int i = 0; i < 2; i++) {
            // One PNG and one JPG, each 4×3, are written with ImageIO on the host JVM under
            // external storage's DCIM folder.
            File file = new File(Environment.getExternalStorageDirectory(), "DCIM/p" + i + (i == 0 ? ".png" : ".jpg"));
            file.getParentFile().mkdirs();
            ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), i == 0 ? "png" : "jpg", file);
            bytes[i] = Files.readAllBytes(file.toPath());
            ImageModal image = new ImageModal();
            image.imagePath = file.getPath();
            picker.selectImage(image, i);
        }
        picker.clearSelection(); // what the picker's finish button does
        controller.get().findViewById(R.id.publish_dynamic_send_tv).performClick();
        Robolectric.buildService(PublishDynamicService.class).create().startCommand(0, 1);
        waitFor(() -> UnPublishDynamicCache.peekPendingDynamic() == null);
        DynamicListBean.DynamicBean post = firstOfFeed();
        assertEquals("两张图", post.content);
        // picUrlList joins the uploaded pictures with ';'. Both must be present, in selection
        // order.
        String[] urls = post.picUrlList.split(";");
        assertEquals(2, urls.length);
        for (int i = 0; i < 2; i++) {
            // Fetching each URL must return exactly the bytes that were picked, so the upload must
            // not re-encode them.
            try (InputStream in = new URL(urls[i]).openStream()) {
                assertTrue(Arrays.equals(bytes[i], in.readAllBytes()));
            }
        }
    }

    /** J17: the picker opens with nothing chosen, so 完成 and 预览 are off; a chosen picture is counted. */
    @Test
    public void pickerCountsTheChosenPictures() {
        ImagePicker picker = new ImagePickerImpl();
        // The picker is placed in the holder before the screen opens, so the screen and the test
        // share the same picker.
        ImagePickerHolder.setPicker(picker);
        ImagesActivity screen = Robolectric.buildActivity(ImagesActivity.class).setup().get();
        TextView finish = screen.findViewById(R.id.activity_images_finish_tv);
        assertEquals("完成", finish.getText().toString());
        assertFalse(screen.findViewById(R.id.activity_images_preview_tv).isEnabled());
        ImageModal image = new ImageModal();
        image.imagePath = "/sdcard/DCIM/a.jpg";
        picker.selectImage(image, 0);
        // Selecting a picture appends the selected count in parentheses to the finish label.
        assertEquals("完成(1)", finish.getText().toString());
    }

    /** J17: a named album opened once its list was let go, with only the pictures still held, shows its picture. */
    @Test
    public void albumOpenedAfterItsListWasLetGoShowsItsPicture() throws Exception {
        File photo = new File(Files.createTempDirectory("album").toFile(), "a.jpg");
        // A 100-byte file of zeros is enough for the album to list a picture. The album is named
        // after the file's temporary directory.
        Files.write(photo.toPath(), new byte[100]);
        new Host().device(photo.getPath());
        MediaImageRepository.getInstance().clear();
        // The repository is cleared and then reloaded. kept holds only the returned pictures, and
        // System.gc() gives the unreferenced list a chance to be collected before the screen
        // opens.
        List<ImageModal> kept = MediaImageRepository.getInstance().getImages(RuntimeEnvironment.getApplication());
        System.gc();
        ImagePickerHolder.setPicker(new ImagePickerImpl());
        ImagesActivity screen = Robolectric.buildActivity(ImagesActivity.class,
                new Intent().putExtra("bucketName", photo.getParentFile().getName())).setup().get();
        RecyclerView grid = screen.findViewById(R.id.activity_images_recylerview);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 1);
        assertEquals(1, kept.size());
    }

    @Test
    public void postFailedWhileServerIsDownIsResentFromTheHotFeed() throws Exception {
        register("13800000008");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RecyclerView feed = hostHot(host);
        DynamicFeedAdapter adapter = (DynamicFeedAdapter) feed.getAdapter();
        long loaded = System.currentTimeMillis() + 1000;
        // A fixed 1 s wait lets the feed's first page answer before the network is cut.
        waitFor(() -> System.currentTimeMillis() > loaded); // the first page answers
        // Port 1 makes every new connection fail. Evicting the pool stops the client from reusing
        // a connection opened to the working proxy.
        System.setProperty("http.proxyPort", "1"); // the server is unreachable
        AppContext.getInstance().okHttpClient.connectionPool().evictAll();
        ActivityController<PublishDynamicActivity> controller = Robolectric.buildActivity(PublishDynamicActivity.class).setup();
        ((EditText) controller.get().findViewById(R.id.publish_dynamic_content_et)).setText("稍后重发");
        controller.get().findViewById(R.id.publish_dynamic_send_tv).performClick();
        Robolectric.buildService(PublishDynamicService.class).create().startCommand(0, 1);
        // The failed post stays in the feed as a local item that is no longer publishing and has
        // no record id.
        waitFor(() -> adapter.getDataCount() == 1 && !adapter.getItem(0).isPublishing);
        assertEquals(null, adapter.getItem(0).recordId);
        feed.measure(1080, 1920);
        feed.layout(0, 0, 1080, 1920);
        View row = feed.getChildAt(adapter.getHeaderCount());
        assertEquals("发送失败", ((TextView) row.findViewById(R.id.view_detail_item_head_tv_time)).getText().toString());
        // The working proxy port is restored before resending. The resend click only records the
        // service start, so the service is run by hand again.
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        row.findViewById(R.id.view_detail_item_head_tv_resend).performClick();
        assertEquals(PublishDynamicService.class.getName(), shadowOf(host).getNextStartedService().getComponent().getClassName());
        Robolectric.buildService(PublishDynamicService.class).create().startCommand(0, 1);
        // The record id is only set once the resend has reached the server.
        waitFor(() -> adapter.getItem(0).recordId != null);
        assertEquals("稍后重发", firstOfFeed().content);
    }

    @Test
    public void likeInDetailScreenShowsInCountAndLikersList() throws Exception {
        register("13800000004");
        publish("给我点赞");
        String recordId = firstOfFeed().recordId;
        UserManager.getInstance().logout();
        register("13800000005");
        String liker = UserManager.getInstance().getUserInfo().uid;
        DynamicDetailActivity detail = Robolectric.buildActivity(DynamicDetailActivity.class,
                new Intent().putExtra("recordId", recordId)).setup().get();
        waitFor(() -> detail.findViewById(R.id.dynamic_detail_header_praise_num_tv) != null); // the post is shown
        TextView likes = detail.findViewById(R.id.dynamic_detail_header_praise_num_tv);
        View praise = detail.findViewById(R.id.dynamic_detail_header_praise_image);
        // The count must read zero before the click, so the later 1 comes from this like alone.
        waitFor(() -> "共0赞".equals(likes.getText().toString()));
        long loaded = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > loaded); // the page's other loads answer first
        praise.performClick();
        waitFor(() -> "共1赞".equals(likes.getText().toString()));
        PraiseListActivity likers = Robolectric.buildActivity(PraiseListActivity.class,
                new Intent().putExtra("type", 0).putExtra("id", recordId)).setup().get();
        RecyclerView list = likers.findViewById(R.id.praise_list_recyclerview);
        waitFor(() -> ((PraiseListAdapter) list.getAdapter()).getDataCount() == 1);
        assertEquals(liker, ((PraiseListAdapter) list.getAdapter()).getItem(0).uid);
    }

    @Test
    public void praiseMessageListShowsStoredMessageAndMarksItRead() throws Exception {
        register("13800000006");
        String uid = UserManager.getInstance().getUserInfo().uid;
        PushMessageDao dao = PushMessageDao.getInstance(RuntimeEnvironment.getApplication());
        PushMsgBean message = new PushMsgBean();
        // A type 1 message addressed to this user through byReplierUid is stored directly, without
        // any push, to give the praise screen one unread message.
        message.msgType = "1";
        message.byReplierUid = uid;
        message.replierUid = "99";
        message.replierNickName = "小明";
        message.recordId = "1";
        message.timeStamp = "2026-12-16 11:00:00";
        dao.insertMessage(message);
        assertEquals(1, dao.countUnread(uid, "1"));
        PraiseMessageActivity screen = Robolectric.buildActivity(PraiseMessageActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.activity_common_message_list_recyclerView);
        // Opening the screen both lists the message and marks it read.
        waitFor(() -> dao.countUnread(uid, "1") == 0 && list.getAdapter() != null
                && ((BaseRecyclerViewAdapter) list.getAdapter()).getDataCount() == 1);
    }

    @Test
    public void downloadedWordIsMaskedInAPublishedPost() throws Exception {
        // The download is asynchronous. The test waits until the cached word file can be opened
        // before publishing.
        SensitiveWordsDownloader.download();
        waitFor(() -> SensitiveWordsDownloader.openCachedWords() != null);
        register("13800000002");
        publish("这里有赌博吗");
        // The matched word is masked with one asterisk per character, so its two characters become
        // **.
        assertEquals("这里有**吗", firstOfFeed().content);
    }

    /** J21: a word list cut off mid-download is fetched whole the next time, not answered "not modified". */
    @Test
    public void wordListCutOffMidDownloadIsFetchedWholeNextTime() throws Exception {
        // A one-shot server on an ephemeral loopback port reads the request headers up to the
        // blank line. It then answers 200 with a fresh Last-Modified and a Content-Length of 1000,
        // but sends only 7 body bytes before closing, so the download is cut off.
        try (ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread answer = new Thread(() -> {
                try (Socket s = cut.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                    String line;
                    while ((line = in.readLine()) != null && !line.isEmpty()) {
                    }
                    s.getOutputStream().write(("HTTP/1.1 200 OK\r\nLast-Modified: " + DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC))
                            + "\r\nContent-Length: 1000\r\n\r\n赌博\n").getBytes(StandardCharsets.UTF_8));
                } catch (IOException ignored) {
                }
            });
            answer.start();
            System.setProperty("http.proxyPort", String.valueOf(cut.getLocalPort()));
            SensitiveWordsDownloader.download();
            answer.join(10000);
            // Waiting until the client has no running calls makes sure the cut-off download has
            // finished failing before the socket is closed.
            waitFor(() -> AppContext.getInstance().okHttpClient.dispatcher().runningCallsCount() == 0);
        }
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        // The real server must send the whole list: the cached file must then contain a word that
        // only that list has.
        SensitiveWordsDownloader.download();
        waitFor(() -> AppContext.getInstance().okHttpClient.dispatcher().runningCallsCount() == 0);
        try (InputStream words = SensitiveWordsDownloader.openCachedWords()) {
            assertTrue(new String(words.readAllBytes(), StandardCharsets.UTF_8).contains("诈骗"));
        }
    }

    @Test
    public void expiredTokenIsRefreshedAndTheCallReplayed() throws Exception {
        // A 300 ms token lifetime and a 400 ms sleep leave the token expired. The next call must
        // refresh it and replay the call while keeping the user logged in.
        StandInServer.setTokenTtlMs(300);
        register("13800000003");
        String oldToken = UserManager.getInstance().getToken();
        Thread.sleep(400);
        AccountJobsTest.userInfo(); // a call with the expired token
        assertTrue(UserManager.getInstance().isLoggedIn());
        assertNotEquals(oldToken, UserManager.getInstance().getToken());
    }
}
