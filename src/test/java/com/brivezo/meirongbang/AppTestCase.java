package com.brivezo.meirongbang;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.brivezo.meirongbang.application.KApplication;
import com.brivezo.meirongbang.untils.SPUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

/** Shared by the tests: the stub server where server_url points, waiting for replies, and screen hand-overs. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected KApplication app;

    @Before
    public void startServer() throws Exception {
        app = (KApplication) RuntimeEnvironment.getApplication();
        StubServer.start(app.getString(R.string.server_url));
        StubServer.reset();
        // The reset server hands out image addresses afresh: an image cached by an earlier test must not show.
        ImageLoader.getInstance().clearMemoryCache();
        ImageLoader.getInstance().clearDiskCache();
    }

    /** Runs the main looper until the condition holds: the server's replies come back on other threads. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Lets the replies still in flight arrive (half a second). */
    protected static void settle() throws Exception {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Saves a user as LoginActivity does and sets the login flag. */
    protected void login(String phone, String password) {
        SPUtils.saveString(app, "user_phone", phone);
        SPUtils.saveString(app, "user_pass", password);
        app.setLogin(true);
    }

    /** The screen that the activity started last, created and resumed. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        if (!type.getName().equals(intent.getComponent().getClassName())) {
            fail("started " + intent.getComponent().getClassName());
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Stops the stub server and answers every request with HTTP 500 in its place; closing starts the stub server again, from its seed. */
    protected Closeable failingServer() throws IOException {
        StubServer.stop();
        final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 6060), 0);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
            }
        });
        http.start();
        return new Closeable() {
            public void close() throws IOException {
                http.stop(0);
                StubServer.start(app.getString(R.string.server_url));
            }
        };
    }

    /** The device has no network: HttpUtils.hasNetWork answers false. */
    protected void offline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }
}
