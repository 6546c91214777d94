/*
 * Robolectric tests that build list adapters straight from JSON items and call getView, handing an
 * earlier row back as the convert view, to check that a reused row drops the values its new item
 * lacks. The items helper turns JSON strings into the adapters' data lists, and text reads a
 * TextView. A question adapter is also checked to give each newly inflated row its own answers
 * list. The adapters read the position saved through SPUtils and the KApplication that AppTestCase
 * sets up.
 */
package com.brivezo.meirongbang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brivezo.meirongbang.adapter.ChooseArtificerAdapter;
import com.brivezo.meirongbang.adapter.ECouponAdapter;
import com.brivezo.meirongbang.adapter.MyOrderAdapter;
import com.brivezo.meirongbang.adapter.OrderStoreAdapter;
import com.brivezo.meirongbang.adapter.QuestionReplyAdapter;
import com.brivezo.meirongbang.untils.SPUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

/** The list adapters' rows: a recycled row shows only what its own item holds. */
public class AdapterTest extends AppTestCase {

    @Test
    public void recycledRowsKeepNothingOfTheirLastItem() throws Exception {
        // A real ListView parent lets getView inflate its rows with proper layout parameters.
        ListView parent = new ListView(app);
        // An order without its cover: the row shows none of the last order, and its label does not confirm that one.
        BaseAdapter orders = new MyOrderAdapter(items("{order_id:'7',name:'补水',total_price:'99',order_status:'1',"
                + "cover_image:{imageUrl:'x.png'}}", "{order_id:'8',name:'美甲',total_price:'66',order_status:'1'}"), app, app);
        // Position 0's row goes back in as the convert view for position 1, so any field that the
        // second order lacks would keep the first order's value unless the adapter resets it.
        View row = orders.getView(1, orders.getView(0, null, parent), parent);
        assertEquals("", text(row, R.id.tv_number));
        assertFalse(row.findViewById(R.id.tv_state).hasOnClickListeners());
        // Shops and technicians without a position show no distance.
        SPUtils.saveString(app, "location_service", "39.9");
        SPUtils.saveString(app, "locationAction", "116.4");
        String near = "{id:'1',name:'a',icon:'x.png',order_num:'1',user_num:'1',address:'a',credit_level:'5',"
                + "cover_image:{imageUrl:'x.png'},location_x:'116.41',location_y:'39.91'}";
        String nowhere = "{id:'2',name:'b',icon:'x.png',order_num:'1',user_num:'1',address:'b',credit_level:'5',"
                + "cover_image:{imageUrl:'x.png'}}";
        // The shop adapter takes its context, list and second argument in a different order from
        // the order adapter.
        BaseAdapter shops = new OrderStoreAdapter(app, items(near, nowhere), app);
        row = shops.getView(0, null, parent);
        assertTrue(text(row, R.id.tv_distance).length() > 0);
        // The row that showed the near shop's distance is reused for the shop without coordinates
        // and must come back blank.
        assertEquals("", text(shops.getView(1, row, parent), R.id.tv_distance));
        BaseAdapter artificers = new ChooseArtificerAdapter(app, items(near, nowhere), app);
        row = artificers.getView(0, null, parent);
        assertTrue(text(row, R.id.tv_distance).length() > 0);
        assertEquals(1, ((ViewGroup) row.findViewById(R.id.ll_level)).getChildCount()); // a level icon for each five begun
        assertEquals("", text(artificers.getView(1, row, parent), R.id.tv_distance));
        // A gift without a status shows no state.
        BaseAdapter gifts = new ECouponAdapter(app, app, items("{id:'1',name:'面膜',time:'2027-01-01',status:'1'}",
                "{id:'2',name:'口红',time:'2027-01-01'}"), "MyGift");
        row = gifts.getView(0, null, parent);
        // Status '1' in the MyGift mode shows as 已过期; the second gift has no status, and its
        // reused row must not keep that text.
        assertEquals("已过期", text(row, R.id.tv_state));
        assertEquals("", text(gifts.getView(1, row, parent), R.id.tv_state));
    }

    /** A question's one row: every new row view gets the answers list. */
    @Test
    public void newQuestionRowViewsShowTheAnswers() throws Exception {
        ListView parent = new ListView(app);
        BaseAdapter question = new QuestionReplyAdapter(items("{name:'小美',text_content:'好'}"),
                new JSONObject("{title:'手干',time:'今天',floor_num:'1'}"), app, app);
        // The first view is thrown away, so the assertions below check a second, freshly inflated
        // row rather than only the first one ever made.
        question.getView(0, null, parent);
        ListView answers = (ListView) question.getView(0, null, parent).findViewById(R.id.lv_reply);
        assertNotNull(answers.getAdapter());
        // One answer item was given, so the nested list's adapter must count exactly one.
        assertEquals(1, answers.getAdapter().getCount());
    }

    /**
     * org.json accepts the single quotes and unquoted keys that the tests use in their JSON
     * strings.
     */
    private static ArrayList<JSONObject> items(String... json) throws Exception {
        ArrayList<JSONObject> list = new ArrayList<JSONObject>();
        for (String item : Arrays.asList(json)) {
            list.add(new JSONObject(item));
        }
        return list;
    }

    /**
     * Throws if the id is missing from the row or is not a TextView.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
