package com.brivezo.meirongbang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brivezo.meirongbang.untils.SPUtils;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J1: the splash logs in by itself with a saved user and opens Main after 3 s on a later start. */
public class StartTest extends AppTestCase {

    @Test
    public void splashLogsInAndOpensMain() throws Exception {
        SPUtils.saveBoolean(app, "start_first", true);
        login("13800000001", "123456");
        app.setLogin(false);
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.isLogin();
            }
        });
        assertEquals("小美", SPUtils.getString(app, "user_name"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        MainActivity main = next(splash, MainActivity.class);
        assertTrue(splash.isFinishing());
    }
}
