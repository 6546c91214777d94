/*
 * Drives the splash, the guide and Main's tabs through Robolectric, using the app, login, waitFor
 * and next members of AppTestCase. The looper clock is advanced by hand to get past the 3 s splash
 * delay. Each test then checks which activity was started next, what was stored in SPUtils and
 * what the views show.
 */
package com.brivezo.meirongbang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.brivezo.meirongbang.customer.CustomerFragment;
import com.brivezo.meirongbang.home.HomeFragment;
import com.brivezo.meirongbang.joinus.JoinUsFragment;
import com.brivezo.meirongbang.my.MyFragment;
import com.brivezo.meirongbang.untils.SPUtils;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The splash, the guide and Main's tabs, from the launcher as the app joins them. */
public class StartTest extends AppTestCase {

    @Test
    public void splashLogsInAndOpensMain() throws Exception {
        // Marks the guide as already seen, so after the delay the splash opens Main instead of the
        // guide that firstStartGuideOpensMain reaches.
        SPUtils.saveBoolean(app, "start_first", true);
        login("13800000001", "123456");
        // Clears the logged-in flag, so only the splash's own login can set it again.
        app.setLogin(false);
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.isLogin();
            }
        });
        // The user name is stored from the login reply.
        assertEquals("小美", SPUtils.getString(app, "user_name"));
        // Advancing 3 s of looper time passes the splash delay, and the splash then starts Main.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        MainActivity main = next(splash, MainActivity.class);
        assertTrue(splash.isFinishing());
    }

    /** The server's login rule: with a wrong saved password the splash gets "0" and a reason, and stays logged out. */
    @Test
    public void splashWithWrongPasswordStaysLoggedOut() throws Exception {
        // A wrong password is saved, so the splash's login attempt is refused.
        login("13800000001", "000000");
        app.setLogin(false);
        Robolectric.setupActivity(SplashActivity.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The splash logs the server reply under this tag, and the first entry is parsed
                // as JSON below.
                return !ShadowLog.getLogsForTag("Request Date : ").isEmpty();
            }
        });
        JSONObject reply = new JSONObject(ShadowLog.getLogsForTag("Request Date : ").get(0).msg);
        assertEquals("0", reply.getString("status"));
        assertEquals("用户名或密码错误", reply.getString("reason"));
        assertFalse(app.isLogin());
        // A refused login stores no user name, so user_name stays the empty string.
        assertEquals("", SPUtils.getString(app, "user_name"));
    }

    /** A first start goes to the guide after 3 s; four pages with dots, the last page's button opens Main. */
    @Test
    public void firstStartGuideOpensMain() throws Exception {
        // start_first is not set here, so the splash treats this as a first start.
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        GuideActivity guide = next(splash, GuideActivity.class);
        ViewPager pager = (ViewPager) guide.findViewById(R.id.vp_guide);
        LinearLayout dots = (LinearLayout) guide.findViewById(R.id.ll_dots);
        // Each page has one dot.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(4, dots.getChildCount());
        // The dots are checked without idling, so they follow the page change at once: dot 1 turns
        // white and dot 0 turns gray.
        pager.setCurrentItem(1);
        assertEquals(R.drawable.view_dot_white, shadowOf(dots.getChildAt(1).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.view_dot_gray, shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId());
        pager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        // On the last page the whole dot row is hidden.
        assertEquals(View.INVISIBLE, dots.getVisibility());
        for (int i = 0; i < pager.getChildCount(); i++) {
            View button = pager.getChildAt(i).findViewById(R.id.btn_start);
            if (button.isShown()) {
                button.performClick();
            }
        }
        // Runs the click's posted work, so the start of Main is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        next(guide, MainActivity.class);
        assertTrue(guide.isFinishing());
        // Finishing the guide stores start_first as true; mode 0 is MODE_PRIVATE.
        assertTrue(app.getSharedPreferences(SPUtils.FILE_NAME, 0).getBoolean("start_first", false));
    }

    /** The four tabs switch the pager and open their pages; back once warns, twice within 2 s leaves. */
    @Test
    public void mainTabsSwitchAndBackTwiceLeaves() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ViewPager pager = (ViewPager) main.findViewById(R.id.vp_home);
        RadioGroup tabs = (RadioGroup) main.findViewById(R.id.rg_home);
        // Listed in tab order: tab i must show pages[i] at pager item i.
        Class<?>[] pages = { HomeFragment.class, MyFragment.class, CustomerFragment.class, JoinUsFragment.class };
        // Clicking from the last tab down means each later click leaves a different page, ending
        // back on tab 0.
        for (int i = pages.length - 1; i >= 0; i--) {
            tabs.getChildAt(i).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(i, pager.getCurrentItem());
            // FragmentPagerAdapter tags each page it adds with the view pager's id and the page
            // position in this form.
            Fragment page = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp_home + ":" + i);
            assertTrue(pages[i].isInstance(page) && page.getUserVisibleHint() && page.getView().isShown());
        }
        // No clock is advanced between the two presses, so the second falls inside the 2 s window
        // and finishes Main.
        main.onBackPressed();
        assertEquals("再按一次退出悦颜助手", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
