/*
 * Shows one bookable beauty item, loaded by a POST when the screen opens, and lets a logged-in
 * user favourite it and pick a time slot before moving on to order confirmation. The intent extra
 * "type" picks the flow. With "shop", a shop endpoint is used, the artisan and address sections
 * are hidden, and a three-day slot table is built locally. Otherwise the artisan's schedule is
 * fetched by artisan id. Network callbacks store JSON in fields (resultObj, timeObj) and post
 * message codes to mHandler, which fills the views, level icons, image-text list and slot arrays.
 * The popup's day tabs and slot grid set current, currentDay and selectedTime; on dismiss,
 * selectedTime is copied into the time field that the choose button checks.
 */
package com.brivezo.meirongbang.home;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.brivezo.meirongbang.BaseActivity;
import com.brivezo.meirongbang.LoginActivity;
import com.brivezo.meirongbang.R;
import com.brivezo.meirongbang.application.KApplication;
import com.brivezo.meirongbang.untils.AppUtils;
import com.brivezo.meirongbang.untils.DateUntil;
import com.brivezo.meirongbang.untils.HttpUtils;
import com.brivezo.meirongbang.untils.L;
import com.brivezo.meirongbang.untils.SPUtils;
import com.brivezo.meirongbang.untils.T;
import com.brivezo.meirongbang.untils.TextUntils;
import com.brivezo.meirongbang.views.CircularImage;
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
 * 项目详情
 * 
 */
public class ProjectDetailsActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * The content area; showLoading and showOther swap it with the loading panel rl, so exactly
	 * one of the two is visible.
	 */
	private ScrollView scroll;
	private ImageView iv_cover;
	private MyTextView tv_name, tv_saled_num, tv_present_price, tv_description, tv_service_info;
	private TextView tv_webview, tv_original_price;
	private MyTextView tv_more, tv_profession, tv_skill, tv_punctuality, tv_comment_num, tv_order_itme, tv_address;
	private MyListView lv_text_iamge;
	private CircularImage iv_photo;
	private MyTextView tv_user_name, tv_service_area;
	private LinearLayout ll_level, ll_artificer;
	private ImageButton rb_collect, ib_arrow;
	private RelativeLayout rl_more, rl_order_time, rl_service_address, rl_service_area, rl_comment;
	private RelativeLayout rl;
	private Button btn_choose;
	private GridView gv_order;
	private View popView;
	private KApplication app;

	/**
	 * A new PopupWindow is made on each showPop call, wrapping the same inflated popView.
	 */
	private PopupWindow pop;
	/**
	 * Holds "date HH:mm", set only when a bookable grid cell is clicked; the dismiss listener
	 * copies it into tv_order_itme.
	 */
	private String selectedTime;
	/**
	 * Date string of the day tab checked at the moment a grid cell is clicked, read from timeObj's
	 * data1, data2 or data3.
	 */
	private String currentDay;

	/**
	 * Filled by initView from the "content" array; setImageText makes currContentList point to
	 * this same list, so later refills are seen by the adapter.
	 */
	private List<JSONObject> contentList;
	private List<JSONObject> navContentList;
	private List<JSONObject> currContentList;
	/**
	 * Artisan sub-object of dataObj; stays null for items without an "artificer" key, which makes
	 * the comment row ignore clicks.
	 */
	private JSONObject artificerObj;
	/**
	 * The "data" object of the detail response; it stays null until a successful load, and the
	 * collect and choose actions depend on it.
	 */
	private JSONObject dataObj;
	private JSONObject resultObj;
	/**
	 * Slot table with keys data1..data3, each holding "date" and a comma-separated "time" flag
	 * string; it comes from the artisan schedule response or from getTimeObj for shops.
	 */
	private JSONObject timeObj;

	private String project_id, cover, type, address;
	private ImageTextAdapter adapter;
	private OrderTimeAdapter timeAdapter;
	/**
	 * Per-day flag arrays split from the "time" strings, one entry per grid cell, where "1" means
	 * bookable; current points at the array of the checked day tab.
	 */
	private String[] today;
	private String[] tomorrow;
	private String[] dayAfterTomorrow;
	private String[] current;

	private static final String TAG = "ProjectDetailsActivity";
	/**
	 * Message codes handled by mHandler; SERVICE_ADDRESS is instead the request code passed to
	 * startActivityForResult and checked in onActivityResult.
	 */
	private static final int PREPARE_DATA = 0x10;
	private static final int SET_LEVEL = 0x11;
	private static final int SET_IMAGE_TEXT = 0x12;
	private static final int DISMISS_DIALOG = 0x13;
	private static final int ORDER_TIME = 0x14;
	private static final int SERVICE_ADDRESS = 0x1e;

	/**
	 * Response handlers do not touch views directly for these steps; they post a code here, and
	 * each code maps to exactly one fill method.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PREPARE_DATA:// 加载数据
				initView();
				break;
			case SET_LEVEL:// 设置等级
				setLevel();
				break;
			case SET_IMAGE_TEXT:// 设置图文
				setImageText();
				break;
			case DISMISS_DIALOG:// 关闭加载框
				dismiss();
				break;
			case ORDER_TIME:// 设置预约时间
				intOrderTimeData();
				break;

			default:
				break;
			}
		};
	};

	/**
	 * 预定数据
	 */
	private void intOrderTimeData() {

		// A missing dataN key leaves the earlier array for that day as it was. For example,
		// "1,1,0,1,1,1" splits into six flags, one per grid cell.
		try {
			if (timeObj.has("data1")) {
				today = timeObj.getJSONObject("data1").getString("time").split(",");
			}
			if (timeObj.has("data2")) {
				tomorrow = timeObj.getJSONObject("data2").getString("time").split(",");
			}
			if (timeObj.has("data3")) {
				dayAfterTomorrow = timeObj.getJSONObject("data3").getString("time").split(",");
			}
			// Resets the grid to today's flags so it matches the first day tab, which findPopView
			// checks by default.
			current = today;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters here: app and the intent extras are read before findView, which sizes the
		// cover from the app width and shows or hides sections by type. initNet runs last, so the
		// handlers find their views already bound.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_project_details);
		app = (KApplication) getApplication();
		project_id = getIntent().getStringExtra("project_id");
		cover = getIntent().getStringExtra("cover");
		type = getIntent().getStringExtra("type");
		address = getIntent().getStringExtra("address");

		findView();
		findPopView();
		initNet();
		AppUtils.setFocus((TextView) findViewById(R.id.tv_title));
	}

	private void initNet() {
		// Without a network the empty content area is shown at once with a toast, and no request
		// is made.
		if (HttpUtils.hasNetWork(this)) {
			showLoading();
			requestData();
		} else {
			showOther();
			T.showShort(this, R.string.msg_no_connect);
		}
	}

	/**
	 * 请求收藏状态
	 */
	private void requestCollectState() {
		// Sends the item id together with the stored phone and password; CollectHandler only turns
		// the favourite icon on.
		Map<String, Object> map = new HashMap<>();
		try {
			map.put("project_id", dataObj.getString("id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		map.put("phone", getUserSp().getString("user_phone", ""));
		map.put("password", getUserSp().getString("user_pass", ""));
		HttpUtils.post(this, "http://203.0.113.10:6060/beauty/userFromProject.html", map, new CollectHandler());
	}

	/**
	 * 请求时间数据
	 */
	private void requestPopData(String id) {
		// Fetches the artisan's three-day slot table; TimeHandler stores it in timeObj and posts
		// ORDER_TIME.
		Map<String, Object> map = new HashMap<>();
		map.put("artificer_id", id);
		HttpUtils.post(this, "http://203.0.113.10:6060/beauty/artificerTime.html", map, new TimeHandler());
	}

	/**
	 * 请求网络数据
	 */
	private void requestData() {
		String url;
		// Only the exact value "shop" selects the shop endpoint; a null, empty or any other type
		// falls back to the artisan endpoint.
		if (!TextUtils.isEmpty(type) && type.equals("shop")) {
			url = "http://203.0.113.10:6060/beauty/shopProjectInfo.html";
		} else {
			url = "http://203.0.113.10:6060/beauty/artificerProjectInfo.html";
		}
		Map<String, Object> map = new HashMap<>();
		map.put("project_id", project_id);
		HttpUtils.post(this, url, map, new ProjectHandler());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:// 响应返回按钮
			finish();
			break;
		case R.id.rb_collect:
		case R.id.tv_collect:// 收藏
			if (!app.isLogin()) {
				T.showShort(this, R.string.msg_login_first);
				startActivity(new Intent(this, LoginActivity.class));
				break;
			}
			// Ignores taps until the detail data has loaded, because the request needs dataObj's
			// id.
			if (dataObj == null) {
				break;
			}
			// The icon's selected state mirrors the last known server state, so a tap toggles
			// between cancel and add.
			if (rb_collect.isSelected()) {
				// 取消收藏
				requestCancleCollect();
			} else {
				requestCollect();
			}
			break;
		case R.id.rl_comment:// 评论、评价
			if (artificerObj == null) break;
			try {
				startActivity(new Intent(this, ArtificerCommentActivity.class).putExtra("id", artificerObj.getString("id")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case R.id.rl_order_time:// 选择预定时间
			// A second tap on the row closes an open popup; it opens only once the slot data has
			// produced a non-empty flag array.
			if (pop != null && pop.isShowing()) {
				pop.dismiss();
			} else {
				if (current != null && current.length > 0) {
					showPop();
				}
			}
			break;
		case R.id.rl_service_address:// 选择服务地址
			startActivityForResult(new Intent(this, ServiceAddressActivity.class), SERVICE_ADDRESS);
			break;
		case R.id.btn_choose:// 选择按钮
			if (!app.isLogin()) {
				startActivity(new Intent(this, LoginActivity.class));
				break;
			}
			// The time field is filled only by the popup's dismiss listener, so an empty field
			// means no bookable slot was picked.
			if (TextUtils.isEmpty(tv_order_itme.getText().toString().trim())) {
				T.showShort(this, "预约时间不能为空");
				break;
			}
			// The address is required only when type is null or empty; the shop flow uses the
			// address passed in the intent instead.
			if (TextUtils.isEmpty(type) && TextUtils.isEmpty(tv_address.getText().toString().trim())) {
				T.showShort(this, "服务地址不能为空");
				break;
			}
			Intent intent = new Intent(this, EnsureOrderActivity.class);
			intent.putExtra("time", tv_order_itme.getText().toString().trim());
			intent.putExtra("data", dataObj.toString());
			// service_type "2" marks the shop flow and "1" the artisan flow; the whole dataObj
			// travels as a JSON string.
			if (!TextUtils.isEmpty(type) && type.equals("shop")) {
				intent.putExtra("address", address);
				intent.putExtra("service_type", "2");
			} else {
				intent.putExtra("address", tv_address.getText().toString().trim());
				intent.putExtra("service_type", "1");
			}
			intent.putExtra("cover", cover);
			startActivity(intent);
			break;

		default:
			break;

		}
	}

	/**
	 * 取消收藏
	 */
	private void requestCancleCollect() {
		Map<String, Object> map = new HashMap<>();
		try {
			map.put("project_id", dataObj.getString("id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		map.put("phone", getUserSp().getString("user_phone", ""));
		map.put("password", getUserSp().getString("user_pass", ""));
		HttpUtils.post(this, "http://203.0.113.10:6060/beauty/userCancleProject.html", map, new CancleCollectHandler());
	}

	private void requestCollect() {
		Map<String, Object> map = new HashMap<>();
		try {
			map.put("project_id", dataObj.getString("id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		map.put("phone", getUserSp().getString("user_phone", ""));
		map.put("password", getUserSp().getString("user_pass", ""));
		HttpUtils.post(this, "http://203.0.113.10:6060/beauty/userToProject.html", map, new ToCollectHandler());
	}

	private void showPop() {
		// The grid adapter is created on first show; later shows only refresh it, since current
		// may have changed.
		if (timeAdapter == null) {
			timeAdapter = new OrderTimeAdapter();
			gv_order.setAdapter(timeAdapter);
		} else {
			timeAdapter.notifyDataSetChanged();
		}
		// The last argument false makes the window not focusable at creation; focus is enabled
		// after it is shown.
		pop = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
		@SuppressWarnings("deprecation")
		ColorDrawable dw = new ColorDrawable(0);
		pop.setBackgroundDrawable(dw);
		pop.setAnimationStyle(R.style.popupAnimation);
		// The popup is shown first and its flags are changed afterwards; the update() call at the
		// end applies those changes to the window already on screen.
		pop.showAtLocation((View) findViewById(R.id.project_details), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		pop.setTouchable(true);
		pop.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				// Any dismissal, including a tap outside, writes the current selectedTime, so the
				// field keeps the last bookable pick.
				if (tv_order_itme != null) {
					tv_order_itme.setText(selectedTime);
				}
			}
		});

		pop.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		pop.update();
	}

	private void initView() {

		// The list is cleared in place rather than replaced, so an adapter already bound to it
		// sees the new contents.
		if (contentList == null) {
			contentList = new ArrayList<>();
		} else {
			contentList.clear();
		}
		try {
			// Without a "data" key nothing is shown and dataObj stays null. A JSONException at any
			// step skips the steps after it, including initData and the favourite-state request.
			if (resultObj.has("data")) {
				dataObj = resultObj.getJSONObject("data");
				if (dataObj.has("artificer")) {
					artificerObj = dataObj.getJSONObject("artificer");
					requestPopData(artificerObj.getString("id"));
				}
				// Shops have no server schedule, so a local slot table is built and ORDER_TIME is
				// posted directly.
				if (dataObj.has("shop")) {
					timeObj = new JSONObject(getTimeObj());
					mHandler.sendEmptyMessage(ORDER_TIME);
				}
				if (dataObj.has("content")) {
					JSONArray array = dataObj.getJSONArray("content");
					for (int i = 0; i < array.length(); i++) {
						contentList.add(array.getJSONObject(i));
					}
					mHandler.sendEmptyMessage(SET_IMAGE_TEXT);
				}
				// Filled after the slot and content steps; those post messages that run later on
				// the main queue, after this method returns.
				initData();
				if (app.isLogin()) {
					requestCollectState();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private void initData() throws JSONException {
		// discount_type "1" gives "cash off", "2" gives "coupon", and "3" shows the raw text. For
		// example, type "1" with content "20" shows "20元现金优惠", and an empty content hides the
		// banner.
		if (dataObj.has("discount_type")) {
			String discount_type = dataObj.getString("discount_type");
			if (TextUtils.isEmpty(dataObj.getString("discount_content"))) {
				tv_webview.setVisibility(View.GONE);
			} else {
				tv_webview.setVisibility(View.VISIBLE);
				if ("1".equals(discount_type)) {
					tv_webview.setText(dataObj.getString("discount_content") + "元现金优惠");
				} else if ("2".equals(discount_type)) {
					tv_webview.setText(dataObj.getString("discount_content") + "元优惠卷");
				} else if ("3".equals(discount_type)) {
					tv_webview.setText(dataObj.getString("discount_content"));
				}
			}
		}
		// getString stringifies non-string values, and the + "" only makes a null-free String for
		// setText.
		AppUtils.displayImage(iv_cover, dataObj.getJSONObject("show_image").getString("imageUrl"));
		tv_name.setText(dataObj.getString("name") + "");
		tv_saled_num.setText(dataObj.getString("order_num") + "");
		tv_present_price.setText("￥" + dataObj.getString("present_price"));
		tv_original_price.setText(dataObj.getString("original_price") + "");
		tv_description.setText(dataObj.getString("description") + "");
		tv_service_info.setText(dataObj.getString("service_info") + "");

		// The artisan panel is filled only in the non-shop flow, which is the same case that
		// findView leaves visible; it reads artificerObj and the saved default address.
		if (TextUtils.isEmpty(type) || !type.equals("shop")) {

			tv_user_name.setText(artificerObj.getString("name") + "");
			AppUtils.displayImage(iv_photo, artificerObj.getString("icon"));
			tv_profession.setText(artificerObj.getString("profession_level"));
			tv_skill.setText(artificerObj.getString("communication_level"));
			tv_punctuality.setText(artificerObj.getString("punctuality_level"));
			tv_comment_num.setText(artificerObj.getString("comment_num") + "条");
			tv_service_area.setText(artificerObj.getString("service_area") + "");
			tv_address.setText(getUserSp().getString("address_default", ""));
			mHandler.sendEmptyMessage(SET_LEVEL);
		}

	}

	/**
	 * 设置等级
	 */
	private void setLevel() {
		// Adds one icon for each multiple of five below credit_level, so a level of 12 gives icons
		// at i = 0, 5 and 10 (three icons), and a level of 0 gives none. Icons are 32x29 pixels
		// with a 5-pixel left gap.
		try {
			for (int i = 0; i < Integer.valueOf(artificerObj.getString("credit_level")); i++) {
				if (i % 5 == 0) {
					ImageView image = new ImageView(this);
					image.setBackgroundResource(R.drawable.grade);
					LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(32, 29);
					ll.setMargins(5, 0, 0, 0);
					image.setLayoutParams(ll);
					ll_level.addView(image);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置图文
	 */
	private void setImageText() {
		// On first use, currContentList is set to the same list object as contentList; later calls
		// only notify, relying on that sharing.
		if (adapter == null) {
			currContentList = contentList;
			adapter = new ImageTextAdapter();
			lv_text_iamge.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results from the address screen with its ADDRESS_CODE are used. The address is
		// shown and saved as address_default, which initData loads on later visits.
		if (requestCode == SERVICE_ADDRESS && resultCode == ServiceAddressActivity.ADDRESS_CODE) {
			tv_address.setText(data.getStringExtra("address"));
			SPUtils.saveString(this, "address_default", data.getStringExtra("address"));
		}
	}

	private void findPopView() {
		// Inflated once and reused by every PopupWindow that showPop creates.
		popView = LayoutInflater.from(this).inflate(R.layout.pop_order_time, null);
		gv_order = (GridView) popView.findViewById(R.id.gv_order);
		final RadioGroup rg_order_time = (RadioGroup) popView.findViewById(R.id.rg_order_time);
		// Only even-indexed children are treated as radio buttons. Each gets its child index as
		// its id (0, 2, 4), and both listeners below switch on these ids.
		for (int i = 0; i < rg_order_time.getChildCount(); i = i + 2) {
			RadioButton btn = (RadioButton) rg_order_time.getChildAt(i);
			btn.setId(i);
			btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUntils.getFontSize(this, 20));
			btn.setMaxWidth(app.getWidth() / 3);
		}
		((RadioButton) rg_order_time.getChildAt(0)).setChecked(true);
		rg_order_time.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Switching day tabs swaps the array backing the grid and refreshes it if the
				// adapter exists; the new tab's date is looked up only when a cell is clicked.
				switch (checkedId) {
				case 0:
					current = today;
					break;
				case 2:
					current = tomorrow;

					break;
				case 4:
					current = dayAfterTomorrow;
					break;

				default:
					break;
				}
				if (timeAdapter != null) {
					timeAdapter.notifyDataSetChanged();
				}
			}
		});
		gv_order.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Kept on the listener instance, so a position outside 0 to 5 reuses the previous
			// click's hour.
			String time;

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Grid positions map to 2-hour slots starting at 10:00, matching the labels in
				// OrderTimeAdapter.
				switch (position) {
				case 0:
					time = "10:00";
					break;
				case 1:
					time = "12:00";
					break;
				case 2:
					time = "14:00";
					break;
				case 3:
					time = "16:00";
					break;
				case 4:
					time = "18:00";
					break;
				case 5:
					time = "20:00";
					break;

				default:
					break;
				}
				try {
					switch (rg_order_time.getCheckedRadioButtonId()) {
					case 0:
						currentDay = timeObj.getJSONObject("data1").getString("date");
						break;
					case 2:
						currentDay = timeObj.getJSONObject("data2").getString("date");
						break;
					case 4:
						currentDay = timeObj.getJSONObject("data3").getString("date");
						break;

					default:
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Only bookable cells ("1") record a selection and close the popup. For example,
				// tab "tomorrow" and position 3 give data2's date plus " 16:00". Cells marked "0"
				// do nothing.
				if (current[position].equals("1")) {
					selectedTime = currentDay + " " + time;
					if (pop != null && pop.isShowing()) {
						pop.dismiss();
					}
				}
			}
		});
	}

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

	private void findView() {
		tv_webview = (TextView) findViewById(R.id.tv_webview);
		tv_service_area = (MyTextView) findViewById(R.id.tv_service_area);
		tv_description = (MyTextView) findViewById(R.id.tv_description);
		tv_service_info = (MyTextView) findViewById(R.id.tv_service_info);
		ll_artificer = (LinearLayout) findViewById(R.id.ll_artificer);
		rl_service_area = (RelativeLayout) findViewById(R.id.rl_service_area);
		scroll = (ScrollView) findViewById(R.id.scroll);
		rl = (RelativeLayout) findViewById(R.id.rl);
		iv_cover = (ImageView) findViewById(R.id.iv_cover);
		// Sets the cover's height to the app width, so with a full-width layout the cover is
		// square.
		LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) iv_cover.getLayoutParams();
		ll.height = app.getWidth();
		iv_cover.setLayoutParams(ll);
		tv_name = (MyTextView) findViewById(R.id.tv_name);
		tv_saled_num = (MyTextView) findViewById(R.id.tv_saled_num);
		tv_present_price = (MyTextView) findViewById(R.id.tv_present_price);
		tv_original_price = (TextView) findViewById(R.id.tv_original_price);
		// Draws the original price crossed out next to the current price.
		tv_original_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		rb_collect = (ImageButton) findViewById(R.id.rb_collect);
		lv_text_iamge = (MyListView) findViewById(R.id.lv_text_iamge);
		rl_more = (RelativeLayout) findViewById(R.id.rl_more);
		tv_more = (MyTextView) findViewById(R.id.tv_more);
		ib_arrow = (ImageButton) findViewById(R.id.ib_arrow);
		iv_photo = (CircularImage) findViewById(R.id.iv_photo);
		tv_user_name = (MyTextView) findViewById(R.id.tv_user_name);
		ll_level = (LinearLayout) findViewById(R.id.ll_level);
		tv_profession = (MyTextView) findViewById(R.id.tv_profession);
		tv_skill = (MyTextView) findViewById(R.id.tv_skill);
		tv_punctuality = (MyTextView) findViewById(R.id.tv_punctuality);
		tv_comment_num = (MyTextView) findViewById(R.id.tv_comment_num);
		tv_order_itme = (MyTextView) findViewById(R.id.tv_order_itme);
		tv_address = (MyTextView) findViewById(R.id.tv_address);
		btn_choose = (Button) findViewById(R.id.btn_choose);
		rl_order_time = (RelativeLayout) findViewById(R.id.rl_order_time);
		rl_service_address = (RelativeLayout) findViewById(R.id.rl_service_address);
		rl_comment = (RelativeLayout) findViewById(R.id.rl_comment);

		findViewById(R.id.rl_back).setOnClickListener(this);
		rb_collect.setOnClickListener(this);
		rl_more.setOnClickListener(this);
		ib_arrow.setOnClickListener(this);
		findViewById(R.id.tv_collect).setOnClickListener(this);
		rl_comment.setOnClickListener(this);
		rl_order_time.setOnClickListener(this);
		rl_service_address.setOnClickListener(this);
		btn_choose.setOnClickListener(this);

		// Shop items hide the address, artisan and service-area sections; these match the sections
		// initData skips and the address check in onClick.
		if (!TextUtils.isEmpty(type) && type.equals("shop")) {
			rl_service_address.setVisibility(View.GONE);
			ll_artificer.setVisibility(View.GONE);
			rl_service_area.setVisibility(View.GONE);
			btn_choose.setText("预约该项目");
		} else {

			rl_service_address.setVisibility(View.VISIBLE);
			ll_artificer.setVisibility(View.VISIBLE);
			rl_service_area.setVisibility(View.VISIBLE);
			btn_choose.setText("选中该项目");
		}
	}

	/**
	 * Renders the mixed content list: "text" items show text, "image" items load imageUrl, and any
	 * other style leaves both views at their layout defaults.
	 */
	public class ImageTextAdapter extends BaseAdapter {
		private static final String TAG = "ImageTextAdapter";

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
			// A fresh row is inflated on every call and convertView is ignored, so the Holder is
			// only a local grouping.
			Holder holder = new Holder();
			View view = LayoutInflater.from(ProjectDetailsActivity.this).inflate(R.layout.item_image_text, null);
			holder.tv_content = (MyTextView) view.findViewById(R.id.tv_content);
			holder.iv_image = (ImageView) view.findViewById(R.id.iv_image);
			try {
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
			return view;
		}

		class Holder {
			MyTextView tv_content;
			ImageView iv_image;
		}
	}

	/**
	 * Builds the slot grid from current. Cell count equals the flag count, while labels exist only
	 * for positions 0 to 5.
	 */
	private class OrderTimeAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Called only after showPop has checked that current is non-empty; a tab switch to a
			// day whose array was never set would leave current null.
			return current.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			Holder holder;
			// Recycled cells keep their holder under the R.id.tag_holder key rather than the plain
			// view tag.
			if (view == null) {
				holder = new Holder();
				view = LayoutInflater.from(ProjectDetailsActivity.this).inflate(R.layout.item_order_gv, null);
				holder.tv_time = (MyTextView) view.findViewById(R.id.tv_time);
				holder.rb_order = (RadioButton) view.findViewById(R.id.rb_order);
				view.setTag(R.id.tag_holder, holder);
			} else {
				holder = (Holder) view.getTag(R.id.tag_holder);
			}
			holder.rb_order.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUntils.getFontSize(ProjectDetailsActivity.this, 25));
			switch (position) {
			case 0:
				holder.tv_time.setText("10点");
				break;
			case 1:
				holder.tv_time.setText("12点");
				break;
			case 2:
				holder.tv_time.setText("14点");
				break;
			case 3:
				holder.tv_time.setText("16点");
				break;
			case 4:
				holder.tv_time.setText("18点");
				break;
			case 5:
				holder.tv_time.setText("20点");
				break;

			default:
				break;
			}
			// A checked radio means bookable. Unbookable cells read "预约" for shops and "被预约" for
			// artisans; bookable cells read "可预约" in both flows.
			if (!TextUtils.isEmpty(type) && type.equals("shop")) {
				if (current[position].equals("0")) {
					holder.rb_order.setText("预约");
					holder.rb_order.setChecked(false);
				} else {
					holder.rb_order.setText("可预约");
					holder.rb_order.setChecked(true);
				}
			} else {
				if (current[position].equals("0")) {
					holder.rb_order.setText("被预约");
					holder.rb_order.setChecked(false);
				} else {
					holder.rb_order.setText("可预约");
					holder.rb_order.setChecked(true);
				}

			}
			return view;
		}

		class Holder {
			MyTextView tv_time;
			RadioButton rb_order;
		}
	}

	private class ProjectHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int i, Header[] headers, byte[] bytes) {
			// The loading panel is replaced by content before the body is checked, so errors still
			// leave the page visible.
			showOther();
			if (bytes == null) {
				T.showShort(ProjectDetailsActivity.this, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Success Date : ", new String(bytes));
				try {
					resultObj = new JSONObject(new String(bytes));
					// Status "0" shows the server's reason and "1" triggers initView through
					// PREPARE_DATA; any other status shows nothing further.
					if ("0".equals(resultObj.getString("status"))) {

						T.showShort(ProjectDetailsActivity.this, resultObj.getString("reason"));
					} else if ("1".equals(resultObj.getString("status"))) {
						mHandler.sendEmptyMessage(PREPARE_DATA);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
			showOther();
			if (bytes == null) {
				T.showShort(ProjectDetailsActivity.this, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Failure Date : ", new String(bytes));
			}
		}
	}

	private class CollectHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int i, Header[] headers, byte[] bytes) {

			if (bytes != null) {
				Log.i("Request Success Date : ", new String(bytes));
				try {
					JSONObject jsonObject = new JSONObject(new String(bytes));
					if ("0".equals(jsonObject.getString("status"))) {
						T.showShort(ProjectDetailsActivity.this, jsonObject.getString("reason"));
					} else if ("1".equals(jsonObject.getString("status"))) {
						// Only turns the favourite icon on; "is_store" values other than "1" leave
						// its current state unchanged.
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
		public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

			if (bytes != null) {
				Log.i("Request Failure Date : ", new String(bytes));
			}
		}
	}

	private class CancleCollectHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int i, Header[] headers, byte[] bytes) {

			if (bytes != null) {
				Log.i("Request Success Date : ", new String(bytes));
				try {
					JSONObject jsonObject = new JSONObject(new String(bytes));
					// Status "0" means the cancel was refused, so the icon stays marked as a
					// favourite; "1" clears it.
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
		public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

			if (bytes != null) {
				Log.i("Request Failure Date : ", new String(bytes));
			}
		}
	}

	private class ToCollectHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int i, Header[] headers, byte[] bytes) {

			if (bytes != null) {
				Log.i("Request Success Date : ", new String(bytes));
				try {
					JSONObject jsonObject = new JSONObject(new String(bytes));
					// The reverse of the cancel handler: refusal leaves the icon cleared, and
					// success marks it.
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
		public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

			if (bytes != null) {
				Log.i("Request Failure Date : ", new String(bytes));
			}
		}
	}

	private class TimeHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int i, Header[] headers, byte[] bytes) {

			if (bytes != null) {
				Log.i("Request Success Date : ", new String(bytes));
				try {
					// The reply replaces timeObj even when its status is "0"; only status "1"
					// posts ORDER_TIME to split the new flags.
					timeObj = new JSONObject(new String(bytes));
					if ("0".equals(timeObj.getString("status"))) {
						T.showShort(ProjectDetailsActivity.this, timeObj.getString("reason"));
					} else if ("1".equals(timeObj.getString("status"))) {
						mHandler.sendEmptyMessage(ORDER_TIME);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}

		@Override
		public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

			if (bytes != null) {
				Log.i("Request Failure Date : ", new String(bytes));
			}
		}
	}

	/**
	 * Returns a JSON string in the same shape as the artisan schedule response: status "1" and
	 * data1 to data3, each with a date and six comma-separated flags.
	 */
	private String getTimeObj() {
		String todayDate = DateUntil.getNowDate();
		String tomorrowDate = DateUntil.getNextDate();
		String dayAfterTomorrowDate = DateUntil.getNextNextDate();

		String time1, time2, time3, time4, time5, time6, time7, time8, time9, time10, time11, time12, time13, time14, time15, time16, time17, time18;

		long nowTime = DateUntil.getSystemMillis();

		// A slot of today is closed once now is strictly past its start. For example, at 13:30
		// today's flags are "0,0,1,1,1,1", and at exactly 14:00 the 14:00 slot is still open.
		if (nowTime > DateUntil.getSystemMillis(todayDate + " 10:00:00", "yyyy-MM-dd HH:mm:ss")) {
			time1 = "0";// 不可预约
		} else {
			time1 = "1";// 可预约
		}
		if (nowTime > DateUntil.getSystemMillis(todayDate + " 12:00:00", "yyyy-MM-dd HH:mm:ss")) {
			time2 = "0";// 不可预约
		} else {
			time2 = "1";// 可预约
		}
		if (nowTime > DateUntil.getSystemMillis(todayDate + " 14:00:00", "yyyy-MM-dd HH:mm:ss")) {
			time3 = "0";// 不可预约
		} else {
			time3 = "1";// 可预约
		}
		if (nowTime > DateUntil.getSystemMillis(todayDate + " 16:00:00", "yyyy-MM-dd HH:mm:ss")) {
			time4 = "0";// 不可预约
		} else {
			time4 = "1";// 可预约
		}
		if (nowTime > DateUntil.getSystemMillis(todayDate + " 18:00:00", "yyyy-MM-dd HH:mm:ss")) {
			time5 = "0";// 不可预约
		} else {
			time5 = "1";// 可预约
		}
		if (nowTime > DateUntil.getSystemMillis(todayDate + " 20:00:00", "yyyy-MM-dd HH:mm:ss")) {
			time6 = "0";// 不可预约
		} else {
			time6 = "1";// 可预约
		}
		// Every slot on the next two days is marked bookable; no time check applies to them.
		time7 = "1";
		time8 = "1";
		time9 = "1";
		time10 = "1";
		time11 = "1";
		time12 = "1";
		time13 = "1";
		time14 = "1";
		time15 = "1";
		time16 = "1";
		time17 = "1";
		time18 = "1";

		// Assembled by hand; the date strings are inserted unescaped between quotes before
		// intOrderTimeData parses and splits the result.
		StringBuilder builder = new StringBuilder();
		builder.append("{");
		builder.append("\"status\":\"1\",");
		builder.append("\"data1\":{");
		builder.append("\"date\":\"" + todayDate + "\",");
		builder.append("\"time\":\"" + time1 + "," + time2 + "," + time3 + "," + time4 + "," + time5 + "," + time6 + "\"},");
		builder.append("\"data2\":{");
		builder.append("\"date\":\"" + tomorrowDate + "\",");
		builder.append("\"time\":\"" + time7 + "," + time8 + "," + time9 + "," + time10 + "," + time11 + "," + time12 + "\"},");
		builder.append("\"data3\":{");
		builder.append("\"date\":\"" + dayAfterTomorrowDate + "\",");
		builder.append("\"time\":\"" + time13 + "," + time14 + "," + time15 + "," + time16 + "," + time17 + "," + time18 + "\"}");
		builder.append("}");
		return builder.toString();
	}
}
