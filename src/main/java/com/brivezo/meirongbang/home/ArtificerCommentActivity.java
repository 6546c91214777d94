/*
 * Shows paged comments for the artificer id passed in the "id" extra, filtered by four radio tabs
 * and listed in a pull-to-refresh list. Each request goes through requestData to HttpUtils.post,
 * and its reply reaches CommentHandler. The handler parses the reply into resultObj and queues
 * messages to mHandler, which updates the paging counters, merges rows into commetList and
 * refreshes the tab counts. The fields page, currPage, refresh and loadMore are set by the tab
 * listener and the pull gestures and are read when the reply is handled, so they describe the
 * request in flight.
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

public class ArtificerCommentActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * Message codes for mHandler. onSuccess queues NEW_DATA before PREPARE_DATA, and the queue
	 * handles them in that order.
	 */
	private static final int PREPARE_DATA = 16;
	private static final int NEW_DATA = 17;
	private static final int OLD_DATA = 18;
	private static final String TAG = "ArtificerCommentActivity";
	private View nav_bar;
	private int currIndex = 0;// 当前页卡编号
	private int offset;// 动画图片偏移量
	private int mImageWidth;// 动画图片宽度
	private RadioGroup rg_comment;
	private PullToRefreshListView lv_comment;
	private ArtificerCommentAdapter adapter;
	/**
	 * Holds the latest parsed reply. initPrepareData and intLocalData read it later on the main
	 * thread.
	 */
	private JSONObject resultObj;
	private List<JSONObject> commetList;
	private KApplication app;
	private String id;//工匠id
	private RelativeLayout rl;
	/**
	 * page is the index sent with the next request. currPage is the last page that loaded
	 * successfully, so a failed load-more can roll page back to it.
	 */
	private int page = 0;
	private int total = 20;
	private String sort_type = "0";//排序方式，0：全部评论,1：好评,2：中评,3：差评
	private int currPage = page;//记录当前的页数
	/**
	 * refresh makes initPrepareData clear the list before adding rows. loadMore makes the rows
	 * append and makes completedSuccess advance currPage.
	 */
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

	/*************************** 网络 相关 **********************************/
	private void initNet() {
		// With no network only a toast appears and the loading layout is never shown.
		if (HttpUtils.hasNetWork(this)) {
			showLoading();
			requestData(sort_type);
		} else {
			T.showShort(this, R.string.msg_no_connect);
		}
	}
	
	private void requestData(String sort_type) {
    	Map<String, Object> map = new HashMap<String, Object>();
		map.put("artificer_id", id);
		map.put("sort_type", sort_type);
		map.put("page", page);
		map.put("total", total);
		// The reply arrives in CommentHandler, which forwards the follow-up work to mHandler by
		// message.
		HttpUtils.post(this, "http://203.0.113.10:6060/beauty/artificerCommentList.html", map, new CommentHandler());
    }

	/**
	 * Appends each count to its tab label, addressing the tabs by child index 0 to 3. A missing
	 * key leaves that tab's text unchanged.
	 */
	private void intLocalData() {
		try {
			if (resultObj.has("comment_num")) {
				((RadioButton)rg_comment.getChildAt(0)).setText("全部"+resultObj.getString("comment_num"));
			}
			if (resultObj.has("positive_comment_num")) {
				((RadioButton)rg_comment.getChildAt(1)).setText("好评"+resultObj.getString("positive_comment_num"));
			}
	        if (resultObj.has("moderate_comment_num")) {
	        	((RadioButton)rg_comment.getChildAt(2)).setText("中评"+resultObj.getString("moderate_comment_num"));
			}
	        if (resultObj.has("negative_comment_num")) {
	        	((RadioButton)rg_comment.getChildAt(3)).setText("差评"+resultObj.getString("negative_comment_num"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private class CommentHandler extends AsyncHttpResponseHandler {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			// Hides the loading layout before parsing, so the list becomes visible again even for
			// a null or unparsable body.
			showOther();
			if (responseBody == null) {
				T.showShort(ArtificerCommentActivity.this, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Success Date : ", new String(responseBody));
				try {
					resultObj = new JSONObject(new String(responseBody));
					
					// Status "0" counts as a failure: OLD_DATA rolls page back, and the server's
					// reason is shown.
					if ("0".equals(resultObj.getString("status"))) {
						mHandler.sendEmptyMessage(OLD_DATA);
						T.showShort(ArtificerCommentActivity.this, resultObj.getString("reason"));
					} else if ("1".equals(resultObj.getString("status"))) {
						// The order matters. completedSuccess reads loadMore to advance currPage,
						// and initListView, reached through PREPARE_DATA, clears loadMore
						// afterwards.
						mHandler.sendEmptyMessage(NEW_DATA);
						mHandler.sendEmptyMessage(PREPARE_DATA);
						// loadMore is still true here because both messages are only queued, not
						// yet handled.
						if (loadMore) {
							JSONArray data = resultObj.getJSONArray("data");
							// The "no more data" notice appears when the page is empty.
							if (data.length() <= 0) {
								T.showShort(ArtificerCommentActivity.this, "没有更多数据了");
							}
						} 
						
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			showOther();
			// Rolls page back and ends the pull gesture for any failure status.
			mHandler.sendEmptyMessage(OLD_DATA);
			if (responseBody == null) {
				T.showShort(ArtificerCommentActivity.this, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Failure Date : ", new String(responseBody));
			}
		}
		
	}
	
	/**
	 * Created with no Looper argument during activity construction, so it handles its messages on
	 * the main thread, where the list and adapter are changed.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PREPARE_DATA:
				initPrepareData();
				break;
			case NEW_DATA:
				completedSuccess();
				break;
			case OLD_DATA:
				completedFailed();
				break;
			default:
				break;
			}
		};
	};
	
	private void initPrepareData() {
		// The first reply creates the list, and later replies clear it only when refresh is set.
		// Otherwise the new page is appended: page 0 with 20 rows followed by a load-more of page
		// 1 with 20 rows gives 40.
		if (commetList == null) {
			commetList = new ArrayList<JSONObject>();
		} else if (refresh){
			commetList.clear();
		}
		if (resultObj.has("data")) {
			try {
				JSONArray array = resultObj.getJSONArray("data");
				if (array.length() > 0) {
					for (int i = 0; i < array.length(); i++) {
						commetList.add(array.getJSONObject(i));
					}
					L.i(TAG, commetList.size()+"");
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		intLocalData();
		initListView();
		
	}
	
	private void initListView() {
		// The flags are reset after the response has been merged (completedFailed resets them when
		// it fails), so each request's mode applies once.
		refresh = false;
		loadMore = false;
		// The adapter is built once over commetList. Later replies change that list in place and
		// only notify.
		if (adapter == null) {
			adapter = new ArtificerCommentAdapter(this, commetList, app);
			lv_comment.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}
	
	// 显示正在加载布局
	@Override
	protected void showLoading() {
		lv_comment.setVisibility(View.GONE);
		rl.setVisibility(View.VISIBLE);
	}
	
	// 显示除正在加载布局
	@Override
	protected void showOther() {
		lv_comment.setVisibility(View.VISIBLE);
		rl.setVisibility(View.GONE);
	}
	
	private void findView() {
		rl = (RelativeLayout)findViewById(R.id.rl);
		TextView tv_title = (TextView)findViewById(R.id.tv_title);
		tv_title.setText("评论");
		nav_bar = (View)findViewById(R.id.nav_bar);
		rg_comment = (RadioGroup)findViewById(R.id.rg_comment);
		for (int i = 0; i < rg_comment.getChildCount(); i++) {
			RadioButton rb = (RadioButton)rg_comment.getChildAt(i);
			// Each button's id becomes its index 0 to 3, so checkedId in the listener is the tab
			// position, used both for the slide distance and for sort_type.
			rb.setId(i);
			rb.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUntils.getFontSize(this, 18));
		}
		((RadioButton)rg_comment.getChildAt(0)).setChecked(true);
		lv_comment = (PullToRefreshListView)findViewById(R.id.lv_comment);
		intNavBar();
		initIndicator();
		// Registered after the first tab is checked, so that initial check sends no request. It is
		// also registered after intNavBar, so one and two are computed from the measured offset
		// and width.
		rg_comment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			// With a 1080 px screen and a 120 px bar, offset is 75 and one is 75*2+120 = 270, a
			// quarter of the width. Moving from tab 0 to tab 2 therefore slides the bar from 0 to
			// 540.
			int one = offset * 2 + mImageWidth;// 页卡1 -> 页卡2 偏移量
			int two = one * 2;// 页卡1 -> 页卡3 偏移量
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				Animation animation = new TranslateAnimation(one*currIndex, one*checkedId, 0, 0);
				currIndex = checkedId;
				animation.setFillAfter(true);// True:图片停在动画结束位置
				animation.setDuration(300);
				nav_bar.startAnimation(animation);
				
				
				switch (checkedId) {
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
				default:
					break;
				}
				// A tab switch restarts at page 0 with refresh set, so the previous tab's rows are
				// cleared when the new reply is merged.
				page = 0;
				currPage = 0;
				refresh = true;
				initNet();
			}
		});
		findViewById(R.id.rl_back).setOnClickListener(this);
	}
	
	private void intNavBar() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;// 获取分辨率宽度
		mImageWidth = getResources().getDimensionPixelSize(R.dimen.nav_width);
		// Centres the bar within the first quarter of the screen using integer division: (1080/4 -
		// 120)/2 = 75.
		offset = (screenW / 4 - mImageWidth) / 2;
		RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams)nav_bar.getLayoutParams();
		layout.leftMargin = offset;
		nav_bar.setLayoutParams(layout);
	}
	
	private void initIndicator() {

		// The arguments (false, true) select only the end proxy, so these labels apply to the
		// pull-up load-more footer.
		ILoadingLayout loadMorePro = lv_comment.getLoadingLayoutProxy(
				false, true);
		loadMorePro.setPullLabel("上拉加载更多");
		loadMorePro.setRefreshingLabel("正在加载");
		loadMorePro.setReleaseLabel("放开以加载");

		// Mode.BOTH enables pull-down refresh and pull-up load-more.
		lv_comment.setMode(PullToRefreshBase.Mode.BOTH);
		lv_comment.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				L.i("下拉刷新");
				// Reloads page 0 with refresh set. It calls requestData directly, so there is no
				// network check and no loading layout.
				page = 0;
				currPage = 0;
				refresh = true;
				requestData(sort_type);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				L.i("加载更多");
				loadMore = true;
				// page advances before the request is sent, while currPage follows only on
				// success. For example, with currPage 1 a pull-up sends page 2, and a failure sets
				// page back to 1.
				page++;
				requestData(sort_type);
			}
		});

	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back://返回
			finish();
			break;
		default:
			break;
		}
	}
	
	private void completedSuccess() {
		if (loadMore) {
			// Only a load-more advances currPage; a refresh has already set it to 0.
			currPage++;
		}
		lv_comment.onRefreshComplete();
		lv_comment.getLoadingLayoutProxy().setLastUpdatedLabel(DateUntil.getCurrentDateTime());
	}

	private void completedFailed() {
		if (loadMore) {
			page= currPage;
		}
		// The flags are cleared here because initListView, which clears them on success, runs only
		// for PREPARE_DATA.
		loadMore = false;
		refresh = false;
		lv_comment.onRefreshComplete();
		lv_comment.getLoadingLayoutProxy().setLastUpdatedLabel(DateUntil.getCurrentDateTime());
	}
}
