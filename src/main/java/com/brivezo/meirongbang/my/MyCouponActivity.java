/*
 * Shows a pull-to-refresh list of the user's coupons or gifts, fetched page by page over HTTP. The
 * launching intent's "type" extra picks the title, the endpoint URL and what tapping a row does.
 * Pull gestures set the paging flags and call requestData. ECouponHandler parses the reply into
 * resultObj and posts messages to mHandler, which first end the refresh and then merge the rows
 * into couponList through prepareLocData. The flags loadMore and refresh, the page counters and
 * resultObj are shared across these steps, so the order of the messages matters.
 */
package com.brivezo.meirongbang.my;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.brivezo.meirongbang.BaseActivity;
import com.brivezo.meirongbang.R;
import com.brivezo.meirongbang.adapter.ECouponAdapter;
import com.brivezo.meirongbang.application.KApplication;
import com.brivezo.meirongbang.home.EnsureOrderActivity;
import com.brivezo.meirongbang.joinus.RegistWebActivity;
import com.brivezo.meirongbang.untils.HttpUtils;
import com.brivezo.meirongbang.untils.SPUtils;
import com.brivezo.meirongbang.untils.T;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCouponActivity extends BaseActivity implements View.OnClickListener,
		PullToRefreshBase.OnRefreshListener2<ListView>, AdapterView.OnItemClickListener {

	private Context mContext;
	/**
	 * Backing list handed to the adapter once; it is only cleared or appended in place, never
	 * reassigned after creation, so the adapter always sees the same list object.
	 */
	private List<JSONObject> couponList;
	private PullToRefreshListView lv_coupon;

	private ECouponAdapter adapter;
	/**
	 * Last parsed server reply, written by ECouponHandler.onSuccess and read later by
	 * prepareLocData when the PREPARE_DATA message is handled.
	 */
	private JSONObject resultObj;
	private boolean loadMore = false, refresh = false;
	private KApplication app;
	private String type;
	private String url;
	/**
	 * Page to request next; currPage holds the last page that loaded successfully, and
	 * completedFailed uses it to roll page back after a failed or empty load-more.
	 */
	private int page = 0;
	private int total = 20;
	private String date;
	private int currPage = page;
	private static final int PREPARE_DATA = 19;
	private static final int NEW_DATA = 17;
	private static final int OLD_DATA = 18;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupon);
		mContext = this;
		app = (KApplication) getApplication();
		type = getIntent().getStringExtra("type");
		findView();
		initData();
	}

	protected void prepareLocData() {

		// The first load creates the list; after that a pull-down (loadMore false) clears it so
		// page 0 replaces the old rows, while a pull-up appends to them.
		if (couponList == null) {
			couponList = new ArrayList<JSONObject>();
		} else if (!loadMore) {
			couponList.clear();
		}

		if (resultObj.has("data")) {
			try {
				JSONArray jsonArray = resultObj.getJSONArray("data");
				for (int i = 0; i < jsonArray.length(); i++) {
					couponList.add(jsonArray.getJSONObject(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Resets both pull flags, so completedSuccess must read loadMore before this runs; that is
		// why NEW_DATA is sent before PREPARE_DATA.
		initListView();
	}

	private void initListView() {
		ListView actualListView = lv_coupon.getRefreshableView();
		refresh = false;
		loadMore = false;
		// The adapter is created only once over couponList; later loads just notify it, because
		// the list object itself was changed in place.
		if (adapter == null) {
			adapter = new ECouponAdapter(mContext, app, couponList, type);
			actualListView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	private void initData() {
		// With no network the refresh spinner is not started and no request is made.
		if (HttpUtils.hasNetWork(mContext)) {
			lv_coupon.setRefreshing(true);
			requestData();
		} else {
			T.showShort(mContext, "网络连接异常，请检查网络");
		}

	}

	private void findView() {

		((RelativeLayout) findViewById(R.id.rl_back)).setOnClickListener(this);
		if ("MyGift".equals(type)) {
			((TextView) findViewById(R.id.tv_title)).setText("我的礼品");
		} else {
			((TextView) findViewById(R.id.tv_title)).setText("我的优惠券");
		}
		lv_coupon = (PullToRefreshListView) findViewById(R.id.lv_coupon);
		// BOTH enables pull-down, which reloads from page 0, and pull-up, which fetches the next
		// page.
		lv_coupon.setMode(PullToRefreshBase.Mode.BOTH);
		lv_coupon.setOnRefreshListener(this);
		lv_coupon.setOnItemClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Reset both counters so the reload starts at the first page; with loadMore false,
		// prepareLocData will clear the old rows.
		page = 0;
		currPage = 0;
		refresh = true;
		date = new SimpleDateFormat("yyyy年MM月dd日  HH:mm").format(new java.util.Date());
		lv_coupon.getLoadingLayoutProxy().setLastUpdatedLabel(date);
		try {
			requestData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		loadMore = true;
		// Advanced before the reply arrives; completedFailed rolls it back to currPage if the page
		// fails or is empty. Example: currPage 1, a pull-up requests page 2; an empty reply sets
		// page back to 1, so the next pull-up asks for page 2 again.
		page++;
		date = new SimpleDateFormat("yyyy年MM月dd日  HH:mm").format(new java.util.Date());
		lv_coupon.getLoadingLayoutProxy().setLastUpdatedLabel(date);
		try {
			requestData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void requestData() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("page", page);
		map.put("total", total);
		map.put("phone", SPUtils.getString(mContext, "user_phone"));
		map.put("password", SPUtils.getString(mContext, "user_pass"));
		// The type extra picks the endpoint; every endpoint gets the same page, total, phone and
		// password fields.
		if ("MyFragment".equals(type)) {
			url = "http://203.0.113.10:6060/beauty/userCouponList.html";
		} else if ("EnsureOrderActivity".equals(type)) {
			url = "http://203.0.113.10:6060/beauty/usableCouponList.html";
		} else if ("MyGift".equals(type)) {
			url = "http://203.0.113.10:6060/beauty/userGiftList.html";
		}
		HttpUtils.post(mContext, url, map, new ECouponHandler());
	}

	private class ECouponHandler extends AsyncHttpResponseHandler {
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
				Throwable error) {
			// Only a failure without a body gets the timeout toast.
			if (responseBody == null) {
				T.showShort(mContext, R.string.msg_conn_timeout);
			}
			// end the pull-to-refresh state so the list can be pulled again
			mHandler.sendEmptyMessage(OLD_DATA);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
			if (bytes == null) {
				T.showShort(mContext, R.string.msg_conn_timeout);
			} else {
				try {
					resultObj = new JSONObject(new String(bytes));
					if ("0".equals(resultObj.getString("status"))) {
						T.showShort(mContext, resultObj.getString("reason"));
						mHandler.sendEmptyMessage(OLD_DATA);
					} else if ("1".equals(resultObj.getString("status"))) {
						// A first load or pull-down is applied even with no rows, so an empty
						// result clears the list; a pull-up with no rows goes to OLD_DATA so page
						// rolls back.
						if (!loadMore || resultObj.getJSONArray("data").length() > 0) {
							mHandler.sendEmptyMessage(NEW_DATA);
							mHandler.sendEmptyMessage(PREPARE_DATA);
						} else {
							mHandler.sendEmptyMessage(OLD_DATA);
						}
						if (loadMore) {
							if (resultObj.getJSONArray("data").length() <= 0) {
								T.showShort(mContext, "没有更多数据了");
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages run one at a time in the order they were sent, so NEW_DATA always finishes
			// before PREPARE_DATA starts.
			switch (msg.what) {
			case NEW_DATA:
				completedSuccess();
				break;
			case PREPARE_DATA:
				prepareLocData();
				break;
			case OLD_DATA:
				completedFailed();
				break;
			default:
				break;
			}
		}
	};

	private void completedSuccess() {
		// Only a pull-up moves currPage forward, to match the page just loaded; a pull-down has
		// already set both counters to 0.
		if (loadMore) {
			currPage++;
		}
		lv_coupon.onRefreshComplete();
	}

	private void completedFailed() {
		// Undoes the page++ from onPullUpToRefresh, so the same page is requested on the next
		// pull-up.
		if (loadMore) {
			page = currPage;
			loadMore = false;
		}
		lv_coupon.onRefreshComplete();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// When picking a coupon for an order, the row's tags supply the id and price, which go
		// back to the caller with COUPON_RESULT; in gift mode the gift id opens RegistWebActivity;
		// in MyFragment mode a tap does nothing.
		if ("EnsureOrderActivity".equals(type)) {
			String coupon_id = view.getTag(R.id.tag_id).toString();
			String coupon_price = view.getTag(R.id.tag_content).toString();
			setResult(EnsureOrderActivity.COUPON_RESULT, new Intent().putExtra("coupon_id", coupon_id)
					.putExtra("coupon_price", coupon_price));
			finish();
		} else if ("MyGift".equals(type)) {
			String gift_id = view.getTag(R.id.tag_id).toString();
			startActivity(new Intent(this, RegistWebActivity.class)
					.putExtra("gift_id", gift_id)
					.putExtra("type", "MyCouponActivity").putExtra("top_id", ""));
		}
	}
}
