/*
 * Shows a searchable list of topics that the server returns page by page, with pull-down to reload
 * and pull-up to load more. The fragment builds its views and then, once it is both prepared and
 * visible, lazyLoad sends the first request. Every request goes through requestData with the
 * current page, page size and search text. TopicHandler stores the parsed response in resultObj
 * and posts message codes to mHandler, which fills the list, closes the refresh indicator and
 * hides the loading screen in the order the codes were sent. The fields page, currPage, loadMore
 * and refresh are shared between the pull listeners, the search watcher and these message steps,
 * and they decide whether a response replaces the list or is appended to it.
 */
package com.brivezo.meirongbang.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.brivezo.meirongbang.BaseFragment;
import com.brivezo.meirongbang.R;
import com.brivezo.meirongbang.adapter.TopicListAdapter;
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

/**
 * 话题Fragment
 */
public class TopicFragment extends BaseFragment {
    private final static String tag = "QuestionFragment";

    // ====== Handler type ===============
    private static final int PREPARE_DATA = 16; // 准备好数据
    /**
     * Sent for every response with status "1", after PREPARE_DATA when that is also sent, so the
     * refresh indicator closes only after the list has been updated.
     */
    private static final int NEW_DATA = 17; // 新数据
    /**
     * Sent for a status "0" response, for a network failure, and for an empty load-more page.
     */
    private static final int OLD_DATA = 18; // 旧数据或者空数据
    private static final int DISMISS_DIALOG = 19; // 关闭弹窗

    // ====== http request Param =========
    private int page = 0;
    /**
     * Page size, sent to the server as the "total" parameter.
     */
    private int total = 20; //默认
    /**
     * Last page that was actually shown. completedFailed restores page to it: with currPage 2, a
     * pull-up sets page to 3, and if that request fails page goes back to 2.
     */
    private int currPage = page;
    /**
     * Set by pull-up. When set, initData appends to the list instead of clearing it, and an empty
     * page skips PREPARE_DATA.
     */
    private boolean loadMore = false; // 请求数据时添加到旧数据中
    private boolean refresh = false;  // 下拉刷新，清空原有数据

    private PullToRefreshListView lv_topic; // 话题列表

    private RelativeLayout rl; // Loading界面
    private LinearLayout ll_content; // 完成界面
    private View view;

    /**
     * Written by TopicHandler and read later by initData when PREPARE_DATA is handled, so initData
     * uses whatever response was stored last.
     */
    private JSONObject resultObj; // 请求结果返回的json数据
    private TopicListAdapter adapter;
    private List<JSONObject> topicList; // 话题列表List
    private KApplication app;
    private Context mContext;
    private ClearEditText et_search;
    /**
     * Set only after findView, so lazyLoad never touches lv_topic before it exists.
     */
    private boolean isPrepared;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (KApplication) getActivity().getApplication();
        mContext = getActivity();
    }

    @Override
    protected void lazyLoad() {
        // lazyLoad is also called from onCreateView, so both conditions are checked here instead
        // of assuming the fragment is already on screen.
        if (isPrepared && isVisible) {
            showLoading();
            lv_topic.setRefreshing(true);
            RefreshData();
        }
    }

    /**
     * 请求数据
     */
    private void requestData(String key_words) {
        // Page numbers start at 0, and the trimmed search text is sent as "title".
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("page", page);
        map.put("total", total);
        map.put("title", key_words);
        HttpUtils.post(mContext,
                "http://203.0.113.10:6060/beauty/topicList.html", map,
                new TopicHandler());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.f_question, container, false);
        findView();
        isPrepared = true;
        lazyLoad();
        return view;
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // The first response creates the list. The adapter keeps this same list object, so later
        // responses must clear and refill it rather than replace it.
        if (topicList == null) {
            topicList = new ArrayList<JSONObject>();
        } else {
            // The list is cleared unless this is a pure load-more. A pull-up (loadMore true,
            // refresh false) appends, while a search or pull-down sets refresh, so the list is
            // cleared even if a load-more is still pending.
            if (refresh || !loadMore)
                topicList.clear(); // 清空列表
        }
        // 解析请求数据
        if (resultObj.has("data"))
            try {
                JSONArray data = resultObj.getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    topicList.add(data.getJSONObject(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        initListView();
    }

    // 初始化列表
    private void initListView() {
        // Resets both flags and records the page now on screen, so a later failed load-more rolls
        // back to this page.
        refresh = false;
        loadMore = false;
        currPage = page;
        // The adapter is created once. After that, changes to topicList are shown through
        // notifyDataSetChanged.
        if (adapter == null) {
            adapter = new TopicListAdapter(topicList, mContext, app);
            lv_topic.setAdapter(adapter);
        } else
            adapter.notifyDataSetChanged();
    }

    // ==================== Handler ===========================================
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PREPARE_DATA:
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
        }
    };

    // 查找界面View
    private void findView() {
        rl = (RelativeLayout) view.findViewById(R.id.rl);
        ll_content = (LinearLayout) view.findViewById(R.id.ll_content);
        et_search = (ClearEditText) view.findViewById(R.id.et_search);

        lv_topic = (PullToRefreshListView) view.findViewById(R.id.lv_topic);
        // BOTH turns on pull-down (onPullDownToRefresh) and pull-up (onPullUpToRefresh).
        lv_topic.setMode(PullToRefreshBase.Mode.BOTH); // 设置刷新模式
        // The watcher field is set when the object is built, before onCreateView, so it is not
        // null when registered here.
        et_search.addTextChangedListener(watcher);

        initIndicator(); // 上下拉刷新提示
        lv_topic.setOnItemClickListener(itemListener);
    }

    /**
     * 监听输入框字符串变化
     */
    TextWatcher watcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Every change to the text sends a new request from the first page, and the result
            // replaces the list.
            String key_words = et_search.getText().toString().trim();
            page = 0;
            currPage = 0;
            refresh = true;
            requestData(key_words);
        }
    };

    /**
     * 话题列表Item点击监听
     */
    AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // Opens TopicRelayActivity and passes the clicked row's tag_content tag, as text, in
            // the "content" extra.
            startActivity(new Intent(mContext, TopicRelayActivity.class)
                    .putExtra("content", view.getTag(R.id.tag_content).toString()));
        }
    };

    /**
     * 初始化上下拉刷新头提示
     */
    private void initIndicator() {

        // Pauses image loading while the list scrolls or flings, to keep scrolling smooth.
        lv_topic.setOnScrollListener(new PauseOnScrollListener(ImageLoader
                .getInstance(), true, true));
        // The proxy (false, true) covers only the pull-up footer, so these labels change only the
        // load-more hint.
        ILoadingLayout loadMoreil = lv_topic.getLoadingLayoutProxy(false, true);
        loadMoreil.setPullLabel("上拉加载更多"); // 刚上拉时，显示的提示
        loadMoreil.setRefreshingLabel("正在加载"); // 刷新时
        loadMoreil.setReleaseLabel("放开以加载"); // 上拉达到一定距离时，显示的提示
        lv_topic
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<ListView> refreshView) { // 下拉刷新，清空重新请求数据
                        L.i("下拉刷新");
                        // A pull-down always starts over from the first page with the current
                        // search text.
                        page = 0;
                        currPage = 0;
                        refresh = true;
                        requestData(et_search.getText().toString().trim());
                    }

                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<ListView> refreshView) { // 上拉加载更多，增量显示
                        L.i("加载更多");
                        loadMore = true;
                        // page moves ahead before the request while currPage keeps the old value,
                        // so completedFailed can put page back.
                        ++page;
                        requestData(et_search.getText().toString().trim());
                    }
                });
    }

    /**
     * 完成上下拉刷新成功,对时间日期进行更新
     */
    private void completedSuccess() {
        // refresh is not cleared here. initListView clears it when PREPARE_DATA is handled, which
        // happens before this message.
        if (loadMore)
            loadMore = false;
        lv_topic.onRefreshComplete();
        lv_topic.getLoadingLayoutProxy().setLastUpdatedLabel(
                DateUntil.getCurrentDateTime());
    }

    /**
     * 完成上下拉刷新失败
     */
    private void completedFailed() {
        // Only a failed load-more rolls the page back. A failed first page or reload already has
        // page 0.
        if (loadMore) {
            page = currPage;
            loadMore = false;
        }
        refresh = false;
        lv_topic.onRefreshComplete();
        lv_topic.getLoadingLayoutProxy().setLastUpdatedLabel(
                DateUntil.getCurrentDateTime());
    }

    /**
     * 显示加载进度
     */
    @Override
    protected void showLoading() {
        // Shows the loading layout in place of the content. showOther reverses this when
        // DISMISS_DIALOG arrives.
        rl.setVisibility(View.VISIBLE);
        ll_content.setVisibility(View.GONE);
    }

    /**
     * 显示其他
     */
    @Override
    protected void showOther() {
        rl.setVisibility(View.GONE);
        ll_content.setVisibility(View.VISIBLE);
    }

    /**
     * 外部调用刷新
     */
    public void RefreshData() {
        // Does not set refresh, but loadMore is false here, so initData still clears the list
        // before refilling it.
        page = 0;
        currPage = 0;
        requestData(et_search.getText().toString().trim());
    }

    // ===================================================================
    private class TopicHandler extends AsyncHttpResponseHandler {
        @Override
        public void onSuccess(int i, Header[] headers, byte[] bytes) {
            // Sent first for every response, so the loading screen hides even when the body is
            // missing or cannot be parsed.
            mHandler.sendEmptyMessage(DISMISS_DIALOG); // 关闭Dialog
            // An empty body is reported to the user as a connection timeout.
            if (bytes == null) {
                T.showShort(mContext, R.string.msg_conn_timeout);
            } else {
                Log.i("Request Success Date : ", new String(bytes));
                try {
                    resultObj = new JSONObject(new String(bytes));
                    // Status "0" means the server refused the request, and its "reason" text is
                    // shown to the user.
                    if ("0".equals(resultObj.getString("status"))) { // 请求失败
                        mHandler.sendEmptyMessage(OLD_DATA);
                        T.showShort(mContext, resultObj.getString("reason"));
                    } else if ("1".equals(resultObj.getString("status"))) { // 请求成功
                        // PREPARE_DATA is queued before NEW_DATA, so the list is filled before the
                        // refresh indicator is closed. Only an empty load-more page sends no
                        // PREPARE_DATA, so the current list stays as it is.
                        if (resultObj.getJSONArray("data").length() > 0 || !loadMore) { // 初始化数据
                            mHandler.sendEmptyMessage(PREPARE_DATA);
                        }
                        mHandler.sendEmptyMessage(NEW_DATA);
                        // An empty load-more page also tells the user there is nothing more to
                        // load.
                        if (loadMore
                                && resultObj.getJSONArray("data").length() <= 0) {
                            T.showShort(mContext, "没有更多数据了");
                            mHandler.sendEmptyMessage(OLD_DATA);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(int i, Header[] headers, byte[] bytes,
                              Throwable throwable) {
            // Both messages are sent on failure: the loading screen hides, the refresh indicator
            // closes, and a pending load-more gives back its page.
            mHandler.sendEmptyMessage(DISMISS_DIALOG);
            mHandler.sendEmptyMessage(OLD_DATA);
            if (bytes == null) {
                T.showShort(mContext, R.string.msg_conn_timeout);
            } else {
                Log.i("Request Failure Date : ", new String(bytes));
            }
        }
    }
}
