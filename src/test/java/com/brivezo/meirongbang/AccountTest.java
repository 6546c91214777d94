/*
 * Exercises the account screens end to end under Robolectric against StubServer, then checks the
 * input rules and server refusals those screens rely on. Tests click views, fill fields with type,
 * and reach the next started activity with next and the pages of MainActivity with tab, where
 * index 1 is My, 2 Customer and 3 Join us. Server answers are not ready when a click returns, so
 * tests pass waitFor a condition from finishing, toast or an inline Callable before asserting.
 * Results are read from the user_info preferences through SPUtils, the latest toast, started
 * intents and what StubServer recorded.
 */
package com.brivezo.meirongbang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brivezo.meirongbang.customer.ImpunityActivity;
import com.brivezo.meirongbang.customer.WeChatActivity;
import com.brivezo.meirongbang.joinus.RegistWebActivity;
import com.brivezo.meirongbang.my.ModifyAccountActivity;
import com.brivezo.meirongbang.my.MyAccountActivity;
import com.brivezo.meirongbang.my.MyIdeaActivity;
import com.brivezo.meirongbang.untils.SPUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import server.StubServer;

/** The account screens, and the checks they rest on. */
public class AccountTest extends AppTestCase {

    // ---- the screens ----

    /** The My tab's login button, the login, and the My tab showing the user. */
    @Test
    public void logInFromMyTab() throws Exception {
        // setupActivity drives MainActivity through create, start and resume, so its pages exist
        // before tab is called.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        View my = tab(main, 1);
        // Logged out, the My page shows the rl_login block.
        assertEquals(View.VISIBLE, my.findViewById(R.id.rl_login).getVisibility());
        my.findViewById(R.id.btn_login).performClick();
        LoginActivity login = next(main, LoginActivity.class);
        logIn(login, "13800000001", "123456");
        // A successful login stores phone, password, name and icon address in the preferences.
        assertEquals("13800000001", SPUtils.getString(app, "user_phone"));
        assertEquals("123456", SPUtils.getString(app, "user_pass"));
        assertEquals("小美", SPUtils.getString(app, "user_name"));
        // Only the tail from /beauty/ on is compared, so the check does not depend on the server
        // address.
        assertTrue(SPUtils.getString(app, "icon").endsWith("/beauty/img/user-13800000001.png"));
        assertEquals(View.GONE, my.findViewById(R.id.rl_login).getVisibility());
        assertEquals(View.VISIBLE, my.findViewById(R.id.rl_child).getVisibility());
        assertEquals("小美", text(my, R.id.tv_name));
        assertEquals("13800000001", text(my, R.id.tv_phone));
        final ImageView photo = (ImageView) my.findViewById(R.id.iv_photo);
        // The photo arrives later, so the test waits until the view holds a bitmap 120 px wide.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 120;
            }
        });
    }

    /** After the screen is recreated (a rotation), logging in still refreshes the restored My tab, and the login stays. */
    @Test
    public void logInRefreshesTheMyTabAfterRecreation() throws Exception {
        // buildActivity keeps the controller so the activity can be recreated as on a rotation;
        // recreate returns a new MainActivity whose pages are restored.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.recreate().get();
        View my = tab(main, 1);
        my.findViewById(R.id.btn_login).performClick();
        logIn(next(main, LoginActivity.class), "13800000001", "123456");
        // The restored My page, not one from the destroyed instance, shows the logged-in block.
        assertEquals(View.VISIBLE, my.findViewById(R.id.rl_child).getVisibility());
        // A second recreation must keep the logged-in state.
        controller.recreate();
        assertTrue(app.isLogin());
    }

    /** A code with a 60 s countdown, submit (no second code request), then the new user logs in. */
    @Test
    public void registerWithSmsCodeThenLogIn() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.rl_regist).performClick();
        RegistActivity regist = next(login, RegistActivity.class);
        type(regist, R.id.et_account, "13900000009");
        // Requests a code; the test then waits until StubServer has issued one for this phone.
        regist.findViewById(R.id.tv_verifi_code).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return StubServer.lastSmsCode("13900000009") != null;
            }
        });
        // Running pending main-looper work starts the countdown at 60 seconds.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("60秒", text(regist, R.id.tv_verifi_code));
        // The countdown runs on main-looper time, so advancing the clock 30 s moves it without
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        type(regist, R.id.et_verifi_code, StubServer.lastSmsCode("13900000009"));
        type(regist, R.id.et_pass, "secret99");
        regist.findViewById(R.id.tv_regist).performClick();
        waitFor(finishing(regist));
        assertEquals("注册成功,请登录", ShadowToast.getTextOfLatestToast());
        // 60 minus the 30 s passed still reads 30秒, so submitting did not restart the countdown.
        assertEquals("30秒", text(regist, R.id.tv_verifi_code));
        // 31 more seconds take the countdown past zero, and the button text goes back to asking
        // for a code.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("获取验证码", text(regist, R.id.tv_verifi_code));
        // The LoginActivity that opened registration is still open and logs the new user in.
        logIn(login, "13900000009", "secret99");
        assertEquals("用户0009", SPUtils.getString(app, "user_name"));
    }

    /** A reset code and a new password; the old password is refused with the server's reason. */
    @Test
    public void findPasswordReplacesTheOldOne() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.tv_forget_pass).performClick();
        FindPasswordActivity find = next(login, FindPasswordActivity.class);
        type(find, R.id.et_account, "13800000001");
        find.findViewById(R.id.tv_verifi_code).performClick();
        // The reset screen confirms sending with a toast before the code is read from StubServer.
        waitFor(toast("验证码已发送,注意查收"));
        type(find, R.id.et_verifi_code, StubServer.lastSmsCode("13800000001"));
        type(find, R.id.et_pass, "newpass1");
        find.findViewById(R.id.tv_regist).performClick();
        waitFor(finishing(find));
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        type(login, R.id.et_account, "13800000001");
        type(login, R.id.et_pass, "123456");
        login.findViewById(R.id.tv_login).performClick();
        // The old password is refused, and the toast carries the server's message.
        waitFor(toast("用户名或密码错误"));
        // After the refusal the app stays logged out and LoginActivity stays open.
        assertFalse(app.isLogin() || login.isFinishing());
        logIn(login, "13800000001", "newpass1");
    }

    /** The agreement links of Login and Register and the Customer tab's user row. */
    @Test
    public void agreementAndDisclaimerListTheirParagraphs() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The Customer page's user row opens the disclaimer list.
        tab(main, 2).findViewById(R.id.rl_user).performClick();
        assertParagraphs(next(main, ImpunityActivity.class), "免责声明");
        tab(main, 1).findViewById(R.id.btn_login).performClick();
        LoginActivity login = next(main, LoginActivity.class);
        login.findViewById(R.id.tv_protocol).performClick();
        // Login and Register both open ProtocolActivity, which must show the same paragraph list.
        assertParagraphs(next(login, ProtocolActivity.class), "协议声明");
        login.findViewById(R.id.rl_regist).performClick();
        RegistActivity regist = next(login, RegistActivity.class);
        regist.findViewById(R.id.tv_regis_protocol).performClick();
        assertParagraphs(next(regist, ProtocolActivity.class), "协议声明");
    }

    /** The My and Join-us tabs logged out: the login button shows and every login-gated row opens LoginActivity. */
    @Test
    public void loginGatedRowsOpenLoginWhileLoggedOut() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        View my = tab(main, 1);
        assertEquals(View.GONE, my.findViewById(R.id.rl_child).getVisibility());
        for (int id : new int[] { R.id.rl_info, R.id.rl_order, R.id.rl_enpoun, R.id.rl_gift, R.id.rl_collect,
                R.id.rl_idea, R.id.btn_login }) {
            // assertStarted takes each click's started intent, so every row is checked on its own
            // intent and not a leftover one.
            my.findViewById(id).performClick();
            assertStarted(main, LoginActivity.class);
        }
        View join = tab(main, 3);
        // The Join us page's two rows are gated the same way.
        for (int id : new int[] { R.id.rl_artificer, R.id.rl_shop }) {
            join.findViewById(id).performClick();
            assertStarted(main, LoginActivity.class);
        }
    }

    /** A name changed through ModifyAccountActivity (10 characters at most) shows on both pages; quit logs out. */
    @Test
    public void myAccountChangesNameAndQuits() throws Exception {
        login("13800000001", "123456");
        // The name is saved directly so both pages start from a known value.
        SPUtils.saveString(app, "user_name", "小美");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        View my = tab(main, 1);
        my.findViewById(R.id.rl_info).performClick();
        MyAccountActivity account = next(main, MyAccountActivity.class);
        assertEquals("小美", text(account, R.id.tv_name));
        assertEquals("13800000001", text(account, R.id.tv_phone));
        account.findViewById(R.id.rl_name).performClick();
        // The name row starts ModifyAccountActivity for a result; building the editor from that
        // intent gives it the extras the account screen sent, which prefill the current name.
        ShadowActivity.IntentForResult request = shadowOf(account).getNextStartedActivityForResult();
        ModifyAccountActivity modify = Robolectric.buildActivity(ModifyAccountActivity.class, request.intent).setup().get();
        EditText name = (EditText) modify.findViewById(R.id.et_account);
        assertEquals("小美", name.getText().toString());
        // Appending nine characters one by one to the two-character name stops at ten, so 九 is
        // dropped.
        for (char c : "一二三四五六七八九".toCharArray()) {
            name.append(String.valueOf(c));
        }
        assertEquals("小美一二三四五六七八", name.getText().toString());
        modify.findViewById(R.id.rl_ensure).performClick();
        assertTrue(modify.isFinishing());
        // receiveResult delivers the editor's result code and intent to MyAccountActivity as
        // onActivityResult would.
        shadowOf(account).receiveResult(request.intent, shadowOf(modify).getResultCode(), shadowOf(modify).getResultIntent());
        assertEquals("小美一二三四五六七八", text(account, R.id.tv_name));
        // The My page shows the new name too, without being reopened.
        assertEquals("小美一二三四五六七八", text(my, R.id.tv_name));
        // Quitting finishes the account screen, logs out and brings back the login block on the My
        // page.
        account.findViewById(R.id.btn_quit).performClick();
        assertTrue(account.isFinishing());
        assertFalse(app.isLogin());
        assertEquals(View.VISIBLE, my.findViewById(R.id.rl_login).getVisibility());
        assertEquals(View.GONE, my.findViewById(R.id.rl_child).getVisibility());
    }

    /** Feedback refuses empty content, then the server keeps it for the user. */
    @Test
    public void feedbackIsKeptForTheUser() throws Exception {
        login("13800000001", "123456");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        tab(main, 1).findViewById(R.id.rl_idea).performClick();
        MyIdeaActivity idea = next(main, MyIdeaActivity.class);
        // An empty submission is refused locally with a toast.
        idea.findViewById(R.id.btn_submit).performClick();
        assertEquals("请输入建议内容", ShadowToast.getTextOfLatestToast());
        type(idea, R.id.et_content, "希望增加夜间上门服务");
        idea.findViewById(R.id.btn_submit).performClick();
        waitFor(finishing(idea));
        assertEquals("建议已成功提交", ShadowToast.getTextOfLatestToast());
        // StubServer keeps feedback per phone: the author has the one entry, another user has
        // none.
        assertEquals(Arrays.asList("希望增加夜间上门服务"), StubServer.feedback("13800000001"));
        assertTrue(StubServer.feedback("13800000002").isEmpty());
    }

    /** Tell-a-friend opens Android's share sheet with the app's title, text and link. */
    @Test
    public void shareOpensTheShareSheet() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        tab(main, 1).findViewById(R.id.rl_friend).performClick();
        // The click starts a chooser whose EXTRA_INTENT holds the ACTION_SEND intent carrying
        // subject and text.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("来自美容帮的分享", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("美容帮——帮你、帮我、帮美丽 http://share.example/beauty/download.html",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The WeChat row opens its page, the contact row calls the code's number. */
    @Test
    public void customerTabOpensWeChatAndCalls() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        View customer = tab(main, 2);
        customer.findViewById(R.id.rl_wechat).performClick();
        assertEquals("微信公众号", text(next(main, WeChatActivity.class), R.id.tv_title));
        customer.findViewById(R.id.rl_contact_customer).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // ACTION_CALL with a tel: URI places the call directly rather than opening the dialer.
        assertEquals("tel:000-00000-000", call.getDataString());
    }

    /** The join-us rows post the AES token; the server answers the registration page of the checked user. */
    @Test
    @Config(shadows = PostingWebView.class)
    public void joinUsPostsTheTokenPages() throws Exception {
        // PostingWebView, installed by @Config, sends each WebView.postUrl to StubServer over HTTP
        // and keeps the address, status and page.
        login("13800000001", "123456");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        View join = tab(main, 3);
        join.findViewById(R.id.rl_artificer).performClick();
        RegistWebActivity web = next(main, RegistWebActivity.class);
        assertEquals("技师注册", text(web, R.id.tv_title));
        // The post goes to server_url followed by the page's path under /beauty/.
        assertEquals(app.getString(R.string.server_url) + "/beauty/artificerRegister.html", PostingWebView.url);
        assertEquals(200, PostingWebView.code);
        assertTrue(PostingWebView.page.contains("<title>技师注册</title>"));
        // The returned page names the logged-in phone, so the server identified the user from the
        // posted token.
        assertTrue(PostingWebView.page.contains("手机号：13800000001"));
        // The page's file input opens the image chooser, and the picked image goes back to the page.
        WebView view = (WebView) web.findViewById(R.id.web);
        // A one-element array lets the anonymous callback hand its Uri array back to the test.
        final Uri[][] picked = new Uri[1][];
        // onShowFileChooser returning true tells WebView the app will answer the callback.
        assertTrue(shadowOf(view).getWebChromeClient().onShowFileChooser(view, new ValueCallback<Uri[]>() {
            public void onReceiveValue(Uri[] value) {
                picked[0] = value;
            }
        }, null));
        ShadowActivity.IntentForResult chooser = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Uri image = Uri.parse("content://media/external/images/media/1");
        // RESULT_OK with the picked image as data must reach the page's callback as a one-element
        // array.
        shadowOf(web).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(image));
        assertArrayEquals(new Uri[] { image }, picked[0]);
        join.findViewById(R.id.rl_shop).performClick();
        next(main, RegistWebActivity.class);
        assertTrue(PostingWebView.url.endsWith("/beauty/shopRegister.html"));
        assertTrue(PostingWebView.page.contains("<title>商家注册</title>"));
        // The password was changed elsewhere: the page refuses the saved one.
        SPUtils.saveString(app, "user_pass", "000000");
        join.findViewById(R.id.rl_shop).performClick();
        next(main, RegistWebActivity.class);
        assertEquals(403, PostingWebView.code);
        assertTrue(PostingWebView.page.contains("用户名或密码错误"));
    }

    // ---- the rules the screens rest on ----

    /** The screens' own checks: phone length, empty fields, password 6-15; none reaches the server. */
    @Test
    public void formsCheckTheirInput() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // Ten digits, one short of a phone number, is refused before any request.
        type(login, R.id.et_account, "1380000000");
        type(login, R.id.et_pass, "123456");
        login.findViewById(R.id.tv_login).performClick();
        assertEquals("请输入有效的手机号码", ShadowToast.getTextOfLatestToast());
        RegistActivity regist = Robolectric.setupActivity(RegistActivity.class);
        // Each row holds phone, code, password and expected toast; abcde has 5 characters and
        // abcdefghij123456 has 16, both outside 6 to 15.
        String[][] cases = { { "", "123456", "abcdef", "请输入手机号码" }, { "13900000009", "", "abcdef", "验证码不能为空" },
                { "1390000000", "123456", "abcdef", "手机号码格式错误(11位手机号码)" },
                { "13900000009", "123456", "abcde", "密码格式错误(6-15位)" },
                { "13900000009", "123456", "abcdefghij123456", "密码格式错误(6-15位)" } };
        for (String[] c : cases) {
            // Clearing toasts first stops a toast from the previous row from passing this row.
            ShadowToast.reset();
            type(regist, R.id.et_account, c[0]);
            type(regist, R.id.et_verifi_code, c[1]);
            type(regist, R.id.et_pass, c[2]);
            regist.findViewById(R.id.tv_regist).performClick();
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        // After a second of looper time nothing has finished and no code was requested, so no
        // check reached StubServer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(login.isFinishing() || regist.isFinishing());
        assertNull(StubServer.lastSmsCode("13900000009"));
    }

    /** The server's refusals: a taken phone, a wrong code, a reset for an unknown phone. */
    @Test
    public void serverRefusesTakenPhoneWrongCodeAndUnknownPhone() throws Exception {
        RegistActivity regist = Robolectric.setupActivity(RegistActivity.class);
        // This phone already has an account, the one the other tests log in with.
        type(regist, R.id.et_account, "13800000001");
        type(regist, R.id.et_verifi_code, "123456");
        type(regist, R.id.et_pass, "abcdef");
        regist.findViewById(R.id.tv_regist).performClick();
        waitFor(toast("该手机号已注册"));
        type(regist, R.id.et_account, "13900000009");
        regist.findViewById(R.id.tv_verifi_code).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return StubServer.lastSmsCode("13900000009") != null;
            }
        });
        // Picks a code that surely differs from the issued one: 111111 when StubServer issued
        // 000000, otherwise 000000.
        type(regist, R.id.et_verifi_code, "000000".equals(StubServer.lastSmsCode("13900000009")) ? "111111" : "000000");
        regist.findViewById(R.id.tv_regist).performClick();
        waitFor(toast("验证码错误或已过期"));
        assertFalse(regist.isFinishing());
        FindPasswordActivity find = Robolectric.setupActivity(FindPasswordActivity.class);
        // An unregistered phone gets a refusal, and no code is issued.
        type(find, R.id.et_account, "13900000007");
        find.findViewById(R.id.tv_verifi_code).performClick();
        waitFor(toast("该手机号未注册"));
        assertNull(StubServer.lastSmsCode("13900000007"));
    }

    // ---- helpers ----

    /** Taps tab index of MainActivity's bottom bar and answers the view of its page. */
    private static View tab(MainActivity main, int index) {
        ((RadioGroup) main.findViewById(R.id.rg_home)).getChildAt(index).performClick();
        // Idling lets the click switch the pager and attach the page's fragment before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // This is the tag form FragmentPagerAdapter gives its fragments, android:switcher:<pager
        // id>:<index>, so index 1 finds the fragment at position 1 of vp_home.
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp_home + ":" + index)
                .getView();
    }

    /**
     * Fills in the credentials, taps login, waits for LoginActivity to finish, then expects the
     * app logged in with this phone saved.
     */
    private void logIn(final LoginActivity login, String phone, String password) throws Exception {
        type(login, R.id.et_account, phone);
        type(login, R.id.et_pass, password);
        login.findViewById(R.id.tv_login).performClick();
        waitFor(finishing(login));
        assertTrue(app.isLogin());
        assertEquals(phone, SPUtils.getString(app, "user_phone"));
    }

    /**
     * setText writes the field directly, with no key events.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Accepts an Activity or a View as the search root; any other object fails the View cast.
     */
    private static String text(Object root, int id) {
        View v = root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /**
     * Both agreement screens are expected to list four rows, the second starting with 1. 用户注册,
     * under the given title.
     */
    private static void assertParagraphs(Activity activity, String title) {
        ListView list = (ListView) activity.findViewById(R.id.lv_text_pic);
        assertEquals(4, list.getAdapter().getCount());
        // getView with a null convertView builds the row for position 1 straight from the adapter,
        // without laying out the list.
        assertTrue(((TextView) list.getAdapter().getView(1, null, list)).getText().toString().startsWith("1. 用户注册"));
        assertEquals(title, text(activity, R.id.tv_title));
    }

    private static void assertStarted(Activity from, Class<?> type) {
        // getNextStartedActivity removes the intent it returns, so each call checks the next
        // start.
        assertEquals(type.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Condition for waitFor that turns true once the activity is finishing.
     */
    private static Callable<Boolean> finishing(final Activity activity) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        };
    }

    /**
     * Compares only the latest toast, so an earlier matching toast stops counting once another
     * appears.
     */
    private static Callable<Boolean> toast(final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        };
    }

    /** A WebView that posts as a real one would: the URL and body go to the server, its answer is kept. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Static so the test reads them without holding the shadow instance; each post overwrites
         * all three.
         */
        static String url;
        static int code;
        static String page;

        @Implementation
        protected void postUrl(String url, byte[] body) throws Exception {
            PostingWebView.url = url;
            // Sends the WebView's form body as a real HTTP POST, so the page reflects what the
            // server decided.
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = c.getOutputStream();
            out.write(body);
            out.close();
            code = c.getResponseCode();
            // For a status of 400 or more getInputStream throws, so the error body is read
            // instead.
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            page = new String(in.readAllBytes(), "UTF-8");
            in.close();
        }
    }
}
