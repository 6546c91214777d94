/*
 * Shows one discounted beauty project: it fetches the project from the server, fills the detail
 * page, and lets the user pick a booking slot, mark the project as a favourite and move on to
 * order confirmation. The flow is onCreate, then initNet, then the ProjectHandler callback, which
 * posts PREPARE_DATA to mHandler so that initView parses the reply. initView in turn fills the
 * views, builds the slot table and starts follow-up requests for slots and favourite state. Shared
 * fields such as dataObj, artificerObj, timeObj and the per-day slot arrays link those callbacks,
 * the popup grid and the click handler. Slot flags are "0"/"1" strings, one per fixed hour from
 * 10:00 to 20:00.
 */
package com.brivezo.meirongbang.home;

import android.content.Context;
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
import com.brivezo.meirongbang.joinus.RegistWebActivity;
import com.brivezo.meirongbang.untils.AppUtils;
import com.brivezo.meirongbang.untils.DateUntil;
import com.brivezo.meirongbang.untils.DensityUtils;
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
 * 项目详情页面
 */
public class DiscountDetailsActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "ProjectDetailsActivity";

	private KApplication app;
	private Context mContext;

	private String project_id; // 需要详情的项目ID
	private String service_type;// 1：上门；2：到店
	private String address; // 到店服务地址
	private String cover;
	
	private PopupWindow pop;
	private View popView;
	private GridView gv_order;
	/**
	 * Six-entry flag arrays ("1" bookable, "0" not) for the three days, split from the "time"
	 * strings; current points at whichever day's radio button is checked and is what the grid
	 * adapter reads.
	 */
	private String[] today, tomorrow, dayAfterTomorrow, current;
	private OrderTimeAdapter timeAdapter;

	/**
	 * resultObj holds the whole project reply and dataObj its "data" object. timeObj holds either
	 * the locally built slot table or the server's slot reply, and artificerObj the "artificer"
	 * object when present.
	 */
	private JSONObject resultObj, dataObj, timeObj, artificerObj;
	/**
	 * contentList holds every image/text block, navContentList at most the first two, and
	 * currContentList is whichever of them the list adapter currently shows.
	 */
	private List<JSONObject> contentList, navContentList, currContentList;

	private ScrollView scroll;
	private RelativeLayout rl;
	private TextView tv_webview;
	private ImageView iv_cover;
	private MyTextView tv_name, tv_saled_num, tv_profession, tv_skill, tv_punctuality, tv_user_name, tv_comment_num,
					   tv_order_itme, tv_address, tv_service_area, tv_description, tv_service_info;
	private TextView tv_original_price;
	private MyTextView tv_present_price;
	private CircularImage iv_photo;
	private LinearLayout ll_level;

	private ImageButton rb_collect;
	private MyListView lv_text_iamge;
	private MyTextView tv_more;
	private ImageButton ib_arrow;
	private ImageTextAdapter adapter;
	private RelativeLayout rl_more;
	private Button btn_choose;
	private RelativeLayout rl_order_time, rl_comment, rl_service_address;
	/**
	 * selectedTime is "date HH:mm", written only when a bookable slot is tapped and copied into
	 * tv_order_itme when the popup closes; currentDay is the date part taken from timeObj.
	 */
	private String selectedTime, currentDay;

	/**
	 * What codes handled by mHandler; posting them defers the work until the current message or
	 * callback has returned.
	 */
	private static final int PREPARE_DATA = 16;
	private static final int SET_LEVEL = 17;
	private static final int SET_IMAGE_TEXT = 18;
	private static final int DISMISS_DIALOG = 19;
	private static final int ORDER_TIME = 20;
	/**
	 * Request code for ServiceAddressActivity, matched again in onActivityResult.
	 */
	private static final int SERVICE_ADDRESS = 30;

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PREPARE_DATA:
				initView();
				break;
			case SET_LEVEL:
				setLevel();
				break;
			case SET_IMAGE_TEXT:
				setImageText();
				break;
			case DISMISS_DIALOG:
				dismiss();
				break;
			case ORDER_TIME:
				intOrderTimeData();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * The intent extras must be read before findView, because findView switches layout sections on
	 * service_type. findPopView needs app for its width, so app is also assigned first.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_discount_details);
		mContext = this;
		app = (KApplication) getApplication();
		project_id = getIntent().getStringExtra("project_id");
		service_type = getIntent().getStringExtra("service_type");
		cover = getIntent().getStringExtra("cover");
		address = getIntent().getStringExtra("address");
		findView();
		findPopView();
		initNet();
		AppUtils.setFocus((TextView) findViewById(R.id.tv_title));
	}

	/**
	 * With no network the content area is shown empty with a toast and no request is made;
	 * otherwise the loading view stays up until ProjectHandler calls showOther.
	 */
	private void initNet() {
		if (HttpUtils.hasNetWork(this)) {
			showLoading();
			requestData();
		} else {
			showOther();
			T.showShort(this, R.string.msg_no_connect);
		}
	}

	/**
	 * Asks whether the logged-in user already favourites this project; it needs dataObj, so it
	 * only runs from initView after the project reply is parsed. A JSONException on "id" only
	 * leaves project_id out of the map.
	 */
	private void requestCollectState() {
		Map<String, Object> map = new HashMap<String, Object>();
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
	 * For in-store service ("2") the shop id is sent as artificer_id, otherwise the artificer id
	 * when one exists. With neither, the request goes out without an id, and a shop-less "2" reply
	 * ends in the catch without sending anything.
	 */
	private void requestPopData() {
		try {
			Map<String, Object> map = new HashMap<String, Object>();
			// Requires dataObj to have a "shop" object; a missing one throws into the catch and no
			// request is sent.
			if ("2".equals(service_type)) {
				map.put("artificer_id", dataObj.getJSONObject("shop").getString("id"));
			} else {
				if (artificerObj != null && artificerObj.length() > 0) {
					map.put("artificer_id", artificerObj.getString("id"));
				}
			}
			HttpUtils.post(this, "http://203.0.113.10:6060/beauty/artificerTime.html", map, new TimeHandler());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void requestData() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("project_id", project_id);
		map.put("service_type", service_type);
		HttpUtils.post(this, "http://203.0.113.10:6060/beauty/discountProjectInfo.html", map, new ProjectHandler());
	}

	@Override
	public void onClick(View v) {
		// Single click dispatcher for every listener wired in findView.
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.rb_collect:
		case R.id.tv_collect:
			// Favouriting needs a login. The button's selected state is treated as the current
			// favourite state, so a tap sends the opposite request.
			if (!app.isLogin()) {
				T.showShort(this, R.string.msg_login_first);
				startActivity(new Intent(this, LoginActivity.class));
				return;
			}
			// Before the project reply is parsed there is no id to send, so the tap does nothing.
			if (dataObj == null) {
				break;
			}
			if (rb_collect.isSelected()) {
				requestCancleCollect();
			} else {
				requestCollect();
			}
			break;
		case R.id.rl_more:// 查看更多
		case R.id.ib_arrow:
			if (adapter != null) {
				// Swaps the adapter from the two-item preview to the full list. Hiding rl_more
				// afterwards means this runs once per page.
				currContentList = contentList;
				adapter.notifyDataSetChanged();
				rl_more.setVisibility(View.GONE);
			}
			break;
		case R.id.tv_webview:
			startActivity(new Intent(mContext, RegistWebActivity.class).putExtra("project_id", project_id).putExtra("type", "DiscountDetailsActivity").putExtra("top_id", ""));
			break;
		case R.id.rl_comment:// 技师评价列表
			if (artificerObj != null && artificerObj.length() > 0) {
				try {
					startActivity(new Intent(this, ArtificerCommentActivity.class).putExtra("id", artificerObj.getString("id")));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		case R.id.rl_order_time:
			if (pop != null && pop.isShowing()) {
				pop.dismiss();
			} else {
				// The grid adapter reads current.length, so the popup only opens once
				// intOrderTimeData has filled a day's array.
				if (current != null && current.length > 0) {
					showPop();
				}
			}
			break;
		case R.id.rl_service_address:
			startActivityForResult(new Intent(this, ServiceAddressActivity.class), SERVICE_ADDRESS);
			break;
		case R.id.btn_choose:// 选中该项目
			if (!app.isLogin()) {
				startActivity(new Intent(this, LoginActivity.class));
				return;
			}
			// The order time comes only from the popup through its dismiss listener, so an empty
			// label means no slot has been chosen yet.
			if (TextUtils.isEmpty(tv_order_itme.getText().toString().trim())) {
				T.showShort(this, "预约时间不能为空");
				return;
			}
			Intent intent = new Intent(this, EnsureOrderActivity.class);
			intent.putExtra("time", tv_order_itme.getText().toString().trim());
			intent.putExtra("data", dataObj.toString());
			intent.putExtra("service_type", service_type);
			// In-store orders use the shop address from the project reply, or the one passed in.
			// Home orders use what tv_address shows: the saved default or the one picked in
			// ServiceAddressActivity.
			intent.putExtra("address", "2".equals(service_type) ? address : tv_address.getText().toString().trim());
			intent.putExtra("cover", cover);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * Same request shape as requestCollect, sent to the cancel endpoint; CancleCollectHandler
	 * updates rb_collect from the reply.
	 */
	private void requestCancleCollect() {
		Map<String, Object> map = new HashMap<String, Object>();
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
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			map.put("project_id", dataObj.getString("id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		map.put("phone", getUserSp().getString("user_phone", ""));
		map.put("password", getUserSp().getString("user_pass", ""));
		HttpUtils.post(this, "http://203.0.113.10:6060/beauty/userToProject.html", map, new ToCollectHandler());
	}

	/** 初始化预约订单的PopupWindow **/
	private void showPop() {
		// The adapter is created on first show; later shows only refresh it, because current may
		// have changed since.
		if (timeAdapter == null) {
			timeAdapter = new OrderTimeAdapter();
			gv_order.setAdapter(timeAdapter);
		} else {
			timeAdapter.notifyDataSetChanged();
		}
		// A new PopupWindow wraps the same popView on each show, so the radio and grid state
		// inside it carries over between shows.
		pop = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
		ColorDrawable dw = new ColorDrawable(0x00000000);
		pop.setBackgroundDrawable(dw);
		pop.setAnimationStyle(R.style.popupAnimation);
		pop.showAtLocation((View) findViewById(R.id.project_details), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		pop.setFocusable(true);
		pop.setOutsideTouchable(false);
		pop.setTouchable(true);
		// Copies selectedTime into the order label whenever the popup closes, whether by a slot
		// tap or by the time row being tapped again. Closing without a new pick rewrites the
		// previous value.
		pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (tv_order_itme != null) {
					tv_order_itme.setText(selectedTime);
				}
			}
		});
		pop.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		pop.update();
	}

	/**
	 * Runs on the main thread via PREPARE_DATA and parses resultObj into the shared fields. The
	 * lists are cleared first, so a repeat call does not duplicate content.
	 */
	private void initView() {
		if (contentList == null) {
			contentList = new ArrayList<JSONObject>();
		} else {
			contentList.clear();
		}

		if (navContentList == null) {
			navContentList = new ArrayList<JSONObject>();
		} else {
			navContentList.clear();
		}

		try {
			if (resultObj.has("data")) {
				dataObj = resultObj.getJSONObject("data");

				// A shop object overrides the address that came in the intent, and that address is
				// what in-store orders send.
				if (dataObj.has("shop")) {
					address = dataObj.getJSONObject("shop").getString("address");
				}

				// For home service the slots come from the artificer's timetable, so that request
				// starts as soon as the artificer is known.
				if (dataObj.has("artificer")) {
					artificerObj = dataObj.getJSONObject("artificer");
					requestPopData();
				}

				// Fills timeObj with a locally computed table first, so the popup has data even
				// before or without a server slot reply. A successful TimeHandler reply replaces
				// it and posts ORDER_TIME again.
				if (dataObj.has("shop")) {
					timeObj = new JSONObject(getTimeObj());
					mHandler.sendEmptyMessage(ORDER_TIME);
				}


				// In-store projects fetch the shop's slots. For a reply that also holds an
				// artificer this is a second requestPopData call.
				if ("2".equals(service_type)) {
					requestPopData();
				}

				if (dataObj.has("content")) {
					JSONArray array = dataObj.getJSONArray("content");
					// Every block goes to contentList and the first two also go to navContentList;
					// for example, 5 blocks give lists of 5 and 2.
					for (int i = 0; i < array.length(); i++) {
						contentList.add(array.getJSONObject(i));
						if (i < 2) {
							navContentList.add(array.getJSONObject(i));
						}
					}
					mHandler.sendEmptyMessage(SET_IMAGE_TEXT);
				}

				L.i(TAG, "navContentList :" + navContentList.size());
				// initData reads contentList and dataObj, so it must come after the parsing above.
				// Its JSONException escapes into the catch below, and the favourite-state request
				// is then skipped.
				initData();
				if (app.isLogin()) {
					requestCollectState();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Throws JSONException when any required key such as "show_image", "name" or "present_price"
	 * is missing, which stops filling the views at that point.
	 */
	private void initData() throws JSONException {
		// The preview already shows up to two blocks, so the "more" row only stays for three or
		// more; with 2 blocks it is hidden.
		if (contentList.size() < 3) {
			rl_more.setVisibility(View.GONE);
		}
		
		AppUtils.displayImage(iv_cover, dataObj.getJSONObject("show_image").getString("imageUrl"));
		tv_name.setText(dataObj.getString("name") + "");
		tv_saled_num.setText(dataObj.getString("order_num") + "");
		tv_present_price.setText("￥" + dataObj.getString("present_price"));
		tv_original_price.setText(dataObj.getString("original_price") + "");

		// Artificer details are filled only for home service; findView hides these sections for
		// in-store service.
		if ("1".equals(service_type) && artificerObj != null && artificerObj.length() > 0) {
			tv_user_name.setText(artificerObj.getString("name") + "");
			AppUtils.displayImage(iv_photo, artificerObj.getString("icon"));
			tv_profession.setText(artificerObj.getString("profession_level"));
			tv_skill.setText(artificerObj.getString("communication_level"));
			tv_punctuality.setText(artificerObj.getString("punctuality_level"));
			tv_comment_num.setText(artificerObj.getString("comment_num") + "条");
			tv_service_area.setText(artificerObj.getString("service_area") + "");
			mHandler.sendEmptyMessage(SET_LEVEL);
		}
		// The address shown starts from the saved default, which onActivityResult overwrites when
		// the user picks another.
		tv_address.setText(getUserSp().getString("address_default", ""));
		tv_description.setText(dataObj.getString("description") + "");
		tv_service_info.setText(dataObj.getString("service_info") + "");
		// discount_type picks the suffix: "1" appends a cash-discount wording, "2" a coupon
		// wording, and "3" shows discount_content as is. Other types leave the label text
		// unchanged, and an empty discount_content hides the label.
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
	}

	/**
	 * Adds grade icons to ll_level for artificers with a credit_level. A non-numeric level throws
	 * NumberFormatException, which the JSONException catch does not cover.
	 */
	private void setLevel() {
		if (artificerObj != null && artificerObj.length() > 0) {
			int baseNum = 5;
			try {
				for (int i = 0; i < Integer.valueOf(artificerObj.getString("credit_level")); i++) {
					// Only every fifth step adds an icon, so the icon count is ceil(level / 5);
					// for level 12, i = 0, 5 and 10 add three icons, and level 0 adds none.
					if (i % baseNum == 0) {
						ImageView imageView = new ImageView(this);
						imageView.setBackgroundResource(R.drawable.grade);
						LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(32, 29);
						ll.setMargins(5, 0, 0, 0);
						imageView.setLayoutParams(ll);
						ll_level.addView(imageView);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The first call starts the list on the two-item preview; later calls only refresh whichever
	 * list is current.
	 */
	private void setImageText() {
		if (adapter == null) {
			currContentList = navContentList;
			adapter = new ImageTextAdapter();
			lv_text_iamge.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a result with ServiceAddressActivity.ADDRESS_CODE is applied. It updates the label
		// and stores it as "address_default", so later visits start with it.
		if (requestCode == SERVICE_ADDRESS && resultCode == ServiceAddressActivity.ADDRESS_CODE) {
			tv_address.setText(data.getStringExtra("address"));
			SPUtils.saveString(this, "address_default", data.getStringExtra("address"));
		}
	}

	/**
	 * Reply for the project request. showOther runs first, so the loading view is hidden on every
	 * outcome, and only status "1" moves on to initView.
	 */
	private class ProjectHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int i, Header[] headers, byte[] bytes) {
			showOther();
			if (bytes == null) {
				T.showShort(DiscountDetailsActivity.this, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Success Date : ", new String(bytes));
				try {
					resultObj = new JSONObject(new String(bytes));
					// Statuses other than "0" and "1" are ignored silently.
					if ("0".equals(resultObj.getString("status"))) {
						T.showShort(DiscountDetailsActivity.this, resultObj.getString("reason"));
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
				T.showShort(DiscountDetailsActivity.this, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Failure Date : ", new String(bytes));
			}
		}
	}

	/**
	 * Reply for the artificer/shop slot request; on status "1" it replaces timeObj and re-splits
	 * the day arrays.
	 */
	private class TimeHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int i, Header[] headers, byte[] bytes) {
			if (bytes != null) {
				Log.i("Request Success Date : ", new String(bytes));
				try {
					// timeObj is overwritten before the status check, so a status "0" reply also
					// replaces the local table, though the arrays keep their old values.
					timeObj = new JSONObject(new String(bytes));
					if ("0".equals(timeObj.getString("status"))) {
						T.showShort(DiscountDetailsActivity.this, timeObj.getString("reason"));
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
	 * Reply for the favourite-state query. It only ever sets rb_collect to selected, when status
	 * is "1" and is_store is "1"; any other answer leaves the button as it was.
	 */
	private class CollectHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int i, Header[] headers, byte[] bytes) {
			if (bytes != null) {
				Log.i("Request Success Date : ", new String(bytes));
				try {
					JSONObject jsonObject = new JSONObject(new String(bytes));
					if ("0".equals(jsonObject.getString("status"))) {
						T.showShort(DiscountDetailsActivity.this, jsonObject.getString("reason"));
					} else if ("1".equals(jsonObject.getString("status")) && jsonObject.getString("is_store").equals("1")) {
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

	/**
	 * rb_collect is left selected on failure ("0") and cleared on success ("1"), so it keeps
	 * tracking the server state.
	 */
	private class CancleCollectHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int i, Header[] headers, byte[] bytes) {
			if (bytes != null) {
				Log.i("Request Success Date : ", new String(bytes));
				try {
					JSONObject jsonObject = new JSONObject(new String(bytes));
					// The server's reason is only logged here, not shown to the user.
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

	/**
	 * Mirror of CancleCollectHandler: success selects rb_collect, failure clears it.
	 */
	private class ToCollectHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int i, Header[] headers, byte[] bytes) {
			if (bytes != null) {
				Log.i("Request Success Date : ", new String(bytes));
				try {
					JSONObject jsonObject = new JSONObject(new String(bytes));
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

	/**
	 * rl is the loading layer and scroll the content; exactly one of them is visible at a time.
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
	 * Binds the views and the click listeners, and shows or hides the sections that depend on
	 * service_type, which must already be set.
	 */
	private void findView() {
		tv_webview = (TextView) findViewById(R.id.tv_webview);
		tv_service_area = (MyTextView) findViewById(R.id.tv_service_area);
		tv_description = (MyTextView) findViewById(R.id.tv_description);
		tv_service_info = (MyTextView) findViewById(R.id.tv_service_info);
		scroll = (ScrollView) findViewById(R.id.scroll);
		rl = (RelativeLayout) findViewById(R.id.rl);
		iv_cover = (ImageView) findViewById(R.id.iv_cover);
		// The cover height is set from the screen height held by app rather than from the image,
		// so the layout does not jump when the image arrives.
		LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) iv_cover.getLayoutParams();
		ll.height = DensityUtils.getImageHeight(app.getHeight(), 402);
		iv_cover.setLayoutParams(ll);
		tv_name = (MyTextView) findViewById(R.id.tv_name);
		tv_saled_num = (MyTextView) findViewById(R.id.tv_saled_num);
		tv_present_price = (MyTextView) findViewById(R.id.tv_present_price);
		tv_original_price = (TextView) findViewById(R.id.tv_original_price);
		// The original price is drawn struck through beside the present price.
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
		tv_webview.setOnClickListener(this);

		// In-store service has no address to choose, and the main button gets its booking wording;
		// any other value, null included, keeps the address row.
		if (!TextUtils.isEmpty(service_type) && service_type.equals("2")) {
			rl_service_address.setVisibility(View.GONE);
			btn_choose.setText("预约该项目");
		} else {
			rl_service_address.setVisibility(View.VISIBLE);
			btn_choose.setText("选中该项目");
		}

		// Only "1" and "2" change the artificer sections; any other value leaves them as the
		// layout defines them.
		if ("1".equals(service_type)) {
			((LinearLayout) findViewById(R.id.ll_profession)).setVisibility(View.VISIBLE);
			((RelativeLayout) findViewById(R.id.rl_service_area)).setVisibility(View.VISIBLE);
			((LinearLayout) findViewById(R.id.rl_photo)).setVisibility(View.VISIBLE);
		} else if ("2".equals(service_type)) {
			((LinearLayout) findViewById(R.id.ll_profession)).setVisibility(View.GONE);
			((RelativeLayout) findViewById(R.id.rl_service_area)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.rl_photo)).setVisibility(View.GONE);
		}

	}


	/**
	 * Lists the project's image/text blocks from currContentList, showing either the text or the
	 * image of each block according to its "style".
	 */
	public class ImageTextAdapter extends BaseAdapter {

		private static final String TAG = "ImageTextAdapter";

		@Override
		public int getCount() {
			// Requires currContentList to be set, which setImageText does before attaching the
			// adapter.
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
			Holder holder = new Holder();
			convertView = LayoutInflater.from(DiscountDetailsActivity.this).inflate(R.layout.item_image_text, null);
			holder.tv_content = (MyTextView) convertView.findViewById(R.id.tv_content);
			holder.iv_image = (ImageView) convertView.findViewById(R.id.iv_image);

			try {
				// A block whose style is neither "text" nor "image" keeps both views as the layout
				// inflated them.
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

		/** 存放控件 */
		class Holder {
			private MyTextView tv_content;
			private ImageView iv_image;
		}
	}

	/**
	 * Builds the slot popup once, with day radio buttons and a six-cell hour grid; showPop only
	 * wraps this view in a window.
	 */
	private void findPopView() {
		popView = LayoutInflater.from(this).inflate(R.layout.pop_order_time, null);
		gv_order = (GridView) popView.findViewById(R.id.gv_order);
		final RadioGroup rg_order_time = (RadioGroup) popView.findViewById(R.id.rg_order_time);
		// Only even-indexed children are cast to RadioButton and given their own index as id, so
		// the three days get ids 0, 2 and 4, which both switches below rely on.
		for (int i = 0; i < rg_order_time.getChildCount(); i += 2) {
			RadioButton rb = (RadioButton) rg_order_time.getChildAt(i);
			rb.setId(i);
			rb.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUntils.getFontSize(this, 20));
			rb.setMaxWidth(app.getWidth() / 3);
		}
		((RadioButton) rg_order_time.getChildAt(0)).setChecked(true);
		// Switching day repoints current and refreshes the grid. A day whose array was never
		// filled makes current null.
		rg_order_time.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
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
		// time lives in the listener, so a position outside 0–5 keeps the previous hour.
		gv_order.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			String time;

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Grid positions 0–5 map to 10:00, 12:00 and so on up to 20:00, two hours apart,
				// matching the labels in OrderTimeAdapter.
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
					// The date comes from the same data1/data2/data3 entry whose "time" string
					// filled the selected day's array.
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
				// Tapping a slot flagged "0" does nothing. A "1" slot stores the choice and closes
				// the popup, whose dismiss listener writes it into the order label.
				if (current[position].equals("1")) {
					selectedTime = currentDay + " " + time;

					if (pop != null && pop.isShowing()) {
						pop.dismiss();
					}
				}
			}
		});
	}

	/**
	 * Grid adapter for the six hour slots of the selected day; each cell shows the hour and a
	 * radio button whose checked state is the slot's flag.
	 */
	private class OrderTimeAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Every array built by getTimeObj has six entries. A server string with more flags
			// gives extra cells with no hour label, and position 6 and above can never be selected
			// in onItemClick.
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
			if (view == null) {
				holder = new Holder();
				view = LayoutInflater.from(DiscountDetailsActivity.this).inflate(R.layout.item_order_gv, null);
				holder.tv_time = (MyTextView) view.findViewById(R.id.tv_time);
				holder.rb_order = (RadioButton) view.findViewById(R.id.rb_order);
				view.setTag(R.id.tag_holder, holder);
			} else {
				holder = (Holder) view.getTag(R.id.tag_holder);
			}
			holder.rb_order.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUntils.getFontSize(DiscountDetailsActivity.this, 25));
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
			// For in-store service the label stays the same and only the checked state shows
			// availability. For home service the label also switches between a booked and an
			// available wording.
			if (!TextUtils.isEmpty(service_type) && service_type.equals("2")) {
				if (current[position].equals("0")) {
					holder.rb_order.setText("预约");
					holder.rb_order.setChecked(false);
				} else {
					holder.rb_order.setText("预约");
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

		/** 存放控件 */
		class Holder {
			private MyTextView tv_time;
			private RadioButton rb_order;
		}
	}

	/**
	 * Splits each day's comma list into flags; for example "0,0,1,1,1,1" becomes a six-element
	 * array. The grid always starts on today, whichever radio button is checked.
	 */
	private void intOrderTimeData() {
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
			current = today;
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Builds a reply-shaped JSON string by hand with the same keys the server slot reply uses, so
	 * intOrderTimeData and onItemClick can treat both sources alike.
	 */
	private String getTimeObj() {
		String t1 = "", t2 = "", t3 = "", t4 = "", t5 = "", t6 = "", t7 = "", t8 = "", t9 = "", t10 = "", t11 = "", t12 = "", t13 = "", t14 = "", t15 = "", t16 = "", t17 = "", t18 = "";
		String todayDate = DateUntil.getNowDate();
		String tomorrowDate = DateUntil.getNextDate();
		String dayAfterTomorrowDate = DateUntil.getNextNextDate();
		long nowTime = DateUntil.getSystemMillis();
		// Today's slots whose start time has passed become "0"; at 13:00, for example, 10:00 and
		// 12:00 are "0" and the rest "1", giving "0,0,1,1,1,1".
		t1 = nowTime > DateUntil.getSystemMillis(todayDate + " 10:00:00", "yyyy-MM-dd HH:mm:ss") ? "0" : "1";
		t2 = nowTime > DateUntil.getSystemMillis(todayDate + " 12:00:00", "yyyy-MM-dd HH:mm:ss") ? "0" : "1";
		t3 = nowTime > DateUntil.getSystemMillis(todayDate + " 14:00:00", "yyyy-MM-dd HH:mm:ss") ? "0" : "1";
		t4 = nowTime > DateUntil.getSystemMillis(todayDate + " 16:00:00", "yyyy-MM-dd HH:mm:ss") ? "0" : "1";
		t5 = nowTime > DateUntil.getSystemMillis(todayDate + " 18:00:00", "yyyy-MM-dd HH:mm:ss") ? "0" : "1";
		t6 = nowTime > DateUntil.getSystemMillis(todayDate + " 20:00:00", "yyyy-MM-dd HH:mm:ss") ? "0" : "1";
		// Tomorrow and the day after are always fully bookable in the local table.
		t7 = "1";
		t8 = "1";
		t9 = "1";
		t10 = "1";
		t11 = "1";
		t12 = "1";
		t13 = "1";
		t14 = "1";
		t15 = "1";
		t16 = "1";
		t17 = "1";
		t18 = "1";
		// The dates come from DateUntil and are spliced in without escaping, so they must not
		// contain quotes.
		return "{\"status\":\"1\",\"data1\":{\"date\":\"" + todayDate + "\",\"time\":\"" + t1 + "," + t2 + "," + t3 + "," + t4 + "," + t5 + "," + t6 + "\"}," + "\"data2\":{\"date\":\"" + tomorrowDate + "\",\"time\":\"" + t7 + "," + t8 + "," + t9 + "," + t10 + "," + t11 + "," + t12 + "\"}," + "\"data3\":{\"date\":\"" + dayAfterTomorrowDate + "\",\"time\":\"" + t13 + "," + t14 + "," + t15 + "," + t16 + "," + t17 + "," + t18 + "\"}}";
	}
}
