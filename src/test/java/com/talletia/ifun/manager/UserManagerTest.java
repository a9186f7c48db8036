/*
 * Checks that UserManager's login state follows setUserInfo and logout, and that a LoginTypeEvent
 * is posted only when the login type changes. A subscriber registered on the default EventBus
 * around each test records each posted type in order.
 */
package com.talletia.ifun.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.bean.UserInfoEntity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The login state of UserManager and the LoginTypeEvents the screens refresh on. */
@RunWith(RobolectricTestRunner.class)
public class UserManagerTest {
    /** EventBus calls subscribers by reflection, so the class must be public. */
    public static class Subscriber {
        /**
         * Types in the order the events were posted.
         */
        final List<UserManager.LoginType> events = new ArrayList<>();

        @Subscribe
        public void onLoginType(EventMessage.LoginTypeEvent event) {
            events.add(event.loginType);
        }
    }

    private final Subscriber subscriber = new Subscriber();
    private final List<UserManager.LoginType> events = subscriber.events;

    @Before
    public void setUp() {
        // Logs out before registering, so leftover login state is cleared without its event
        // reaching the list.
        UserManager.getInstance().logout();
        EventBus.getDefault().register(subscriber);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(subscriber);
    }

    /**
     * A phone login whose IM id is "im-" plus the uid, for example "im-42".
     */
    private static UserInfoEntity user(String uid, String token) {
        UserInfoEntity user = new UserInfoEntity(UserManager.LoginType.PHONE, token, "refresh", "im-" + uid);
        user.uid = uid;
        return user;
    }

    @Test
    public void loginTokenRefreshAndLogoutPostOnlyTypeChanges() {
        UserManager manager = UserManager.getInstance();
        assertFalse(manager.isLoggedIn());
        assertEquals(UserManager.LoginType.VISITOR, manager.getLoginType());

        // Going from visitor to phone posts PHONE.
        manager.setUserInfo(user("42", "t1"));
        assertTrue(manager.isLoggedIn());
        assertTrue(manager.isCurrentUser("42"));
        assertFalse(manager.isCurrentUser("43"));
        assertEquals("t1", manager.getToken());

        // a token refresh stores the new token but is no login change
        manager.setUserInfo(user("42", "t2"));
        assertEquals("t2", manager.getToken());

        // Going from phone to visitor posts VISITOR and drops the token.
        manager.logout();
        assertFalse(manager.isLoggedIn());
        assertFalse(manager.isCurrentUser("42"));
        assertNull(manager.getToken());
        // There are two events, not three, because the token refresh posted none.
        assertEquals(2, events.size());
        assertEquals(UserManager.LoginType.PHONE, events.get(0));
        assertEquals(UserManager.LoginType.VISITOR, events.get(1));

        // logging out again changes nothing and posts nothing
        manager.logout();
        assertEquals(2, events.size());
    }
}
