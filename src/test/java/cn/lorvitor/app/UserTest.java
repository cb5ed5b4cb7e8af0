/*
 * Checks the signed-in user's round trip through the app prefs: clearUser, saveUser and resetUser,
 * with getUser returning either the user held in memory or one read back.
 */
package cn.lorvitor.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

/**
 * The signed-in user is kept in the app prefs: saved after a login, read back (also by a new
 * process, through resetUser), and cleared on log-out.
 */
@RunWith(RobolectricTestRunner.class)
public class UserTest {

    @Test
    public void saveReadAndClear() {
        // Cleared first, so prefs carry no user left from elsewhere; a cleared user reads back
        // with userid 0.
        User.clearUser();
        assertEquals(0, User.getUser().userid);

        User alice = new User(10001, "alice2016", "Alice", "http://media.example/pic/head/10001.png", "alice@mail.example");
        alice.point = 35;
        User.saveUser(alice);
        // resetUser drops the user held in memory, so getUser reads prefs again; assertNotSame
        // proves a new object came back.
        User.resetUser();
        User u = User.getUser();
        assertNotSame(alice, u);
        assertEquals(10001, u.userid);
        assertEquals("Alice", u.getUsername());
        assertEquals("alice2016", u.getRealUsername());
        assertEquals("http://media.example/pic/head/10001.png", u.headPic);
        assertEquals(35, u.point);

        // Without a nickname the login name shows.
        User.saveUser(new User(10002, "bob2016", "", "", ""));
        assertEquals("bob2016", User.getUser().getUsername());

        User.clearUser();
        assertEquals(0, User.getUser().userid);
        // After both clear and reset, the id is 0 and the name empty, so the prefs hold no user
        // either.
        User.resetUser();
        assertEquals(0, User.getUser().userid);
        assertEquals("", User.getUser().getUsername());
    }
}
