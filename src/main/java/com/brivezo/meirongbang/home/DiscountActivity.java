/*
 * Shows a pull-to-refresh grid of discounted projects that the user can filter by category, sort,
 * and open for details. Each filter change, pull-down or pull-up calls requestData, which posts
 * the filters and page to the server. The response handler parses the JSON into resultObj and
 * sends messages to mHandler. mHandler rebuilds the list through initData and initGridView, then
 * ends the refresh through completedSuccess or completedFailed. The refresh and loadMore flags are
 * set before a request and cleared after it, and they tell those steps whether to replace or
 * append rows.
 */
package com.brivezo.meirongbang.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.brivezo.meirongbang.BaseActivity;
import com.brivezo.meirongbang.R;
import com.brivezo.meirongbang.adapter.DiscountProjectAdapter;
import com.brivezo.meirongbang.application.KApplication;
import com.brivezo.meirongbang.untils.DateUntil;
import com.brivezo.meirongbang.untils.HttpUtils;
import com.brivezo.meirongbang.untils.L;
import com.brivezo.meirongbang.untils.T;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscountActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener{

	private RadioGroup rg_discount_1,rg_discount_2;
	private PullToRefreshGridView gv_project;
	private DiscountProjectAdapter adapter;
	private List<JSONObject> projectList;
	private JSONObject resultObj;
	private Context mContext;
	/**
	 * page is the index sent with the next request; currPage is the last page the server answered,
	 * so a failed load-more can roll page back.
	 */
	private int page=0;
	private int total = 20;
	private String sort_type = "1";
	private String type = "0";
	private int currPage = page;
	private boolean loadMore = false;
	private boolean refresh = false;
	private KApplication app;
	private RelativeLayout rl;
	private String city="";
	
	private static final int PREPARE_DATA = 0x10;
	//服务端返回失败状态
	private static final int OLD_DATA = 0x12;
	//服务端返回成功状态
	private static final int NEW_DATA = 0x11;
	
	/**
	 * Created while the activity is built, so messages are handled on the main thread in the order
	 * they were sent.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch(msg.what){
			case PREPARE_DATA:
				initData();
				break;
			case NEW_DATA:
				completedSuccess();
				break;
			case OLD_DATA:
				completedFailed();
				break;
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_discount);
		mContext = this;
		app = (KApplication) getApplication();
		// findView must run first, because initIndicator and initView use gv_project and rl, which
		// it looks up.
		findView();
		initIndicator();
		initView();
	}
	private void completedSuccess() {
		// Only a load-more moves the confirmed page: page 0, a pull-up sets page to 1, and on
		// success currPage becomes 1 too.
		if (loadMore) {
			currPage++;
			loadMore = false;
		}
		gv_project.onRefreshComplete();
		gv_project.getLoadingLayoutProxy().setLastUpdatedLabel(DateUntil.getCurrentDateTime());
	}
	
	private void completedFailed() {
		// Undoes the increment from onPullUpToRefresh: with currPage 1 and page 2, a failure sets
		// page back to 1, so the next pull-up asks for page 2 again.
		if (loadMore) {
			page = currPage;
			loadMore = false;
		}
		gv_project.onRefreshComplete();
		gv_project.getLoadingLayoutProxy().setLastUpdatedLabel(DateUntil.getCurrentDateTime());
	}
	protected void initData() {
		// A reload empties the list; a load-more appends to it.
		if (null == projectList) {
			projectList = new ArrayList<JSONObject>();
		} else {
			if (refresh) {
				projectList.clear();
			} else if (!loadMore) {
				projectList.clear();
			}
		}
		// Without a data array, a reload leaves the list empty, and the grid is still refreshed to
		// show that.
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
		initGridView();
	}
	/**
	 * Clearing refresh here ends a reload; the adapter is built once around projectList and
	 * afterwards only told that the same list changed.
	 */
	private void initGridView() {
		refresh = false;
		GridView realGridView = gv_project.getRefreshableView();
		if (null == adapter) {
			adapter = new DiscountProjectAdapter(app ,projectList, mContext);
			realGridView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}
	private void initView() {
		if(HttpUtils.hasNetWork(mContext)){
			showLoading();//显示进度条
			requestData();
		}else{
			showOther();//显示其它视图
			T.showShort(mContext, R.string.msg_no_connect);
		}
	}
	
	@Override
	protected void showLoading() {
		// rl is the loading view; it and the grid are shown one at a time.
		rl.setVisibility(View.VISIBLE);
		gv_project.setVisibility(View.GONE);
	}
	
	@Override
	protected void showOther() {
		rl.setVisibility(View.GONE);
		gv_project.setVisibility(View.VISIBLE);
	}
	
	private void findView() {
		rl = (RelativeLayout) findViewById(R.id.rl);
		((TextView)findViewById(R.id.tv_title)).setText("天天特惠");
		rg_discount_1 = (RadioGroup)findViewById(R.id.rg_discount_1);
		rg_discount_2 = (RadioGroup)findViewById(R.id.rg_discount_2);
		gv_project = (PullToRefreshGridView)findViewById(R.id.gv_project);
		gv_project.setMode(PullToRefreshBase.Mode.BOTH);
		((RelativeLayout)findViewById(R.id.rl_back)).setOnClickListener(this);
		rg_discount_1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Button ids were set to their child index below, so the third button gives type
				// "2"; page resets to 0 and refresh makes initData replace the rows.
				type = String.valueOf(checkedId);
				page = 0;
				currPage = page;
				refresh = true;
				requestData();
			}
		});
		rg_discount_2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Sort values start at 1: the first button (id 0) sends "1", the second sends "2".
				sort_type = String.valueOf(checkedId + 1);
				page = 0;
				currPage = page;
				refresh = true;
				requestData();
			}
		});
		gv_project.setOnItemClickListener(this);
		// 用子视图的下标作为选项id
		for (int i = 0; i < rg_discount_1.getChildCount(); i++) {
			rg_discount_1.getChildAt(i).setId(i);
		}
		((RadioButton)rg_discount_1.getChildAt(0)).setChecked(true);
		
		for (int i = 0; i < rg_discount_2.getChildCount(); i++) {
			rg_discount_2.getChildAt(i).setId(i);
		}
		((RadioButton)rg_discount_2.getChildAt(0)).setChecked(true);
	}
	private void initIndicator() {
		// (false, true) changes only the pull-up end's labels, leaving the pull-down labels at the
		// library defaults.
		ILoadingLayout startLabels = gv_project.getLoadingLayoutProxy(false, true);
		startLabels.setPullLabel("上拉加载更多");// 刚上拉时，显示的提示
		startLabels.setRefreshingLabel("正在加载");// 刷新时
		startLabels.setReleaseLabel("放开以加载");// 上拉达到一定距离时，显示的提示
		gv_project.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
			@Override
			//下拉刷新
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				L.i("下拉刷新");
				page = 0;
				currPage = page;
				refresh = true;
				requestData();
			}
			@Override
			//加载更多
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				L.i("加载更多");
				// loadMore is set before the request so onSuccess and initData append instead of
				// replacing; currPage stays put until the answer arrives.
				loadMore = true;
				page ++;
				requestData();
			}
		});
		gv_project.setRefreshing(true);
	}
	protected void requestData() {
		showLoading();
		Map<String, Object> map = new HashMap<String, Object>();
		// The stored city is cut at its first 市 character, dropping it and anything after; a name
		// without it is sent unchanged, a missing one as an empty string.
		String city = getUserSp().getString("city_default", "");
		if (city.contains("市")) {
			city = city.substring(0, city.indexOf("市"));
		}
		map.put("city", city);
		map.put("sort_type", sort_type);
		map.put("page", page);
		map.put("type", type);
		map.put("total", total);
		HttpUtils.post(mContext, "http://203.0.113.10:6060/beauty/discountProjectList.html", map, new discountProjectListHandler());
	}
	
	private class discountProjectListHandler extends AsyncHttpResponseHandler{
		
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			showOther();
			// This stops the pull indicator and rolls page back after a failed load-more; a null
			// body is reported as a timeout.
			mHandler.sendEmptyMessage(OLD_DATA);
			if(null == responseBody){
				T.showShort(mContext, R.string.msg_conn_timeout);
			}
		}
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			showOther();
			if(null == responseBody){
				T.showShort(mContext, R.string.msg_conn_timeout);
				return;
			}else{
				try {
					String json = new String(responseBody);
					resultObj = new JSONObject(json);
					// Status "0" is a server-side failure whose reason is shown; a status other
					// than "0" or "1" sends no message.
					if("0".equals(resultObj.getString("status"))){
						mHandler.sendEmptyMessage(OLD_DATA);
						T.showShort(mContext, resultObj.getString("reason"));
					}else if("1".equals(resultObj.getString("status"))){
						// PREPARE_DATA goes out for a reload, even an empty one, and for a
						// non-empty next page. The handler takes messages in order, so the
						// rows are in place before NEW_DATA ends the spinner.
						if(!loadMore || 0<resultObj.getJSONArray("data").length()){
							mHandler.sendEmptyMessage(PREPARE_DATA);
						}
						mHandler.sendEmptyMessage(NEW_DATA);
						// An empty next page leaves the list as it was, since PREPARE_DATA was
						// skipped, but NEW_DATA still advances currPage.
						if(loadMore && 0 >= resultObj.getJSONArray("data").length()){
							T.showShort(mContext, "没有更多数据了");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			this.finish();
			break;

		default:
			break;
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(mContext, DiscountDetailsActivity.class);
		// Each tapped view must carry all three tags, since toString on a missing tag throws; the
		// values reach DiscountDetailsActivity as strings.
		intent.putExtra("project_id", view.getTag(R.id.tag_id).toString());
		intent.putExtra("service_type", view.getTag(R.id.tag_type).toString());
		intent.putExtra("cover", view.getTag(R.id.tag_content).toString());
		startActivity(intent);
		
	}
}
