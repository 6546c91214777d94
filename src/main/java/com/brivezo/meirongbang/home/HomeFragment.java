/*
 * Builds the home tab: it sizes a grid of entry buttons to the screen, opens a screen for each
 * button, and shows an image banner that advances on its own. Banner data always goes through a
 * cache file. lazyLoad first posts INIT_VIEWPAGER so the banner is built from the cached JSON,
 * then asks the server; when topHandler gets status "1" it overwrites that file and posts
 * INIT_VIEWPAGER again, so the banner is rebuilt from the fresh copy. mHandler carries both the
 * rebuild message and a self-reposting MSG_CHANGE_PHOTO that moves one page every TIME ms.
 * isPrepared is true between onCreateView and onDestroyView and gates rebuilds, so late messages
 * do not touch a destroyed view.
 */
package com.brivezo.meirongbang.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.brivezo.meirongbang.BaseFragment;
import com.brivezo.meirongbang.R;
import com.brivezo.meirongbang.application.KApplication;
import com.brivezo.meirongbang.joinus.RegistWebActivity;
import com.brivezo.meirongbang.untils.FileUtils;
import com.brivezo.meirongbang.untils.HttpUtils;
import com.brivezo.meirongbang.untils.SPUtils;
import com.brivezo.meirongbang.untils.T;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页选项卡
 * 
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener,
		ViewPager.OnPageChangeListener {
	private static final String TAG = "HomeFragment";

	/**
	 * Request code for the city list; onActivityResult matches it to read the chosen city name.
	 */
	private static final int CITYCODE = 10000;

	private static final int ORDER_STORE_REQUEST = 1;

	private static final int IB_ORDER_REQUEST = 2;

	/**
	 * Shares mHandler's switch with MSG_CHANGE_PHOTO, so these two values must stay different.
	 */
	private static final int INIT_VIEWPAGER = 2;

	private LocationManager lm;

	private KApplication app;

	private View view;

	private Context mContext;

	private BannerAdapter adapter; // 轮播图Adapter

	private ViewPager vp_banner; // 轮播图ViewPager

	private ImageView[] mIndicators; // 轮播图指示器

	private TextView tv_city; // 城市定位

	private LinearLayout ll_dots; // 点

	private static final int MSG_CHANGE_PHOTO = 1; // 更换Handler的消息值

	private static final int TIME = 5000; // 轮播图切换时间ms

	private List<JSONObject> bannerList; // 轮播图列表

	private JSONObject resultObj; // 请求返回的结果JSON

	// 执行轮播图切换任务的Handler
	private Handler mHandler = new Handler() {
		// Runs on the thread that created the fragment, so both cases may touch views directly.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CHANGE_PHOTO:
				int nowIndex = vp_banner.getCurrentItem();
				int count = vp_banner.getAdapter().getCount();
				// Wraps from the last page to the first: with 3 pages, index 2 gives 2 + 1 >= 3,
				// so it goes to 0, otherwise it goes to the next index.
				if (nowIndex + 1 >= count) {
					vp_banner.setCurrentItem(0);
				} else {
					vp_banner.setCurrentItem(nowIndex + 1);
				}
				// Reposts itself, so the advance keeps going until initBannerAdapter or
				// onDestroyView removes MSG_CHANGE_PHOTO.
				mHandler.sendEmptyMessageDelayed(MSG_CHANGE_PHOTO, TIME);
				break;
			case INIT_VIEWPAGER:
				// Skipped after onDestroyView, when a server response may still post this message.
				if (isPrepared) {
					initLocalData();
				}
				break;
			default:
				break;
			}
		}
	};

	public LocationClient mLocationClient = null;

	private boolean isPrepared;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent; the framework attaches the returned view itself.
		view = inflater.inflate(R.layout.f_home, null);
		app = (KApplication) getActivity().getApplication();
		mContext = getActivity();
		// findView must run before lazyLoad because building the banner uses vp_banner and
		// ll_dots, and isPrepared must be true first or lazyLoad returns at once.
		checkState();
		findView();
		isPrepared = true;
		lazyLoad();
		return view;
	}

	@Override
	protected void lazyLoad() {
		// Waits for both the view (isPrepared) and the visibility flag (isVisible) from
		// BaseFragment; this method is called again when one of them changes.
		if (!isPrepared || !isVisible) {
			return;
		}
		// Shows the cached banner at once; initView may then replace it with server data.
		mHandler.sendEmptyMessage(INIT_VIEWPAGER);
		initView();
	}

	/**
	 * 检测状态
	 */
	private void checkState() {
		// The flag defaults to false, so only the first run writes it; after that it stays true.
		if (!getUserSp().getBoolean("start_first", false)) {
			SPUtils.saveBoolean(mContext, "start_first", true);
			
		}
	}

	/**
	 * Set true when a swipe is released and the pager settles on another page; reset on each new
	 * drag, so onPageScrollStateChanged can tell a drag that moved no page from a real change.
	 */
	boolean isScrolled = false;


	/**
	 * 判断请求有无网络，如果没有网络，进行本地缓存初始化数据
	 */
	private void initView() {
		if (HttpUtils.hasNetWork(mContext)) {
			requestData();
		} else {
			T.showShort(mContext, R.string.msg_no_connect);
			// Without a network the banner comes from the cache file again; if no file exists,
			// nothing is shown.
			mHandler.sendEmptyMessage(INIT_VIEWPAGER);
		}

	}

	/**
	 * 请求数据,初始化轮播图
	 */
	private void requestData() {
		Map<String, Object> map = new HashMap<String, Object>();
		// Sends no parameters; the answer arrives later in topHandler, not in this method.
		HttpUtils.post(mContext, "http://203.0.113.10:6060/beauty/top.html", map, new topHandler());
	}

	/**
	 * 初始化获取本地文件缓存数据
	 */
	private void initLocalData() {
		// Same path that topHandler writes to, so both online and offline paths read one file.
		String path = app.getBannerJson(TAG);
		File file = new File(path);
		try {
			if (file.exists()) {
				// If the file does not hold valid JSON, the JSONException below leaves the current
				// banner as it was.
				JSONObject dataObj = new JSONObject(FileUtils.readFile(file));
				if (dataObj.has("data")) {
					JSONArray array = dataObj.getJSONArray("data");
					// The list and the dots are reset before refilling, so a second rebuild does
					// not double the pages or the indicators.
					if (bannerList == null) {
						bannerList = new ArrayList<JSONObject>();
					} else {
						bannerList.clear();
					}
					if (ll_dots != null) {
						ll_dots.removeAllViews(); // 移除原dots的数据
					}
					for (int i = 0; i < array.length(); i++) {
						bannerList.add(array.getJSONObject(i));
					}
					initViewPager();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 初始化ViewPage
	 */
	private void initViewPager() {
		// One page image and one indicator dot per banner item; dot 0 starts selected to match
		// page 0.
		mIndicators = new ImageView[bannerList.size()];
		List<ImageView> viewList = new ArrayList<ImageView>();
		for (int i = 0; i < bannerList.size(); i++) {
			ImageView imageView = new ImageView(mContext);
			ImageView dotView = new ImageView(mContext);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			// Every dot after the first gets a 5 px left margin; layout margins are in pixels.
			if (i != 0)
				params.leftMargin = 5;
			dotView.setLayoutParams(params);
			mIndicators[i] = dotView;
			if (i == 0) {
				mIndicators[i].setBackgroundResource(R.drawable.dot_select);
			} else {
				mIndicators[i].setBackgroundResource(R.drawable.dot_relese);
			}
			viewList.add(imageView);
			ll_dots.addView(dotView);
		}
		// With zero or one item there is nothing to switch to, so the dots are hidden.
		if (viewList.size() <= 1) {
			ll_dots.setVisibility(View.GONE);
		} else {
			ll_dots.setVisibility(View.VISIBLE);
		}
		initBannerAdapter(viewList);
	}

	/**
	 * 初始化轮播图并设置
	 * 
	 * @param viewList
	 */
	private void initBannerAdapter(final List<ImageView> viewList) {
		// Clears any advance already queued before starting a new one; otherwise each rebuild
		// would add another chain and the pages would turn faster and faster.
		mHandler.removeMessages(MSG_CHANGE_PHOTO);
		adapter = new BannerAdapter(viewList);
		vp_banner.setAdapter(adapter);
		mHandler.sendEmptyMessageDelayed(MSG_CHANGE_PHOTO, TIME);
		vp_banner.setOnTouchListener(new View.OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// Swallows every touch when there are fewer than two pages, so swiping does
				// nothing; otherwise returning false lets the ViewPager handle the touch.
				if (viewList.size() == 0 || viewList.size() == 1) {
					return true;
				} else {
					return false;
				}

			}
		});
	}

	/**
	 * Banner轮播图
	 * 
	 */
	private class BannerAdapter extends PagerAdapter {

		/**
		 * Holds the page views built in initViewPager, indexed the same way as bannerList.
		 */
		private List<ImageView> list;

		public BannerAdapter(List<ImageView> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			// Counts from bannerList, which initViewPager fills in step with list, so the two
			// sizes match.
			return bannerList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is its ImageView, returned by instantiateItem.
			return view == object;
		}

		@SuppressWarnings("deprecation")
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(list.get(position));

		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			try {
				// Loads the item's cover_image.imageUrl into the page; the loading placeholder
				// also covers failures and empty URLs, and RGB_565 uses less memory per pixel than
				// ARGB_8888.
				ImageLoader.getInstance().displayImage(
						bannerList.get(position).getJSONObject("cover_image")
								.getString("imageUrl"), list.get(position),
						new DisplayImageOptions.Builder()
								.showImageOnLoading(R.drawable.ic_loading_banner)
								.showImageOnFail(R.drawable.ic_loading_banner)
								.showImageForEmptyUri(
										R.drawable.ic_loading_banner)
								.imageScaleType(
										ImageScaleType.IN_SAMPLE_INT)
								.bitmapConfig(Bitmap.Config.RGB_565)
								.cacheInMemory(true).cacheOnDisc(true).build());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			list.get(position).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Intent intent = new Intent(mContext,
								RegistWebActivity.class);
						// Passes the item's id and this fragment's TAG so RegistWebActivity knows
						// which banner was tapped.
						intent.putExtra("top_id", bannerList.get(position)
								.getString("id"));
						intent.putExtra("type", TAG);
						startActivity(intent);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			// Attaches the page to the pager before returning it as the key.
			container.addView(list.get(position), 0);
			return list.get(position);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Only the city row expects a result; the other buttons just open their screens.
		case R.id.rl_city: // 城市
			Intent intent = new Intent(mContext, CityListActivity.class);
			startActivityForResult(intent, CITYCODE);
			break;
		case R.id.ib_order: // 预约上门
			startActivity(new Intent(mContext, OrderVisitActivity.class));
			break;
		case R.id.ib_order_store: // 预约门店
			startActivity(new Intent(mContext, OrderStoreActivity.class));
			break;
		case R.id.ib_everyday: // 每天上拍
			startActivity(new Intent(mContext, DiscountActivity.class));
			break;
		case R.id.ib_beautiful_raiders: // 美容攻略
			startActivity(new Intent(mContext, BeautyStrategyActivity.class));
			break;
		case R.id.ib_integralmall: // 美容商城
			startActivity(new Intent(mContext, BeautyStoreActivity.class));
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled picks are ignored; the saved "city_default" is what findView shows the next
		// time the view is created.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case CITYCODE: // 获取城市
				tv_city.setText(data.getStringExtra("name"));
				SPUtils.saveString(mContext, "city_default",
						data.getStringExtra("name"));
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int position) {
		setImageBackground(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		switch (state) { // viewpager无线循环
		// Wraps by hand when a drag ends without changing page: with 3 pages, dragging past page 2
		// gives DRAGGING then IDLE with no SETTLING, so isScrolled is false and the pager jumps to
		// 0; dragging before page 0 jumps to page 2.
		case ViewPager.SCROLL_STATE_IDLE:
			if (vp_banner != null) {
				if (vp_banner.getCurrentItem() == vp_banner.getAdapter()
						.getCount() - 1 && !isScrolled) {
					vp_banner.setCurrentItem(0);
				} else if (vp_banner.getCurrentItem() == 0 && !isScrolled) {
					vp_banner.setCurrentItem(vp_banner.getAdapter().getCount() - 1);
				}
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
	 * Marks only the dot at the selected index; mIndicators has one entry per page.
	 */
	private void setImageBackground(int selectItemsIndex) {
		for (int i = 0; i < mIndicators.length; i++) {
			if (i == selectItemsIndex) {
				mIndicators[i].setBackgroundResource(R.drawable.dot_select);
			} else {
				mIndicators[i].setBackgroundResource(R.drawable.dot_relese);
			}
		}
	}

	private void findView() {
		// The literal sizes below are passed with these screen sizes to getImageWidth and
		// getImageHeight, so the grid scales with the display.
		int screenWidth = app.getWidth();
		int screenHeight = app.getHeight();
		tv_city = (TextView) view.findViewById(R.id.tv_city);
		// Shows the last city saved by onActivityResult, or an empty string if none was saved.
		tv_city.setText(getUserSp().getString("city_default", ""));
		view.findViewById(R.id.rl_city).setOnClickListener(this);
		((TextView) view.findViewById(R.id.tv_title)).setText("美容帮");
		vp_banner = (ViewPager) view.findViewById(R.id.vp_banner);
		vp_banner.setOnPageChangeListener(this);
		ll_dots = (LinearLayout) view.findViewById(R.id.ll_dot);
		RelativeLayout rl_vp = (RelativeLayout) view.findViewById(R.id.rl_vp);
		ImageButton ib_everyday = (ImageButton) view
				.findViewById(R.id.ib_everyday);
		ImageButton ib_integralmall = (ImageButton) view
				.findViewById(R.id.ib_integralmall);
		ImageButton ib_order_store = (ImageButton) view
				.findViewById(R.id.ib_order_store);
		ImageButton ib_order = (ImageButton) view.findViewById(R.id.ib_order);
		ImageButton ib_beautiful_raiders = (ImageButton) view
				.findViewById(R.id.ib_beautiful_raiders);

		// Height of the banner container, scaled from the screen height.
		LinearLayout.LayoutParams bannerParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				getImageHeight(screenHeight, 180));
		rl_vp.setLayoutParams(bannerParams);

		LinearLayout.LayoutParams everydayParams = new LinearLayout.LayoutParams(
				getImageWidth(screenWidth, 238), getImageHeight(screenHeight,
						289));
		ib_everyday.setLayoutParams(everydayParams);

		LinearLayout.LayoutParams integralMallParams = new LinearLayout.LayoutParams(
				getImageWidth(screenWidth, 239), getImageHeight(screenHeight,
						144));
		// Small scaled gap above this button.
		integralMallParams.topMargin = getImageHeight(screenHeight, 3);
		ib_integralmall.setLayoutParams(integralMallParams);

		LinearLayout.LayoutParams orderStoreParams = new LinearLayout.LayoutParams(
				getImageWidth(screenWidth, 239), getImageHeight(screenHeight,
						144));
		// Small scaled gap to the left of this button.
		orderStoreParams.leftMargin = getImageWidth(screenWidth, 3);
		ib_order_store.setLayoutParams(orderStoreParams);

		LinearLayout.LayoutParams orderParams = new LinearLayout.LayoutParams(
				getImageWidth(screenWidth, 238), getImageHeight(screenHeight,
						144));
		ib_order.setLayoutParams(orderParams);

		LinearLayout.LayoutParams beautifulRaidersParams = new LinearLayout.LayoutParams(
				getImageWidth(screenWidth, 239), getImageHeight(screenHeight,
						142));
		ib_beautiful_raiders.setLayoutParams(beautifulRaidersParams);

		ib_everyday.setOnClickListener(this);
		ib_integralmall.setOnClickListener(this);
		ib_order_store.setOnClickListener(this);
		ib_order.setOnClickListener(this);
		ib_beautiful_raiders.setOnClickListener(this);
	}

	/**
	 * 请求回调
	 * 
	 */
	private class topHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
			// A response with no body is ignored.
			if (bytes != null) {
				Log.i("Request Date : ", new String(bytes));
				try {
					String path = app.getBannerJson(TAG);
					File file = new File(path);

					JSONObject resultObj = new JSONObject(new String(bytes));
					String status = resultObj.getString("status");
					// Status "0" shows the server's reason; status "1" caches the data; any other
					// status does nothing.
					if ("0".equals(status)) {
						T.showShort(mContext, resultObj.getString("reason"));
					} else if ("1".equals(status)) {
						// The file is written before the message is posted, so initLocalData reads
						// the new data.
						FileUtils.writeBytes(file, bytes);
						mHandler.sendEmptyMessage(INIT_VIEWPAGER);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] bytes,
				Throwable throwable) {
			// A failure only logs the body; the cached banner stays in place.
			if (bytes != null) {
				Log.i("Request Date : ", new String(bytes));
			}
		}
	}

	/**
	 * 停止轮播
	 */
	@Override
	public void onDestroyView() {
		// Stops the self-posting advance so it does not touch vp_banner after the view is gone,
		// and a reload that comes later does not build the pager again; onCreateView resumes both.
		isPrepared = false;
		if (mHandler != null) {
			mHandler.removeMessages(MSG_CHANGE_PHOTO);
		}
		super.onDestroyView();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
