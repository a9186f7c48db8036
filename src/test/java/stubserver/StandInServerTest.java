/*
 * Drives the app's request classes through HttpFacade.postSync against the StandInServer started
 * by the rule. The first test has alice publish a record and bob like and comment on it, then
 * reads the feed back as bob. It then makes bob's next token short-lived and checks that a later
 * call still succeeds with a new stored token. The second test expects a call to end in 13007 and
 * a logged-out user once the stored refresh token no longer works. registerAndLogin replaces
 * UserManager's current user each time it is called.
 */
package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talletia.http.HttpFacade;
import com.talletia.ifun.bean.AddCommentResultBean;
import com.talletia.ifun.bean.DynamicListBean;
import com.talletia.ifun.bean.LoginBean;
import com.talletia.ifun.bean.UserInfoEntity;
import com.talletia.ifun.bean.httpobjs.HttpAddComment;
import com.talletia.ifun.bean.httpobjs.HttpDiscoveryGetDynamics;
import com.talletia.ifun.bean.httpobjs.HttpGetDynamicDetail;
import com.talletia.ifun.bean.httpobjs.HttpLogin;
import com.talletia.ifun.bean.httpobjs.HttpPraiseDynamic;
import com.talletia.ifun.bean.httpobjs.HttpPublishDynamicV1;
import com.talletia.ifun.bean.httpobjs.HttpRefreshToken;
import com.talletia.ifun.bean.httpobjs.HttpRegister;
import com.talletia.ifun.manager.UserManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's own request classes against the stand-in server, reached through the JVM proxy setting. */
@RunWith(RobolectricTestRunner.class)
public class StandInServerTest {
    @Rule
    public final StandInServerRule server = new StandInServerRule();

    @Test
    public void registerLoginPublishLikeCommentReadBackAndRefreshExpiredToken() throws Exception {
        LoginBean alice = registerAndLogin("alice", "pw1");
        HttpPublishDynamicV1 publish = new HttpPublishDynamicV1();
        publish.setData("hello", "", "here", 0);
        // The record id returned by the publish answer is what the like, the comment and both
        // reads refer to.
        String recordId = HttpFacade.postSync(publish).recordId;

        LoginBean bob = registerAndLogin("bob", "pw2");
        HttpPraiseDynamic like = new HttpPraiseDynamic();
        // The like names the record and its owner, alice.
        like.setData(recordId, alice.uid);
        assertTrue(HttpFacade.postSync(like).isSuccess());
        HttpAddComment comment = new HttpAddComment();
        comment.setData("nice", recordId, "", alice.uid);
        AddCommentResultBean added = HttpFacade.postSync(comment);
        assertTrue(added.isSuccess());

        HttpDiscoveryGetDynamics feed = new HttpDiscoveryGetDynamics();
        feed.setData(0, 0);
        // Read while bob is the current user, so isLike 1 reflects bob's own like and likeNum
        // counts that single like.
        DynamicListBean.DynamicBean item = HttpFacade.postSync(feed).recordList.get(0);
        assertEquals(recordId, item.recordId);
        assertEquals(1, item.likeNum);
        assertEquals(1, item.isLike);
        assertEquals("nice", item.commentList.get(0).content);

        // A token that has expired gets 13007; TokenExpiredInterceptor refreshes it and replays the call.
        StandInServer.setTokenTtlMs(200);
        // Only tokens issued during this login get the 200 ms lifetime; it is set back to two
        // hours at once so the refreshed token does not expire too.
        bob = registerAndLogin("bob", "pw2");
        StandInServer.setTokenTtlMs(2 * 3600_000L);
        // 400 ms is twice the 200 ms lifetime, so bob's stored token has expired before the detail
        // request.
        Thread.sleep(400);
        HttpGetDynamicDetail detail = new HttpGetDynamicDetail();
        detail.setData(recordId);
        DynamicListBean.DynamicBean read = HttpFacade.postSync(detail);
        assertTrue(read.isSuccess());
        assertEquals(1, read.commentsNum);
        // A different stored token shows the refresh really happened, not just that the old token
        // still worked.
        assertNotEquals(bob.token, UserManager.getInstance().getToken());
    }

    @Test
    public void expiredTokenWithStaleRefreshTokenLogsOut() throws Exception {
        registerAndLogin("carol", "pw3");
        // Using the refresh token once outside the interceptor leaves the stored pair stale.
        assertTrue(HttpFacade.postSync(new HttpRefreshToken()).isSuccess());
        HttpDiscoveryGetDynamics feed = new HttpDiscoveryGetDynamics();
        feed.setData(0, 0);
        // With the stored refresh token no longer accepted, the refresh cannot recover, so the
        // expired-token code reaches the caller.
        assertEquals(13007, HttpFacade.postSync(feed).RESULT);
        // After the failed refresh no user is stored any more.
        assertNull(UserManager.getInstance().getUserInfo());
    }

    private LoginBean registerAndLogin(String name, String password) {
        HttpRegister register = new HttpRegister();
        // The IM id is "im" plus the name, for example "imalice".
        register.setData(name, "0", password, "im" + name);
        HttpFacade.postSync(register);
        HttpLogin login = new HttpLogin();
        login.setData(name, password);
        LoginBean bean = HttpFacade.postSync(login);
        // The login answer supplies the tokens and IMid; uid is set separately because the
        // constructor does not take it.
        UserInfoEntity user = new UserInfoEntity(UserManager.LoginType.PHONE, bean.token, bean.refreshToken, bean.IMid);
        user.uid = bean.uid;
        UserManager.getInstance().setUserInfo(user);
        return bean;
    }
}
