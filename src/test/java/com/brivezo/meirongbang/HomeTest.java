/*
 * Robolectric tests drive the home screen and the browsing screens against an HTTP stub server,
 * checking what each screen lists, sorts, filters, saves and starts. Tests build activities, wait
 * on conditions handed to waitFor, and read rows from the app's adapters through helpers that
 * unwrap the pull-to-refresh header adapter. The PostingWebView shadow keeps the URL and reply of
 * every WebView postUrl in static fields, which tests read after a web screen opens. Some tests
 * stop the shared stub server and put their own HttpServer on its address for a while, restarting
 * the stub server in a finally block so later tests still reach it. Pulls are fired by reading the
 * library's private refresh listener by reflection.
 */
package com.brivezo.meirongbang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brivezo.meirongbang.home.ArtificerCommentActivity;
import com.brivezo.meirongbang.home.ArtificerProjectListActivity;
import com.brivezo.meirongbang.home.BeautyStoreActivity;
import com.brivezo.meirongbang.home.BeautyStrategyActivity;
import com.brivezo.meirongbang.home.CityListActivity;
import com.brivezo.meirongbang.home.DiscountActivity;
import com.brivezo.meirongbang.home.DiscountDetailsActivity;
import com.brivezo.meirongbang.home.EnsureOrderActivity;
import com.brivezo.meirongbang.home.OrderStoreActivity;
import com.brivezo.meirongbang.home.OrderVisitActivity;
import com.brivezo.meirongbang.home.ProjectDetailsActivity;
import com.brivezo.meirongbang.home.ServiceAddressActivity;
import com.brivezo.meirongbang.home.ShopCommentActivity;
import com.brivezo.meirongbang.home.ShopDetailsActivity;
import com.brivezo.meirongbang.joinus.RegistWebActivity;
import com.brivezo.meirongbang.service.LocationService;
import com.brivezo.meirongbang.untils.FileUtils;
import com.brivezo.meirongbang.untils.SPUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import server.StubServer;

/** Home and browsing against the stub server. */
@Config(shadows = HomeTest.PostingWebView.class)
public class HomeTest extends AppTestCase {

    /** A WebView that posts its postUrl body to the server, as a real one would, and keeps the page. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Static, so they hold the last postUrl made by any WebView in the run; each call
         * overwrites both, and a test that posts nothing still sees the values of an earlier test.
         */
        static String url, page;

        @Implementation
        protected void postUrl(String to, byte[] body) throws IOException {
            // Recorded before connecting, so the target is kept even if the connection or read
            // below throws.
            url = to;
            // setDoOutput(true) makes HttpURLConnection send a POST, and the body bytes go out
            // exactly as the screen built them.
            HttpURLConnection c = (HttpURLConnection) new URL(to).openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(body);
            // For a status of 400 or more getInputStream would throw, so the error stream is read
            // instead and a failing reply still becomes page text.
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            // Decoded as UTF-8, so tests can search the page for the non-ASCII titles the server
            // returns.
            page = new String(in.readAllBytes(), "UTF-8");
        }
    }

    // ---- the screens ----

    @Test
    public void homeShowsBannersFromItsCacheAndOpensItsScreens() throws Exception {
        // setupActivity runs create, start and resume, so the home fragment has already asked for
        // its banners.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        final ViewPager banners = (ViewPager) main.findViewById(R.id.vp_banner);
        // The pager gets its adapter only after the reply is handled, so the test waits until it
        // exists and holds exactly three pages.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return banners.getAdapter() != null && banners.getAdapter().getCount() == 3;
            }
        });
        // A click on the first banner page is what starts the web screen checked next.
        banners.getChildAt(0).performClick();
        RegistWebActivity web = next(main, RegistWebActivity.class);
        assertTrue(PostingWebView.url.endsWith("/beauty/topView.html"));
        // The posted page must name the image for the top_id the screen put in its intent, which
        // ties the page to the banner that was tapped.
        assertTrue(PostingWebView.page.contains("banner-" + web.getIntent().getStringExtra("top_id") + ".png"));
        // buttons and screens are parallel arrays: the click on buttons[i] must start screens[i],
        // so both must keep the same length and order.
        int[] buttons = { R.id.ib_order, R.id.ib_order_store, R.id.ib_everyday, R.id.ib_beautiful_raiders, R.id.ib_integralmall };
        Class<?>[] screens = { OrderVisitActivity.class, OrderStoreActivity.class, DiscountActivity.class,
                BeautyStrategyActivity.class, BeautyStoreActivity.class };
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // intent its own click started.
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // Offline the banners come from the file the last reply was cached in.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity offline = Robolectric.setupActivity(MainActivity.class);
        // Idling the main looper runs the tasks the new activity posted, so the cached banners and
        // the toast exist before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ((ViewPager) offline.findViewById(R.id.vp_banner)).getAdapter().getCount());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.msg_no_connect)));
    }

    /** A reply that comes after Main is gone builds no pager and starts no timer; a cache without banners keeps those shown. */
    @Test
    public void homeBannersStopWithTheirViewAndSurviveABadCache() throws Exception {
        // The real top.html reply is fetched from the stub server before it is stopped, so the
        // slow server can answer with the same bytes.
        final byte[] top = call("top.html").toString().getBytes("UTF-8");
        // The latch holds every request until the activity has been destroyed, so the reply is
        // certain to arrive after the screen is gone.
        final CountDownLatch hold = new CountDownLatch(1);
        // Counts replies fully written; the waitFor below uses it to know the late reply has been
        // sent.
        final AtomicInteger answered = new AtomicInteger();
        // The stub server must be stopped to free the address the slow server binds.
        StubServer.stop();
        // A backlog of 0 lets the system pick its default queue length.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 6060), 0);
        // One context on "/" catches every path, so each request the screen makes waits on the
        // latch.
        slow.createContext("/", new HttpHandler() { // answers top.html once let go
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                    // handle may only throw IOException, so an interrupt is wrapped in one.
                    throw new IOException(e);
                }
                // The length is known in advance, so the reply is sent with a fixed
                // Content-Length.
                exchange.sendResponseHeaders(200, top.length);
                exchange.getResponseBody().write(top);
                exchange.close();
                // Counted only after close, so when the wait below ends the whole reply has left
                // the server.
                answered.incrementAndGet();
            }
        });
        slow.start();
        try {
            // buildActivity keeps the controller, which the next lines need to drive pause, stop
            // and destroy.
            ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
            // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", so
            // this finds the home fragment at position 0; it is kept as Object because only its
            // field is read, by reflection.
            Object home = left.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp_home + ":0");
            // The view is held before destroy, so the test can later prove no adapter was ever set
            // on it.
            ViewPager gone = (ViewPager) left.get().findViewById(R.id.vp_banner);
            left.pause().stop().destroy(); // the user leaves before the banners come
            // Released only after destroy, so the reply lands on a screen that no longer exists.
            hold.countDown();
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return answered.get() > 0;
                }
            });
            // settle gives the reply's callbacks time to run before the checks.
            settle();
            assertNull(gone.getAdapter());
            // mHandler is private, so it is read by reflection; a queued message with what 1 would
            // keep a timer alive on the destroyed screen.
            assertFalse(((Handler) field(home, "mHandler")).hasMessages(1)); // no carousel timer holds the screen
        } finally {
            // Counting down again in finally frees the handler thread if the test failed before
            // the earlier countDown; a second countDown on a zero latch does nothing.
            hold.countDown();
            // stop(0) closes the server at once rather than waiting for open exchanges.
            slow.stop(0);
            // The stub server is restarted at the configured URL so later tests and the rest of
            // this one reach it.
            StubServer.start(app.getString(R.string.server_url));
        }
        offline();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        settle();
        ViewPager banners = (ViewPager) main.findViewById(R.id.vp_banner);
        assertEquals(3, banners.getAdapter().getCount());
        // The banner cache file is replaced with a reply that has a status but no "data", so the
        // next load from cache has no banners to show.
        FileUtils.writeBytes(new File(app.getBannerJson("HomeFragment")), "{\"status\":\"1\"}".getBytes("UTF-8"));
        RadioGroup tabs = (RadioGroup) main.findViewById(R.id.rg_home);
        // Switching to tab 1 and back to tab 0 makes the home page load its banners again.
        tabs.getChildAt(1).performClick();
        tabs.getChildAt(0).performClick(); // reloads from the cache, which has no "data" now
        settle();
        // The three banners already shown stay, rather than being cleared by the empty cache.
        assertEquals(3, banners.getAdapter().getCount());
        banners.getChildAt(0).performClick();
        // The kept banners still start the web screen when clicked.
        assertEquals(RegistWebActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void chosenCityShowsOnHomeAndFiltersTheLists() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.rl_city).performClick();
        // getNextStartedActivityForResult gives the intent with its request code, which
        // receiveResult below needs to route the answer back to main.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        // The city list is built with the very intent main sent, as the system would start it.
        CityListActivity cities = Robolectric.buildActivity(CityListActivity.class, pick).setup().get();
        tap((ListView) cities.findViewById(R.id.lv_city), 1);
        // The city screen's result code and intent are handed back to main, which then shows and
        // saves the chosen city.
        shadowOf(main).receiveResult(pick, shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());
        assertEquals("上海", text(main, R.id.tv_city));
        // The choice is saved under the "city_default" preference, which the lists below read.
        assertEquals("上海", SPUtils.getString(app, "city_default"));
        GridView shops = grid(Robolectric.setupActivity(OrderStoreActivity.class));
        // The stores list now asks for that city and gets four shops, each with an address in it.
        waitRows(shops, 4);
        for (int i = 0; i < 4; i++) {
            assertTrue(item(shops, i).getString("address").startsWith("上海市"));
        }
        GridView discounts = grid(Robolectric.setupActivity(DiscountActivity.class));
        waitRows(discounts, 6);
        // The discounts list for the same city has six rows, starting with id 5026.
        assertEquals("5026", item(discounts, 0).getString("id"));
    }

    @Test
    public void beautyStoreButtonOpensItsPage() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.ib_integralmall).performClick();
        BeautyStoreActivity store = next(main, BeautyStoreActivity.class);
        assertEquals("美丽商城", text(store, R.id.tv_title));
        store.findViewById(R.id.rl_back).performClick();
        // The back row must finish the store screen.
        assertTrue(store.isFinishing());
    }

    @Test
    public void discountsFilterSortRefreshAndLoadMore() throws Exception {
        DiscountActivity screen = Robolectric.setupActivity(DiscountActivity.class);
        // The same id is read as the pull-to-refresh wrapper for firing pulls, while grid()
        // unwraps the GridView inside it.
        PullToRefreshBase<?> pull = (PullToRefreshBase<?>) screen.findViewById(R.id.gv_project);
        GridView grid = grid(screen);
        // The first page holds 20 rows.
        waitRows(grid, 20);
        // Sign 1 means ascending by present_price.
        assertSorted(grid, "present_price", 1);
        // A failed pull-up leaves the page number where it was, so the next successful pull-up
        // asks for the second page.
        failedPull(pull, false); // a failed pull-up ends the spinner and asks the same page again
        pull(pull, false);
        // The second page brings 11 rows: 20 + 11 = 31.
        waitRows(grid, 31);
        Set<String> ids = new HashSet<String>();
        for (int i = 0; i < 31; i++) {
            ids.add(item(grid, i).getString("id"));
        }
        // 31 distinct ids show no page was fetched twice, which a page counter moved on by the
        // failed pull would cause.
        assertEquals(31, ids.size());
        pull(pull, false);
        // A pull past the last page shows that toast and adds nothing.
        waitFor(toast("没有更多数据了"));
        assertEquals(31, count(grid));
        pull(pull, true);
        // A pull-down starts again from the first page, so the grid is back to 20 rows.
        waitRows(grid, 20);
        ((RadioButton) ((RadioGroup) screen.findViewById(R.id.rg_discount_1)).getChildAt(2)).performClick();
        // Child 2 of the first radio group filters the list to 16 rows.
        waitRows(grid, 16);
        ((RadioButton) ((RadioGroup) screen.findViewById(R.id.rg_discount_2)).getChildAt(1)).performClick();
        // The count stays at 16 when the sort changes, so waiting for rows cannot tell the new
        // reply has come; the test waits for descending prices instead.
        waitFor(sorted(grid, "present_price", -1));
        assertEquals(16, count(grid));
        for (int i = 0; i < 16; i++) {
            // Every row of this filter has service_type "2".
            assertEquals("2", item(grid, i).getString("service_type"));
        }
        tap(grid, 0);
        Intent details = shadowOf(screen).getNextStartedActivity();
        // The tap passes the row's id and its service type on to the details screen.
        assertEquals(item(grid, 0).getString("id"), details.getStringExtra("project_id"));
        assertEquals("2", details.getStringExtra("service_type"));
        // A city without discounts empties the grid.
        SPUtils.saveString(app, "city_default", "广州市");
        pull(pull, true);
        // A city with no discounts must clear the grid to zero rows.
        waitRows(grid, 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the views get their real sizes, so the page can scroll
    public void discountDetailsShowTimeAddressCollectAndChoose() throws Exception {
        // The details screen needs the project id, the service type and a cover in its intent.
        final DiscountDetailsActivity dd = Robolectric.buildActivity(DiscountDetailsActivity.class,
                new Intent(app, DiscountDetailsActivity.class).putExtra("project_id", "5002")
                        .putExtra("service_type", "1").putExtra("cover", "c")).setup().get();
        // tv_user_name is filled from the reply, so waiting for it means the page has loaded.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "王晓雅".equals(text(dd, R.id.tv_user_name));
            }
        });
        // settle lets the other replies the page asked for arrive before the checks.
        settle();
        assertEquals("特惠·日常淡妆", text(dd, R.id.tv_name));
        // A level of 19 is drawn as four child views in ll_level.
        assertEquals(4, ((android.view.ViewGroup) dd.findViewById(R.id.ll_level)).getChildCount()); // level 19
        assertEquals("30元优惠卷", text(dd, R.id.tv_webview));
        // A scroll position of 0 shows the loaded page still starts at its top.
        assertEquals(0, dd.findViewById(R.id.scroll).getScrollY());
        // The text-and-image list shows two items until the more row is tapped, then three, and
        // the more row is hidden.
        assertEquals(2, ((ListView) dd.findViewById(R.id.lv_text_iamge)).getAdapter().getCount());
        dd.findViewById(R.id.rl_more).performClick();
        assertEquals(3, ((ListView) dd.findViewById(R.id.lv_text_iamge)).getAdapter().getCount());
        assertEquals(View.GONE, dd.findViewById(R.id.rl_more).getVisibility());
        dd.findViewById(R.id.tv_webview).performClick();
        next(dd, RegistWebActivity.class);
        // The tv_webview click posts to discountContentInfo.html, and the reply names the project.
        assertTrue(PostingWebView.url.endsWith("/beauty/discountContentInfo.html"));
        assertTrue(PostingWebView.page.contains("特惠·日常淡妆"));
        // Order 100005 holds 10:00 of the day after tomorrow for this technician.
        GridView slots = openTimes(dd, 4);
        // Slot 0 of that day is already booked, so its label differs from a free slot's.
        assertEquals("被预约", slotLabel(slots, 0));
        tap(slots, 0);
        // Tapping a booked slot must leave the chosen time empty.
        assertEquals("", text(dd, R.id.tv_order_itme));
        tap(slots, 1);
        // A free slot sets the time to that day's date in yyyy-MM-dd followed by the slot's hour.
        assertEquals(day(2) + " 12:00", text(dd, R.id.tv_order_itme));
        dd.findViewById(R.id.rl_service_address).performClick();
        // The address screen is started for a result, so it is built with that intent and its
        // result fed back to dd.
        Intent ask = shadowOf(dd).getNextStartedActivityForResult().intent;
        ServiceAddressActivity address = Robolectric.buildActivity(ServiceAddressActivity.class, ask).setup().get();
        ((EditText) address.findViewById(R.id.et_add)).setText("北京市朝阳区");
        ((EditText) address.findViewById(R.id.et_add_detail)).setText("1号楼");
        address.findViewById(R.id.tv_submit).performClick();
        shadowOf(dd).receiveResult(ask, shadowOf(address).getResultCode(), shadowOf(address).getResultIntent());
        // The two address fields are joined with nothing between them.
        assertEquals("北京市朝阳区1号楼", text(dd, R.id.tv_address));
        // The address is also saved under the "address_default" preference.
        assertEquals("北京市朝阳区1号楼", SPUtils.getString(app, "address_default"));
        dd.findViewById(R.id.tv_collect).performClick();
        // With no user logged in, collecting starts the login screen instead.
        assertEquals(LoginActivity.class.getName(), shadowOf(dd).getNextStartedActivity().getComponent().getClassName());
        login("13800000002", "654321");
        dd.findViewById(R.id.rb_collect).performClick();
        waitFor(selected(dd.findViewById(R.id.rb_collect), true));
        // The server reports the project collected for the logged-in user once the star shows
        // selected.
        assertEquals("1", call("userFromProject.html", "project_id", "5002", "phone", "13800000002", "password", "654321")
                .getString("is_store"));
        dd.findViewById(R.id.rl_comment).performClick();
        // The comment row opens the technician's comments with id 2001.
        assertEquals("2001", next(dd, ArtificerCommentActivity.class).getIntent().getStringExtra("id"));
        dd.findViewById(R.id.btn_choose).performClick();
        Intent order = shadowOf(dd).getNextStartedActivity();
        assertEquals(EnsureOrderActivity.class.getName(), order.getComponent().getClassName());
        // The order screen gets the chosen time, the service type from the intent and the entered
        // address.
        assertEquals(day(2) + " 12:00", order.getStringExtra("time"));
        assertEquals("1", order.getStringExtra("service_type"));
        assertEquals("北京市朝阳区1号楼", order.getStringExtra("address"));
        // Offline, the page never loads, and the star must stay unselected when clicked.
        offline(); // a page that never loaded ignores the star
        DiscountDetailsActivity unloaded = Robolectric.buildActivity(DiscountDetailsActivity.class,
                new Intent(app, DiscountDetailsActivity.class).putExtra("project_id", "5002").putExtra("service_type", "1")).setup().get();
        unloaded.findViewById(R.id.rb_collect).performClick();
        assertFalse(unloaded.findViewById(R.id.rb_collect).isSelected());
    }

    @Test
    public void shopsSearchBrandsFilterCategoriesSortAndPage() throws Exception {
        OrderStoreActivity screen = Robolectric.setupActivity(OrderStoreActivity.class);
        GridView grid = grid(screen);
        // The stores list starts with six rows, sorted by price from high to low.
        waitRows(grid, 6);
        assertSorted(grid, "price", -1);
        pull((PullToRefreshBase<?>) screen.findViewById(R.id.gv_project), false);
        // All six shops fit on the first page, so a pull-up only shows that toast.
        waitFor(toast("没有更多数据了"));
        assertEquals(6, count(grid));
        // Each filter starts again from page 0.
        screen.findViewById(R.id.tab1).performClick();
        // Each tab opens a popup window; getLatestPopupWindow returns the one the tab click just
        // showed.
        View pop = shadowOf(app).getLatestPopupWindow().getContentView();
        ListView brands = (ListView) pop.findViewById(R.id.lv_brank);
        waitRows(brands, 8);
        ((EditText) pop.findViewById(R.id.et_search)).setText("玉");
        // Typing into the search box narrows the eight brands to one.
        waitRows(brands, 1);
        tap(brands, 0);
        waitRows(grid, 2);
        // After the brand is tapped the grid reloads with two rows, the second of that brand.
        assertEquals("玉容", item(grid, 1).getString("brand"));
        screen.findViewById(R.id.tab2).performClick();
        GridView categories = (GridView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.gv_pop);
        waitRows(categories, 6);
        tap(categories, 1);
        waitRows(grid, 1);
        // Category 1 leaves one shop, id 1003.
        assertEquals("1003", item(grid, 0).getString("id"));
        screen.findViewById(R.id.tab3).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.rb_up).performClick();
        waitRows(grid, 6);
        // rb_up in the sort popup gives six rows sorted by price from low to high.
        assertSorted(grid, "price", 1);
        tap(grid, 0);
        Intent shop = shadowOf(screen).getNextStartedActivity();
        // The shop screen gets the tapped row's whole JSON in its "content" extra.
        assertEquals(item(grid, 0).getString("id"), new JSONObject(shop.getStringExtra("content")).getString("id"));
    }

    @Test
    public void shopsKeepTheirRowsAfterAFailedReloadAndBrandsStartAtTheirFirstPage() throws Exception {
        OrderStoreActivity screen = Robolectric.setupActivity(OrderStoreActivity.class);
        GridView grid = grid(screen);
        // Six rows from the first page before the failed reload.
        waitRows(grid, 6);
        PullToRefreshBase<?> pull = (PullToRefreshBase<?>) screen.findViewById(R.id.gv_project);
        // A failed pull-down stops its spinner, and the next pull-up adds to the rows rather than replacing them.
        assertFailedReloadKeepsRows(pull, grid, 6);
        // The list is on page 1 now; the brand popup still asks for the first page of brands.
        assertEquals("0", sentPage("brandList.html", screen.findViewById(R.id.tab1)));
    }

    @Test
    public void shopDetailsShowProjectsCollectAndComments() throws Exception {
        login("13800000001", "123456");
        // openShop goes through the stores list, so the shop screen gets the row the list holds.
        ShopDetailsActivity shop = openShop("1001", 2);
        GridView projects = (GridView) shop.findViewById(R.id.gv_project);
        // tv_address shows the address with a label prefix, while the project intent below gets it
        // bare.
        assertEquals("详细地址：北京市朝阳区建国路88号", text(shop, R.id.tv_address));
        assertEquals(3, ((ViewPager) shop.findViewById(R.id.vp_banner)).getAdapter().getCount());
        assertEquals(2, ((ListView) shop.findViewById(R.id.lv_text_iamge)).getAdapter().getCount());
        View star = shop.findViewById(R.id.rb_collect);
        // The stub server has this shop collected for the logged-in user, so the star turns
        // selected once the page loads.
        waitFor(selected(star, true));
        star.performClick();
        waitFor(selected(star, false));
        assertEquals("0", call("userFromShop.html", "shop_id", "1001", "phone", "13800000001", "password", "123456")
                .getString("is_store"));
        tap(projects, 0);
        Intent project = shadowOf(shop).getNextStartedActivity();
        // A project opened from a shop carries type "shop" and the shop's address.
        assertEquals("shop", project.getStringExtra("type"));
        assertEquals("北京市朝阳区建国路88号", project.getStringExtra("address"));
        shop.findViewById(R.id.rl_comment).performClick();
        ShopCommentActivity comments = next(shop, ShopCommentActivity.class);
        ListView list = ((PullToRefreshListView) comments.findViewById(R.id.lv_comment)).getRefreshableView();
        waitRows(list, 3);
        RadioGroup tabs = (RadioGroup) comments.findViewById(R.id.rg_comment);
        // Each tab label holds its count; the rows below match, two for tab 1 and none for tab 3.
        String[] labels = { "全部3", "好评2", "中评1", "差评0" };
        for (int i = 0; i < 4; i++) {
            assertEquals(labels[i], ((RadioButton) tabs.getChildAt(i)).getText().toString());
        }
        ((RadioButton) tabs.getChildAt(1)).performClick();
        waitRows(list, 2);
        ((RadioButton) tabs.getChildAt(3)).performClick();
        waitRows(list, 0);
    }

    @Test
    public void shopProjectsStayAfterAFailedReload() throws Exception {
        ShopDetailsActivity shop = openShop("1001", 2);
        GridView projects = (GridView) shop.findViewById(R.id.gv_project);
        PullToRefreshBase<?> pull = (PullToRefreshBase<?>) shop.findViewById(R.id.scroll);
        // The shop page reloads through its scroll view's pull and must keep its two projects.
        assertFailedReloadKeepsRows(pull, projects, 2);
    }

    @Test
    public void bookVisitListsProjectsAndTechniciansWithTheirFilters() throws Exception {
        OrderVisitActivity visit = Robolectric.setupActivity(OrderVisitActivity.class);
        // page() finds the fragment for position 0 of vp_order and returns its root view.
        View projectsPage = page(visit, 0);
        GridView projects = ((PullToRefreshGridView) projectsPage.findViewById(R.id.gv_project)).getRefreshableView();
        // The projects page starts with twelve rows.
        waitRows(projects, 12);
        projectsPage.findViewById(R.id.tab3).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.rb_down).performClick();
        // rb_down sorts by present_price from high to low; the count does not change, so the wait
        // is on the order.
        waitFor(sorted(projects, "present_price", -1));
        projectsPage.findViewById(R.id.tab1).performClick();
        ListView brands = (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.lv_brank);
        waitRows(brands, 8);
        tap(brands, 1); // 素颜
        // Brand 1 leaves six projects, and category 1 then leaves three.
        waitRows(projects, 6);
        projectsPage.findViewById(R.id.tab2).performClick();
        GridView categories = (GridView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.gv_pop);
        waitRows(categories, 6);
        tap(categories, 1); // 美甲
        waitRows(projects, 3);
        tap(projects, 0);
        // The tap passes the row's id as project_id.
        assertEquals(item(projects, 0).getString("id"), shadowOf(visit).getNextStartedActivity().getStringExtra("project_id"));

        ((RadioButton) ((RadioGroup) visit.findViewById(R.id.rg_order)).getChildAt(1)).performClick();
        View techPage = page(visit, 1);
        ListView techs = ((PullToRefreshListView) techPage.findViewById(R.id.lv_project)).getRefreshableView();
        waitRows(techs, 6);
        // Technicians start sorted by credit_level from high to low.
        assertSorted(techs, "credit_level", -1);
        pull((PullToRefreshBase<?>) techPage.findViewById(R.id.lv_project), false);
        waitFor(toast("没有更多数据了"));
        techPage.findViewById(R.id.tab3).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.rb_up).performClick();
        // rb_up turns the order to low to high, again with the same count.
        waitFor(sorted(techs, "credit_level", 1));
        techPage.findViewById(R.id.tab1).performClick();
        brands = (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.lv_brank);
        waitRows(brands, 8);
        tap(brands, 5); // 凝萃
        // Brand 5 leaves three technicians.
        waitRows(techs, 3);
        tap(techs, 0);
        Intent tech = shadowOf(visit).getNextStartedActivity();
        assertEquals(ArtificerProjectListActivity.class.getName(), tech.getComponent().getClassName());
        // The technician's screen gets the row's JSON, whose brand is the one chosen.
        assertEquals("凝萃", new JSONObject(tech.getStringExtra("content")).getString("brand"));
        techPage.findViewById(R.id.tab1).performClick();
        tap((ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.lv_brank), 0); // 花漾
        // Brand 0 has no technicians, so the list must empty.
        waitRows(techs, 0);
    }

    @Test
    public void bookVisitListsStopFailedPullsAndShowAgainInANewView() throws Exception {
        OrderVisitActivity visit = Robolectric.setupActivity(OrderVisitActivity.class);
        PullToRefreshGridView projectsPull = (PullToRefreshGridView) page(visit, 0).findViewById(R.id.gv_project);
        waitRows(projectsPull.getRefreshableView(), 12);
        // A failed pull-down on the projects page must still stop its spinner.
        failedPull(projectsPull, true);
        ((RadioButton) ((RadioGroup) visit.findViewById(R.id.rg_order)).getChildAt(1)).performClick();
        View techPage = page(visit, 1);
        PullToRefreshListView techsPull = (PullToRefreshListView) techPage.findViewById(R.id.lv_project);
        waitRows(techsPull.getRefreshableView(), 6);
        failedPull(techsPull, true);
        // A successful pull-up after the failed pull-down must stop its spinner too.
        pullAndWait(techsPull, false);
        // The brand popup still asks for page 0 after the list has moved past it.
        assertEquals("0", sentPage("brandList.html", techPage.findViewById(R.id.tab1)));
        // A page's view destroyed and made again (FragmentPagerAdapter detaches pages it drops) lists its rows again.
        FragmentManager fm = visit.getSupportFragmentManager();
        // Pages are detached and attached from 1 down to 0, which destroys and rebuilds each
        // page's view; executePendingTransactions makes each step happen at once.
        for (int i = 1; i >= 0; i--) {
            Fragment f = fm.findFragmentByTag("android:switcher:" + R.id.vp_order + ":" + i);
            fm.beginTransaction().detach(f).commit();
            fm.executePendingTransactions();
            fm.beginTransaction().attach(f).commit();
            fm.executePendingTransactions();
        }
        // page() is called again because the old view was thrown away; the new one must list its
        // six rows again.
        waitRows(((PullToRefreshListView) page(visit, 1).findViewById(R.id.lv_project)).getRefreshableView(), 6);
        ((RadioButton) ((RadioGroup) visit.findViewById(R.id.rg_order)).getChildAt(0)).performClick();
        // The projects page, rebuilt the same way, lists its twelve rows again.
        waitRows(((PullToRefreshGridView) page(visit, 0).findViewById(R.id.gv_project)).getRefreshableView(), 12);
    }

    @Test
    public void technicianPageShowsProfileCollectAndProjects() throws Exception {
        login("13800000001", "123456");
        // The technician's row is fetched straight from the stub server, as a list screen would
        // pass it.
        JSONObject row = technician("2001");
        // The whole row goes in the "content" extra, which the page shows the profile from.
        ArtificerProjectListActivity page = Robolectric.buildActivity(ArtificerProjectListActivity.class,
                new Intent(app, ArtificerProjectListActivity.class).putExtra("content", row.toString())).setup().get();
        GridView projects = (GridView) page.findViewById(R.id.gv_project);
        waitRows(projects, 2);
        assertEquals("王晓雅", text(page, R.id.tv_name));
        // The comment label counts this technician's comments.
        assertEquals("好评(3条)", text(page, R.id.positive_comment_num));
        assertEquals(4, ((android.view.ViewGroup) page.findViewById(R.id.ll_level)).getChildCount());
        View star = page.findViewById(R.id.rb_collect);
        // The technician is already collected for this user, so the star turns selected after
        // loading; tv_collect clears it as the star itself would.
        waitFor(selected(star, true));
        page.findViewById(R.id.tv_collect).performClick();
        waitFor(selected(star, false));
        // sv_art is the pull-to-refresh view around the page.
        PullToRefreshBase<?> pull = (PullToRefreshBase<?>) page.findViewById(R.id.sv_art);
        pull(pull, false);
        // The two projects fill one page, so a pull-up only shows that toast.
        waitFor(toast("没有更多数据了"));
        pull(pull, true);
        waitRows(projects, 2);
        tap(projects, 0);
        // The tapped project's id reaches the details screen as project_id.
        assertEquals(item(projects, 0).getString("id"), next(page, ProjectDetailsActivity.class).getIntent().getStringExtra("project_id"));
    }

    @Test
    public void technicianPageShowsALowLevelAndKeepsItsProjectsAfterAFailedReload() throws Exception {
        ArtificerProjectListActivity low = Robolectric.buildActivity(ArtificerProjectListActivity.class,
                new Intent(app, ArtificerProjectListActivity.class).putExtra("content", technician("2002").toString())).setup().get();
        // A level of 4 is drawn as a single child view.
        assertEquals(1, ((android.view.ViewGroup) low.findViewById(R.id.ll_level)).getChildCount()); // level 4
        ArtificerProjectListActivity page = Robolectric.buildActivity(ArtificerProjectListActivity.class,
                new Intent(app, ArtificerProjectListActivity.class).putExtra("content", technician("2001").toString())).setup().get();
        GridView projects = (GridView) page.findViewById(R.id.gv_project);
        waitRows(projects, 2);
        PullToRefreshBase<?> pull = (PullToRefreshBase<?>) page.findViewById(R.id.sv_art);
        // The technician page must keep its two projects after a failed reload.
        assertFailedReloadKeepsRows(pull, projects, 2);
    }

    @Test
    public void technicianCommentsHaveFourTabsWithCounts() throws Exception {
        ArtificerCommentActivity screen = Robolectric.buildActivity(ArtificerCommentActivity.class,
                new Intent(app, ArtificerCommentActivity.class).putExtra("id", "2002")).setup().get();
        ListView list = ((PullToRefreshListView) screen.findViewById(R.id.lv_comment)).getRefreshableView();
        // Technician 2002 has one comment.
        waitRows(list, 1);
        RadioGroup tabs = (RadioGroup) screen.findViewById(R.id.rg_comment);
        // Each tab label holds its count; tab 1 lists no rows and tab 2 lists one, as the labels
        // say.
        String[] labels = { "全部1", "好评0", "中评1", "差评0" };
        for (int i = 0; i < 4; i++) {
            assertEquals(labels[i], ((RadioButton) tabs.getChildAt(i)).getText().toString());
        }
        pull((PullToRefreshBase<?>) screen.findViewById(R.id.lv_comment), false);
        // One comment fits on the first page, so a pull-up only shows that toast.
        waitFor(toast("没有更多数据了"));
        ((RadioButton) tabs.getChildAt(1)).performClick();
        waitRows(list, 0);
        ((RadioButton) tabs.getChildAt(2)).performClick();
        waitRows(list, 1);
    }

    @Test
    public void technicianCommentsStayAfterAFailedReload() throws Exception {
        ArtificerCommentActivity screen = Robolectric.buildActivity(ArtificerCommentActivity.class,
                new Intent(app, ArtificerCommentActivity.class).putExtra("id", "2002")).setup().get();
        ListView list = ((PullToRefreshListView) screen.findViewById(R.id.lv_comment)).getRefreshableView();
        waitRows(list, 1);
        PullToRefreshBase<?> pull = (PullToRefreshBase<?>) screen.findViewById(R.id.lv_comment);
        // The comment list must keep its one row after a failed reload.
        assertFailedReloadKeepsRows(pull, list, 1);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the views get their real sizes, so the page can scroll
    public void projectDetailsForAShopAndForATechnician() throws Exception {
        login("13800000001", "123456");
        // details() adds the cover and waits until the page shows the given name.
        final ProjectDetailsActivity shop = details(new Intent().putExtra("project_id", "3001").putExtra("type", "shop")
                .putExtra("address", "北京市朝阳区建国路88号"), "新娘跟妆");
        assertEquals(0, shop.findViewById(R.id.scroll).getScrollY());
        assertEquals(3, ((ListView) shop.findViewById(R.id.lv_text_iamge)).getAdapter().getCount());
        // With three items the list is complete and the more row is hidden.
        assertEquals(View.GONE, shop.findViewById(R.id.rl_more).getVisibility());
        View star = shop.findViewById(R.id.rb_collect);
        waitFor(selected(star, true));
        star.performClick();
        waitFor(selected(star, false));
        shop.findViewById(R.id.rl_comment).performClick();
        // For a shop project the comment row starts nothing.
        assertNull(shadowOf(shop).getNextStartedActivity());
        // Slot 0 of day child 2 is tomorrow at 10:00, as the order's time shows.
        tap(openTimes(shop, 2), 0);
        shop.findViewById(R.id.btn_choose).performClick();
        Intent order = shadowOf(shop).getNextStartedActivity();
        assertEquals(EnsureOrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals(day(1) + " 10:00", order.getStringExtra("time"));
        // A shop project orders with service_type "2" and the shop's address from the intent.
        assertEquals("2", order.getStringExtra("service_type"));
        assertEquals("北京市朝阳区建国路88号", order.getStringExtra("address"));

        // With no type or address extra the project is treated as a technician's.
        ProjectDetailsActivity tech = details(new Intent().putExtra("project_id", "4001"), "造型烫发");
        assertEquals("王晓雅", text(tech, R.id.tv_user_name));
        assertEquals(4, ((android.view.ViewGroup) tech.findViewById(R.id.ll_level)).getChildCount()); // level 19
        tap(openTimes(tech, 2), 0);
        tech.findViewById(R.id.btn_choose).performClick();
        // Without a service address the choose button shows that toast instead of starting an
        // order.
        assertEquals("服务地址不能为空", ShadowToast.getTextOfLatestToast());
        tech.findViewById(R.id.rl_comment).performClick();
        assertEquals("2001", next(tech, ArtificerCommentActivity.class).getIntent().getStringExtra("id"));
        // Offline, the page never loads and the star must stay unselected when clicked.
        offline(); // a page that never loaded ignores the star
        ProjectDetailsActivity unloaded = Robolectric.buildActivity(ProjectDetailsActivity.class,
                new Intent(app, ProjectDetailsActivity.class).putExtra("project_id", "4001")).setup().get();
        unloaded.findViewById(R.id.rb_collect).performClick();
        assertFalse(unloaded.findViewById(R.id.rb_collect).isSelected());
    }

    @Test
    public void locationServiceSavesThePositionThatListsMeasureFrom() throws Exception {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // GPS is enabled with a last known fix, so the service can read a position when started.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(39.912, 116.461));
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // getNextStartedService returns the service intent that main sent.
        Intent start = shadowOf(main).getNextStartedService();
        assertEquals(LocationService.class.getName(), start.getComponent().getClassName());
        // The service is created and started with flags 0 and start id 1, as the system would
        // after main's startService.
        Robolectric.buildService(LocationService.class, start).create().startCommand(0, 1);
        assertEquals("39.912", SPUtils.getString(app, "location_service"));
        // Latitude is saved under "location_service" and longitude under "locationAction".
        assertEquals("116.461", SPUtils.getString(app, "locationAction"));
        GridView shops = grid(Robolectric.setupActivity(OrderStoreActivity.class));
        waitRows(shops, 6);
        // Distances are measured from the saved position: shop 1001 shows in metres and shop 1002
        // in kilometres.
        assertEquals("333m", distance(shops, indexOf(shops, "1001")));
        assertEquals("14.7km", distance(shops, indexOf(shops, "1002")));
        OrderVisitActivity visit = Robolectric.setupActivity(OrderVisitActivity.class);
        ((RadioButton) ((RadioGroup) visit.findViewById(R.id.rg_order)).getChildAt(1)).performClick();
        ListView techs = ((PullToRefreshListView) page(visit, 1).findViewById(R.id.lv_project)).getRefreshableView();
        waitRows(techs, 6);
        // The technician list shows its distance with a label prefix.
        assertEquals("距离：1.5km", distance(techs, indexOf(techs, "2001")));
        // simulateLocation passes a new fix to registered listeners; idling the main looper
        // delivers it, and the new latitude replaces the saved one.
        shadowOf(lm).simulateLocation(location(31.23, 121.47));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("31.23", SPUtils.getString(app, "location_service"));
    }

    // ---- helpers ----

    private ProjectDetailsActivity details(Intent intent, final String name) throws Exception {
        // setClass keeps the caller's extras and targets ProjectDetailsActivity; the cover extra
        // is always added.
        final ProjectDetailsActivity pd = Robolectric.buildActivity(ProjectDetailsActivity.class,
                intent.setClass(app, ProjectDetailsActivity.class).putExtra("cover", "c")).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // tv_name is filled from the reply, so a matching name means the page has loaded.
                return name.equals(text(pd, R.id.tv_name));
            }
        });
        // settle lets the other requests of the page finish before the caller checks them.
        settle();
        return pd;
    }

    /** Opens the order-time popup on the day whose radio button is child "day" (0, 2, 4). */
    private GridView openTimes(Activity details, int day) {
        details.findViewById(R.id.rl_order_time).performClick();
        View pop = shadowOf(app).getLatestPopupWindow().getContentView();
        ((RadioButton) ((RadioGroup) pop.findViewById(R.id.rg_order_time)).getChildAt(day)).performClick();
        // The grid holds the time slots of the chosen day.
        return (GridView) pop.findViewById(R.id.gv_order);
    }

    private static String slotLabel(GridView slots, int i) {
        // A new row view is built with no view to reuse and its rb_order label read; the grid's
        // adapter is used as it is, without the header unwrapping rows() does.
        return ((TextView) slots.getAdapter().getView(i, null, slots).findViewById(R.id.rb_order)).getText().toString();
    }

    private static Location location(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // The fix is stamped with the current time.
        l.setTime(System.currentTimeMillis());
        return l;
    }

    private static String distance(AdapterView<?> list, int i) {
        // The row view is built from the app's adapter, so the distance text is what the screen
        // would show for row i.
        return ((TextView) rows(list).getView(i, null, list).findViewById(R.id.tv_distance)).getText().toString();
    }

    /** Opens a shop's page from the six shops of the stores list and waits for its projects. */
    private ShopDetailsActivity openShop(String id, int projects) throws Exception {
        OrderStoreActivity stores = Robolectric.setupActivity(OrderStoreActivity.class);
        GridView grid = grid(stores);
        waitRows(grid, 6);
        // The shop is found by id, so the test does not depend on where the sort puts it.
        tap(grid, indexOf(grid, id));
        ShopDetailsActivity shop = next(stores, ShopDetailsActivity.class);
        waitRows((GridView) shop.findViewById(R.id.gv_project), projects);
        return shop;
    }

    private JSONObject technician(String id) throws Exception {
        // Beijing, sort type 2, page 0 and a page size of 20; a linear search then finds the row,
        // and an unknown id fails the test.
        JSONArray all = list("artificerList.html", "city", "北京", "sort_type", "2", "page", "0", "total", "20");
        for (int i = 0; i < all.length(); i++) {
            if (id.equals(all.getJSONObject(i).getString("id"))) {
                return all.getJSONObject(i);
            }
        }
        throw new AssertionError("no technician " + id);
    }

    /** The root view of page "position" of a screen's ViewPager of fragments (FragmentPagerAdapter's tag). */
    private static View page(FragmentActivity activity, int position) {
        // Reads the fragment by its FragmentPagerAdapter tag and returns its view; null if that
        // page's view is gone.
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp_order + ":" + position).getView();
    }

    private static GridView grid(Activity activity) {
        // gv_project is a PullToRefreshGridView on these screens; getRefreshableView returns the
        // GridView inside it.
        return ((PullToRefreshGridView) activity.findViewById(R.id.gv_project)).getRefreshableView();
    }

    private static String text(Activity activity, int id) {
        // Throws ClassCastException if the view with that id is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The app's own adapter behind a list, without the pull-to-refresh header and footer. */
    private static Adapter rows(AdapterView<?> list) {
        Adapter a = list.getAdapter();
        // With pull-to-refresh a ListView's adapter is wrapped in a HeaderViewListAdapter;
        // unwrapping keeps header and footer rows out of counts and positions.
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    private static int count(AdapterView<?> list) {
        // A list with no adapter yet counts as 0 rows, so waitRows for 0 also holds before any
        // reply comes.
        return rows(list) == null ? 0 : rows(list).getCount();
    }

    private static JSONObject item(AdapterView<?> list, int i) {
        // The screens' adapters hold their rows as JSONObject items; any other item type throws
        // ClassCastException.
        return (JSONObject) rows(list).getItem(i);
    }

    private static int indexOf(AdapterView<?> list, String id) throws Exception {
        // Linear search by the row's "id"; an id not in the list fails the test with
        // AssertionError.
        for (int i = 0; i < count(list); i++) {
            if (id.equals(item(list, i).getString("id"))) {
                return i;
            }
        }
        throw new AssertionError("no row " + id);
    }

    /** A tap on row i, with the row view the adapter builds (its tags are what the screens read). */
    private static void tap(AdapterView<?> list, int i) {
        // The position is passed as the id too, and the view comes from the app's adapter so the
        // screen reads the tags it set on it.
        list.performItemClick(rows(list).getView(i, null, list), i, i);
    }

    /** Calls the listener a pull down (or up) calls. */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static void pull(PullToRefreshBase view, boolean down) throws Exception {
        // mOnRefreshListener2 is private to the library, so it is read by reflection; if a screen
        // set no listener there, the call below throws NullPointerException.
        Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        f.setAccessible(true);
        PullToRefreshBase.OnRefreshListener2 listener = (PullToRefreshBase.OnRefreshListener2) f.get(view);
        if (down) {
            listener.onPullDownToRefresh(view);
        } else {
            listener.onPullUpToRefresh(view);
        }
    }

    /** A pull with its spinner showing, as a user's pull shows it; waits until the screen stops the spinner. */
    private static void pullAndWait(final PullToRefreshBase<?> view, boolean down) throws Exception {
        // The view is put into its refreshing state first, so the wait below has a spinner to see
        // stop.
        view.setRefreshing(false);
        pull(view, down);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The wait ends only when the screen stops the spinner, after its reply or its
                // failure.
                return !view.isRefreshing();
            }
        });
        settle();
    }

    /** A pull-down while the server answers HTTP 500, then a pull-up: the list keeps its n rows (no refresh flag left set wipes them). */
    private void assertFailedReloadKeepsRows(PullToRefreshBase<?> view, AdapterView<?> list, int n) throws Exception {
        // A pull-down while the server answers 500, then a normal pull-up.
        failedPull(view, true);
        pullAndWait(view, false);
        // The rows must number n: a refresh flag left set by the failed pull-down would make the
        // pull-up replace them.
        assertEquals(n, count(list));
    }

    /** pullAndWait with the server answering HTTP 500. */
    private void failedPull(PullToRefreshBase<?> view, boolean down) throws Exception {
        // try-with-resources closes the failing server even if the wait throws, so the next steps
        // reach a normal server.
        try (Closeable failing = failingServer()) {
            pullAndWait(view, down);
        }
    }

    /** The "page" form field that a tap on the view sends to path, read by a server in the stub server's place. */
    private String sentPage(String path, View view) throws Exception {
        // The handler runs on the server's own thread while the test thread reads the list, so a
        // thread-safe list is used.
        final List<String> pages = new CopyOnWriteArrayList<String>();
        // The stub server is stopped so this server can bind the same address.
        StubServer.stop();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 6060), 0);
        http.createContext("/beauty/" + path, new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // The form body is split on "&" and the raw values of "page=" fields kept, not
                // URL-decoded.
                for (String field : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
                    if (field.startsWith("page=")) {
                        pages.add(field.substring(5));
                    }
                }
                // A 500 with length -1 sends no body, so the screen's request fails after the page
                // has been read.
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
            }
        });
        http.start();
        try {
            view.performClick();
            // Waits only until one page value has been recorded.
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return !pages.isEmpty();
                }
            });
        } finally {
            http.stop(0);
            // Restarted in finally so later tests reach the stub server even if the wait failed.
            StubServer.start(app.getString(R.string.server_url));
        }
        // The first page value sent for this path.
        return pages.get(0);
    }

    /** Waits for n rows, then lets any other reply in flight arrive. */
    private static void waitRows(final AdapterView<?> list, final int n) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The count must equal n exactly; a list that passes n on the way to a larger
                // count can still end the wait if polled at that moment.
                return count(list) == n;
            }
        });
        // settle lets other replies in flight arrive before the caller asserts.
        settle();
    }

    private static Callable<Boolean> toast(final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // True once a toast with exactly this text has been shown.
                return ShadowToast.showedToast(text);
            }
        };
    }

    private static Callable<Boolean> selected(final View view, final boolean state) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // Compares the view's selected state with the one wanted.
                return view.isSelected() == state;
            }
        };
    }

    private static Callable<Boolean> sorted(final AdapterView<?> list, final String key, final int sign) {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                List<JSONObject> items = new ArrayList<JSONObject>();
                for (int i = 0; i < count(list); i++) {
                    items.add(item(list, i));
                }
                // More than one row is needed, so an empty or one-row list never counts as sorted
                // and waiting for order also waits for rows.
                return count(list) > 1 && isSorted(items, key, sign);
            }
        };
    }

    private static void assertSorted(AdapterView<?> list, String key, int sign) throws Exception {
        assertTrue(sorted(list, key, sign).call());
    }

    private static boolean isSorted(List<JSONObject> items, String key, int sign) throws Exception {
        for (int i = 1; i < items.size(); i++) {
            // Each row is compared with the one before; for sign -1 and prices 30 then 50,
            // compare(50, 30) is 1 and -1 × 1 is below 0, so the list is not descending.
            if (sign * Double.compare(items.get(i).getDouble(key), items.get(i - 1).getDouble(key)) < 0) {
                return false;
            }
        }
        return true;
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not its superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static String day(int offset) {
        // Today in the default time zone plus offset days, formatted yyyy-MM-dd as the screens
        // show dates.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    private JSONArray list(String path, String... params) throws Exception {
        JSONObject reply = call(path, params);
        // The whole reply is the failure message, so a wrong status shows what came back.
        assertEquals(reply.toString(), "1", reply.getString("status"));
        return reply.getJSONArray("data");
    }

    /** A form POST to the stub server, as HttpUtils sends it. */
    private JSONObject call(String path, String... params) throws Exception {
        StringBuilder body = new StringBuilder();
        // Params are name, value pairs; only values are URL-encoded, so "a","1","b","c d" gives
        // "a=1&b=c+d", and an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < params.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        // The URL is server_url, then "/beauty/", then the path.
        HttpURLConnection c = (HttpURLConnection) new URL(app.getString(R.string.server_url) + "/beauty/" + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        // getInputStream throws IOException for a status of 400 or more, so a failing call fails
        // the test.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
    }
}
