/*
 * Drives post actions end to end against the server of StandInServerRule. register switches
 * accounts between steps, so one user posts while another comments, follows or likes. open records
 * each activity controller in the static OPENED list, and tearDown then walks each one down and
 * logs out. waitFor polls Host.await for up to 20 s. publish goes through the publish screen and
 * PublishDynamicService, then reads the new record id from the first feed page. laidOut gives a
 * RecyclerView a size so that its view holders exist, and host attaches a fragment to a bare
 * FragmentActivity. The tests cover comments and replies across reopened screens, a followed-only
 * feed, and push messages counted as unread by type and marked read.
 */
package com.talletia.ifun.DiscoveryModual;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talletia.http.BaseHttpResultBean;
import com.talletia.http.HttpCallback;
import com.talletia.ifun.DiscoveryModual.activity.DynamicDetailActivity;
import com.talletia.ifun.Host;
import com.talletia.ifun.DiscoveryModual.activity.PublishDynamicActivity;
import com.talletia.ifun.DiscoveryModual.adapter.BaseRecyclerViewAdapter;
import com.talletia.ifun.DiscoveryModual.adapter.CommentListAdapter;
import com.talletia.ifun.DiscoveryModual.api.DynamicRequester;
import com.talletia.ifun.R;
import com.talletia.ifun.activity.OthersPersonalPageActivity;
import com.talletia.ifun.activity.message.CommentMessageActivity;
import com.talletia.ifun.activity.message.FansMessageActivity;
import com.talletia.ifun.activity.newlogin.LoginNewActivity;
import com.talletia.ifun.adapter.DynamicFeedAdapter;
import com.talletia.ifun.adapter.MessageListAdapter;
import com.talletia.ifun.bean.DynamicListBean;
import com.talletia.ifun.data.local.sqlite.dao.PushMessageDao;
import com.talletia.ifun.fragment.FocusFragment;
import com.talletia.ifun.fragment.MessageFragment;
import com.talletia.ifun.manager.UserManager;
import com.talletia.ifun.server.PublishDynamicService;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StandInServerRule;

/** Post actions against the stand-in server: comments, follow, author's page, followed feed, push messages. */
@RunWith(RobolectricTestRunner.class)
public class FeedActionsTest {
    @Rule
    public final StandInServerRule server = new StandInServerRule();

    /**
     * Static so that open can be called from static helpers. It is cleared in every tearDown, so
     * it only ever holds the current test's screens.
     */
    private static final List<ActivityController<?>> OPENED = new ArrayList<>();

    @After
    public void tearDown() {
        for (ActivityController<?> controller : OPENED) {
            // Screens left resumed by setup are walked back through pause, stop and destroy, in
            // that lifecycle order.
            controller.pause().stop().destroy();
        }
        OPENED.clear();
        UserManager.getInstance().logout();
    }

    private static <T extends android.app.Activity> T open(ActivityController<T> controller) {
        OPENED.add(controller);
        return controller.setup().get();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        Host.await("timed out", 20000, condition);
    }

    /**
     * Waits ms by polling the wall clock through waitFor instead of sleeping. Its 20 s limit caps
     * any ms passed in.
     */
    private static void pause(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    private static String register(String phone) throws Exception {
        // Logging out first makes isLoggedIn turn true only because of this registration, not
        // because of an earlier login.
        UserManager.getInstance().logout();
        Host.sendRegistration(phone);
        waitFor(() -> UserManager.getInstance().isLoggedIn());
        return UserManager.getInstance().getUserInfo().uid;
    }

    private static String publish(String text) throws Exception {
        ActivityController<PublishDynamicActivity> controller = Robolectric.buildActivity(PublishDynamicActivity.class).setup();
        ((EditText) controller.get().findViewById(R.id.publish_dynamic_content_et)).setText(text);
        // The click hands the post to the send path. Robolectric records started services but does
        // not run them, so PublishDynamicService is created and started by hand.
        controller.get().findViewById(R.id.publish_dynamic_send_tv).performClick();
        Robolectric.buildService(PublishDynamicService.class).create().startCommand(0, 1);
        // The post has been sent once the pending-dynamic cache is empty.
        waitFor(() -> UnPublishDynamicCache.peekPendingDynamic() == null);
        AtomicReference<DynamicListBean> feed = new AtomicReference<>();
        new DynamicRequester().getDynamics(0, 0, new HttpCallback() {
            @Override
            public void onSuccess(BaseHttpResultBean result) {
                feed.set((DynamicListBean) result);
            }

            @Override
            public void onFailure(int code, IOException e, String message) {
            }
        });
        waitFor(() -> feed.get() != null);
        return feed.get().recordList.get(0).recordId;
    }

    private static DynamicDetailActivity openDetail(String recordId) throws Exception {
        DynamicDetailActivity detail = open(Robolectric.buildActivity(DynamicDetailActivity.class,
                new Intent().putExtra("recordId", recordId)));
        // The praise count text starts with 共 only once the post's details have loaded into the
        // header.
        waitFor(() -> detail.findViewById(R.id.dynamic_detail_header_praise_num_tv) != null
                && ((TextView) detail.findViewById(R.id.dynamic_detail_header_praise_num_tv)).getText().toString().startsWith("共"));
        pause(1000); // the page's other loads answer first
        return detail;
    }

    private static RecyclerView laidOut(RecyclerView list) {
        // An exact 1080×5000 measure followed by layout binds rows, so
        // findViewHolderForAdapterPosition returns holders. The tall height keeps several rows
        // bound at once.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        return list;
    }

    private static void typeAndSend(String text) {
        // The comment input opened by the previous click is the latest dialog ShadowDialog saw, so
        // this must run right after that click.
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.bottom_comment_layout_edittext)).setText(text);
        input.findViewById(R.id.bottom_comment_layout_send_image).performClick();
    }

    private static <T extends Fragment> T host(T fragment) {
        FragmentActivity host = open(Robolectric.buildActivity(FragmentActivity.class));
        FrameLayout box = new FrameLayout(host);
        // 4711 is just a container id for the fragment. commitNow attaches the fragment before
        // returning, so getView is non-null for the caller.
        box.setId(4711);
        host.setContentView(box);
        host.getSupportFragmentManager().beginTransaction().add(4711, fragment).commitNow();
        return fragment;
    }

    @Test
    public void commentReplyAndDeleteInDetailScreen() throws Exception {
        // The first account publishes and the second one comments on that post.
        register("13800000011");
        String recordId = publish("评论我");
        register("13800000012");
        DynamicDetailActivity detail = openDetail(recordId);
        detail.findViewById(R.id.activity_dynamic_detail_comment_layout).performClick();
        typeAndSend("第一条评论");
        RecyclerView list = detail.findViewById(R.id.activity_dynamic_detail_recyclerView);
        CommentListAdapter comments = (CommentListAdapter) list.getAdapter();
        waitFor(() -> comments.getDataCount() == 1);
        // getHeaderCount() is the adapter position of the first data row: the first comment.
        // Tapping its text opens a reply input.
        laidOut(list).findViewHolderForAdapterPosition(comments.getHeaderCount()).itemView
                .findViewById(R.id.dynamic_detail_comment_content_tv).performClick();
        typeAndSend("回复一下");
        TextView count = detail.findViewById(R.id.dynamic_detail_header_comment_num_tv);
        // The header count includes the reply, so it must reach 2 even though only one top-level
        // comment exists.
        waitFor(() -> "共2条评论".equals(count.getText().toString()));

        // A freshly opened screen loads from the server. The reply must come back nested under its
        // comment, not as a second row.
        DynamicDetailActivity reopened = openDetail(recordId);
        RecyclerView list2 = reopened.findViewById(R.id.activity_dynamic_detail_recyclerView);
        CommentListAdapter loaded = (CommentListAdapter) list2.getAdapter();
        waitFor(() -> loaded.getDataCount() == 1);
        assertEquals("第一条评论", loaded.getItem(0).content);
        assertEquals("回复一下", loaded.getItem(0).subCommentList.get(0).content);

        laidOut(list2).findViewHolderForAdapterPosition(loaded.getHeaderCount()).itemView
                .findViewById(R.id.dynamic_detail_comment_menu_image).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_comment_operation_tv_del).performClick();
        // Deleting from the comment's menu dialog empties the list on screen. Reopening the screen
        // then confirms the server dropped it too.
        waitFor(() -> loaded.getDataCount() == 0);
        DynamicDetailActivity again = openDetail(recordId);
        RecyclerView list3 = again.findViewById(R.id.activity_dynamic_detail_recyclerView);
        assertEquals(0, ((CommentListAdapter) list3.getAdapter()).getDataCount());
    }

    @Test
    public void followFromDetailAndFocusFeedShowsOnlyFollowedPosts() throws Exception {
        FocusFragment loggedOut = host(new FocusFragment());
        RecyclerView empty = loggedOut.getView().findViewById(R.id.fragment_hot_rv_content);
        AtomicReference<TextView> hint = new AtomicReference<>();
        // The not-logged-in hint sits inside a list row, so each poll lays the list out again
        // before looking for it.
        waitFor(() -> {
            hint.set(laidOut(empty).findViewById(R.id.focus_dynamic_not_login_text));
            return hint.get() != null && hint.get().getText().length() > 0;
        });
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.focus_fragment_not_login_hint), hint.get().getText().toString());

        // Three accounts take part: the author, someone else who also posts, and the follower.
        // Only the author's post may appear in the follower's focus feed.
        String author = register("13800000013");
        String recordId = publish("关注我");
        register("13800000014");
        publish("别人的动态");
        register("13800000015");
        DynamicDetailActivity detail = openDetail(recordId);
        TextView focus = detail.findViewById(R.id.view_detail_item_head_focus_tv);
        focus.performClick();
        String followed = RuntimeEnvironment.getApplication().getString(R.string.already_focused);
        waitFor(() -> followed.equals(focus.getText().toString()));

        FocusFragment focusFeed = host(new FocusFragment());
        DynamicFeedAdapter adapter = (DynamicFeedAdapter) ((RecyclerView) focusFeed.getView()
                .findViewById(R.id.fragment_hot_rv_content)).getAdapter();
        waitFor(() -> adapter.getDataCount() > 0);
        // A short extra wait lets any late item arrive, so the exact count of 1 would catch a post
        // that should have been filtered out.
        pause(300);
        assertEquals(1, adapter.getDataCount());
        assertEquals(author, adapter.getItem(0).uid);

        detail.findViewById(R.id.view_detail_item_head_iv_head).performClick();
        Intent page = shadowOf(detail).getNextStartedActivity();
        assertEquals(OthersPersonalPageActivity.class.getName(), page.getComponent().getClassName());
        OthersPersonalPageActivity authorPage = open(Robolectric.buildActivity(OthersPersonalPageActivity.class, page));
        RecyclerView posts = findRecycler(authorPage.getWindow().getDecorView());
        waitFor(() -> posts.getAdapter() != null && ((BaseRecyclerViewAdapter) posts.getAdapter()).getDataCount() == 1);
    }

    /**
     * Depth-first search that returns the first RecyclerView met in child order, or null if the
     * tree has none.
     */
    private static RecyclerView findRecycler(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                RecyclerView found = findRecycler(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void followLikeAndCommentPushesShowAsUnreadCountsAndListsMarkRead() throws Exception {
        register("13800000018"); // the message store and push queue outlive a test in this JVM: use a fresh uid
        String author = register("13800000016");
        String recordId = publish("推送我");
        register("13800000017");
        DynamicDetailActivity detail = openDetail(recordId);
        detail.findViewById(R.id.view_detail_item_head_focus_tv).performClick();
        detail.findViewById(R.id.dynamic_detail_header_praise_image).performClick();
        detail.findViewById(R.id.activity_dynamic_detail_comment_layout).performClick();
        typeAndSend("推送评论");
        PushMessageDao dao = PushMessageDao.getInstance(RuntimeEnvironment.getApplication());
        // Following, liking and commenting each store one unread message of a distinct type, 0, 1
        // and 2, for the author.
        waitFor(() -> dao.countUnread(author, "0") == 1 && dao.countUnread(author, "1") == 1 && dao.countUnread(author, "2") == 1);

        UserManager.getInstance().logout();
        // Logging back in as the author through the login screen, rather than register, keeps the
        // author's stored messages.
        LoginNewActivity login = Robolectric.buildActivity(LoginNewActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_new_phone_et)).setText("13800000016");
        ((EditText) login.findViewById(R.id.login_new_password_et)).setText("abc123");
        login.findViewById(R.id.login_new_login_tv).performClick();
        waitFor(() -> UserManager.getInstance().isLoggedIn());
        MessageFragment messages = host(new MessageFragment());
        RecyclerView list = messages.getView().findViewById(R.id.message_fragment_recyclerview);
        MessageListAdapter adapter = (MessageListAdapter) list.getAdapter();
        // The message list must show at least three rows, with the first three each carrying one
        // unread.
        waitFor(() -> adapter.getDataCount() >= 3 && adapter.getItem(0).unreadCount == 1
                && adapter.getItem(1).unreadCount == 1 && adapter.getItem(2).unreadCount == 1);

        FragmentActivity host = messages.getActivity();
        laidOut(list).findViewHolderForAdapterPosition(0).itemView.performClick();
        // Row 0 opens FansMessageActivity and row 1 opens CommentMessageActivity. Both intents are
        // read from the fragment's host activity.
        Intent fans = shadowOf(host).getNextStartedActivity();
        assertEquals(FansMessageActivity.class.getName(), fans.getComponent().getClassName());
        open(Robolectric.buildActivity(FansMessageActivity.class, fans));
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent comments = shadowOf(host).getNextStartedActivity();
        assertEquals(CommentMessageActivity.class.getName(), comments.getComponent().getClassName());
        open(Robolectric.buildActivity(CommentMessageActivity.class, comments));
        // Opening the fans and comment lists clears types 0 and 2. Type 1 was never opened, so it
        // stays unread at 1.
        waitFor(() -> dao.countUnread(author, "0") == 0 && dao.countUnread(author, "2") == 0);
        assertEquals(1, dao.countUnread(author, "1"));
    }
}
