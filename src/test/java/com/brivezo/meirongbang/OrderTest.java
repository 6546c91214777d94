/*
 * Robolectric tests that drive the ordering screens and check their rules against a stub HTTP
 * server, with each check reading the server's answers the way the app does: confirming and paying
 * an order, the order lists, comments with images, coupons and gifts, and collections. Before each
 * test, clear() logs in and resets shared state: the static reply captured by the PostingWebView
 * shadow, and the image selection held in the CheckImgBean singleton, which the comment screens
 * fill and count. Screens are built with Robolectric, clicked, and then polled through waitFor
 * until lists reach a row count or a refresh ends. A pull is simulated by calling the screen's own
 * refresh listener, found by reflection, and private screen fields are read or set the same way.
 * Native graphics mode makes the written test images real PNG and JPEG files, so their decoded
 * sizes can be checked on the server.
 */
package com.brivezo.meirongbang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brivezo.meirongbang.home.ArtificerProjectListActivity;
import com.brivezo.meirongbang.home.CheckImgActivity;
import com.brivezo.meirongbang.home.CommentActivity;
import com.brivezo.meirongbang.home.DiscountDetailsActivity;
import com.brivezo.meirongbang.home.EnsureOrderActivity;
import com.brivezo.meirongbang.home.PayWebActivity;
import com.brivezo.meirongbang.home.PreviewImgActivity;
import com.brivezo.meirongbang.home.ProjectDetailsActivity;
import com.brivezo.meirongbang.home.ShopDetailsActivity;
import com.brivezo.meirongbang.joinus.RegistWebActivity;
import com.brivezo.meirongbang.model.CheckImgBean;
import com.brivezo.meirongbang.my.MyCollectActivity;
import com.brivezo.meirongbang.my.MyCouponActivity;
import com.brivezo.meirongbang.my.MyOrderActivity;
import com.brivezo.meirongbang.untils.SPUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** Confirm order, pay page, my orders, order comment, coupons and gifts, collections; and their rules. */
@Config(shadows = OrderTest.PostingWebView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderTest extends AppTestCase {

    /**
     * The account logged in before each test. book(), orders() and the http() forms post it with
     * the password "123456".
     */
    private static final String PHONE = "13800000001";

    /** A WebView that posts its postUrl body to the server, as a real one does, and keeps the reply. */
    @Implements(WebView.class)
    public static class PostingWebView extends org.robolectric.shadows.ShadowWebView {
        /**
         * Static so a test can read what the pay or gift page posted without reaching the shadow
         * instance. clear() resets both fields.
         */
        static String url;
        static String[] reply;

        /**
         * Replaces WebView.postUrl. Instead of loading the page, it sends the body through send()
         * on the calling thread, so url and reply are already filled when the click that opened
         * the page returns.
         */
        @Implementation
        protected void postUrl(String u, byte[] body) {
            url = u;
            // reply is [HTTP code, body text]. send() wraps any failure in IllegalStateException,
            // so a failed post surfaces from that click.
            reply = send(u, body);
        }
    }

    /**
     * Runs before every test. The static reply fields and the CheckImgBean singleton outlive a
     * single test, so a previous test's page or picked images would otherwise leak into the counts
     * asserted here.
     */
    @Before
    public void clear() {
        PostingWebView.url = null;
        PostingWebView.reply = null;
        // Both comment tests count getListImg() and depend on it starting empty, together with the
        // removal list and mCount.
        CheckImgBean.getImgBean().getListImg().clear();
        CheckImgBean.getImgBean().getReMoveList().clear();
        CheckImgBean.getImgBean().mCount = 0;
        // The comment tests write images under the public Pictures and DCIM directories, which
        // need storage to report as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        login(PHONE, "123456");
    }

    // ---- the screens ----

    /** A store discount's choose button, a usable coupon picked (result 2000), the total, then the pay page. */
    @Test
    public void confirmOrderOfStoreDiscount() throws Exception {
        // setup() runs the activity up to resumed, so the project starts loading here.
        // service_type "2" reappears unchanged on the pay intent below.
        final DiscountDetailsActivity dd = Robolectric.buildActivity(DiscountDetailsActivity.class, new Intent()
                .putExtra("project_id", "5001").putExtra("service_type", "2").putExtra("cover", "c")).setup().get();
        // A time is picked before choosing, so that tv_order_itme can later be compared with the
        // pay intent's order_time.
        pickTime(dd);
        dd.findViewById(R.id.btn_choose).performClick();
        EnsureOrderActivity ensure = next(dd, EnsureOrderActivity.class);
        assertEquals("门店地址", text(ensure, R.id.tv_address_title));
        assertEquals("北京市朝阳区建国路88号", text(ensure, R.id.tv_address));
        // The coupon chosen below is worth 50, so the total goes from 209 to 159, the total_price
        // asserted on the pay intent.
        assertEquals("合计：￥209", text(ensure, R.id.tv_total));

        ensure.findViewById(R.id.rl_coupon).performClick();
        // The coupon screen is built from the very intent the confirm screen started, so it sees
        // whatever extras that screen put in it.
        ShadowActivity.IntentForResult asked = shadowOf(ensure).getNextStartedActivityForResult();
        final MyCouponActivity coupons = Robolectric.buildActivity(MyCouponActivity.class, asked.intent).setup().get();
        ListView lv = list(coupons, R.id.lv_coupon);
        waitRows(lv, 2); // 603 used and 604 expired are not usable
        assertEquals("50", text(row(lv, 1), R.id.tv_name));
        click(lv, 1);
        // 2000 is the result code the coupon screen sets on a pick. receiveResult hands it, with
        // the coupon's result intent, to the confirm screen's onActivityResult.
        assertEquals(2000, shadowOf(coupons).getResultCode());
        shadowOf(ensure).receiveResult(asked.intent, 2000, shadowOf(coupons).getResultIntent());
        assertEquals("合计：￥159", text(ensure, R.id.tv_total));

        // Choosing the offline option is what makes pay_type "2" on the pay intent.
        ensure.findViewById(R.id.rb_offline).performClick();
        ensure.findViewById(R.id.btn_submit).performClick();
        Intent pay = shadowOf(ensure).getNextStartedActivity();
        assertEquals(PayWebActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("602", pay.getStringExtra("coupon_id"));
        assertEquals("50", pay.getStringExtra("coupon_price"));
        assertEquals("159", pay.getStringExtra("total_price"));
        assertEquals("2", pay.getStringExtra("pay_type"));
        assertEquals("2", pay.getStringExtra("service_type"));
        assertEquals("北京市朝阳区建国路88号", pay.getStringExtra("service_address"));
        assertEquals(text(dd, R.id.tv_order_itme), pay.getStringExtra("order_time"));
        // Submitting opens the pay page and closes the confirm screen.
        assertTrue(ensure.isFinishing());
    }

    /** A technician's project booked at home; the pay page posts the token and the order is recorded, unpaid. */
    @Test
    public void payPageRecordsTechnicianOrder() throws Exception {
        // With no address picked on the confirm screen, the default saved here under
        // "address_default" is the one that must reach the order page.
        SPUtils.saveString(app, "address_default", "北京市朝阳区建国路1号");
        ProjectDetailsActivity pd = Robolectric.buildActivity(ProjectDetailsActivity.class, new Intent()
                .putExtra("project_id", "4001").putExtra("cover", "c")).setup().get();
        String time = pickTime(pd);
        pd.findViewById(R.id.btn_choose).performClick();
        EnsureOrderActivity ensure = next(pd, EnsureOrderActivity.class);
        // Submitted with no coupon, so the page total is the project's own price.
        ensure.findViewById(R.id.btn_submit).performClick();
        // Once the pay screen is set up, its postUrl has already gone through PostingWebView, so
        // url and reply hold the posted page.
        next(ensure, PayWebActivity.class);
        assertTrue(PostingWebView.url.endsWith("/beauty/artificerProjectOrder.html"));
        assertEquals("200", PostingWebView.reply[0]);
        String page = PostingWebView.reply[1];
        // The loop passes each fragment as the assertion message, so a failure names the piece
        // missing from the page.
        for (String s : new String[] { "订单号：100009", "王晓雅", time, "北京市朝阳区建国路1号", "￥148", "未支付" }) {
            assertTrue(s, page.contains(s));
        }
        // The type "2" list read back from the server: its first entry is the order just made,
        // still unpaid ("0").
        JSONObject order = orders(PHONE, "2").getJSONObject(0);
        assertEquals("100009", order.getString("order_id"));
        assertEquals("0", order.getString("paid"));
        assertEquals(time, order.getString("order_time"));
    }

    /** The three tabs, the end of paging, confirm completion, and a waiting order's comment button. */
    @Test
    public void myOrdersTabsFinishAndComment() throws Exception {
        // The order list opened from the My tab. Its first page shows five orders.
        final MyOrderActivity my = fromMyTab(R.id.rl_order, MyOrderActivity.class);
        final ListView lv = list(my, R.id.lv_comment);
        waitRows(lv, 5);
        // A pull up asks for the next page. There is none, so the screen must show the
        // no-more-data toast, end the refresh and leave the five rows.
        pull(my, R.id.lv_comment, false);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "没有更多数据了".equals(ShadowToast.getTextOfLatestToast()) && !refreshing(my, R.id.lv_comment);
            }
        });
        assertEquals(5, rows(lv));

        // Tab 1 has two orders. Row 1 is 100004 with the complete button, and tapping it takes the
        // order off this tab, which reloads to one row.
        tab(my, R.id.rg_comment, 1);
        waitRows(lv, 2);
        View row = row(lv, 1);
        assertEquals("100004", text(row, R.id.tv_number));
        assertEquals("确定完成", text(row, R.id.tv_state));
        row.findViewById(R.id.tv_state).performClick();
        waitRows(lv, 1);

        // The completed 100004 now heads tab 2's three rows with the comment button, which opens
        // CommentActivity for that order.
        tab(my, R.id.rg_comment, 2);
        waitRows(lv, 3);
        row = row(lv, 0);
        assertEquals("100004", text(row, R.id.tv_number));
        assertEquals("评价", text(row, R.id.tv_state));
        row.findViewById(R.id.tv_state).performClick();
        Intent comment = shadowOf(my).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), comment.getComponent().getClassName());
        assertEquals("100004", comment.getStringExtra("order_id"));
    }

    /** Back on the screen after a second page the orders start again at the first; offline, a pull ends. */
    @Test
    public void myOrdersResumeAtTheFirstPageAndPullOffline() throws Exception {
        // Sixteen bookings of 228 with no coupon, added to the five orders already there, give 21
        // orders.
        for (int i = 0; i < 16; i++) {
            book("228", ""); // 21 orders
        }
        ActivityController<MyOrderActivity> c = Robolectric.buildActivity(MyOrderActivity.class).setup();
        final MyOrderActivity my = c.get();
        ListView lv = list(my, R.id.lv_comment);
        // The first page holds 20 orders, so the pull up adds exactly the 21st.
        waitRows(lv, 20);
        pull(my, R.id.lv_comment, false);
        waitRows(lv, 21);
        // Pausing and resuming reloads from the first page, and the list drops back to 20 rather
        // than keeping or repeating rows.
        c.pause().resume();
        waitRows(lv, 20);

        // With the network offline the pull up fails. The refresh must still end, and the private
        // page counter, read by reflection, must be back at 0.
        offline();
        pull(my, R.id.lv_comment, false);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !refreshing(my, R.id.lv_comment);
            }
        });
        assertEquals(0, field(my, "page"));
    }

    /** Images from the picker and the camera, preview at the tapped one, removal, the rating check, then submit. */
    @Test
    public void commentWithPickedAndCameraImages() throws Exception {
        // a.png is 200x100 and b.png is 300x150. Dating a.png a minute back puts b.png first in
        // the picker, so clicking 0 then 1 selects b.png and then a.png.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        image(new File(pictures, "a.png"), 200, 100);
        new File(pictures, "a.png").setLastModified(System.currentTimeMillis() - 60000); // b.png shows first
        image(new File(pictures, "b.png"), 300, 150);
        final CommentActivity comment = Robolectric.buildActivity(CommentActivity.class,
                new Intent().putExtra("order_id", "100002")).setup().get();
        comment.findViewById(R.id.ib_addImage).performClick();
        popupView(comment).findViewById(R.id.tv_choice).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(comment).getNextStartedActivityForResult();
        final CheckImgActivity check = Robolectric.buildActivity(CheckImgActivity.class, asked.intent).setup().get();
        final AbsListView grid = (AbsListView) check.findViewById(R.id.gv_img);
        waitRows(grid, 2);
        click(grid, 0);
        click(grid, 1);
        check.findViewById(R.id.tv_finish).performClick();
        // No data intent is passed: the picks reach the comment screen through the CheckImgBean
        // singleton, not through the result.
        shadowOf(comment).receiveResult(asked.intent, shadowOf(check).getResultCode(), null);
        AbsListView images = (AbsListView) comment.findViewById(R.id.gv_image);
        // The selection is [b.png, a.png], and the add tile follows the images.
        assertEquals(3, images.getAdapter().getCount()); // two images and the add tile

        // With two images, position 2 is the add tile, so this tap opens the picture popup again,
        // this time for the camera.
        images.performItemClick(null, 2, 2);
        // For apps below R the platform hands a file:// camera output to the media scanner, absent here.
        int target = comment.getApplicationInfo().targetSdkVersion;
        // The original target is restored straight after the click, so only the building of the
        // capture intent sees R.
        comment.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.R;
        popupView(comment).findViewById(R.id.tv_photo).performClick();
        comment.getApplicationInfo().targetSdkVersion = target;
        asked = shadowOf(comment).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.getAction());
        Uri out = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A 960x600 image is written at the path the capture intent named, and the result carries
        // no data, so the comment screen must read its own output file.
        image(new File(out.getPath()), 960, 600);
        shadowOf(comment).receiveResult(asked.intent, Activity.RESULT_OK, null);
        // The selection is now [b.png, a.png, camera], plus the tile.
        assertEquals(4, images.getAdapter().getCount());

        // Position 2 is now the camera image rather than the tile, so the tap opens the preview,
        // which must start at that same index.
        images.performItemClick(null, 2, 2);
        Intent preview = shadowOf(comment).getNextStartedActivity();
        PreviewImgActivity pre = Robolectric.buildActivity(PreviewImgActivity.class, preview).setup().get();
        assertEquals(2, ((ViewPager) pre.findViewById(R.id.img_preview_gallery)).getCurrentItem());

        // A fresh view is built for position 0 and its close button removes b.png, leaving [a.png,
        // camera] and one tile.
        images.getAdapter().getView(0, null, images).findViewById(R.id.rl_close).performClick();
        assertEquals(2, CheckImgBean.getImgBean().getListImg().size());
        assertEquals(3, images.getAdapter().getCount());

        ((TextView) comment.findViewById(R.id.et_content)).setText("手法很好，很准时");
        // No rating has been chosen, so publishing is refused with a toast and no loading dialog
        // is left showing.
        comment.findViewById(R.id.tv_publish).performClick();
        assertEquals("请选择评价", ShadowToast.getTextOfLatestToast());
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading == null || !loading.isShowing());

        // Choosing the first rating and publishing again closes the screen once the server accepts
        // the comment.
        tab(comment, R.id.rg_comment, 0);
        comment.findViewById(R.id.tv_publish).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return comment.isFinishing();
            }
        });
        // The newest comment on technician 2001 is the one just posted. Its images come back in
        // selection order with their stored widths.
        JSONObject c = comments("artificerCommentList.html", "artificer_id=2001").getJSONObject(0);
        assertEquals("手法很好，很准时", c.getString("content"));
        JSONArray shown = c.getJSONArray("show_image");
        assertEquals(2, shown.length());
        assertEquals("200", shown.getJSONObject(0).getString("imageWidth")); // a.png; b.png was removed
        assertEquals("480", shown.getJSONObject(1).getString("imageWidth")); // the camera's 960x600, scaled to 480x300
    }

    /** The My tab's coupon row lists every coupon with its state; the gift row lists gifts and opens a gift's page. */
    @Test
    public void couponsAndGiftsFromMyTab() throws Exception {
        // The My tab's coupon row lists all four coupons, in this order: the two unused, then the
        // used one, then the expired one.
        MyCouponActivity coupons = fromMyTab(R.id.rl_enpoun, MyCouponActivity.class);
        ListView lv = list(coupons, R.id.lv_coupon);
        waitRows(lv, 4);
        List<String> states = new ArrayList<String>();
        for (int i = 0; i < 4; i++) {
            states.add(text(row(lv, i), R.id.tv_state));
        }
        assertEquals(Arrays.asList("未使用", "未使用", "已使用", "已过期"), states);

        // The gift row opens the same coupon screen, which here lists three gifts. Tapping one
        // opens a web page whose post goes through PostingWebView.
        MyCouponActivity gifts = fromMyTab(R.id.rl_gift, MyCouponActivity.class);
        lv = list(gifts, R.id.lv_coupon);
        waitRows(lv, 3);
        assertEquals("补水面膜一盒", text(row(lv, 0), R.id.tv_name));
        assertEquals("已过期", text(row(lv, 2), R.id.tv_state));
        click(lv, 0);
        next(gifts, RegistWebActivity.class);
        assertTrue(PostingWebView.url.endsWith("/beauty/userGiftInfo.html"));
        assertEquals("200", PostingWebView.reply[0]);
        assertTrue(PostingWebView.reply[1].contains("补水面膜一盒"));
    }

    /** A coupon page loaded more adds to the list; a refresh after the usable coupons are used empties it. */
    @Test
    public void couponPagesAppendAndUsedCouponsLeave() throws Exception {
        MyCouponActivity coupons = fromMyTab(R.id.rl_enpoun, MyCouponActivity.class);
        ListView lv = list(coupons, R.id.lv_coupon);
        waitRows(lv, 4);
        set(coupons, "total", 2); // pages of two coupons
        pull(coupons, R.id.lv_coupon, true);
        waitRows(lv, 2);
        pull(coupons, R.id.lv_coupon, false);
        waitRows(lv, 4);

        // The "EnsureOrderActivity" type lists only the usable coupons, two here.
        MyCouponActivity usable = Robolectric.buildActivity(MyCouponActivity.class,
                new Intent().putExtra("type", "EnsureOrderActivity")).setup().get();
        lv = list(usable, R.id.lv_coupon);
        waitRows(lv, 2);
        // Each booking spends one coupon. 178 is the 228 price less the 50 of coupon 602. Once
        // both are spent, a refresh finds no usable coupon left.
        book("208", "601");
        book("178", "602");
        pull(usable, R.id.lv_coupon, true);
        waitRows(lv, 0);
    }

    /** A project collected on its page shows in the collections with the seed's; each tab's row opens its page. */
    @Test
    public void collectionsFromMyTab() throws Exception {
        // Opened as a shop project. The test waits for its name before collecting, since
        // collecting needs the loaded project.
        final ProjectDetailsActivity pd = Robolectric.buildActivity(ProjectDetailsActivity.class, new Intent()
                .putExtra("project_id", "3002").putExtra("type", "shop").putExtra("address", "a")).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(pd, R.id.tv_name).length() > 0;
            }
        });
        // rb_collect turns selected only once the collect request has come back.
        pd.findViewById(R.id.tv_collect).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return pd.findViewById(R.id.rb_collect).isSelected();
            }
        });

        final MyCollectActivity collect = fromMyTab(R.id.rl_collect, MyCollectActivity.class);
        // Page 0 of the pager is the technician list. Its row's intent carries the technician as
        // JSON in "content".
        AbsListView techs = page(collect, 0, R.id.lv_project);
        waitRows(techs, 1);
        click(techs, 0);
        Intent intent = shadowOf(collect).getNextStartedActivity();
        assertEquals(ArtificerProjectListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("2001", new JSONObject(intent.getStringExtra("content")).getString("id"));

        // Page 1 is the shop grid. Its second row is shop 1003.
        tab(collect, R.id.rg_order, 1);
        final AbsListView shops = page(collect, 1, R.id.gv_project);
        waitRows(shops, 2);
        waitFor(new Callable<Boolean>() { // one shop a row, its name and address laid out readable
            public Boolean call() {
                View first = shops.getChildAt(0);
                return first != null && first.findViewById(R.id.tv_name).getWidth() > 100
                        && first.findViewById(R.id.tv_address).getWidth() > 100;
            }
        });
        click(shops, 1);
        intent = shadowOf(collect).getNextStartedActivity();
        assertEquals(ShopDetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1003", new JSONObject(intent.getStringExtra("content")).getString("id"));

        // The three rows are 3001 and 5002 plus 3002, collected above. Their order is not fixed,
        // so ids are gathered from each row's tag_id and positions are looked up.
        tab(collect, R.id.rg_order, 2);
        AbsListView projects = page(collect, 2, R.id.gv_project);
        waitRows(projects, 3);
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < 3; i++) {
            ids.add(String.valueOf(row(projects, i).getTag(R.id.tag_id)));
        }
        assertTrue(ids.toString(), ids.containsAll(Arrays.asList("3001", "3002", "5002")));
        // A discount project (5002) opens the discount screen, and a shop project (3002) opens the
        // project screen.
        click(projects, ids.indexOf("5002"));
        intent = shadowOf(collect).getNextStartedActivity();
        assertEquals(DiscountDetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("5002", intent.getStringExtra("project_id"));
        click(projects, ids.indexOf("3002"));
        ProjectDetailsActivity shopProject = next(collect, ProjectDetailsActivity.class);
        pickTime(shopProject);
        assertEquals("净透清洁护理", text(shopProject, R.id.tv_name));
        assertEquals("￥228", text(shopProject, R.id.tv_present_price));
        // The project opened from a collection orders as service type 2 at the shop's address.
        shopProject.findViewById(R.id.btn_choose).performClick();
        intent = shadowOf(shopProject).getNextStartedActivity();
        assertEquals(EnsureOrderActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("2", intent.getStringExtra("service_type"));
        assertEquals("北京市朝阳区建国路88号", intent.getStringExtra("address"));

        // The technician collection is cancelled straight on the server. Showing tab 0 again
        // reloads it, and the empty reply must empty the list.
        http("userCancleArtificer.html", "artificer_id=2001&phone=" + PHONE + "&password=123456");
        tab(collect, R.id.rg_order, 0);
        waitRows(techs, 0); // the technician tab reloads, and an empty reply empties it
    }

    /**
     * The project tab comes back at its first page and loads once, also when the screen is recreated on it;
     * a failed pull ends the shop tab's spinner.
     */
    @Test
    public void collectionsReloadAtTheFirstPageOnce() throws Exception {
        // The 19 projects 3002 to 3020, plus 3001 and 5002, make 21. The first page shows 20, and
        // a pull up adds the 21st.
        for (int id = 3002; id <= 3020; id++) {
            http("userToProject.html", "project_id=" + id + "&phone=" + PHONE + "&password=123456"); // 21 projects
        }
        ActivityController<MyCollectActivity> c = Robolectric.buildActivity(MyCollectActivity.class).setup();
        tab(c.get(), R.id.rg_order, 2);
        AbsListView projects = page(c.get(), 2, R.id.gv_project);
        waitRows(projects, 20);
        pull(pager(c.get(), 2, R.id.gv_project), false);
        waitRows(projects, 21);
        // Leaving the project tab and coming back reloads it at the first page, dropping back from
        // 21 to 20.
        tab(c.get(), R.id.rg_order, 0);
        tab(c.get(), R.id.rg_order, 2);
        waitRows(projects, 20);

        // After recreate() the new screen must load its first page once. The row count is checked
        // again after settle(), so a second load appending another 20 would show as 40.
        c.recreate(); // a rotation on the project tab
        projects = page(c.get(), 2, R.id.gv_project);
        waitRows(projects, 20);
        settle();
        assertEquals(20, rows(projects));

        tab(c.get(), R.id.rg_order, 1);
        waitRows(page(c.get(), 1, R.id.gv_project), 2);
        final PullToRefreshBase<?> shops = pager(c.get(), 1, R.id.gv_project);
        // failingServer() is closed at the end of the block. Inside it, the shop tab's pull down
        // fails and its spinner must still stop.
        try (Closeable failing = failingServer()) {
            pull(shops, true);
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return !shops.isRefreshing();
                }
            });
        }
    }

    // ---- the rules ----

    /**
     * No comment before completion, a comment completes the order, no second one; its images arrive scaled to
     * 480x800 at most, and a file that does not decode is left out.
     */
    @Test
    public void commentRulesAndImageDecoding() throws Exception {
        // tall.jpg is 400x1600. broken.jpg holds text bytes, so it does not decode as an image.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        image(new File(dir, "tall.jpg"), 400, 1600);
        File broken = new File(dir, "broken.jpg");
        write(broken, "not an image".getBytes("UTF-8"));
        // Order 100004 is not yet complete, so its comment is refused with a toast.
        assertEquals("订单尚未完成，不能评价", publish("100004"));
        // Both paths go straight into the singleton selection, skipping the picker, so the comment
        // screen submits them with its text.
        CheckImgBean.getImgBean().getListImg().addAll(Arrays.asList(new File(dir, "tall.jpg").getPath(), broken.getPath()));
        assertEquals(null, publish("100003"));
        JSONObject c = comments("shopCommentList.html", "shop_id=1002").getJSONObject(0);
        JSONArray shown = c.getJSONArray("show_image");
        // Only tall.jpg arrives. The broken file's slot is sent as null and leaves no image.
        assertEquals(1, shown.length()); // broken.jpg is sent as null
        Bitmap tall = BitmapFactory.decodeStream(new URL(shown.getJSONObject(0).getString("imageUrl")).openStream());
        // To fit 480x800, the 1600 height is scaled by 800/1600 = 0.5, which makes the 400 width
        // 200.
        assertEquals(200, tall.getWidth());
        assertEquals(800, tall.getHeight());
        assertEquals("3", orders(PHONE, "1").getJSONObject(2).getString("order_status")); // 100003 is done
        // Order 100003 has its comment now, so a second one is refused.
        assertEquals("该订单已评价", publish("100003"));
    }

    /** A failed request ends the refresh of the order list and of the collection lists. */
    @Test
    public void failedRequestEndsRefreshing() throws Exception {
        // The server is stopped before any screen is built, so every first load fails and each
        // spinner must end by itself.
        StubServer.stop();
        final MyOrderActivity my = Robolectric.buildActivity(MyOrderActivity.class).setup().get();
        final MyCollectActivity collect = Robolectric.buildActivity(MyCollectActivity.class).setup().get();
        // Without this tab change the project page would not load at all. refreshing() counts a
        // page not yet made as still refreshing, so the wait below also waits for the pages to
        // exist.
        tab(collect, R.id.rg_order, 2); // the project tab loads when it is shown
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !refreshing(my, R.id.lv_comment) && !refreshing(collect, 0, R.id.lv_project)
                        && !refreshing(collect, 2, R.id.gv_project);
            }
        });
    }

    // ---- helpers ----

    /** Comments the order with the first rating and a text: null when the screen closes, else the toast. */
    private String publish(String orderId) throws Exception {
        // Publishes with the first rating and a short text. The toast is reset first, so a toast
        // from before cannot end the wait.
        final CommentActivity comment = Robolectric.buildActivity(CommentActivity.class,
                new Intent().putExtra("order_id", orderId)).setup().get();
        ShadowToast.reset();
        tab(comment, R.id.rg_comment, 0);
        ((TextView) comment.findViewById(R.id.et_content)).setText("不错");
        comment.findViewById(R.id.tv_publish).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return comment.isFinishing() || ShadowToast.getTextOfLatestToast() != null;
            }
        });
        return comment.isFinishing() ? null : ShadowToast.getTextOfLatestToast();
    }

    /** The order time popup: tomorrow's first free slot; answers the time shown. */
    private static String pickTime(final Activity a) throws Exception {
        // current is read by reflection as the slot states. The wait needs it and the project
        // name, so the popup opens on loaded data.
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return field(a, "current") != null && text(a, R.id.tv_name).length() > 0;
            }
        });
        // Child 2 of the day group is tomorrow. The first slot reading "1" in current is the free
        // one clicked, and current is read after the day is chosen, so it holds that day's slots.
        a.findViewById(R.id.rl_order_time).performClick();
        View pop = (View) field(a, "popView");
        ((RadioGroup) pop.findViewById(R.id.rg_order_time)).getChildAt(2).performClick();
        int free = Arrays.asList((String[]) field(a, "current")).indexOf("1");
        ((AbsListView) pop.findViewById(R.id.gv_order)).performItemClick(null, free, free);
        String time = text(a, R.id.tv_order_itme);
        // The chosen time is shown as yyyy-MM-dd HH:00.
        assertTrue(time, time.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:00"));
        return time;
    }

    /** Main, its My tab, then the row: the screen the row opens. */
    private <T extends Activity> T fromMyTab(final int rowId, Class<T> type) throws Exception {
        // The My tab is index 1 of the home group. The test waits for its row because the tab's
        // content may not exist right after the click.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tab(main, R.id.rg_home, 1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return main.findViewById(rowId) != null;
            }
        });
        main.findViewById(rowId).performClick();
        return next(main, type);
    }

    /**
     * performClick on the radio button checks it, which fires the group's change listener as a tap
     * would.
     */
    private static void tab(Activity a, int groupId, int index) {
        ((RadioGroup) a.findViewById(groupId)).getChildAt(index).performClick();
    }

    /**
     * The content of the most recently shown popup window, such as the image source choice or the
     * order time popup.
     */
    private static View popupView(Activity a) {
        return shadowOf(a.getApplication()).getLatestPopupWindow().getContentView();
    }

    /**
     * The PullToRefresh wrapper's inner ListView, which holds the adapter and the header and
     * footer views.
     */
    private static ListView list(Activity a, int id) {
        return (ListView) ((PullToRefreshBase<?>) a.findViewById(id)).getRefreshableView();
    }

    /** The list of a MyCollectActivity page, once the page exists. */
    private static AbsListView page(final MyCollectActivity a, final int index, final int id) throws Exception {
        // The page fragment is made by the pager later, so the test waits until its list exists.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return pager(a, index, id) != null;
            }
        });
        return (AbsListView) pager(a, index, id).getRefreshableView();
    }

    private static PullToRefreshBase<?> pager(MyCollectActivity a, int index, int id) {
        // A FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>". The
        // result is null while the fragment or its view does not exist yet.
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp_order + ":" + index);
        return f == null || f.getView() == null ? null : (PullToRefreshBase<?>) f.getView().findViewById(id);
    }

    private static boolean refreshing(Activity a, int id) {
        return ((PullToRefreshBase<?>) a.findViewById(id)).isRefreshing();
    }

    private static boolean refreshing(MyCollectActivity a, int index, int id) {
        // A missing page counts as refreshing, so "not refreshing" can only hold once the page
        // exists.
        PullToRefreshBase<?> v = pager(a, index, id);
        return v == null || v.isRefreshing();
    }

    /** A pull on the list, as the library reports it to the listener the screen registered. */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static void pull(Activity a, int id, boolean down) throws Exception {
        pull((PullToRefreshBase) a.findViewById(id), down);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static void pull(PullToRefreshBase v, boolean down) throws Exception {
        // The spinner is set first, so only the screen's own completion code can turn it off. The
        // private mOnRefreshListener2 is found by field(), which searches superclasses, and the
        // matching callback is called directly, without a gesture.
        v.setRefreshing(true);
        PullToRefreshBase.OnRefreshListener2 l = (PullToRefreshBase.OnRefreshListener2) field(v, "mOnRefreshListener2");
        if (down) {
            l.onPullDownToRefresh(v);
        } else {
            l.onPullUpToRefresh(v);
        }
    }

    private static int headers(AbsListView lv) {
        // Only a ListView has header views. A grid counts none.
        return lv instanceof ListView ? ((ListView) lv).getHeaderViewsCount() : 0;
    }

    private static int rows(AbsListView lv) {
        // Without an adapter the count is -1, so waitRows(…, 0) cannot pass before the first load
        // has set one.
        if (lv.getAdapter() == null) {
            return -1;
        }
        int footers = lv instanceof ListView ? ((ListView) lv).getFooterViewsCount() : 0;
        // A ListView with headers or footers wraps its adapter, so they are subtracted. For
        // example, 22 entries with one header and one footer give 20 rows.
        return lv.getAdapter().getCount() - headers(lv) - footers;
    }

    private static void waitRows(final AbsListView lv, final int n) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows(lv) == n;
            }
        });
    }

    private static View row(AbsListView lv, int i) {
        // This builds a new view for the row rather than taking the child on screen, so it works
        // for rows not yet laid out.
        return lv.getAdapter().getView(headers(lv) + i, null, lv);
    }

    private static void click(AbsListView lv, int i) {
        // The position includes the headers, as a real tap reports it, while the id passed is the
        // row index i.
        lv.performItemClick(row(lv, i), headers(lv) + i, i);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static Object field(Object o, String name) throws Exception {
        // Searches from the object's class up through its superclasses and returns the first field
        // of that name. If no class declares it, NoSuchFieldException is thrown.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // the superclass then
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static void set(Object o, String name, Object value) throws Exception {
        // Unlike field(), only fields declared on the object's own class are found.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    private static void image(File file, int width, int height) throws Exception {
        // A solid-coloured bitmap encoded as PNG for a .png name, else as JPEG at quality 90, so
        // the file decodes to exactly width x height.
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(200, 80, 120));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        write(file, out.toByteArray());
    }

    private static void write(File file, byte[] bytes) throws Exception {
        // Creates the missing parent directories, such as Pictures or DCIM in fresh storage.
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
    }

    // ---- the server, read as the app reads it ----

    /** POSTs the body; answers the HTTP code and the reply text. */
    static String[] send(String url, byte[] body) {
        // A form POST. For codes of 400 and up the body is read from the error stream, and a null
        // stream gives an empty text.
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(body);
            int code = c.getResponseCode();
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; in != null && (n = in.read(chunk)) > 0;) {
                out.write(chunk, 0, n);
            }
            return new String[] { String.valueOf(code), out.toString("UTF-8") };
        } catch (Exception e) {
            // Any failure, including a stopped server, is thrown unchecked so it can escape
            // postUrl, which declares no exception.
            throw new IllegalStateException(e);
        }
    }

    private String http(String path, String form) throws Exception {
        // The path under the app's server_url and "/beauty/". Only the reply text is returned, and
        // the HTTP code is dropped.
        return send(app.getString(R.string.server_url) + "/beauty/" + path, form.getBytes("UTF-8"))[1];
    }

    /** Books shop project 3002 for tomorrow as the pay page posts it (an AES token), with the coupon if any. */
    private void book(String total, String couponId) throws Exception {
        // Tomorrow is now plus 86400000 ms, that is 24 hours. In the pattern, "10:00" holds no
        // pattern letters, so every booking is at 10:00 that day.
        Date tomorrow = new Date(System.currentTimeMillis() + 86400000L);
        String json = new JSONObject().put("phone", PHONE).put("password", "123456").put("project_id", "3002")
                .put("shop_id", "1001").put("order_time", new SimpleDateFormat("yyyy-MM-dd 10:00").format(tomorrow))
                .put("total_price", total).put("coupon_id", couponId).toString();
        // The order JSON is encrypted with StubServer.encrypt and URL-encoded as the token field.
        // Any code but 200 fails the test with the server's reply as the message.
        String[] reply = send(app.getString(R.string.server_url) + "/beauty/shopProjectOrder.html",
                ("token=" + URLEncoder.encode(StubServer.encrypt(json), "UTF-8")).getBytes("UTF-8"));
        assertEquals(reply[1], "200", reply[0]);
    }

    private JSONArray orders(String phone, String type) throws Exception {
        // Any phone other than PHONE is sent with the second password.
        String password = phone.equals(PHONE) ? "123456" : "654321";
        // The first page of up to 20 orders of the given type, as the app requests it.
        return new JSONObject(http("userOrderList.html", "phone=" + phone + "&password=" + password + "&type=" + type
                + "&page=0&total=20")).getJSONArray("data");
    }

    private JSONArray comments(String path, String target) throws Exception {
        // The first page of up to 20 comments on the target. The assertion's message is the whole
        // reply, so a reply without data shows what came back.
        JSONObject reply = new JSONObject(http(path, target + "&sort_type=0&page=0&total=20"));
        assertNotNull(reply.toString(), reply.optJSONArray("data"));
        return reply.getJSONArray("data");
    }
}
