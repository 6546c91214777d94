/*
 * Shows a pull-to-refresh grid of the signed-in user's shops, loaded page by page from the server
 * with the stored phone and password. lazyLoad starts the first load once the view exists and the
 * fragment is visible, while pulls on the grid call requestData directly. ShopHandler parses the
 * reply into resultObj and posts messages to mHandler, which fills shopList in initData and ends
 * the refresh in completedSuccess or completedFailed. The fields page, currPage, loadMore and
 * refresh carry state between these steps and decide which page is asked for and whether rows are
 * appended or replaced.
 */
package com.brivezo.meirongbang.my;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.brivezo.meirongbang.BaseFragment;
import com.brivezo.meirongbang.R;
import com.brivezo.meirongbang.adapter.OrderStoreAdapter;
import com.brivezo.meirongbang.application.KApplication;
import com.brivezo.meirongbang.home.ShopDetailsActivity;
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

public class UserShopListFragment extends BaseFragment implements AdapterView.OnItemClickListener{
	private static final String tag = "UserShopListFragment";
	
	/**
	 * Handed to OrderStoreAdapter when the adapter is first built.
	 */
	private KApplication app;
	//网格
	private PullToRefreshGridView gv_project;
	//网格适配器
	private OrderStoreAdapter adapter;
	//数据
	private List<JSONObject> shopList;
	//数据对象
	private JSONObject resultObj;
	
	//页数
	private int page = 0;
	//条数
	private int total = 20;
	//传递的分页;
	private int currPage = page;
	//上拉加载更多
	private boolean loadMore = false;
	//下拉刷新
	private boolean refresh = false;
	
	
	private View view;
	private Context mContext;
	/** 准备 */
	private boolean isPrepared;
	
	@Override
	protected void lazyLoad() {
		// Skips loading until onCreateView has found the grid and the fragment is visible.
		if (!isPrepared || !isVisible) {
			return; 
		}
		// Every lazy load starts again from page 0.
		page = currPage = 0;
		initView();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		app = (KApplication) getActivity().getApplication();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.f_user_shop_list, null);
		findView();
		// Set before the lazyLoad call below so it can pass its guard when the fragment is already
		// visible.
		isPrepared = true;  
		lazyLoad();
		return view;
	}
	/**
	 * 初始化视图
	 */
	private void initView(){
		//如果有网络
		if(HttpUtils.hasNetWork(mContext)){
			// Always set here, so a load started from lazyLoad makes initData replace shopList.
			refresh = true;
			requestData();
		}else{
			// Without network only a toast is shown; no completion message is posted.
			T.showShort(mContext, R.string.msg_no_connect);
		}
	}
	
	private static final int PREPARE_DATA = 16;
	private static final int NEW_DATA = 17;
	private static final int OLD_DATA = 18;
	private static final int DISMISS_DIALOG = 19;
	
	/**
	 * Messages are handled in the order sent, so PREPARE_DATA fills the list before NEW_DATA
	 * clears the flags.
	 */
	private Handler mHandler = new Handler(){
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
					dismiss();
					break;
			}		
		}
	};
	private void requestData(){
		// Closed by the DISMISS_DIALOG message that both response callbacks post first.
		showDialog(mContext);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("phone", getUserSp().getString("user_phone",""));
		map.put("password", getUserSp().getString("user_pass",""));
		// page counts from 0 with 20 rows per page.
		map.put("page", page);
		map.put("total", total);
		String url = "http://203.0.113.10:6060/beauty/userShopList.html";
		HttpUtils.post(mContext, url, map, new ShopHandler());
	}
	private void initData() {
		if(shopList == null)
		{
			shopList = new ArrayList<JSONObject>();
		}else
		{
			// refresh is still set for a fresh load because initGridView clears it only
			// afterwards.
			if(refresh)
			{
				shopList.clear();
			}
		}
		
		// A reply without data leaves the list unchanged, or empty after a clear, and still
		// updates the grid.
		if(resultObj.has("data"))
		{
			try {
				JSONArray jsonArray = resultObj.getJSONArray("data");
				for(int i=0;i<jsonArray.length();i++)
				{
					shopList.add(jsonArray.getJSONObject(i));
				}
			} catch (JSONException e) {
				// A bad item ends the loop; rows added before it stay.
				e.printStackTrace();
			}
		}
		
		initGridView();
	}
	
	/**
	 * 初始化网格视图
	 */
	private void initGridView(){
		//初始化之后 就无需请求
		refresh = false;
		//当加第一次的时候实例化适配器
		if(adapter == null)
		{
			// Built on the first data arrival only; later arrivals change shopList in place and
			// just notify the adapter.
			adapter = new OrderStoreAdapter(app, shopList, mContext);
			gv_project.setAdapter(adapter);
		}else
		{
			adapter.notifyDataSetChanged();
		}
	}
	/**
	 * 视图查找
	 */
	private void findView(){
		gv_project = (PullToRefreshGridView) view.findViewById(R.id.gv_project);
		// 支持上拉和下拉
		gv_project.setMode(PullToRefreshBase.Mode.BOTH);
		initIndicator();
		
		// 监听事件
		gv_project.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
			
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				L.i("下拉刷新");
				// 下拉刷新的时候改为零
				page = 0;
				// Pull-down calls requestData directly, skipping initView's network check, and
				// restarts at page 0 with rows replaced.
				currPage = 0;
				refresh = true;
				requestData();
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				L.i("加载更多");
				// loadMore leaves refresh off so initData appends, and lets the completion step
				// commit or undo this page++.
				loadMore = true;
				page++;
				requestData();
			}
		});
		// 点击某一项
		gv_project.setOnItemClickListener(this);
	}
	
	/**
	 * 设置上下拉加载状态
	 */
	private void initIndicator() {
		
		/** 底部上拉加载 */
		ILoadingLayout loadingLayout = gv_project.getLoadingLayoutProxy(false, true);
		
		// 上拉刷新的设置
		loadingLayout.setPullLabel("上拉加载更多");
		loadingLayout.setRefreshingLabel("正在加载");
		loadingLayout.setReleaseLabel("放开以加载");
	}
	
	/**
	 * 设置选中状态
	 * @param parent
	 * @param view
	 * @param position
	 * @param id
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		L.i("adapter view: " + view.getTag(R.id.tag_id));
		
		// Only the cell's content tag is passed on; the position is not used.
		Intent intent = new Intent(mContext,ShopDetailsActivity.class);
		intent.putExtra("content", view.getTag(R.id.tag_content).toString());
		startActivity(intent);
	}
	
	private void completedSuccess(){
		if(loadMore)
		{
			// With currPage 1, a pull-up requests page 2 and success here makes currPage 2.
			currPage++;
		}
		loadMore = false;
		refresh = false;
		//请求成功或者失败以后关闭刷新状态 通知停止刷新
		gv_project.onRefreshComplete();
		// 顶部刷新的日期
		gv_project.getLoadingLayoutProxy().setLastUpdatedLabel(DateUntil.getCurrentDateTime());
	}
	private void completedFailed(){
		if(loadMore)
		{
			// With currPage 1, a failed request for page 2 resets page to 1, so the next pull-up
			// retries page 2.
			page = currPage;
		}
		loadMore = false;
		refresh = false;
		//请求成功或者失败以后关闭刷新状态 通知停止刷新
		gv_project.onRefreshComplete();
		// 顶部刷新的日期
		gv_project.getLoadingLayoutProxy().setLastUpdatedLabel(DateUntil.getCurrentDateTime());
	}
	private class ShopHandler extends AsyncHttpResponseHandler{

		@Override
		public void onSuccess(int i, Header[] header, byte[] responseBody) {
			// Posted first so the dialog closes whatever the reply holds.
			mHandler.sendEmptyMessage(DISMISS_DIALOG);
			if (responseBody == null) {
				// A null body only shows the timeout toast.
				T.showShort(mContext, R.string.msg_conn_timeout);
			}else {
				Log.i("Request Success Date : ", new String(responseBody));
				try {
					// Stored in a field because initData reads it when PREPARE_DATA is handled.
					resultObj = new JSONObject(new String(responseBody));
					// Status "0" undoes the page step and shows the server's reason; statuses
					// other than "0" and "1" post no message.
					if("0".equals(resultObj.getString("status"))){
						//添加失败
						mHandler.sendEmptyMessage(OLD_DATA);
						//提示
						T.showShort(mContext, resultObj.getString("reason"));
					}else if("1".equals(resultObj.getString("status"))){
						// Must be queued before NEW_DATA, because completedSuccess clears refresh,
						// which initData reads.
						mHandler.sendEmptyMessage(PREPARE_DATA);
						//添加成功
						mHandler.sendEmptyMessage(NEW_DATA);
						// An empty page on pull-up only adds a toast; both messages are already
						// queued.
						if(loadMore && resultObj.getJSONArray("data").length() <= 0)
						{
							T.showShort(mContext, "没有更多数据了");
							return;
						}
					}
				} catch (JSONException e) {
					// A body that is not JSON, or lacks status, posts no message.
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int i, Header[] header,
				byte[] responseBody, Throwable error) {
			mHandler.sendEmptyMessage(DISMISS_DIALOG);
			if (responseBody == null) {
				T.showShort(mContext, R.string.msg_conn_timeout);
			}else {
				Log.i("Request Failure Date : ", new String(responseBody));
			}
			// Undoes a pending page++ and stops the pull indicator.
			mHandler.sendEmptyMessage(OLD_DATA);
		}
		
	}
	
	
}
