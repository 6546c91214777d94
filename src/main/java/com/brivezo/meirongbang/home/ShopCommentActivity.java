/*
 * Shows one shop's comments in a pull-to-refresh list, filtered by four radio tabs whose labels
 * carry the counts returned by the server. onCreate reads the shop id, findView wires the tabs,
 * sliding indicator and list, and initNet posts the first request. CommentHandler parses the reply
 * and queues messages on mHandler, which closes the dialog, settles the paging counters and then
 * merges the comments into the list. Tabs, pull-down and pull-up all reuse requestData and share
 * the page, currPage, refresh, loadMore and sort_type fields, so those must be set before each
 * request is sent.
 */
package com.brivezo.meirongbang.home;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.brivezo.meirongbang.BaseActivity;
import com.brivezo.meirongbang.R;
import com.brivezo.meirongbang.adapter.ArtificerCommentAdapter;
import com.brivezo.meirongbang.application.KApplication;
import com.brivezo.meirongbang.untils.DateUntil;
import com.brivezo.meirongbang.untils.HttpUtils;
import com.brivezo.meirongbang.untils.L;
import com.brivezo.meirongbang.untils.T;
import com.brivezo.meirongbang.untils.TextUntils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopCommentActivity extends BaseActivity implements View.OnClickListener{

    private static final String TAG = "ShopCommentActivity";
    private RadioGroup rg_comment;
    private PullToRefreshListView lv_comment;

    private String id; //店铺Id
    private KApplication app;

    private ArtificerCommentAdapter adapter;

    /** Handle Message */
    private static final int PREPARE_DATA = 16;
    /**
     * Message codes sent from CommentHandler to mHandler; on success NEW_DATA is queued before
     * PREPARE_DATA so the paging counters are settled while loadMore is still set, and
     * initListView clears the flags afterwards.
     */
    private static final int NEW_DATA = 17;
    private static final int OLD_DATA = 18;
    private static final int DISMISS_DIALOG = 19;

    /**
     * Latest parsed response, written by CommentHandler and read later by initPrepareData and
     * intLocalData when mHandler runs their messages.
     */
    private JSONObject resultObj;
    /**
     * Backing list shared with the adapter; it is cleared on refresh and appended to on load-more,
     * so the same instance must be kept for notifyDataSetChanged to show the changes.
     */
    private List<JSONObject> commetList;
    private JSONObject object;

    private int page = 0; //当前显示的页数
    private int total = 20; //每页显示数目
    private String sort_type = "0"; //排序类型

    /**
     * Last page confirmed loaded; page runs one ahead during a pull-up and is rolled back to this
     * value if the request fails.
     */
    private int currPage = page; //当前加载的页数

    private boolean loadMore = false;
    private boolean refresh = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitvity_comment);
        app = (KApplication) getApplication();
        id = getIntent().getStringExtra("id");
        findView();
        initNet();
    }

    /**
     * Without a connection only a toast is shown, so the list keeps its current contents and no
     * dialog is opened.
     */
    private void initNet(){
        if(HttpUtils.hasNetWork(this)){
            requestData(sort_type);
        }else{
            T.showShort(this, R.string.msg_no_connect);
        }
    }

    /**
     * Sends the current page and total with the chosen sort type; the dialog opened here is closed
     * by the DISMISS_DIALOG message on both success and failure.
     */
    private void requestData(String sort_type){
        showDialog(this);
        Map<String,Object> map = new HashMap<String, Object>();
        map.put("shop_id", id);
        map.put("sort_type", sort_type);
        map.put("page", page);
        map.put("total", total);
        HttpUtils.post(this, "http://203.0.113.10:6060/beauty/shopCommentList.html", map, new CommentHandler());
    }
    
    /**
     * Appends each count to its tab label, relying on child order all, positive, moderate,
     * negative; a missing key leaves that label unchanged.
     */
    private void intLocalData(){
        try {
            if(resultObj.has("comment_num")){
                ((RadioButton)rg_comment.getChildAt(0)).setText("全部"+resultObj.getString("comment_num"));
            }
            if(resultObj.has("positive_comment_num")){
                ((RadioButton)rg_comment.getChildAt(1)).setText("好评"+resultObj.getString("positive_comment_num"));
            }
            if(resultObj.has("moderate_comment_num")){
                ((RadioButton)rg_comment.getChildAt(2)).setText("中评"+resultObj.getString("moderate_comment_num"));
            }
            if(resultObj.has("negative_comment_num")){
                ((RadioButton)rg_comment.getChildAt(3)).setText("差评"+resultObj.getString("negative_comment_num"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initPrepareData(){
        if(commetList == null){
            commetList = new ArrayList<JSONObject>();
        }else{
            // A refresh replaces the list, otherwise the new page is appended, e.g. 20 existing
            // rows plus a full page of 20 gives 40 rows.
            if(refresh){
                commetList.clear();
            }
        }
        // A missing "data" key adds nothing but still updates the tab labels and the list.
        if(resultObj.has("data")){
            try {
                JSONArray array = resultObj.getJSONArray("data");
                if(array.length() > 0){
                    for(int i = 0; i < array.length();i++){
                        commetList.add(array.getJSONObject(i));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        intLocalData();
        initListView();
    }

    /**
     * Both request flags are cleared here, so a status "1" reply ends the current refresh or
     * load-more state.
     */
    private void initListView(){
        refresh = false;
        loadMore = false;
        // The adapter is created once around commetList; later pages only notify it.
        if(adapter == null){
            adapter = new ArtificerCommentAdapter(this,commetList, app);
            lv_comment.setAdapter(adapter);
        }else{
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Bound to the looper of the thread that constructs the activity; messages run in the order
     * they are sent, so dismissal and counter updates happen before the list is rebuilt.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case NEW_DATA:
                    completedSuccess();
                    break;
                case OLD_DATA:
                    completedFailed();
                    break;
                case PREPARE_DATA:
                    initPrepareData();
                    break;
                case DISMISS_DIALOG:
                    dismiss();
                    break;
            }
        }
    };

    private void findView(){
        ((TextView)findViewById(R.id.tv_title)).setText("评论");
        nav_bar = findViewById(R.id.nav_bar);
        rg_comment = (RadioGroup) findViewById(R.id.rg_comment);
        for(int i = 0; i < rg_comment.getChildCount(); i++){
            RadioButton rb = (RadioButton) rg_comment.getChildAt(i);
            // Ids are reset to the tab index, so checkedId in the listener is 0 to 3 and serves
            // both as the indicator position and as the sort type.
            rb.setId(i);
            rb.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUntils.getFontSize(this, 18));
        }
        ((RadioButton)rg_comment.getChildAt(0)).setChecked(true);

        lv_comment = (PullToRefreshListView) findViewById(R.id.lv_comment);

        intNavBar();

        initIndicator();

        rg_comment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // Distance between the indicator's positions on adjacent tabs: one offset on each side
            // plus the image width; with a 1080 px screen and a 120 px image, offset is 75 and one
            // is 270.
            int one = offset * 2 + mImageWidth;
            int two = one * 2;
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Moves from the old tab's position to the new one, e.g. from tab 0 to tab 2
                // shifts from 0 to 540 px in the example above; currIndex is updated right after
                // so the next move starts from here.
                Animation animation = new TranslateAnimation(one * currIndex, one * checkedId, 0, 0);
                currIndex = checkedId;
                animation.setFillAfter(true); //TRUE:图片停在动画结束位置
                animation.setDuration(300);
                nav_bar.startAnimation(animation);
                switch (checkedId){
                    case 0:
                        sort_type = "0";
                        break;
                    case 1:
                        sort_type = "1";
                        break;
                    case 2:
                        sort_type = "2";
                        break;
                    case 3:
                        sort_type = "3";
                        break;
                }
                // Switching tabs restarts at the first page and replaces the list rather than
                // appending.
                page = 0;
                currPage = 0;
                refresh = true;
                initNet();
            }
        });

        findViewById(R.id.rl_back).setOnClickListener(this);
    }
    
    private View nav_bar; //滑动条
    private int currIndex; // 当前页卡编号
    private int offset;// 动画图片偏移量
    private int mImageWidth;// 动画图片宽度

    private void intNavBar() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenW = dm.widthPixels;// 获取分辨率宽度
        mImageWidth = getResources().getDimensionPixelSize(R.dimen.nav_width);
        // Centres the indicator inside the first quarter of the screen: (1080 / 4 - 120) / 2 = 75
        // px for the example sizes.
        offset = (screenW / 4 - mImageWidth) / 2;// 计算偏移量
        // 设置动画初始位置在第一个选项中间
       RelativeLayout.LayoutParams layout  = (RelativeLayout.LayoutParams) nav_bar.getLayoutParams();
        layout.leftMargin = offset;
        nav_bar.setLayoutParams(layout);
    }

    private void initIndicator(){
        // These labels apply only to the footer (pull-up) loading layout; the header keeps the
        // library's defaults.
        ILoadingLayout loadMorePro = lv_comment.getLoadingLayoutProxy(false, true);
        loadMorePro.setPullLabel("上拉加载更多");
        loadMorePro.setRefreshingLabel("正在加载");
        loadMorePro.setReleaseLabel("放开以加载");
        lv_comment.setMode(PullToRefreshBase.Mode.BOTH);
        lv_comment.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                L.i("下拉刷新");
                // Pull-down reloads from page 0 with the current sort type and marks the list to
                // be replaced.
                page = 0;
                currPage = 0;
                refresh = true;
                requestData(sort_type);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                L.i("加载更多");
                loadMore = true;
                // The page is advanced before the request; completedFailed rolls it back to
                // currPage if the load fails.
                page++;
                requestData(sort_type);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.rl_back:
                this.finish();
                break;
        }
    }

    /**
     * Parses the server reply; status "1" means comments were returned and status "0" carries a
     * "reason" shown as a toast.
     */
    private class CommentHandler extends AsyncHttpResponseHandler{
        @Override
        public void onSuccess(int i, Header[] headers, byte[] bytes) {
            mHandler.sendEmptyMessage(DISMISS_DIALOG);
            if(bytes == null){
                T.showShort(ShopCommentActivity.this, R.string.msg_conn_timeout);
            }else{
                Log.i("Request Success Date : ", new String(bytes));
                try {
                    resultObj = new JSONObject(new String(bytes));
                    if("0".equals(resultObj.getString("status"))){
                        mHandler.sendEmptyMessage(OLD_DATA);
                        T.showShort(ShopCommentActivity.this, resultObj.getString("reason"));
                    }else if("1".equals(resultObj.getString("status"))){
                        mHandler.sendEmptyMessage(NEW_DATA);
                        mHandler.sendEmptyMessage(PREPARE_DATA);
                        // An empty page while loading more only shows a toast and leaves the list
                        // unchanged; a missing "data" array throws here and is caught below.
                        if(loadMore && resultObj.getJSONArray("data").length() <= 0){
                            T.showShort(ShopCommentActivity.this, "没有更多数据了");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
            // Any HTTP failure rolls back the page and ends the pull animation, with a timeout
            // toast only when no body came back.
            mHandler.sendEmptyMessage(DISMISS_DIALOG);
            mHandler.sendEmptyMessage(OLD_DATA);
            if(bytes == null){
                T.showShort(ShopCommentActivity.this, R.string.msg_conn_timeout);
            }else{
                Log.i("Request Failure Date : ", new String(bytes));
            }
        }
    }


    /**
     * Confirms a pull-up page by advancing currPage to match page, e.g. both become 1 after the
     * first successful load-more, then stops the pull animation and stamps the update time.
     */
    private void completedSuccess(){
        if(loadMore){
            currPage++;
        }
        lv_comment.onRefreshComplete();
        lv_comment.getLoadingLayoutProxy().setLastUpdatedLabel(DateUntil.getCurrentDateTime());
    }

    /**
     * Undoes the page++ from a failed pull-up; after a failed refresh or tab switch, page stays at
     * 0.
     */
    private void completedFailed(){
        if(loadMore){
            page = currPage;
        }
        lv_comment.onRefreshComplete();
        lv_comment.getLoadingLayoutProxy().setLastUpdatedLabel(DateUntil.getCurrentDateTime());
    }
}
