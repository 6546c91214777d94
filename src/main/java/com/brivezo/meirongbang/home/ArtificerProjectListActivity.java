/*
 * Shows one technician's profile from the JSON in the "content" intent extra, then loads that
 * technician's project list page by page into a grid, and lets a logged-in user add or remove the
 * technician from favourites. onCreate binds the views and parses the extra. If the user is logged
 * in, it asks for the favourite state. It then fills the header, queues the level icons and
 * requests the first page. Network callbacks parse each reply and post codes to mHandler, which
 * updates the grid and the pull-to-refresh state on the main thread. The fields page, currPage,
 * loadMore and refresh are shared by the pull listeners, the response handler and the completion
 * methods, and together decide whether a reply replaces or extends projectList.
 */
package com.brivezo.meirongbang.home;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.brivezo.meirongbang.BaseActivity;
import com.brivezo.meirongbang.LoginActivity;
import com.brivezo.meirongbang.R;
import com.brivezo.meirongbang.adapter.ChooseProjectAdapter;
import com.brivezo.meirongbang.application.KApplication;
import com.brivezo.meirongbang.untils.AppUtils;
import com.brivezo.meirongbang.untils.DateUntil;
import com.brivezo.meirongbang.untils.HttpUtils;
import com.brivezo.meirongbang.untils.L;
import com.brivezo.meirongbang.untils.T;
import com.brivezo.meirongbang.views.CircularImage;
import com.brivezo.meirongbang.views.MyGridView;
import com.brivezo.meirongbang.views.MyTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArtificerProjectListActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Loading overlay, shown instead of sv_art while the first page is requested (see showLoading
	 * and showOther).
	 */
	private RelativeLayout rl;

	private CircularImage iv_photo;
	/**
	 * Its selected state mirrors whether the technician is a favourite, and onClick reads it to
	 * choose between adding and cancelling.
	 */
	private ImageButton rb_collect;

	private TextView tv_name, tv_order_num;
	private LinearLayout ll_level;

	private MyTextView tv_profession, tv_skill, tv_punctuality;

	private MyTextView positive_comment_num, moderate_comment_num,
			negative_comment_num;

	private MyGridView gv_project;

	/**
	 * resultObj holds the latest project-list reply; ProjectHandler writes it and initLocalData
	 * later reads it. dataObj is the parsed intent extra and supplies the technician id for every
	 * request.
	 */
	private JSONObject resultObj, dataObj;

	private String content;

	private ChooseProjectAdapter adapter;
	/**
	 * Created on the first reply and handed to the adapter, so later pages are appended to the
	 * same list and refreshes clear it in place.
	 */
	private List<JSONObject> projectList;

	private KApplication app;
	private PullToRefreshScrollView sv_art;

	private static final String TAG = "ArtificerProjectListActivity";

	/**
	 * page is the zero-based page index sent with each request and total is the page size, so the
	 * first request asks for page 0 with 20 items.
	 */
	private int page = 0, total = 20;
	private String sort_type = "0";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_artificer_project_list);

		app = (KApplication) getApplication();

		// When this extra is missing or empty, initData only logs, the header stays blank and no
		// request is sent.
		content = this.getIntent().getStringExtra("content");

		findView();

		initData();
	}

	/**
	 * Asks the server whether the current user already favourites this technician. Phone and
	 * password come from the user preferences, and an empty string is sent for either one that is
	 * missing. If the id cannot be read, the request still goes out without artificer_id.
	 */
	private void requestCollectState() {
		Map<String, Object> params = new HashMap<String, Object>();
		try {
			params.put("artificer_id", dataObj.getString("id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		params.put("phone", getUserSp().getString("user_phone", ""));
		params.put("password", getUserSp().getString("user_pass", ""));

		HttpUtils.post(this,
				"http://203.0.113.10:6060/beauty/userFromArtificer.html", params,
				new CollectHandler());
	}

	private void initData() {
		try {
			if (TextUtils.isEmpty(content))
				L.i(TAG, "技师项目列表接收的数据为空");
			else {
				// Any key missing below throws JSONException, which skips the rest of the header
				// and the project request.
				dataObj = new JSONObject(content);

				// Only a logged-in user has a favourite state to query; otherwise the button stays
				// unselected.
				if (app.isLogin()) requestCollectState();

				AppUtils.displayImage(iv_photo, dataObj.getString("icon"));

				tv_name.setText(dataObj.getString("name"));

				tv_order_num.setText("完成接单" + dataObj.getString("order_num")
						+ "次");

				tv_profession.setText(dataObj.getString("profession_level"));
				tv_skill.setText(dataObj.getString("communication_level"));
				tv_punctuality.setText(dataObj.getString("punctuality_level"));

				positive_comment_num.setText("好评("
						+ dataObj.getString("positive_comment_num") + "条)");
				moderate_comment_num.setText("中评("
						+ dataObj.getString("moderate_comment_num") + "条)");
				negative_comment_num.setText("差评("
						+ dataObj.getString("negative_comment_num") + "条)");

				// The icons are added through the handler, so setLevel runs on a later turn of the
				// main loop, after the header text is set.
				mHandler.sendEmptyMessage(SET_LEVEL);

				initNet();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Without a connection no request is sent, and the scroll view is shown empty with a toast.
	 */
	private void initNet() {
		if (HttpUtils.hasNetWork(this)) {
			showLoading();
			requestData(sort_type);
		} else {
			showOther();
			T.showShort(this, R.string.msg_no_connect);
		}
	}

	/**
	 * currPage is the last page index that loaded successfully, and a failed load-more rolls page
	 * back to it.
	 */
	private int currPage = page;
	private boolean loadMore = false;
	private boolean refresh = false;

	/**
	 * Sends the current page and page size, and the reply goes to ProjectHandler. The parameter
	 * shadows the field, but every caller passes the field itself.
	 */
	private void requestData(String sort_type) {
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("artificer_id", dataObj.getString("id"));
			params.put("sort_type", sort_type);
			params.put("page", page);
			params.put("total", total);

			HttpUtils.post(this,
					"http://203.0.113.10:6060/beauty/artificerProjectList.html",
					params, new ProjectHandler());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes the favourite; CancleCollectHandler sets the button from the reply.
	 */
	private void requestCancleCollect() {
		Map<String, Object> params = new HashMap<String, Object>();
		try {
			params.put("artificer_id", dataObj.getString("id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		params.put("phone", getUserSp().getString("user_phone", ""));
		params.put("password", getUserSp().getString("user_pass", ""));

		HttpUtils.post(this,
				"http://203.0.113.10:6060/beauty/userCancleArtificer.html", params,
				new CancleCollectHandler());
	}

	/**
	 * Adds the favourite; ToCollectHandler sets the button from the reply.
	 */
	private void requestCollect() {
		Map<String, Object> params = new HashMap<String, Object>();
		try {
			params.put("artificer_id", dataObj.getString("id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		params.put("phone", getUserSp().getString("user_phone", ""));
		params.put("password", getUserSp().getString("user_pass", ""));

		HttpUtils.post(this, "http://203.0.113.10:6060/beauty/userToArtificer.html",
				params, new ToCollectHandler());
	}

	/**
	 * Message codes for mHandler; each one maps to exactly one method in handleMessage.
	 */
	private static final int PREPARE_DATA = 0x0010;
	private static final int NEW_DATA = 0x0011;
	private static final int OLD_DATA = 0x0012;
	private static final int SET_LEVEL = 0x0014;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PREPARE_DATA:
				initLocalData();
				break;
			case NEW_DATA:
				completedSuccess();
				break;
			case OLD_DATA:
				completedFailed();
				break;
			case SET_LEVEL:
				setLevel();
				break;

			}
		};
	};

	/**
	 * Builds the grid data from resultObj. A pull-down refresh clears the old items first;
	 * otherwise new items are appended after the existing ones. A reply without a data key adds
	 * nothing, and a list that ends up empty leaves the grid untouched.
	 */
	private void initLocalData() {
		if (projectList == null) {
			projectList = new ArrayList<JSONObject>();
		} else if (refresh) {
			projectList.clear();
		}

		if (resultObj.has("data")) {
			try {
				JSONArray jsonArray = resultObj.getJSONArray("data");
				for (int i = 0; i < jsonArray.length(); i++) {
					projectList.add(jsonArray.getJSONObject(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (projectList.size() > 0)
			initGridView();
	}

	/**
	 * Clearing refresh here makes the next reply append rather than replace. The adapter is
	 * created once and afterwards only notified, because it shares projectList.
	 */
	private void initGridView() {

		refresh = false;

		if (adapter == null) {
			adapter = new ChooseProjectAdapter(app, projectList, this);
			gv_project.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Adds one grade icon for each started group of five credit levels, since the loop acts only
	 * when i is 0, 5, 10 and so on. For example, credit_level 12 gives three icons and 0 gives
	 * none. A non-numeric value throws NumberFormatException, which the JSONException catch does
	 * not handle.
	 */
	private void setLevel() {
		try {
			int num = Integer.valueOf(dataObj.getString("credit_level"));

			int baseNum = 5;
			for (int i = 0; i < num; i++) {
				if (i % baseNum == 0) {
					final ImageView iv_level = new ImageView(
							ArtificerProjectListActivity.this);
					iv_level.setBackgroundResource(R.drawable.grade);
					android.widget.LinearLayout.LayoutParams ll = new android.widget.LinearLayout.LayoutParams(
							32, 29);
					ll.setMargins(5, 0, 0, 0);
					iv_level.setLayoutParams(ll);
					ll_level.addView(iv_level);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hides the scroll content and shows the rl overlay while the first page loads; showOther
	 * reverses this once any reply arrives.
	 */
	protected void showLoading() {
		sv_art.setVisibility(View.GONE);
		rl.setVisibility(View.VISIBLE);
	}

	protected void showOther() {
		sv_art.setVisibility(View.VISIBLE);
		rl.setVisibility(View.GONE);
	}

	private void findView() {
		rl = (RelativeLayout) findViewById(R.id.rl);

		((TextView) findViewById(R.id.tv_title)).setText("选技师");

		iv_photo = (CircularImage) findViewById(R.id.iv_photo);

		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_order_num = (TextView) findViewById(R.id.tv_order_num);

		ll_level = (LinearLayout) findViewById(R.id.ll_level);

		tv_profession = (MyTextView) findViewById(R.id.tv_profession);
		tv_skill = (MyTextView) findViewById(R.id.tv_skill);
		tv_punctuality = (MyTextView) findViewById(R.id.tv_punctuality);

		positive_comment_num = (MyTextView) findViewById(R.id.positive_comment_num);
		moderate_comment_num = (MyTextView) findViewById(R.id.moderate_comment_num);
		negative_comment_num = (MyTextView) findViewById(R.id.negative_comment_num);

		rb_collect = (ImageButton) findViewById(R.id.rb_collect);

		gv_project = (MyGridView) findViewById(R.id.gv_project);
		
		sv_art = (PullToRefreshScrollView) findViewById(R.id.sv_art);
		initIndicator();
		
		

		gv_project.setOnItemClickListener(this);
		findViewById(R.id.rl_back).setOnClickListener(this);
		findViewById(R.id.tv_collect).setOnClickListener(this);

	}
	/**
	 * Both pull directions are enabled: pulling down reloads from page 0 and pulling up asks for
	 * the next page. Only the footer layout, selected by the second argument true, gets the
	 * load-more labels.
	 */
	private void initIndicator() {
		sv_art.setMode(PullToRefreshBase.Mode.BOTH);
		ILoadingLayout loadMorePro = sv_art.getLoadingLayoutProxy(false, true);
		loadMorePro.setPullLabel("上拉加载更多");
		loadMorePro.setRefreshingLabel("正在加载");
		loadMorePro.setReleaseLabel("放开以加载");
		sv_art.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ScrollView> refreshView) {
				L.i("下拉刷新");
				// Resets both counters, so the reply starts again at page 0 and initLocalData
				// clears the old items.
				page = 0;
				currPage = 0;
				refresh = true;
				requestData(sort_type);

			}
			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ScrollView> refreshView) {
				L.i("加载更多");
				loadMore = true;
				// page moves ahead before the request. completedSuccess then advances currPage to
				// match, or completedFailed rolls page back. Starting from page 0, a successful
				// pull-up leaves page and currPage both at 1.
				page++;
				requestData(sort_type);

			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			this.finish();
			break;
		case R.id.tv_collect:
			// Favouriting needs a logged-in user; otherwise the user is sent to the login screen
			// and nothing else happens.
			if (!app.isLogin()) {
				T.showShort(this, R.string.msg_login_first);
				startActivity(new Intent(this, LoginActivity.class));
				return;
			}

			// The current selected state decides the action, and the reply handler, not this
			// click, changes that state.
			if (rb_collect.isSelected()) {
				requestCancleCollect();
			} else {
				requestCollect();
			}
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		L.i("adapter view: " + view.getTag(R.id.tag_id));
		// Both tags on the clicked cell must be set, because toString is called on each. They are
		// passed on as the project id and the cover.
		startActivity(new Intent(this, ProjectDetailsActivity.class).putExtra(
				"project_id", view.getTag(R.id.tag_id).toString()).putExtra(
				"cover", view.getTag(R.id.tag_content).toString()));
	}

//刷新更多完成
	private void completedSuccess() {
		// Only a load-more advances currPage, since a refresh has already reset it to 0.
		if (loadMore){currPage++; loadMore = false;}
		sv_art.onRefreshComplete();
		sv_art.getLoadingLayoutProxy().setLastUpdatedLabel(DateUntil.getCurrentDateTime());
	}

	/**
	 * Undoes the page++ of a failed load-more, so the next pull-up asks for the same page again.
	 * It also drops any pending refresh, so the old items are kept.
	 */
	private void completedFailed() {
		if (loadMore) {
			page = currPage;
			loadMore = false;
		}
		refresh = false;
		sv_art.onRefreshComplete();
		sv_art.getLoadingLayoutProxy().setLastUpdatedLabel(DateUntil.getCurrentDateTime());
	}

	/**
	 * Handles every project-list reply. Status 0 counts as a failure and shows the server's
	 * reason. Status 1 queues NEW_DATA and then PREPARE_DATA, so the pull state completes before
	 * the items are merged. Any other status, or a body that does not parse, sends no message.
	 */
	private class ProjectHandler extends AsyncHttpResponseHandler {

		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			showOther();
			if (responseBody != null) {
				Log.i("Request Success Date : ", new String(responseBody));
				try {
					resultObj = new JSONObject(new String(responseBody));

					if ("0".equals(resultObj.getString("status"))) {
						mHandler.sendEmptyMessage(OLD_DATA);
						T.showShort(ArtificerProjectListActivity.this,
								resultObj.getString("reason"));
					} else if ("1".equals(resultObj.getString("status"))) {
						mHandler.sendEmptyMessage(NEW_DATA);

						mHandler.sendEmptyMessage(PREPARE_DATA);
						// This runs before the queued messages are handled, so loadMore is still
						// true here even though completedSuccess will clear it.
						if(loadMore){//加载更多的判断
							if(resultObj.getJSONArray("data").length()<=0){
								T.showShort(ArtificerProjectListActivity.this,
										"没有更多数据了");
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				T.showShort(ArtificerProjectListActivity.this,
						R.string.msg_conn_timeout);
			}
		}

		/**
		 * A transport failure is handled like status 0: OLD_DATA rolls back the page.
		 */
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
				Throwable error) {
			showOther();
			mHandler.sendEmptyMessage(OLD_DATA);
			if (responseBody != null) {
				Log.i("Request Failure Date : ", new String(responseBody));
			} else {
				T.showShort(ArtificerProjectListActivity.this,
						R.string.msg_conn_timeout);
			}
		}
	}

	/**
	 * Reply to the add request. Status 1 selects the button, and status 0 logs the reason and
	 * clears it; any other status leaves it unchanged.
	 */
	private class ToCollectHandler extends AsyncHttpResponseHandler {

		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			if (responseBody != null) {
				Log.i("Request Success Date : ", new String(responseBody));
				try {
					JSONObject jsonObject = new JSONObject(new String(responseBody));
					if ("0".equals(jsonObject.getString("status"))) {
						L.i(TAG, jsonObject.getString("reason"));
						rb_collect.setSelected(false);
					} else if ("1".equals(jsonObject.getString("status"))) {
						rb_collect.setSelected(true);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
				Throwable error) {
			if (responseBody != null) {
				Log.i("Request Failure Date : ", new String(responseBody));
			}
		}
	}

	/**
	 * Reply to the cancel request, with the opposite mapping: status 1 clears the button and
	 * status 0 keeps it selected.
	 */
	private class CancleCollectHandler extends AsyncHttpResponseHandler {

		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			if (responseBody != null) {
				Log.i("Request Success Date : ", new String(responseBody));
				try {
					JSONObject jsonObject = new JSONObject(new String(responseBody));
					if ("0".equals(jsonObject.getString("status"))) {
						L.i(TAG, jsonObject.getString("reason"));
						rb_collect.setSelected(true);
					} else if ("1".equals(jsonObject.getString("status"))) {
						rb_collect.setSelected(false);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
				Throwable error) {
			if (responseBody != null) {
				Log.i("Request Failure Date : ", new String(responseBody));
			}
		}
	}

	/**
	 * Reply to the initial state query. The button is only ever selected here, when status is 1
	 * and is_store is 1, and never cleared.
	 */
	private class CollectHandler extends AsyncHttpResponseHandler {

		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			if (responseBody != null) {
				Log.i("Request Success Date : ", new String(responseBody));
				try {
					JSONObject jsonObject = new JSONObject(new String(responseBody));
					if ("0".equals(jsonObject.getString("status"))) {
						T.showShort(ArtificerProjectListActivity.this,
								jsonObject.getString("reason"));
					} else if ("1".equals(jsonObject.getString("status"))) {
						if (jsonObject.getString("is_store").equals("1")) {
							rb_collect.setSelected(true);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
				Throwable error) {
			if (responseBody != null) {
				Log.i("Request Failure Date : ", new String(responseBody));
			}
		}
	}
}
