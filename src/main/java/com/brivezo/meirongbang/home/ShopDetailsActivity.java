/*
 * Shows one shop's details: the shop JSON passed in the launching intent fills the header fields,
 * an auto-advancing banner and an image-and-text list. The shop's project grid is fetched page by
 * page from the server, and pull-up and pull-down gestures extend or replace it. The project
 * response handler does not fill the grid itself; it posts codes to mHandler, which runs
 * completedSuccess, completedFailed and intNetData on the main thread in the order they were
 * posted. Paging state is shared across page, currPage, loadMore and refresh: a request advances
 * page, success commits it to currPage, and failure rolls page back. A collect button toggles the
 * shop's favourite state through three POST requests, with the button's selected flag standing for
 * the current state.
 */
package com.brivezo.meirongbang.home;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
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
import com.brivezo.meirongbang.views.MyGridView;
import com.brivezo.meirongbang.views.MyListView;
import com.brivezo.meirongbang.views.MyTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商家详情页面
 * 
 */
public class ShopDetailsActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
		ViewPager.OnPageChangeListener {
	/**
	 * Message code for the self-reposting banner advance; it must differ from the other codes in
	 * mHandler's switch.
	 */
	private static final int MSG_CHANGE_PHOTO = 1;

	/**
	 * Delay in milliseconds between automatic banner advances.
	 */
	private static final int TIME = 2500;
	private static final String TAG = "ShopDetailsActivity";
	private String sort_type = "1";
	/**
	 * Set by a pull-up and cleared by completedSuccess or completedFailed; while it is true, a
	 * failed request rolls page back to currPage.
	 */
	private boolean loadMore = false;
	/**
	 * Page index sent with the next project request; pull-up increments it before the request and
	 * pull-down resets it to 0.
	 */
	private int page = 0;
	private int total = 20;
	/**
	 * Last page whose request succeeded, e.g. from currPage 1 a pull-up asks for page 2, and if
	 * that fails page returns to 1.
	 */
	private int currPage = page;
	/**
	 * Set by pull-down so intNetData clears projectList before adding page 0; initGridView and
	 * completedFailed reset it.
	 */
	private boolean refresh = false;

	private MyTextView tv_saled_num;// 到店次数
	private MyTextView tv_address;// 详细地址
	private MyTextView tv_tel;// 商家电话
	private ImageButton rb_collect;// 收藏
	private MyTextView tv_comment_num;// 评论数量
	private MyGridView gv_project;// 项目展示

	/**
	 * Last parsed project response; intNetData reads its data array when PREPARE_DATA is handled.
	 */
	private JSONObject resultObj;// 网络请求数据

	private ChooseProjectAdapter projectAdapter;

	/**
	 * Grid rows gathered across pages; assigned once, then only cleared or appended, so the grid
	 * adapter keeps the same list object.
	 */
	private List<JSONObject> projectList;

	private List<String> bannerList;

	/**
	 * List the image-text adapter reads; setImageText points it at navContentList, so only the
	 * first two content entries show.
	 */
	private List<JSONObject> currContentList;// 当前的图文
	private List<JSONObject> itContentList;// 全部图文
	private List<JSONObject> navContentList;// 导航
	/**
	 * One dot per banner image, index-aligned with bannerList.
	 */
	private ImageView[] mIndicators; // 点点集合
	private BannerAdapter adapter;
	private RelativeLayout rl;
	private PullToRefreshScrollView scroll;
	private TextView tv_title;
	/**
	 * Shop JSON from the intent; it supplies the shop id for every request and the header, banner
	 * and content data.
	 */
	private JSONObject dataObj;
	private ViewPager vp_banner;
	private LinearLayout ll_dots;
	private MyTextView tv_more;

	private RatingBar rb_level;
	private KApplication app;
	private String content;
	private String shop_id;

	/**
	 * Order matters: findView binds the views before initLocalData writes to them, and
	 * initLocalData sets shop_id before initNet sends it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_details);
		app = (KApplication) getApplication();
		content = getIntent().getStringExtra("content");
		findView();
		//初始化本地数据
		initLocalData();
		//初始化网络数据
		initNet();
		if (tv_title != null) {
			AppUtils.setFocus(tv_title);
		}
	}

	/*
	 * 加入载入动画
	 */
	@Override
	protected void showLoading() {
		rl.setVisibility(View.VISIBLE);
		scroll.setVisibility(View.GONE);
	}

	@Override
	protected void showOther() {
		rl.setVisibility(View.GONE);
		scroll.setVisibility(View.VISIBLE);
	}

	/**
	 * 初始化网络数据
	 */
	private void initNet() {

		// Without a connection no request is made; the content shows at once with only the local
		// shop data.
		if (HttpUtils.hasNetWork(this)) {// 判断是否有网络
			// 有，加入载入动画
			showLoading();
			// 请求网络
			requestData();
		} else {
			// 没有
			// 加入网络提醒
			showOther();
			T.showShort(this, R.string.msg_no_connect);
		}

	}

	/**
	 * 从网络获取数据
	 */
	private void requestData() {
		// sort_type is always sent as "0"; only page changes between pull gestures.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("shop_id", shop_id);
		map.put("sort_type", "0");
		map.put("page", page);
		map.put("total", total);
		HttpUtils.post(this, "http://203.0.113.10:6060/beauty/shopProjectList.html", map, new ProjectHandler());
	}

	/**
	 * 商家项目列表网络异步请求Handler
	 * 
	 *
	 */
	private class ProjectHandler extends AsyncHttpResponseHandler {

		/**
		 * Status "0" restores the refresh state and shows the server's reason; "1" posts NEW_DATA
		 * before PREPARE_DATA so completedSuccess runs ahead of intNetData. Other status values
		 * and JSON errors post nothing.
		 */
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			//不管结果是什么先加载viewPager下的数据
			showOther();
			if (responseBody == null) {
				T.showShort(ShopDetailsActivity.this, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Success Date : ", new String(responseBody));
				try {
					resultObj = new JSONObject(new String(responseBody));

					if ("0".equals(resultObj.getString("status"))) {
						mHandler.sendEmptyMessage(OLD_DATA);
						T.showShort(ShopDetailsActivity.this, resultObj.getString("reason"));
					} else if ("1".equals(resultObj.getString("status"))) {
						mHandler.sendEmptyMessage(NEW_DATA);
						mHandler.sendEmptyMessage(PREPARE_DATA);
						//判断是否加载更多的数据，并且判断数据是否有更多
						if (loadMore) {
							// This runs before the queued NEW_DATA clears loadMore, so it still
							// sees the pull-up flag; an empty data array means no further page.
							if (resultObj.getJSONArray("data").length() <= 0) {
								T.showShort(ShopDetailsActivity.this, "没有更多数据了");
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}

		/**
		 * OLD_DATA makes completedFailed end the pull animation and undo a failed load-more's page
		 * increment.
		 */
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			//不管结果是什么,不显示加载中的界面
			showOther();
			mHandler.sendEmptyMessage(OLD_DATA);
			if (responseBody == null) {
				T.showShort(ShopDetailsActivity.this, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Failure Date : ", new String(responseBody));
			}
		}

	}

	/**
	 * 查询商家是否被收藏
	 */
	private void requestCollectState() {
		// Called from intNetData only for a logged-in user; a missing id leaves shop_id out of the
		// map but the request is still sent.
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			map.put("shop_id", dataObj.getString("id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Credentials come from the user preferences, empty strings when absent.
		map.put("phone", getUserSp().getString("user_phone", ""));
		map.put("password", getUserSp().getString("user_pass", ""));
		HttpUtils.post(this, "http://203.0.113.10:6060/beauty/userFromShop.html", map, new CollectHandler());
	}

	/**
	 * 查询商家是否被收藏的网络请求异步Handler
	 * 
	 *
	 */
	private class CollectHandler extends AsyncHttpResponseHandler {

		/**
		 * Only selects the button when is_store is "1"; it never clears the selection.
		 */
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			if (responseBody != null) {
				Log.i("Request Success Date : ", new String(responseBody));
				try {
					JSONObject jsonObject = new JSONObject(new String(responseBody));
					if ("0".equals(jsonObject.getString("status"))) {
						T.showShort(ShopDetailsActivity.this, jsonObject.getString("reason"));
					} else if ("1".equals(jsonObject.getString("status"))) {
						//判断是否收藏，如果收藏了则按钮选中
						if (jsonObject.getString("is_store").equals("1")) {
							rb_collect.setSelected(true);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			if (responseBody != null) {
				Log.i("Request Failure Date : ", new String(responseBody));
			}
		}

	}

	/**
	 * 取消商家收藏
	 */
	private void requestCancleCollect() {
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			map.put("shop_id", dataObj.getString("id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		map.put("phone", getUserSp().getString("user_phone", ""));
		map.put("password", getUserSp().getString("user_pass", ""));
		HttpUtils.post(this, "http://203.0.113.10:6060/beauty/userCancleShop.html", map, new CancleCollectHandler());
	}

	/**
	 * 取消收藏的网络请求异步Handler
	 * 
	 *
	 */
	private class CancleCollectHandler extends AsyncHttpResponseHandler {

		/**
		 * Status "1" means the cancel took effect and deselects the button; "0" logs the reason
		 * and keeps it selected as it was before the click.
		 */
		@Override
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

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			if (responseBody != null) {
				Log.i("Request Failure Date : ", new String(responseBody));
			}
		}

	}

	/**
	 * 收藏商家
	 */
	private void requestCollect() {
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			map.put("shop_id", dataObj.getString("id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		map.put("phone", getUserSp().getString("user_phone", ""));
		map.put("password", getUserSp().getString("user_pass", ""));
		HttpUtils.post(this, "http://203.0.113.10:6060/beauty/userToShop.html", map, new ToCollectHandler());
	}

	/**
	 * 收藏商家的网络请求异步Handler
	 * 
	 *
	 */
	private class ToCollectHandler extends AsyncHttpResponseHandler {

		/**
		 * Mirror of the cancel handler: "1" selects the button, "0" logs the reason and leaves it
		 * deselected.
		 */
		@Override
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

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			if (responseBody != null) {
				Log.i("Request Failure Date : ", new String(responseBody));
			}
		}

	}

	/**
	 * Codes for mHandler: NEW_DATA and OLD_DATA finish a pull, PREPARE_DATA fills the grid, and
	 * BANNER_DATA and SET_IMAGE_TEXT build views from the intent data.
	 */
	private final static int NEW_DATA = 17; //刷新操作
	private final static int OLD_DATA = 18; //还原状态
	private final static int PREPARE_DATA = 16; //网络请求
	private final static int BANNER_DATA = 15; //轮播图数据开始
	private static final int SET_IMAGE_TEXT = 20;//设置图文

	/**
	 * handler用来添加项目数据到界面
	 * 
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NEW_DATA:
				completedSuccess();
				break;

			case PREPARE_DATA:
				intNetData();
				break;

			case OLD_DATA://恢复之前的加载到完成状态
				completedFailed();
				break;

			case BANNER_DATA://初始化轮播图数据
				initBannerData();
				break;
			case SET_IMAGE_TEXT:
				setImageText();
				break;

			case MSG_CHANGE_PHOTO:
				// Advances with wrap-around, e.g. with 3 images on page 2, nowIndex 3 is not below
				// the count, so page 0 is shown.
				int nowIndex = vp_banner.getCurrentItem() + 1;
				//如果是最后一张就跳到第一张，否则跳到下一张

				int count = vp_banner.getAdapter().getCount();

				if (nowIndex >= count) {

					vp_banner.setCurrentItem(0);

				} else {

					vp_banner.setCurrentItem(nowIndex);
				}

				// Reposting keeps the slideshow running until initBannerAdapter or onDestroy
				// removes the pending message.
				mHandler.sendEmptyMessageDelayed(MSG_CHANGE_PHOTO, TIME);

				break;
			}
		}

	};

	/*
	 * 获取网络请求数据，并判断请求数据中是否成功获取项目数据，适用上拉请求 
	 */
	private void intNetData() {
		// After a pull-down (refresh) the list is cleared so page 0 replaces the old rows;
		// otherwise a later page is appended.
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

			if (app.isLogin()) requestCollectState();
		}
		// Runs even when data is absent, so refresh is still reset and the grid redraws.
		initGridView();
	}

	/*
	 * 初始化GridView
	 */
	private void initGridView() {
		// Clearing refresh here means only the first response after a pull-down replaces the list.
		refresh = false;
		// Created once; later calls only notify, as intNetData changes the same projectList in
		// place.
		if (projectAdapter == null) {
			projectAdapter = new ChooseProjectAdapter(app, projectList, this);
			gv_project.setAdapter(projectAdapter);
		} else {
			projectAdapter.notifyDataSetChanged();
		}
	}

	/*
	 * 从上个页面剥离出来的数据，初始化
	 */
	private void initLocalData() {
		// A JSONException, such as a missing address or phone, skips the remaining setters and
		// both posts, leaving banner and content empty.
		try {
			dataObj = new JSONObject(content);// 获取跳转时传来的数据
			shop_id = dataObj.getString("id");
			// credit_level arrives as a string and is converted to a whole number for the rating
			// bar.
			rb_level.setRating(Integer.valueOf(dataObj.getString("credit_level")));
			if (dataObj.has("order_num")) {
				tv_saled_num.setText(dataObj.getString("order_num"));
			}
			tv_address.setText("详细地址：" + dataObj.getString("address"));
			tv_tel.setText(dataObj.getString("phone"));
			if (dataObj.has("comment_num")) {
				tv_comment_num.setText(dataObj.getString("comment_num") + "条");
			}
			// Posted rather than called, so these run after onCreate returns, banner first.
			mHandler.sendEmptyMessage(BANNER_DATA);
			mHandler.sendEmptyMessage(SET_IMAGE_TEXT);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/*
	 * 初始化轮播图数据
	 */
	private void initBannerData() {
		if (bannerList == null) {
			bannerList = new ArrayList<String>();
		} else {
			bannerList.clear();
		}
		try {

			if (dataObj.has("show_image")) {
				JSONArray array = dataObj.getJSONArray("show_image");
				for (int i = 0; i < array.length(); i++) {
					bannerList.add(array.getJSONObject(i).getString("imageUrl"));
				}
				// With no URLs no pager adapter is set and no slideshow message is posted.
				if (bannerList.size() > 0) {
					initViewPager();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/*
	 * 设置项目具体图文
	 */
	private void setImageText() {
		// Both lists are reset first so a repeated call does not duplicate entries.
		if (itContentList == null) {
			itContentList = new ArrayList<JSONObject>();
		} else {
			itContentList.clear();
		}
		if (navContentList == null) {
			navContentList = new ArrayList<JSONObject>();
		} else {
			navContentList.clear();
		}
		if (dataObj.has("content")) {
			try {
				JSONArray array = dataObj.getJSONArray("content");
				for (int i = 0; i < array.length(); i++) {
					// itContentList keeps every entry and navContentList the first two, e.g. five
					// entries give indexes 0 and 1.
					itContentList.add(array.getJSONObject(i));
					if (i < 2)
						navContentList.add(array.getJSONObject(i));
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		currContentList = navContentList;
		((MyListView) findViewById(R.id.lv_text_iamge)).setAdapter(new ImageTextAdapter());
	}

	/*
	 * 加载轮播图的Adapter
	 */
	private class BannerAdapter extends PagerAdapter {

		/**
		 * Page views built in initViewPager, one per banner URL, so positions match bannerList.
		 */
		private List<ImageView> list;

		public BannerAdapter(List<ImageView> list) {
			super();
			this.list = list;
		}

		@Override
		public int getCount() {
			return bannerList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(list.get(position));
		}

		/**
		 * Loads the image each time the pager creates the page, adds the view and returns it as
		 * the key isViewFromObject compares.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			AppUtils.displayImage(list.get(position),bannerList.get(position));
			container.addView(list.get(position), 0);
			return list.get(position);
		}

	}

	/*
	 * 初始化轮播的ViewPager
	 */
	private void initViewPager() {
		// Builds one page ImageView and one dot per URL; later dots get a 5-pixel left margin and
		// the first starts selected.
		mIndicators = new ImageView[bannerList.size()];

		final List<ImageView> viewList = new ArrayList<ImageView>();

		for (int i = 0; i < bannerList.size(); i++) {

			ImageView iv = new ImageView(this);
			ImageView cursor = new ImageView(this);
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			if (i != 0) {
				params.leftMargin = 5;
			}
			cursor.setLayoutParams(params);
			mIndicators[i] = cursor;
			if (i == 0) {
				// 默认选中第一帧
				mIndicators[i].setBackgroundResource(R.drawable.dot_select);

			} else {
				mIndicators[i].setBackgroundResource(R.drawable.dot_relese);

			}
			viewList.add(iv);

			ll_dots.addView(cursor);

		}
		// Dots are hidden when there is a single image.
		if (viewList.size() <= 1) {

			ll_dots.setVisibility(View.GONE);
		} else {
			ll_dots.setVisibility(View.VISIBLE);
		}
		initBannerAdapter(viewList);
	}

	/*
	 * 初始化轮播图广告数据
	 */
	private void initBannerAdapter(final List<ImageView> viewList) {
		// Removing pending advances first keeps one slideshow loop if the pager is rebuilt.
		mHandler.removeMessages(MSG_CHANGE_PHOTO);
		adapter = new BannerAdapter(viewList);
		vp_banner.setAdapter(adapter);
		mHandler.sendEmptyMessageDelayed(MSG_CHANGE_PHOTO, TIME);

		// Returning true consumes touches so a single image cannot be dragged.
		vp_banner.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent paramMotionEvent) {

				if (viewList.size() == 0 || viewList.size() == 1) {
					return true;
				}

				return false;
			}

		});

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		setImageBackground(position);

	}

	/**
	 * Cleared when a drag starts and set when the pager settles; the idle wrap-around happens only
	 * while it is false.
	 */
	boolean isScrolled = false;

	/**
	 * At idle with isScrolled false the pager wraps, e.g. with 3 pages, idle on page 2 selects
	 * page 0 and idle on page 0 selects page 2.
	 */
	@Override
	public void onPageScrollStateChanged(int state) {
		switch(state) {
		case ViewPager.SCROLL_STATE_IDLE:
			if(vp_banner!=null)
			if(vp_banner.getCurrentItem() == vp_banner.getAdapter().getCount() - 1 && !isScrolled){
				vp_banner.setCurrentItem(0);
			}else if(vp_banner.getCurrentItem() == 0 && !isScrolled){
				vp_banner.setCurrentItem(vp_banner.getAdapter().getCount()-1);
			}
			break;
			
		case ViewPager.SCROLL_STATE_DRAGGING:
				isScrolled = false;
			
			break;
			
		case ViewPager.SCROLL_STATE_SETTLING:
				isScrolled = true;
			
			break;
		}
	}

	/**
	 * 设置选中的tip的背景
	 * 
	 * @param selectItemsIndex
	 */
	private void setImageBackground(int selectItemsIndex) {
		// Gives the selected background to the dot at the page index and the unselected one to
		// every other dot.
		for (int i = 0; i < mIndicators.length; i++) {
			if (i == selectItemsIndex) {
				mIndicators[i].setBackgroundResource(R.drawable.dot_select);
			} else {
				mIndicators[i].setBackgroundResource(R.drawable.dot_relese);
			}
		}
	}

	/**
	 * 查找控件
	 */
	private void findView() {

		rl = (RelativeLayout) findViewById(R.id.rl);
		scroll = (PullToRefreshScrollView) findViewById(R.id.scroll);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("商家详情");
		tv_more = (MyTextView) findViewById(R.id.tv_more);
		//轮播图设置大小等属性
		vp_banner = (ViewPager) findViewById(R.id.vp_banner);
		// Banner height is derived from the app height by getImageHeight before layout.
		RelativeLayout.LayoutParams rl_vp = (RelativeLayout.LayoutParams) vp_banner.getLayoutParams();
		rl_vp.height = getImageHeight(app.getHeight(), 267);
		vp_banner.setLayoutParams(rl_vp);
		vp_banner.setOnPageChangeListener(this);

		ll_dots = (LinearLayout) findViewById(R.id.ll_dot);

		rb_level = (RatingBar) findViewById(R.id.rb_level);
		tv_saled_num = (MyTextView) findViewById(R.id.tv_saled_num);
		tv_address = (MyTextView) findViewById(R.id.tv_address);
		tv_tel = (MyTextView) findViewById(R.id.tv_tel);
		tv_comment_num = (MyTextView) findViewById(R.id.tv_comment_num);
		rb_collect = (ImageButton) findViewById(R.id.rb_collect);
		gv_project = (MyGridView) findViewById(R.id.gv_project);
		gv_project.setOnItemClickListener(this);
		rb_collect.setOnClickListener(this);
		findViewById(R.id.tv_collect).setOnClickListener(this);
		findViewById(R.id.rl_back).setOnClickListener(this);
		findViewById(R.id.rl_comment).setOnClickListener(this);

		initIndicator();
		// BOTH enables pull-down refresh and pull-up load-more.
		scroll.setMode(PullToRefreshBase.Mode.BOTH);
	}

	/*
	 * 设置上拉和下拉状态等
	 */
	private void initIndicator() {
		// Only the pull-up end gets these labels; the proxy arguments select the end layout.
		ILoadingLayout loadMoreil = scroll.getLoadingLayoutProxy(false, true);
		loadMoreil.setPullLabel("上拉加载更多");
		loadMoreil.setRefreshingLabel("正在加载");
		loadMoreil.setReleaseLabel("放开以加载");
		// Pull-down resets both counters to 0 and sets refresh; pull-up sets loadMore and requests
		// the next page, e.g. page 1 becomes 2.
		scroll.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				L.i("下拉刷新");
				page = 0;
				currPage = 0;
				refresh = true;
				requestData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				L.i("加载更多");
				loadMore = true;
				page++;
				requestData();
			}
		});
	}

	/*
	 * 点击事件
	 */
	@Override
	public void onClick(View v) {
		// The collect button and its label both toggle the favourite by the button's selected
		// state; logged-out users go to LoginActivity instead.
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.rb_collect:
		case R.id.tv_collect:
			if (!app.isLogin()) {
				T.showShort(this, R.string.msg_login_first);
				startActivity(new Intent(this, LoginActivity.class));
				return;
			}
			if (rb_collect.isSelected()) {
				requestCancleCollect();
			} else {
				requestCollect();
			}
			break;
		case R.id.rl_comment:
			startActivity(new Intent(this, ShopCommentActivity.class).putExtra("id", shop_id));
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Project id and cover come from tags on the clicked grid cell, so the grid adapter's
		// views must carry tag_id and tag_content.
		L.i("adapter view: " + view.getTag(R.id.tag_id));

		Intent intent = new Intent(this, ProjectDetailsActivity.class);
		intent.putExtra("project_id", view.getTag(R.id.tag_id).toString());
		intent.putExtra("type", "shop");
		intent.putExtra("cover", view.getTag(R.id.tag_content).toString());
		try {
			intent.putExtra("address", dataObj.getString("address"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		startActivity(intent);
	}

	/**
	 * Stops the self-reposting slideshow so no advance touches the pager after destruction.
	 */
	@Override
	protected void onDestroy() {
		if (mHandler != null) {
			mHandler.removeMessages(MSG_CHANGE_PHOTO);
		}
		super.onDestroy();
	}

	/*
	 * 刷新状态变更为完成successd
	 */
	private void completedSuccess() {
		// A successful load-more commits the page: currPage catches up with page.
		if (loadMore) {
			currPage++;
			loadMore = false;
		}
		scroll.onRefreshComplete();
		scroll.getLoadingLayoutProxy().setLastUpdatedLabel(DateUntil.getCurrentDateTime());
	}

	/*
	 * 刷新状态变更为完成failed
	 */
	private void completedFailed() {
		// A failed load-more restores page so the next pull-up retries that page.
		if (loadMore) {
			page = currPage;
			loadMore = false;
		}
		refresh = false;
		scroll.onRefreshComplete();
		scroll.getLoadingLayoutProxy().setLastUpdatedLabel(DateUntil.getCurrentDateTime());
	}

	/**
	 * 项目图文适配器
	 * 
	 * 
	 */
	public class ImageTextAdapter extends BaseAdapter {

		private static final String TAG = "ImageTextAdapter";

		/**
		 * Reads currContentList on every call, so it follows whatever list that field references.
		 */
		@Override
		public int getCount() {
			return currContentList.size();
		}

		@Override
		public JSONObject getItem(int position) {
			return currContentList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;

			// A fresh row is inflated for every position; convertView is not reused.
			holder = new Holder();// viewholder创建holder
			convertView = LayoutInflater.from(ShopDetailsActivity.this).inflate(R.layout.item_image_text,
					null);

			holder.tv_content = (MyTextView) convertView.findViewById(R.id.tv_content);
			holder.iv_image = (ImageView) convertView.findViewById(R.id.iv_image);

			try {
				// "text" shows only the text view, "image" only the loaded image; any other style
				// leaves the inflated layout unchanged.
				if (getItem(position).getString("style").equals("text")) {
					holder.tv_content.setVisibility(View.VISIBLE);
					holder.iv_image.setVisibility(View.GONE);
					holder.tv_content.setText(getItem(position).getString("textContent"));
				} else if (getItem(position).getString("style").equals("image")) {
					holder.iv_image.setVisibility(View.VISIBLE);
					holder.tv_content.setVisibility(View.GONE);
					AppUtils.displayImage(holder.iv_image, getItem(position).getString("imageUrl"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return convertView;
		}

		class Holder {
			MyTextView tv_content;
			ImageView iv_image;
		}
	}

}
