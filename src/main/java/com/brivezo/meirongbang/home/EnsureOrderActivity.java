/*
 * Order confirmation screen. receiveData copies the booking details from the launching intent,
 * findView fills the views and parses the item's present_price from the detail JSON, and showTotal
 * prints the price minus any coupon. Choosing a coupon starts MyCouponActivity for a result, and
 * onActivityResult stores the coupon id and amount and recomputes the total. Submitting passes
 * every field plus the recomputed total to PayWebActivity and closes this screen.
 */
package com.brivezo.meirongbang.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivezo.meirongbang.BaseActivity;
import com.brivezo.meirongbang.R;
import com.brivezo.meirongbang.my.MyCouponActivity;
import com.brivezo.meirongbang.untils.AppUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 确认订单：项目、预约时间、地址、优惠券、支付方式、合计，提交后进入支付页面
 */
public class EnsureOrderActivity extends BaseActivity implements View.OnClickListener,
		RadioGroup.OnCheckedChangeListener {

	/** 选择优惠券的请求码 */
	private static final int COUPON_REQUEST = 1;
	/** MyCouponActivity 返回的结果码 */
	public static final int COUPON_RESULT = 2000;
	/** 支付方式：在线支付 */
	public static final String PAY_ONLINE = "1";
	/** 支付方式：到店/上门支付 */
	public static final String PAY_OFFLINE = "2";

	private Context mContext;
	private String time;         // 预约时间
	private String data;         // 详情页的数据
	private String service_type; // 服务类型 "1" 上门 "2" 到店
	private String address;      // 地址
	private String cover;        // 封面
	/**
	 * Stays empty until a coupon is chosen, and is sent to the payment page as it is.
	 */
	private String coupon_id = "";     // 优惠券ID
	/**
	 * "0" means no coupon; getTotal parses it, and a value that cannot be parsed counts as 0.
	 */
	private String coupon_price = "0"; // 优惠券金额
	/**
	 * Defaults to online payment until the radio group reports a change.
	 */
	private String pay_type = PAY_ONLINE;
	/**
	 * Item price from the detail JSON; it stays zero if data is missing or malformed, which makes
	 * the total 0.
	 */
	private BigDecimal price = BigDecimal.ZERO;

	private TextView tv_coupon, tv_total;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ensure_order);
		mContext = this;
		// receiveData must run before findView, which reads the fields it sets, and findView
		// before showTotal, which needs tv_total.
		receiveData();
		findView();
		showTotal();
	}

	private void receiveData() {
		time = getIntent().getStringExtra("time");
		data = getIntent().getStringExtra("data");
		service_type = getIntent().getStringExtra("service_type");
		address = getIntent().getStringExtra("address");
		cover = getIntent().getStringExtra("cover");
	}

	private void findView() {
		((RelativeLayout) findViewById(R.id.rl_back)).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title)).setText("确认订单");
		ImageView iv_cover = (ImageView) findViewById(R.id.iv_cover);
		if (!TextUtils.isEmpty(cover)) {
			AppUtils.displayImage(iv_cover, cover);
		}
		if (!TextUtils.isEmpty(data)) {
			try {
				JSONObject dataObj = new JSONObject(data);
				((TextView) findViewById(R.id.tv_name)).setText(dataObj.getString("name"));
				((TextView) findViewById(R.id.tv_price)).setText("￥" + dataObj.getString("present_price"));
				// The price view shows the raw JSON text, while the total uses this parsed value;
				// for example "99.90" is shown as ￥99.90 but enters the total as 99.9.
				price = parsePrice(dataObj.getString("present_price"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		((TextView) findViewById(R.id.tv_time)).setText(time);
		((TextView) findViewById(R.id.tv_address)).setText(address);
		// Only "2" switches to the in-store wording; any other value, including null, gets the
		// home-visit wording.
		if ("2".equals(service_type)) {
			((TextView) findViewById(R.id.tv_address_title)).setText("门店地址");
			((RadioButton) findViewById(R.id.rb_offline)).setText("到店支付");
		} else {
			((RadioButton) findViewById(R.id.rb_offline)).setText("上门支付");
		}
		tv_coupon = (TextView) findViewById(R.id.tv_coupon);
		tv_coupon.setText("选择优惠券");
		tv_total = (TextView) findViewById(R.id.tv_total);
		((RelativeLayout) findViewById(R.id.rl_coupon)).setOnClickListener(this);
		((RadioGroup) findViewById(R.id.rg_pay)).setOnCheckedChangeListener(this);
		((Button) findViewById(R.id.btn_submit)).setOnClickListener(this);
	}

	/** 价格文本转为数字，无法识别时按 0 计 */
	private BigDecimal parsePrice(String text) {
		if (TextUtils.isEmpty(text)) {
			return BigDecimal.ZERO;
		}
		try {
			// trim lets values such as " 88.00 " parse, and BigDecimal keeps cents exact, where
			// double would not.
			return new BigDecimal(text.trim());
		} catch (NumberFormatException e) {
			return BigDecimal.ZERO;
		}
	}

	private String formatPrice(BigDecimal value) {
		// Zero at any scale, such as 0.00, is shown as "0".
		if (value.signum() == 0) {
			return "0";
		}
		// Rounds to cents, then drops trailing zeros: 88.50 becomes "88.5", 100.00 becomes "100"
		// and 12.345 becomes "12.35".
		return value.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
	}

	/** 合计 = 项目价格 - 优惠券金额，最低为 0 */
	private String getTotal() {
		// For example, price 99.9 with coupon "20" gives 79.9; coupon "120" would give -20.1,
		// which the check below raises to 0.
		BigDecimal total = price.subtract(parsePrice(coupon_price));
		if (total.signum() < 0) {
			total = BigDecimal.ZERO;
		}
		return formatPrice(total);
	}

	private void showTotal() {
		tv_total.setText("合计：￥" + getTotal());
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Any id other than rb_offline, including -1 when the group is cleared, counts as online
		// payment.
		pay_type = checkedId == R.id.rb_offline ? PAY_OFFLINE : PAY_ONLINE;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.rl_coupon:
			startActivityForResult(new Intent(mContext, MyCouponActivity.class)
					.putExtra("type", "EnsureOrderActivity"), COUPON_REQUEST);
			break;
		case R.id.btn_submit:
			Intent intent = new Intent(mContext, PayWebActivity.class);
			intent.putExtra("data", data);
			intent.putExtra("coupon_id", coupon_id);
			intent.putExtra("coupon_price", coupon_price);
			// The total is recomputed at submit time, so it matches the coupon currently applied.
			intent.putExtra("total_price", getTotal());
			intent.putExtra("order_time", time);
			intent.putExtra("pay_type", pay_type);
			intent.putExtra("service_type", service_type);
			intent.putExtra("service_address", address);
			startActivity(intent);
			// Because this screen closes here, pressing back on the payment page does not return
			// to it.
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// MyCouponActivity must answer with COUPON_RESULT, not RESULT_OK; any other code,
		// including a cancel, keeps the current coupon.
		if (requestCode == COUPON_REQUEST && resultCode == COUPON_RESULT && data != null) {
			coupon_id = data.getStringExtra("coupon_id");
			// parsePrice counts a null or non-numeric amount as 0 in the total.
			coupon_price = data.getStringExtra("coupon_price");
			tv_coupon.setText("-￥" + coupon_price);
			showTotal();
		}
	}
}
