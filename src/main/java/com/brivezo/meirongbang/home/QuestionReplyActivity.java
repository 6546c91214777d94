/*
 * Shows the reply thread for one question and lets a logged-in user post a reply. The question
 * arrives as a JSON string extra, which sets the title and the question_id that every request
 * sends. Page loads start from pull gestures and after a successful post. Their async callbacks do
 * not touch the list directly: they post codes to mHandler, which applies them in the order sent.
 * The fields page, currPage, refresh and loadMore, plus the shared resultObj, carry state from a
 * request to its callback and on to the handler steps.
 */
package com.brivezo.meirongbang.home;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.brivezo.meirongbang.BaseActivity;
import com.brivezo.meirongbang.R;
import com.brivezo.meirongbang.adapter.QuestionReplyAdapter;
import com.brivezo.meirongbang.application.KApplication;
import com.brivezo.meirongbang.untils.DateUntil;
import com.brivezo.meirongbang.untils.HttpUtils;
import com.brivezo.meirongbang.untils.L;
import com.brivezo.meirongbang.untils.T;
import com.brivezo.meirongbang.views.ClearEditText;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionReplyActivity extends BaseActivity implements View.OnClickListener {

    private Context mContext;

    private static final String tag = QuestionReplyActivity.class.getSimpleName();

    private KApplication app;

    // 控件
    private RelativeLayout rl, rl_send;
    private ClearEditText et_content;

    private PullToRefreshListView lv_reply;
    private QuestionReplyAdapter adapter;

    // 初始化变量

    private String content;

    /**
     * Rows shown by the adapter; the same list instance is cleared or appended to, so the adapter
     * built once in initListView sees every later page.
     */
    private List<JSONObject> replyList;

    /**
     * Parsed body of the latest response from either handler; initData reads its data array, so it
     * must be set before PREPARE_DATA is handled.
     */
    private JSONObject resultObj;

    /**
     * Question JSON from the intent, also passed to the adapter alongside the replies.
     */
    private JSONObject dataObj;

    /**
     * Zero-based page number sent with the next request; a pull-up raises it before the request is
     * known to succeed.
     */
    private int page = 0;

    /**
     * Page size, sent as the total parameter.
     */
    private int total = 20;
    /**
     * Last page that loaded successfully, used to roll page back. Example: after pages 0 to 2
     * load, currPage is 2; a pull-up sends page 3, and if it returns no rows page drops back to 2
     * so the next pull asks for 3 again.
     */
    private int currPage = page;
    private String question_id;

    /**
     * Set by a pull-up and cleared by initListView or completedFailed; while set, initData appends
     * instead of replacing.
     */
    private boolean loadMore = false;

    /**
     * Set by pull-down and by a successful post; forces initData to replace the list.
     */
    private boolean refresh = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.a_question_reply);

        mContext = this;

        app = (KApplication) getApplication();

        // 初始化变量
        content = getIntent().getStringExtra("content");

        // 加载本地数据
        initLocaldata();

        findView();

    }

    private static final int PREPARE_DATA = 0X10;

    private static final int NEW_DATA = 0x11;
    private static final int OLD_DATA = 0X12;

    private static final int DISMISS_DIALOG = 0X13;

    /**
     * Created with the activity on the main thread, so handleMessage runs there; network callbacks
     * route all list and view changes through it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

            case PREPARE_DATA:// 初始化列表
                initData();
                break;

            case NEW_DATA:
                completedSuccess();
                break;

            case OLD_DATA:
                completedFailed();
                break;

            case DISMISS_DIALOG:
                showOther();
                break;

            }
        };
    };

    /**
     * A first call creates the list; a refresh or plain reload clears it; a load-more keeps it and
     * appends. A missing data key leaves the list cleared, and a parse error stops adding at the
     * failing item.
     */
    private void initData() {

        if (replyList == null) {
            replyList = new ArrayList<JSONObject>();
        } else {
            if (refresh || !loadMore) {
                replyList.clear();
            }
        }

        if (resultObj.has("data")) {
            try {
                JSONArray array = resultObj.getJSONArray("data");
                for (int i = 0; i < array.length(); i++) {
                    replyList.add(array.getJSONObject(i));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        initListView();

    }

    /**
     * Clears both flags only after initData has used them, then binds the adapter once or notifies
     * it of the changed list.
     */
    private void initListView() {

        refresh = false;
        loadMore = false;

        if (adapter == null) {
            adapter = new QuestionReplyAdapter(replyList, dataObj, mContext, app);
            lv_reply.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

    }

    private void initIndicator() {

        // 控制手指滑动时，图片不下载，只有手指停止滑动时才下载
        lv_reply.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));

        // 上拉加载的提示文字
        ILoadingLayout loadMoreil = lv_reply.getLoadingLayoutProxy(false, true);
        loadMoreil.setPullLabel("上拉加载更多");
        loadMoreil.setRefreshingLabel("正在加载");
        loadMoreil.setReleaseLabel("放开以加载");

        lv_reply.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                L.i("下拉刷新");
                page = 0;
                currPage = 0;
                refresh = true;
                requestData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                L.i("加载更多");
                loadMore = true;
                page++;
                requestData();
            }
        });
        // Shows the indicator and issues the first request for page 0.
        lv_reply.setRefreshing(true);
        requestData();

    }

    /**
     * The response is handled by a fresh QuestionHandler.
     */
    private void requestData() {

        Map<String, Object> param = new HashMap<String, Object>();
        param.put("page", page);
        param.put("total", total);
        param.put("question_id", question_id);

        HttpUtils.post(mContext, "http://203.0.113.10:6060/beauty/questionReplyList.html", param, new QuestionHandler());

    }

    /**
     * If parsing throws JSONException, the title and question_id stay unset, and later requests
     * send a null question_id.
     */
    private void initLocaldata() {

        try {
            dataObj = new JSONObject(content);
            ((TextView) findViewById(R.id.tv_title)).setText(dataObj.getString("name") + "的提问");
            question_id = dataObj.getString("id");
        } catch (JSONException e) {

            e.printStackTrace();

        }

    }

    private void findView() {

        rl = (RelativeLayout) findViewById(R.id.rl);

        et_content = (ClearEditText) findViewById(R.id.et_content);

        findViewById(R.id.rl_back).setOnClickListener(this);

        findViewById(R.id.rl_send).setOnClickListener(this);

        lv_reply = (PullToRefreshListView) findViewById(R.id.lv_reply);

        initIndicator();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

        case R.id.rl_back: // 返回

            finish();

            break;

        case R.id.rl_send:

            // Posting requires loginState to pass and non-blank trimmed text; only then is the
            // overlay shown and the request sent.
            if (loginState(mContext, app)) {
                if (TextUtils.isEmpty(et_content.getText().toString().trim())) {
                    T.showShort(mContext, "请输入回复内容");
                } else {
                    showLoading();
                    sendMes();
                }
            }

            break;

        }

    }

    /**
     * Sends the stored phone and password from the user preferences, empty when absent, with the
     * trimmed reply text; ReplyHandler handles the answer.
     */
    private void sendMes() {

        Map<String, Object> param = new HashMap<String, Object>();

        param.put("phone", getUserSp().getString("user_phone", ""));
        param.put("password", getUserSp().getString("user_pass", ""));
        param.put("reply_content", et_content.getText().toString().trim());
        param.put("question_id", question_id);

        HttpUtils.post(mContext, "http://203.0.113.10:6060/beauty/questionReply.html", param, new ReplyHandler());

    }

    /**
     * Runs before PREPARE_DATA in the same callback, while loadMore is still set, so a successful
     * load-more advances currPage to match page.
     */
    private void completedSuccess() {

        if (loadMore) {
            currPage++;
        }
        lv_reply.onRefreshComplete();
        // 设置最后更新的时间
        lv_reply.getLoadingLayoutProxy().setLastUpdatedLabel(DateUntil.getCurrentDateTime());

    }

    /**
     * Undoes the page advance of a failed or empty load-more and stops the indicator; the list
     * already shown is left as is.
     */
    private void completedFailed() {

        if (loadMore) {
            page = currPage;
            loadMore = false;
        }
        refresh = false;
        lv_reply.onRefreshComplete();
        // 设置最后更新的时间
        lv_reply.getLoadingLayoutProxy().setLastUpdatedLabel(DateUntil.getCurrentDateTime());

    }

    @Override
    protected void showLoading() {

        rl.setVisibility(View.VISIBLE);
        lv_reply.setVisibility(View.GONE);

    }

    @Override
    protected void showOther() {

        rl.setVisibility(View.GONE);
        lv_reply.setVisibility(View.VISIBLE);

    }

    /**
     * Every outcome first sends DISMISS_DIALOG. Status 0 rolls back through OLD_DATA and shows the
     * server reason. Status 1 sends NEW_DATA then PREPARE_DATA, except that an empty data array
     * during load-more is treated as the end of the list. Other status values and JSON errors send
     * nothing more.
     */
    private class QuestionHandler extends AsyncHttpResponseHandler {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            mHandler.sendEmptyMessage(DISMISS_DIALOG);
            if (responseBody == null) {
                T.showShort(mContext, R.string.msg_conn_timeout);
            } else {
                Log.i("Request Success Date : ", new String(responseBody));
                try {
                    resultObj = new JSONObject(new String(responseBody));
                    if ("0".equals(resultObj.getString("status"))) {
                        mHandler.sendEmptyMessage(OLD_DATA);
                        T.showShort(mContext, resultObj.getString("reason"));
                    } else if ("1".equals(resultObj.getString("status"))) {

                        if (loadMore) {

                            if (resultObj.getJSONArray("data").length() <= 0) {
                                T.showShort(mContext, "没有更多数据了");
                                mHandler.sendEmptyMessage(OLD_DATA);
                            } else {
                                // NEW_DATA must precede PREPARE_DATA: initListView clears
                                // loadMore, so the reverse order would leave currPage behind page.
                                mHandler.sendEmptyMessage(NEW_DATA);
                                mHandler.sendEmptyMessage(PREPARE_DATA);
                            }

                        } else {

                            mHandler.sendEmptyMessage(NEW_DATA);
                            mHandler.sendEmptyMessage(PREPARE_DATA);

                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            mHandler.sendEmptyMessage(DISMISS_DIALOG);
            mHandler.sendEmptyMessage(OLD_DATA);

            if (responseBody == null) {
                T.showShort(mContext, R.string.msg_conn_timeout);
            } else {
                Log.i("Request Failure Date : ", new String(responseBody));
            }

        }

    }

    /**
     * After a post with status 1, clears the input and reloads from page 0 in refresh mode, so the
     * new reply shows up in a freshly replaced list. It also overwrites resultObj, which the
     * following list response replaces before initData reads it.
     */
    private class ReplyHandler extends AsyncHttpResponseHandler {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            mHandler.sendEmptyMessage(DISMISS_DIALOG);
            if (responseBody == null) {
                T.showShort(mContext, R.string.msg_conn_timeout);
            } else {
                Log.i("Request Success Date : ", new String(responseBody));
                try {
                    resultObj = new JSONObject(new String(responseBody));
                    if ("0".equals(resultObj.getString("status"))) {
                        mHandler.sendEmptyMessage(OLD_DATA);
                        T.showShort(mContext, resultObj.getString("reason"));
                    } else if ("1".equals(resultObj.getString("status"))) {

                        et_content.setText("");

                        page = currPage = 0;
                        refresh = true;

                        loadMore = false;

                        requestData();

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // Only hides the overlay; the typed text stays for another try.
            mHandler.sendEmptyMessage(DISMISS_DIALOG);

            if (responseBody == null) {
                T.showShort(mContext, R.string.msg_conn_timeout);
            } else {
                Log.i("Request Failure Date : ", new String(responseBody));
            }

        }

    }

}
