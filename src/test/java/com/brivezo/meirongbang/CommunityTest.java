/*
 * Robolectric tests with native graphics, so bitmaps are really decoded and scaled. They drive the
 * beauty strategy screen, its topic and question detail screens, the publish forms and the image
 * picker against the stub server that AppTestCase starts. Screens are reached as a user would
 * reach them. Pulls run through the pull-to-refresh library's own listener, and replies are
 * awaited with waitFor on rowsAre or waitTitle. Extra replies are posted straight to the server
 * over HTTP. State shared between tests lives in the CheckImgBean singleton, cleared before each
 * test, and in the stub server, which the base class resets and failingServer swaps for one that
 * always answers HTTP 500.
 */
package com.brivezo.meirongbang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brivezo.meirongbang.adapter.QuestionReplyAdapter;
import com.brivezo.meirongbang.adapter.TopicReplyAdapter;
import com.brivezo.meirongbang.home.BeautyStrategyActivity;
import com.brivezo.meirongbang.home.CheckImgActivity;
import com.brivezo.meirongbang.home.PublishQuestionActivity;
import com.brivezo.meirongbang.home.PublishTopicActivity;
import com.brivezo.meirongbang.home.QuestionReplyActivity;
import com.brivezo.meirongbang.home.TopicRelayActivity;
import com.brivezo.meirongbang.model.CheckImgBean;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.internal.LoadingLayout;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** The beauty strategy with its topics and questions, then the rules these screens rest on. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommunityTest extends AppTestCase {

    /**
     * A topic passed as the "content" extra, so a detail screen can open without going through the
     * list; it carries no images of its own.
     */
    private static final String TOPIC_822 = "{\"id\":\"822\",\"icon\":\"\",\"name\":\"晴天\",\"title\":\"光疗美甲能保持多久？（4）\","
            + "\"text_content\":\"\",\"time\":\"\",\"image_content\":[]}";
    /**
     * A question handed to the detail screen the same way as the topic, with floor_num "3".
     */
    private static final String QUESTION_922 = "{\"id\":\"922\",\"name\":\"阿丽\",\"title\":\"美甲后手指发红正常吗？（5）\","
            + "\"time\":\"\",\"floor_num\":\"3\"}";

    @Before
    public void clearPickedImages() {
        // The picked images live in a singleton that the screens clear only when they are destroyed.
        CheckImgBean.getImgBean().getListImg().clear();
        CheckImgBean.getImgBean().getReMoveList().clear();
        // The counter is reset along with the two lists, so each test's picks are counted from
        // zero.
        CheckImgBean.getImgBean().mCount = 0;
    }

    // ---- the screens ----

    /** Home opens the strategy; each tab loads its list, and the publish button opens that tab's form. */
    @Test
    public void strategyTabsLoadAndOpenTheirForms() throws Exception {
        BeautyStrategyActivity s = strategy();
        PullToRefreshListView topics = list(s, 0);
        // A first page holds 20 rows; every list in these tests loads that many before more are
        // asked for.
        waitRows(topics, 20);
        // The row is inflated fresh from the adapter, so its fields can be read whether or not the
        // list has laid it out.
        View row = rows(topics).getView(0, null, topics.getRefreshableView());
        assertEquals("光疗美甲能保持多久？（4）", text(row, R.id.tv_title));
        assertEquals("晴天", text(row, R.id.tv_name));
        assertEquals("4人回复", text(row, R.id.tv_num));
        assertEquals(1, ((GridView) row.findViewById(R.id.lv_image)).getAdapter().getCount());
        TextView publish = (TextView) s.findViewById(R.id.tv_publish);
        assertEquals("发贴", publish.getText().toString());
        // On the topics tab the button reads 发贴 and opens the topic form; next fails if any other
        // screen was started.
        publish.performClick();
        next(s, PublishTopicActivity.class);

        ((RadioGroup) s.findViewById(R.id.rg_topic)).getChildAt(1).performClick();
        PullToRefreshListView questions = list(s, 1);
        waitRows(questions, 20);
        assertEquals("美甲后手指发红正常吗？（5）", row(questions, 0).getString("title"));
        assertEquals("提问", publish.getText().toString());
        publish.performClick();
        next(s, PublishQuestionActivity.class);
    }

    /** A topic opens with its replies; a reply with text and a picked image is stored and its image served. */
    @Test
    public void topicReplyWithImageShowsInTheList() throws Exception {
        // A 480×360 photo is no wider than the 480 px upload limit, so the server keeps it at 480
        // wide.
        File photo = photo("beach.png", 480, 360);
        login("13800000001", "123456");
        BeautyStrategyActivity s = strategy();
        PullToRefreshListView topics = list(s, 0);
        waitRows(topics, 20);
        // Opening a topic needs no login; the login is there for the reply sent further down.
        clickRow(topics, 0);
        TopicRelayActivity relay = next(s, TopicRelayActivity.class);
        PullToRefreshListView replies = (PullToRefreshListView) relay.findViewById(R.id.lv_reply);
        // The seed topic has four replies, and the second of them carries one image.
        waitRows(replies, 4);
        assertEquals(1, row(replies, 1).getJSONArray("image_content").length());

        // The add-image area has to be opened before its add button shows the popup that pick
        // uses.
        relay.findViewById(R.id.rl_add_image).performClick();
        relay.findViewById(R.id.ib_addImage).performClick();
        pick(relay, photo);
        // The grid counts one cell more than the pictures picked: 1 with no pictures in the later
        // test, 4 with three, and 2 here with one.
        assertEquals(2, ((GridView) relay.findViewById(R.id.gv_image)).getAdapter().getCount());
        ((EditText) relay.findViewById(R.id.et_content)).setText("我也试试");
        relay.findViewById(R.id.rl_send).performClick();
        // The sent reply is appended as a fifth row and given floor "5", one past the four seed
        // replies.
        waitRows(replies, 5);
        JSONObject mine = row(replies, 4);
        assertEquals("我也试试", mine.getString("text_content"));
        assertEquals("小美", mine.getString("name"));
        assertEquals("5", mine.getString("floor"));
        Bitmap served = fetch(mine.getJSONArray("image_content").getJSONObject(0).getString("imageUrl"));
        assertEquals(480, served.getWidth());
        // Wider than the screen, it shows at the screen's width with its own aspect ratio, and its row fits it.
        final ListView nested = (ListView) replies.getRefreshableView().findViewById(R.id.lv_reply);
        // The image loader works off the main thread, so the test waits until the fifth reply's
        // ImageView holds a bitmap scaled to the screen's width.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                View row = nested.getChildAt(4);
                ImageView iv = row == null ? null : (ImageView) row.findViewById(R.id.iv_item);
                return iv != null && iv.getDrawable() instanceof BitmapDrawable
                        && ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth() == app.getWidth();
            }
        });
        ImageView shown = (ImageView) nested.getChildAt(4).findViewById(R.id.iv_item);
        // The 480×360 source keeps its 4:3 ratio, so on a 320 px wide screen the bitmap is 240 px
        // high.
        assertEquals(app.getWidth() * 3 / 4, ((BitmapDrawable) shown.getDrawable()).getBitmap().getHeight());
        // One pixel of slack allows for rounding when the row is laid out.
        assertEquals(shown.getWidth() * 3 / 4, shown.getHeight(), 1);
    }

    /** A topic with title, text and an image is published and the topics list reloads with it first. */
    @Test
    public void publishedTopicShowsFirst() throws Exception {
        File photo = photo("nails.png", 300, 300);
        login("13800000001", "123456");
        BeautyStrategyActivity s = strategy();
        PullToRefreshListView topics = list(s, 0);
        waitRows(topics, 20);
        // A pull-up brings the second page, 2 more topics for 22 in all, so the reload after
        // publishing can be seen to drop back to one page.
        pull(topics, true);
        waitRows(topics, 22);
        s.findViewById(R.id.tv_publish).performClick();
        final PublishTopicActivity pub = next(s, PublishTopicActivity.class);
        ((EditText) pub.findViewById(R.id.et_title)).setText("新款美甲分享");
        ((EditText) pub.findViewById(R.id.et_content)).setText("这次做了渐变色");
        pub.findViewById(R.id.ib_addImage).performClick();
        pick(pub, photo);
        // Publishing is asynchronous; the form finishes only after the server has answered, so the
        // test waits for that.
        pub.findViewById(R.id.tv_publish).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return pub.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(pub).getResultCode());
        // Robolectric does not pass the finished form's result back by itself, so the test hands
        // RESULT_OK to the strategy screen, which reloads its list.
        shadowOf(s).receiveResult(pub.getIntent(), Activity.RESULT_OK, null);
        waitTitle(topics, "新款美甲分享");
        // 20 rather than 23: the reload starts again from the first page instead of keeping the
        // two pages loaded before.
        assertEquals(20, rows(topics).getCount());
        assertEquals("这次做了渐变色", row(topics, 0).getString("text_content"));
        assertEquals(1, row(topics, 0).getJSONArray("image_content").length());
    }

    /** A question opens with its answers, and an answer shows at the end of them. */
    @Test
    public void answerShowsUnderTheQuestion() throws Exception {
        login("13800000001", "123456");
        BeautyStrategyActivity s = strategy();
        ((RadioGroup) s.findViewById(R.id.rg_topic)).getChildAt(1).performClick();
        PullToRefreshListView questions = list(s, 1);
        waitRows(questions, 20);
        clickRow(questions, 0);
        QuestionReplyActivity q = next(s, QuestionReplyActivity.class);
        // The detail title is built from the asker's name followed by 的提问.
        assertEquals("阿丽的提问", ((TextView) q.findViewById(R.id.tv_title)).getText().toString());
        PullToRefreshListView answers = (PullToRefreshListView) q.findViewById(R.id.lv_reply);
        waitRows(answers, 3);
        ((EditText) q.findViewById(R.id.et_content)).setText("涂点护手霜就好");
        q.findViewById(R.id.rl_send).performClick();
        // The answer is appended after the three already shown, as the fourth row.
        waitRows(answers, 4);
        assertEquals("涂点护手霜就好", row(answers, 3).getString("text_content"));
        assertEquals("小美", row(answers, 3).getString("name"));
    }

    /** An asked question shows first in the questions list. */
    @Test
    public void askedQuestionShowsFirst() throws Exception {
        login("13800000001", "123456");
        BeautyStrategyActivity s = strategy();
        ((RadioGroup) s.findViewById(R.id.rg_topic)).getChildAt(1).performClick();
        PullToRefreshListView questions = list(s, 1);
        waitRows(questions, 20);
        s.findViewById(R.id.tv_publish).performClick();
        final PublishQuestionActivity ask = next(s, PublishQuestionActivity.class);
        ((EditText) ask.findViewById(R.id.et_content)).setText("卸甲会伤指甲吗？");
        ask.findViewById(R.id.tv_publish).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ask.isFinishing();
            }
        });
        shadowOf(s).receiveResult(ask.getIntent(), Activity.RESULT_OK, null);
        waitTitle(questions, "卸甲会伤指甲吗？");
        assertEquals("小美", row(questions, 0).getString("name"));
    }

    // ---- the rules ----

    /** The strategy recreated (a rotation) while the form is open still reloads its list when a topic is published. */
    @Test
    public void publishingAfterRecreationReloadsTheList() throws Exception {
        login("13800000001", "123456");
        // The controller is kept so that recreate can be called on it; a plain activity reference
        // could not be rebuilt.
        ActivityController<BeautyStrategyActivity> strategy = Robolectric.buildActivity(BeautyStrategyActivity.class).setup();
        waitRows(list(strategy.get(), 0), 20);
        strategy.get().findViewById(R.id.tv_publish).performClick();
        final PublishTopicActivity pub = next(strategy.get(), PublishTopicActivity.class);
        // The strategy screen is torn down and built again while the form stays open, so the
        // result below goes to a different instance.
        strategy.recreate();
        waitRows(list(strategy.get(), 0), 20);
        ((EditText) pub.findViewById(R.id.et_title)).setText("转屏后发的帖");
        ((EditText) pub.findViewById(R.id.et_content)).setText("内容");
        pub.findViewById(R.id.tv_publish).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return pub.isFinishing();
            }
        });
        // strategy.get() now returns the recreated screen, and that screen has to reload on the
        // result.
        shadowOf(strategy.get()).receiveResult(pub.getIntent(), Activity.RESULT_OK, null);
        waitTitle(list(strategy.get(), 0), "转屏后发的帖");
    }

    /** Search starts from page 0, pulls keep the term, and a search without a match empties the list; both tabs. */
    @Test
    public void searchKeepsItsTermAndEmptiesOnNoMatch() throws Exception {
        BeautyStrategyActivity s = strategy();
        // The topics tab has 4 rows containing 美甲 and the questions tab has 5, which fits inside
        // one page on each tab.
        int[] matches = { 4, 5 };
        for (int tab = 0; tab < 2; tab++) {
            ((RadioGroup) s.findViewById(R.id.rg_topic)).getChildAt(tab).performClick();
            PullToRefreshListView lv = list(s, tab);
            waitRows(lv, 20);
            // The second page is loaded first, so a search that kept the page counter instead of
            // starting over would ask for the wrong page.
            pull(lv, true);
            waitRows(lv, 22);
            EditText search = (EditText) tab(s, tab).findViewById(R.id.et_search);
            search.setText("美甲");
            waitRows(lv, matches[tab]);
            // A pull-down while searching reloads only the matches, showing the term is kept.
            pull(lv, false);
            waitRows(lv, matches[tab]);
            // A pull-up past the matches brings nothing new and raises the "no more data" toast.
            pull(lv, true);
            waitRows(lv, matches[tab]);
            assertEquals("没有更多数据了", ShadowToast.getTextOfLatestToast());
            for (int i = 0; i < matches[tab]; i++) {
                assertTrue(row(lv, i).getString("title").contains("美甲"));
            }
            // A search without a match must empty the list rather than leave the last matches
            // showing.
            search.setText("没有这个词");
            waitRows(lv, 0);
        }
    }

    /** Paging: the pull-up labels, page by page, "no more", and a failed pull-up that stops and resumes in place. */
    @Test
    public void pagingStepsOnAndResumesAfterAFailure() throws Exception {
        BeautyStrategyActivity s = strategy();
        for (int tab = 0; tab < 2; tab++) {
            ((RadioGroup) s.findViewById(R.id.rg_topic)).getChildAt(tab).performClick();
            PullToRefreshListView lv = list(s, tab);
            waitRows(lv, 20);
            assertPullUpLabels(lv);
            // A pull-down that fails leaves the 20 rows in place and stops the indicator.
            failedPull(lv, false, 20);
            pull(lv, true);
            waitRows(lv, 22);
            // A third page has no rows, so the count stays at 22 and the toast appears.
            pull(lv, true);
            waitRows(lv, 22);
            assertEquals("没有更多数据了", ShadowToast.getTextOfLatestToast());
            // A pull-up that fails must not move the page counter on; the next pull-up then finds
            // the same empty page and still shows 22.
            failedPull(lv, true, 22);
            pull(lv, true);
            waitRows(lv, 22);
        }
    }

    /** A topic's four view filters, failed pulls that stop in place, and reloads after a filter change or a reply that start again from page 0. */
    @Test
    public void replyFiltersAndReloadsStartFromTheFirstPage() throws Exception {
        login("13800000001", "123456");
        // Twenty posted replies on top of the four seed ones make 24, so the topic has a full
        // first page and a second page.
        postReplies("topicReply.html", "topic_id=822&reply_content=r");
        TopicRelayActivity relay = Robolectric.buildActivity(TopicRelayActivity.class,
                new Intent(app, TopicRelayActivity.class).putExtra("content", TOPIC_822)).setup().get();
        PullToRefreshListView lv = (PullToRefreshListView) relay.findViewById(R.id.lv_reply);
        waitRows(lv, 20);
        assertPullUpLabels(lv);
        failedPull(lv, false, 20);
        failedPull(lv, true, 20);
        // Closing the failing server restarts the stub server from its seed, which drops the
        // replies posted before, so they are posted again.
        postReplies("topicReply.html", "topic_id=822&reply_content=r");
        pull(lv, true);
        // 24 = the 4 seed replies + the 20 posted ones, now across both pages.
        waitRows(lv, 24);
        // Indexed by filter: all shows 20 rows from floor 1; the poster's own shows 1 row at floor
        // 4; newest shows 20 rows starting at floor 24; images only shows 1 row at floor 2.
        String[] titles = { "全部", "只看楼主", "最新回复", "只看图片" };
        int[] counts = { 20, 1, 20, 1 };
        String[] firstFloors = { "1", "4", "24", "2" };
        // The order 1, 2, 3, 0 changes the filter on every click and ends back on all, which
        // reloads from page 0.
        for (int f : new int[] { 1, 2, 3, 0 }) {
            // Tapping the title opens the filter popup, and the latest popup window is read from
            // the application shadow.
            relay.findViewById(R.id.tv_title).performClick();
            ((RadioGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                    .findViewById(R.id.rg_topic)).getChildAt(f * 2).performClick();
            waitFor(rowsAre(lv, counts[f], firstFloors[f]));
            assertEquals(titles[f], ((TextView) relay.findViewById(R.id.tv_title)).getText().toString());
        }
        pull(lv, true);
        waitRows(lv, 24);
        ((EditText) relay.findViewById(R.id.et_content)).setText("谢谢");
        relay.findViewById(R.id.rl_send).performClick();
        // After a reply the screen reloads from page 0: 20 rows starting at floor 1, although two
        // pages were loaded before.
        waitFor(rowsAre(lv, 20, "1"));

        // The question starts with 3 seed answers, so the 20 posted here make the 23 expected once
        // the second page is loaded.
        postReplies("questionReply.html", "question_id=922&reply_content=a");
        QuestionReplyActivity q = Robolectric.buildActivity(QuestionReplyActivity.class,
                new Intent(app, QuestionReplyActivity.class).putExtra("content", QUESTION_922)).setup().get();
        PullToRefreshListView answers = (PullToRefreshListView) q.findViewById(R.id.lv_reply);
        waitRows(answers, 20);
        assertPullUpLabels(answers);
        failedPull(answers, false, 20);
        failedPull(answers, true, 20);
        // The failed pulls restarted the server from its seed, so the posted answers are posted
        // again.
        postReplies("questionReply.html", "question_id=922&reply_content=a");
        pull(answers, true);
        waitRows(answers, 23);
        ((EditText) q.findViewById(R.id.et_content)).setText("同问");
        q.findViewById(R.id.rl_send).performClick();
        waitFor(rowsAre(answers, 20, "1"));
    }

    /** Picked images go up scaled to 480 px as JPEG, an unreadable file is left out, and the picker starts afresh after a reply. */
    @Test
    public void replyImagesAreScaledAndThePickerStartsAfresh() throws Exception {
        // 1200×600 scaled to 480 wide is divided by 2.5, which gives 480×240.
        File big = photo("wide.png", 1200, 600);
        // A zero width makes photo write plain text under a .jpg name, a file the picker lists but
        // that does not decode as an image.
        File broken = photo("broken.jpg", 0, 0);
        login("13800000001", "123456");
        TopicRelayActivity relay = Robolectric.buildActivity(TopicRelayActivity.class,
                new Intent(app, TopicRelayActivity.class).putExtra("content", TOPIC_822)).setup().get();
        PullToRefreshListView lv = (PullToRefreshListView) relay.findViewById(R.id.lv_reply);
        waitRows(lv, 4);
        relay.findViewById(R.id.rl_add_image).performClick();
        relay.findViewById(R.id.ib_addImage).performClick();
        // Both files are picked, but the reply carries only one image because the unreadable one
        // is left out.
        pick(relay, big, broken);
        ((EditText) relay.findViewById(R.id.et_content)).setText("两张图");
        relay.findViewById(R.id.rl_send).performClick();
        waitRows(lv, 5);
        assertEquals(1, row(lv, 4).getJSONArray("image_content").length());
        JSONObject image = row(lv, 4).getJSONArray("image_content").getJSONObject(0);
        // The server records the uploaded width as the string "480".
        assertEquals("480", image.getString("imageWidth"));
        Bitmap served = fetch(image.getString("imageUrl"));
        assertEquals(480, served.getWidth());
        assertEquals(240, served.getHeight());

        GridView grid = (GridView) relay.findViewById(R.id.gv_image);
        // After the reply the picker is empty again, and only the one extra cell is left in the
        // grid.
        assertEquals(1, grid.getAdapter().getCount());
        // Clicking the remaining cell opens the image popup again, and pick then goes through its
        // 相册 choice.
        grid.performItemClick(null, 0, 0);
        pick(relay, photo("tall1.png", 200, 400), photo("tall2.png", 200, 400), photo("tall3.png", 200, 400));
        // Three new pictures plus the extra cell give 4, with nothing left over from the earlier
        // reply.
        assertEquals(4, grid.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            // Thumbnails of 200×400 pictures must stay taller than wide, so the grid keeps each
            // picture's aspect ratio.
            Bitmap thumb = ((android.graphics.drawable.BitmapDrawable) ((ImageView) grid.getAdapter().getView(i, null, grid)
                    .findViewById(R.id.iv_image)).getDrawable()).getBitmap();
            assertTrue(thumb.getHeight() > thumb.getWidth());
        }
    }

    /** Replying, answering, publishing and asking while logged out open the login screen instead. */
    @Test
    public void loggedOutActionsOpenLogin() throws Exception {
        // No login was made here, so each action below must send the user to the login screen.
        TopicRelayActivity relay = Robolectric.buildActivity(TopicRelayActivity.class,
                new Intent(app, TopicRelayActivity.class).putExtra("content", TOPIC_822)).setup().get();
        ((EditText) relay.findViewById(R.id.et_content)).setText("你好");
        relay.findViewById(R.id.rl_send).performClick();
        // The login prompt toast is checked only for the topic reply; for the other actions the
        // test checks only that the login screen is started.
        assertEquals(app.getString(R.string.msg_login_first), ShadowToast.getTextOfLatestToast());
        assertLogin(relay);
        QuestionReplyActivity q = Robolectric.buildActivity(QuestionReplyActivity.class,
                new Intent(app, QuestionReplyActivity.class).putExtra("content", QUESTION_922)).setup().get();
        ((EditText) q.findViewById(R.id.et_content)).setText("你好");
        q.findViewById(R.id.rl_send).performClick();
        assertLogin(q);
        PublishTopicActivity pub = Robolectric.setupActivity(PublishTopicActivity.class);
        ((EditText) pub.findViewById(R.id.et_title)).setText("标题");
        ((EditText) pub.findViewById(R.id.et_content)).setText("内容");
        pub.findViewById(R.id.tv_publish).performClick();
        assertLogin(pub);
        PublishQuestionActivity ask = Robolectric.setupActivity(PublishQuestionActivity.class);
        ((EditText) ask.findViewById(R.id.et_content)).setText("问题");
        ask.findViewById(R.id.tv_publish).performClick();
        assertLogin(ask);
    }

    /** Empty or blank fields are refused with a toast, and nothing is left loading. */
    @Test
    public void emptyFieldsAreRefused() throws Exception {
        // The user is logged in so that each refusal below comes from the field check and not from
        // the login check.
        login("13800000001", "123456");
        TopicRelayActivity relay = Robolectric.buildActivity(TopicRelayActivity.class,
                new Intent(app, TopicRelayActivity.class).putExtra("content", TOPIC_822)).setup().get();
        ((EditText) relay.findViewById(R.id.et_content)).setText("   ");
        relay.findViewById(R.id.rl_send).performClick();
        assertEquals("请输入回复内容", ShadowToast.getTextOfLatestToast());
        QuestionReplyActivity q = Robolectric.buildActivity(QuestionReplyActivity.class,
                new Intent(app, QuestionReplyActivity.class).putExtra("content", QUESTION_922)).setup().get();
        q.findViewById(R.id.rl_send).performClick();
        assertEquals("请输入回复内容", ShadowToast.getTextOfLatestToast());
        PublishQuestionActivity ask = Robolectric.setupActivity(PublishQuestionActivity.class);
        ask.findViewById(R.id.tv_publish).performClick();
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());

        PublishTopicActivity pub = Robolectric.setupActivity(PublishTopicActivity.class);
        EditText title = (EditText) pub.findViewById(R.id.et_title);
        EditText content = (EditText) pub.findViewById(R.id.et_content);
        // Each case gives a title, some content and the toast expected; a blank title is refused
        // like an empty one.
        String[][] cases = { { "", "内容", "请输入标题" }, { "标题", "", "请输入内容" }, { "   ", "内容", "请输入标题" } };
        for (String[] c : cases) {
            title.setText(c[0]);
            content.setText(c[1]);
            pub.findViewById(R.id.tv_publish).performClick();
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            // A refused publish must not leave a loading dialog showing; a dialog never created
            // also passes.
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(loading == null || !loading.isShowing());
        }
        // The form stays open after all three refusals.
        assertFalse(pub.isFinishing());
    }

    // ---- helpers ----

    /** From the main screen's Home tab, the 美容攻略 button. */
    private static BeautyStrategyActivity strategy() {
        // setupActivity creates, starts and resumes the main screen, so its Home tab's button can
        // be clicked.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.ib_beautiful_raiders).performClick();
        return next(main, BeautyStrategyActivity.class);
    }

    /** The view of the strategy's tab (0 topics, 1 questions), as its pager adapter added it. */
    private static View tab(BeautyStrategyActivity s, int tab) {
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>"; the
        // lookup throws if the tab's fragment has not been added yet.
        return s.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp + ":" + tab).getView();
    }

    private static PullToRefreshListView list(BeautyStrategyActivity s, int tab) {
        return (PullToRefreshListView) tab(s, tab).findViewById(R.id.lv_topic);
    }

    /** The rows a list shows; on a detail screen they are the replies nested in its single row. */
    private static BaseAdapter rows(PullToRefreshListView lv) {
        // PullToRefreshListView adds header and footer views, so the ListView's adapter may wrap
        // the screen's own adapter.
        ListAdapter a = lv.getRefreshableView().getAdapter();
        if (a instanceof HeaderViewListAdapter) {
            a = ((HeaderViewListAdapter) a).getWrappedAdapter();
        }
        // If the nested list has not been laid out yet this returns null, and rowsAre treats that
        // as not ready.
        if (a instanceof TopicReplyAdapter || a instanceof QuestionReplyAdapter) {
            View nested = lv.getRefreshableView().findViewById(R.id.lv_reply);
            a = nested == null ? null : ((ListView) nested).getAdapter();
        }
        return (BaseAdapter) a;
    }

    private static JSONObject row(PullToRefreshListView lv, int i) {
        // The adapters' items are the JSONObjects the server sent, so tests read fields straight
        // from the data.
        return (JSONObject) rows(lv).getItem(i);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void waitRows(PullToRefreshListView lv, int n) throws Exception {
        waitFor(rowsAre(lv, n, null));
    }

    /** n rows shown, the indicator done, and the first row's floor when given. */
    private static Callable<Boolean> rowsAre(final PullToRefreshListView lv, final int n, final String floor) {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                BaseAdapter a = rows(lv);
                // The indicator must also have stopped, so a wait does not end while a reply is
                // still on its way; the floor, when given, is compared with the first row's
                // "floor" field.
                return a != null && a.getCount() == n && !lv.isRefreshing()
                        && (floor == null || floor.equals(row(lv, 0).getString("floor")));
            }
        };
    }

    private static void waitTitle(final PullToRefreshListView lv, final String title) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return rows(lv).getCount() > 0 && title.equals(row(lv, 0).getString("title"));
            }
        });
    }

    private static void clickRow(PullToRefreshListView lv, int i) {
        ListView list = lv.getRefreshableView();
        // performItemClick counts the list's header views, so the row index is shifted past them.
        int position = i + list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** A pull as the user makes it: the indicator shows and the list's own listener runs. */
    @SuppressWarnings("unchecked")
    private static void pull(PullToRefreshListView lv, boolean up) throws Exception {
        // The screens register an OnRefreshListener2, which the library keeps in a private field,
        // so reflection reaches it and calls it as a pull would.
        Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        f.setAccessible(true);
        PullToRefreshBase.OnRefreshListener2<ListView> listener = (PullToRefreshBase.OnRefreshListener2<ListView>) f.get(lv);
        // The indicator is put into its refreshing state first, as a real pull would, so rowsAre
        // succeeds only once the screen has stopped it again.
        lv.setRefreshing(false);
        if (up) {
            listener.onPullUpToRefresh(lv);
        } else {
            listener.onPullDownToRefresh(lv);
        }
    }

    /** A pull while the server answers HTTP 500: the indicator stops and the list keeps its n rows. The server restarts from its seed. */
    private void failedPull(PullToRefreshListView lv, boolean up, int n) throws Exception {
        // try-with-resources closes the failing server even when the wait fails, and closing it
        // restarts the stub server from its seed, dropping any data posted earlier.
        try (Closeable failing = failingServer()) {
            pull(lv, up);
            waitRows(lv, n);
        }
    }

    private static void assertPullUpLabels(PullToRefreshListView lv) throws Exception {
        // getFooterLayout is private in the library, so reflection is used to reach the pull-up
        // footer.
        Method m = PullToRefreshBase.class.getDeclaredMethod("getFooterLayout");
        m.setAccessible(true);
        LoadingLayout footer = (LoadingLayout) m.invoke(lv);
        TextView label = (TextView) footer.findViewById(com.handmark.pulltorefresh.library.R.id.pull_to_refresh_text);
        // Each footer state sets the label the app supplies; reset puts the footer back as it was
        // before the check.
        footer.releaseToRefresh();
        assertEquals("放开以加载", label.getText().toString());
        footer.refreshing();
        assertEquals("正在加载", label.getText().toString());
        footer.reset();
    }

    private static void assertLogin(Activity a) {
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** An image file in the camera folder where CheckImgActivity looks; w = 0 writes a file that is no image. */
    private static File photo(String name, int w, int h) throws IOException {
        // mkdirs makes sure the DCIM folder exists, since the picker only finds files that are
        // inside it.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dir.mkdirs();
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        if (w > 0) {
            // The file is a solid-colour PNG of the given size, so the server and the thumbnails
            // have real pixels to scale.
            Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            b.eraseColor(Color.rgb(255, 79, 129));
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        } else {
            // The text bytes make a file that no image decoder accepts.
            out.write("not an image".getBytes("UTF-8"));
        }
        out.close();
        return file;
    }

    /** Picks the files in CheckImgActivity, opened from the image popup's 相册 choice, and hands its result back. */
    private static void pick(Activity a, File... files) throws Exception {
        // The 相册 choice in the image popup starts the picker, and its intent is taken from the
        // calling screen's shadow.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_choice).performClick();
        Intent request = shadowOf(a).getNextStartedActivity();
        // The picker is built from the very intent that was started, so it gets the extras the
        // calling screen put in it.
        CheckImgActivity picker = Robolectric.buildActivity(CheckImgActivity.class, request).setup().get();
        final GridView grid = (GridView) picker.findViewById(R.id.gv_img);
        // The picker fills its grid asynchronously, so the test waits until at least one file is
        // listed.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter().getCount() > 0;
            }
        });
        for (File file : files) {
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                // Grid items are absolute paths; a file that is not listed is skipped without a
                // failure.
                if (file.getAbsolutePath().equals(grid.getAdapter().getItem(i))) {
                    grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
                }
            }
        }
        // Finishing the picker must set RESULT_OK before its result is passed on.
        picker.findViewById(R.id.tv_finish).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The result is handed back with null data, so the calling screen has to learn what was
        // picked from somewhere other than the intent.
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, null);
    }

    private static Bitmap fetch(String url) throws IOException {
        InputStream in = new URL(url).openStream();
        try {
            // BitmapFactory.decodeStream returns null for bytes it cannot decode, so the
            // assertions on the result would then throw.
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }

    /** A form post to the stub server, as another user of the app would make it. */
    private void post(String path, String form) throws IOException {
        // Every endpoint sits under /beauty/ on the server_url that the stub server listens on.
        HttpURLConnection c = (HttpURLConnection) new URL(app.getString(R.string.server_url) + "/beauty/" + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes("UTF-8"));
        // The reply body must contain "status":"1", the mark of an accepted request, or the post
        // fails the test.
        assertTrue(new String(readAll(c.getInputStream()), "UTF-8").contains("\"status\":\"1\""));
    }

    /** Twenty replies by the first seed user; the form ends with the reply text, numbered 1 to 20. */
    private void postReplies(String path, String form) throws IOException {
        for (int i = 1; i <= 20; i++) {
            // The loop index is appended to the form, so the reply texts run r1 to r20 or a1 to
            // a20.
            post(path, "phone=13800000001&password=123456&" + form + i);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        // Reads 4 KB at a time until read reports the end of the stream.
        for (int n; (n = in.read(chunk)) > 0;) {
            out.write(chunk, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
