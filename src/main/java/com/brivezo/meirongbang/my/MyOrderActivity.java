/*
 * Shows the signed-in user's orders in a pull-to-refresh list with three filter tabs, loading them
 * page by page from a server. Each request sends the stored phone and password with a type, page
 * and page size. The response handler parses the reply into resultObj and posts codes to mHandler,
 * which on the main thread closes the pull indicator and rebuilds or extends ordertList for the
 * adapter. The loadMore flag and the page/currPage pair are shared by the pull listeners, the
 * handlers and mHandler, so the confirmed page only moves forward after a successful load.
 * Changing tab or resuming reloads from page 0.
 */
package com.brivezo.meirongbang.my;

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
import com.brivezo.meirongbang.adapter.MyOrderAdapter;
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

public class MyOrderActivity extends BaseActivity implements
		View.OnClickListener {
	private static final String TAG = "MyOrderActivity";
	/**
	 * Message codes for mHandler: PREPARE_DATA rebuilds the list from resultObj, while NEW_DATA
	 * and OLD_DATA close the pull indicator after a good or a failed load.
	 */
	private static final int PREPARE_DATA = 16;
	private static final int NEW_DATA = 17;
	private static final int OLD_DATA = 18;
	/**
	 * Values sent as the "type" parameter; onCheckedChanged maps tab index 0, 1 and 2 to them.
	 */
	private static final String ALL = "1";
	private static final String ING = "2";
	private static final String WAIT = "3";
	private KApplication app;
	/**
	 * page is the page being requested, and currPage is the last page confirmed loaded;
	 * completedFailed copies currPage back into page after a failed load-more.
	 */
	private int page = 0;
	private int total = 20;
	private String type = ALL;
	private int currPage = page;
	private boolean loadMore = false;
	private boolean refresh = false;
	/**
	 * Holds the latest parsed reply from either request. initPrepareData reads it later through
	 * mHandler, so it must be set before PREPARE_DATA is posted.
	 */
	private JSONObject resultObj;
	private PullToRefreshListView lv_comment;
	private MyOrderAdapter adapter;
	private RadioGroup rg_comment;
	private List<JSONObject> ordertList;
	private int currIndex;
	private int mImageWidth;
	private int offset;
	private View nav_bar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_order);
		app = (KApplication) getApplication();
		findView();
		initIndicator();
	}

	/**
	 * Without a network, OLD_DATA is posted so the pull indicator still closes and a pending
	 * page++ is rolled back.
	 */
	private void initNet() {
		if (HttpUtils.hasNetWork(this)) {
			requestData(type);
		} else {
			T.showShort(this, R.string.msg_no_connect);
			mHandler.sendEmptyMessage(OLD_DATA);
		}
	}

	private void requestData(String type) {
		Map<String, Object> map = new HashMap<>();
		map.put("phone", getUserSp().getString("user_phone", ""));
		map.put("password", getUserSp().getString("user_pass", ""));
		map.put("type", type);
		map.put("page", page);
		map.put("total", total);
		HttpUtils.post(this, "http://203.0.113.10:6060/beauty/userOrderList.html", map, new UserOrderLisHandler());
	}

	/**
	 * Replaces the list on a refresh or tab load, and appends on a load-more. loadMore is still
	 * true here, because NEW_DATA is handled first and completedSuccess leaves the flag set;
	 * initListView clears it afterwards.
	 */
	private void initPrepareData() {
		if (ordertList == null) {
			ordertList = new ArrayList<JSONObject>();
		} else {
			if (!loadMore) {
				ordertList.clear();
			}
		}
		if (resultObj.has("data")) {
			try {
				JSONArray array = resultObj.getJSONArray("data");
				if (array.length() > 0) {
					for (int i = 0; i < array.length(); i++) {
						ordertList.add(array.getJSONObject(i));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		initListView();
	}

	private void initListView() {
		refresh = false;
		loadMore = false;
		// The adapter is built once around ordertList. Later loads change that same list in place
		// and only need notifyDataSetChanged.
		if (adapter == null) {
			adapter = new MyOrderAdapter(ordertList, this, app);
			lv_comment.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	private void findView() {
		((TextView) findViewById(R.id.tv_title)).setText("我的预约");
		nav_bar = findViewById(R.id.nav_bar);
		rg_comment = (RadioGroup) findViewById(R.id.rg_comment);
		// Child ids are set to 0..n-1 so that the checkId in onCheckedChanged is the tab index
		// used by the switch and by the indicator offset.
		for (int i = 0; i < rg_comment.getChildCount(); i++) {
			RadioButton rb = (RadioButton) rg_comment.getChildAt(i);
			rb.setId(i);
			rb.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					TextUntils.getFontSize(this, 18));
		}
		((RadioButton) rg_comment.getChildAt(0)).setChecked(true);
		lv_comment = (PullToRefreshListView) findViewById(R.id.lv_comment);
		// This must run before the listener below is created, because the listener's fields read
		// offset and mImageWidth when it is built; earlier they would still be 0.
		intNavBar();
		rg_comment
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					// one is the width of one tab. For example, with a 1080 px screen and a 120 px
					// bar, offset = 120 and one = 360, so moving from tab 0 to tab 2 slides the
					// bar from 0 to 720 px.
					int one = offset * 2 + mImageWidth;
					int two = one * 2;

					@Override
					public void onCheckedChanged(RadioGroup group, int checkId) {
						Animation animation = new TranslateAnimation(one
								* currIndex, one * checkId, 0, 0);
						currIndex = checkId;
						animation.setFillAfter(true);
						animation.setDuration(300);
						nav_bar.startAnimation(animation);

						// Any id outside 0 to 2 keeps the previous type.
						switch (checkId) {
						case 0:
							type = ALL;
							break;
						case 1:
							type = ING;
							break;
						case 2:
							type = WAIT;
							break;
						}
						// Starts a new load from page 0 with the new type. loadMore is false, so
						// the old rows are cleared.
						initIndicator();
					}
				});
		findViewById(R.id.rl_back).setOnClickListener(this);
	}

	private void intNavBar() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;
		mImageWidth = getResources().getDimensionPixelSize(R.dimen.nav_width);
		// The bar is centred in a third of the screen width using integer division. For example, a
		// 1081 px screen gives 1081 / 3 = 360.
		offset = (screenW / 3 - mImageWidth) / 2;
		RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) nav_bar
				.getLayoutParams();
		layout.leftMargin = offset;
		nav_bar.setLayoutParams(layout);
	}

	/**
	 * Runs on create and on every tab change. It sets the footer labels and the pull listeners,
	 * shows the refreshing state, and requests page 0 of the current type.
	 */
	private void initIndicator() {
		ILoadingLayout loadMorePro = lv_comment.getLoadingLayoutProxy(false,
				true);
		loadMorePro.setPullLabel("上拉加载更多");
		loadMorePro.setRefreshingLabel("正在加载");
		loadMorePro.setReleaseLabel("放开以加载");
		lv_comment.setMode(PullToRefreshBase.Mode.BOTH);
		lv_comment
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						L.i("下拉刷新");
						page = 0;
						currPage = 0;
						refresh = true;
						initNet();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						L.i("加载更多");
						loadMore = true;
						// The page moves ahead before the request; if the load fails or comes back
						// empty, completedFailed resets it to currPage.
						page++;
						initNet();
					}
				});
		lv_comment.setRefreshing(true);
		page = currPage = 0;
		initNet();
	}

	/**
	 * Marks one order finished on the server. On success, the row at position is updated locally
	 * and the first page is fetched again.
	 */
	public void orderFinish(String order_id, int position) {
		Map<String, Object> map = new HashMap<>();
		map.put("phone", getUserSp().getString("user_phone", ""));
		map.put("password", getUserSp().getString("user_pass", ""));
		map.put("order_id", order_id);
		HttpUtils.post(this, "http://203.0.113.10:6060/beauty/orderFinish.html", map, new OrderFinishandler(
				position));
	}

	/**
	 * On a load-more, the requested page is now confirmed, so currPage catches up with page.
	 */
	private void completedSuccess() {
		if (loadMore) {
			currPage++;
		}
		lv_comment.onRefreshComplete();
		lv_comment.getLoadingLayoutProxy().setLastUpdatedLabel(
				DateUntil.getCurrentDateTime());
	}

	private void completedFailed() {
		if (loadMore) {
			// For example, with currPage = 1, a pull up sets page = 2; a failure here puts page
			// back to 1.
			page = currPage;
			loadMore = false;
		}
		lv_comment.onRefreshComplete();
		lv_comment.getLoadingLayoutProxy().setLastUpdatedLabel(
				DateUntil.getCurrentDateTime());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;

		}
	}

	private class UserOrderLisHandler extends AsyncHttpResponseHandler {
		@Override
		public void onSuccess(int i, Header[] headers, byte[] bytes) {
			if (bytes == null) {
				T.showShort(MyOrderActivity.this, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Success Date : ", new String(bytes) + "");
				try {
					resultObj = new JSONObject(new String(bytes));
					// Status "0" is a server-side refusal and its reason is shown. Any other
					// status besides "1" posts no message.
					if ("0".equals(resultObj.getString("status"))) {
						mHandler.sendEmptyMessage(OLD_DATA);
						T.showShort(MyOrderActivity.this,
								resultObj.getString("reason"));
					} else if ("1".equals(resultObj.getString("status"))) {
						// An empty page on a load-more counts as a failure, so page rolls back
						// instead of moving forward.
						if (loadMore
								&& resultObj.getJSONArray("data").length() <= 0) {
							T.showShort(MyOrderActivity.this, "没有更多数据了");
							mHandler.sendEmptyMessage(OLD_DATA);
						} else {
							// NEW_DATA is posted first, so completedSuccess runs while loadMore is
							// still set and initPrepareData then appends rather than clears.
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
		public void onFailure(int i, Header[] headers, byte[] bytes,
				Throwable throwable) {
			if (bytes == null) {
				T.showShort(MyOrderActivity.this, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Failure Date : ", new String(bytes));
			}
			mHandler.sendEmptyMessage(OLD_DATA);
		}
	}

	private class OrderFinishandler extends AsyncHttpResponseHandler {
		private int position;

		public OrderFinishandler(int position) {
			this.position = position;
		}

		@Override
		public void onSuccess(int i, Header[] headers, byte[] bytes) {
			if (bytes == null) {
				T.showShort(MyOrderActivity.this, R.string.msg_conn_timeout);
			} else {
				Log.i("Reques : ", new String(bytes));
				try {
					resultObj = new JSONObject(new String(bytes));
					if ("0".equals(resultObj.getString("status"))) {
						T.showShort(MyOrderActivity.this,
								resultObj.getString("reason"));
					} else if ("1".equals(resultObj.getString("status"))) {
						// position must still index the same row in ordertList when the reply
						// arrives. The change is shown at once, before the reload replaces the
						// list.
						ordertList.get(position).put("order_status", "2");
						adapter.updateAdapter(ordertList);
						refresh = true;
						page = currPage = 0;
						requestData(type);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int i, Header[] headers, byte[] bytes,
				Throwable throwable) {
			if (bytes == null) {
				T.showShort(MyOrderActivity.this, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Failure : ", new String(bytes));
			}
		}
	}

	/**
	 * Bound to the main thread's looper, so list and indicator changes posted from the response
	 * handlers run on the UI thread in the order they were posted.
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
			}
		}
	};

	@Override
	protected void onResume() {
		// Both fields are null until the first load has finished, so this only reloads page 0 when
		// returning to an activity that already shows data.
		if (ordertList != null && adapter != null) {
			page = currPage = 0;
			requestData(type);
		}
		super.onResume();
	}
}
