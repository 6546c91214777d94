/*
 * Registers an account with a phone number, a verification code and a password. Tapping the code
 * button starts a 60-second TimeCount countdown and posts the phone and device details to the code
 * endpoint. Tapping register checks the fields in order and, when the device is online, posts all
 * the values behind a loading dialog. Each server reply is JSON whose status "0" shows the reply's
 * reason and whose status "1" means success; a successful registration closes the screen. A
 * TextWatcher restyles the register button as the phone field empties or fills.
 */
package com.brivezo.meirongbang;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.brivezo.meirongbang.application.KApplication;
import com.brivezo.meirongbang.untils.DensityUtils;
import com.brivezo.meirongbang.untils.FormatCheckUtil;
import com.brivezo.meirongbang.untils.HttpUtils;
import com.brivezo.meirongbang.untils.T;
import com.brivezo.meirongbang.untils.TextUntils;
import com.brivezo.meirongbang.views.ClearEditText;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistActivity extends BaseActivity implements View.OnClickListener {
	private EditText et_pass;
	private EditText et_verifi_code;
	private ClearEditText et_account;
	private KApplication app;
	private TimeCount time;
	private TextView tv_regist;
	private TextView tv_verifi_code;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist);
		app = (KApplication) getApplication();
		// 60000 ms in total with a tick every 1000 ms drives the countdown text on the code
		// button.
		time = new TimeCount(60000, 1000);
		findView();
	}

	private void findView() {
		TextView tv_regis_protocol = (TextView) findViewById(R.id.tv_regis_protocol);
		tv_regis_protocol.setOnClickListener(this);
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("注册");
		tv_regist = (TextView) findViewById(R.id.tv_regist);
		tv_verifi_code = (TextView) findViewById(R.id.tv_verifi_code);
		RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) tv_verifi_code.getLayoutParams(); 
		rl.width = DensityUtils.getImageWeight(app.getWidth(), 171);
		tv_verifi_code.setLayoutParams(rl);
		et_account = (ClearEditText) findViewById(R.id.et_account);
		et_pass = (EditText) findViewById(R.id.et_pass);
		et_verifi_code = (EditText) findViewById(R.id.et_verifi_code);
		et_account.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUntils.getFontSize(this, 21));
		et_pass.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUntils.getFontSize(this, 21));
		et_verifi_code.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUntils.getFontSize(this, 21));
		findViewById(R.id.rl_back).setOnClickListener(this);
		tv_regist.setOnClickListener(this);
		tv_verifi_code.setOnClickListener(this);
		et_account.addTextChangedListener(accountWatcher);
	}
	
	TextWatcher accountWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {

		}

		// An empty phone field only swaps in the disabled background and does not call
		// setClickable(false). The empty-field checks in onClick still catch empty input.
		public void afterTextChanged(Editable s) {
			if(TextUtils.isEmpty(et_account.getText().toString().trim())){
				tv_regist.setBackgroundResource(R.drawable.bg_btn_login_disable);
				}else{
					tv_regist.setClickable(true);
					tv_regist.setBackgroundResource(R.drawable.bg_btn_lgoin_selector);
				}
		}

	};
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.tv_regis_protocol:
			startActivity(new Intent(this, ProtocolActivity.class));
			break;
		case R.id.tv_regist:
			String userName = et_account.getText().toString().trim();
			String userPass = et_pass.getText().toString().trim();
			String verifyCode = et_verifi_code.getText().toString().trim();
			
			// Checks run in order and stop at the first failure: empty phone, empty code, empty
			// password, length not 11, then FormatCheckUtil. For example, a 10-character phone
			// with code and password filled in gets the phone-format toast.
			if ( TextUtils.isEmpty(userName)) {
				T.showShort(this, "请输入手机号码");
				return;
			} else if ( TextUtils.isEmpty(verifyCode)) {
				T.showShort(this, "验证码不能为空");
				return;
			} else if( TextUtils.isEmpty(userPass)){
				T.showShort(this, "请输入密码");
				return;
			} else if(userName.length() !=11){
				T.showShort(this, "手机号码格式错误(11位手机号码)");
				return;
			}
			else if(!FormatCheckUtil.checkPassword(userPass)){
				// The toast states 6 to 15 characters, but the actual rule is the one in
				// FormatCheckUtil.checkPassword.
				T.showShort(this, "密码格式错误(6-15位)");
				return;
			}
			else {
				if (HttpUtils.hasNetWork(this)) {
					RegistRequst();
				} else {
					T.showShort(this, R.string.msg_no_connect);
				}
			}
			break;
		case R.id.tv_verifi_code:
			if (TextUtils.isEmpty(et_account.getText().toString().trim())) {
				T.showShort(this, "请输入手机号码");
			} else {
				// The countdown starts before the network check, so a press while offline still
				// locks the button for 60 seconds.
				if(time != null){
					time.start();
				}
				if(HttpUtils.hasNetWork(this)){
					getVerifiCodeRequst();
				} else {
					T.showShort(this, R.string.msg_no_connect);
				}
			}
			
			break;
		}
	}
	
	private void RegistRequst() {
		// Both RegisterHandler callbacks call dismiss, which closes this dialog whatever the
		// outcome.
		showDialog(this);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("phone", et_account.getText().toString().trim());
		map.put("password", et_pass.getText().toString().trim());
		map.put("register_code", et_verifi_code.getText().toString().trim());
		map.put("device_id",  app.getDevice_id());
		map.put("device_name", app.getDevice_name());
		// push_token is sent the same value as device_id.
		map.put("push_token", app.getDevice_id());
		HttpUtils.post(this, "http://203.0.113.10:6060/beauty/submitRegisterInfo.html", map,new RegisterHandler());
	}

	/**
	 * No dialog is shown here, and getVerifiCodeHandler never calls dismiss.
	 */
	private void getVerifiCodeRequst() {		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("phone", et_account.getText().toString().trim());
		map.put("device_id",  app.getDevice_id());
		map.put("device_name", app.getDevice_name());
		map.put("push_token", app.getDevice_id());
		HttpUtils.post(this, "http://203.0.113.10:6060/beauty/register.html", map,new getVerifiCodeHandler());
	}
	
	private class TimeCount extends CountDownTimer {
		
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		
		/**
		 * Restores the button's text, clickability and normal background once the 60 seconds are
		 * up.
		 */
		public void onFinish() {// 计时结束
			tv_verifi_code.setText("获取验证码");
			tv_verifi_code.setClickable(true);
			tv_verifi_code.setBackgroundResource(R.drawable.bg_btn_login_nor);
		}
		public void onTick(long millisUntilFinished) {// 计时过程
			// Clickability is reset on every tick, so the button stays locked for the whole
			// countdown.
			tv_verifi_code.setClickable(false);
			tv_verifi_code.setBackgroundResource(R.drawable.bg_btn_login_disable);
			// Integer division truncates, so 45500 ms left shows 45 seconds.
			tv_verifi_code.setText(millisUntilFinished / 1000 + "秒");
		}
	}

	private class RegisterHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			dismiss();
			// A null body is reported with the connection-timeout message.
			if (responseBody == null) {
				T.showShort(RegistActivity.this, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Date : ", new String(responseBody));
				try {
					JSONObject resultObj = new JSONObject(new String(
							responseBody));
					// status is compared as a string. Values other than "0" and "1" do nothing,
					// and a missing key only prints the JSONException.
					if ("0".equals(resultObj.getString("status"))) {
						T.showShort(RegistActivity.this,
								resultObj.getString("reason"));
					} else if ("1".equals(resultObj.getString("status"))) {
						T.showShort(RegistActivity.this, "注册成功,请登录");
						// Finishing returns the user to the screen that opened registration.
						RegistActivity.this.finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			dismiss();
			if (responseBody == null) {
				T.showShort(RegistActivity.this, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Date : ", new String(responseBody));
			}
		}
	}

	private class getVerifiCodeHandler extends AsyncHttpResponseHandler {

		@Override	
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			// Status "1" needs no action because the countdown has already started on the button.
			if (responseBody == null) {
				T.showShort(RegistActivity.this, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Date : ", new String(responseBody));
				try {
					JSONObject resultObj = new JSONObject(new String(
							responseBody));
					if ("0".equals(resultObj.getString("status"))) {
						T.showShort(RegistActivity.this,
								resultObj.getString("reason"));
					} else if ("1".equals(resultObj.getString("status"))) {

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			// A failure that carries a body is only logged, and the user sees no toast.
			if (responseBody == null) {
				T.showShort(RegistActivity.this, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Date : ", new String(responseBody));
			}
		}
	}

}
