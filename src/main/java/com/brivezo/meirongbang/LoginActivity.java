/*
 * Logs a user in with phone and password and links to the registration, password recovery and
 * protocol screens. onClick validates through checkInput and checks the network; loginRequst then
 * shows a dialog and posts the credentials with device fields. LoginHandler dismisses that dialog
 * in both outcomes. On status "1" it marks the app as logged in, stores user data through SPUtils,
 * calls MainActivity.clickMyCallBack and closes. The login button starts unclickable, and
 * accountWatcher enables it once the account field has text.
 */
package com.brivezo.meirongbang;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.brivezo.meirongbang.application.KApplication;
import com.brivezo.meirongbang.untils.HttpUtils;
import com.brivezo.meirongbang.untils.L;
import com.brivezo.meirongbang.untils.SPUtils;
import com.brivezo.meirongbang.untils.T;
import com.brivezo.meirongbang.untils.TextUntils;
import com.brivezo.meirongbang.views.ClearEditText;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

	private ClearEditText et_accout;
	private KApplication app;
	private EditText et_pass;
	private TextView bt_login, bt_forget_pass, tv_protocol;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);

		app = (KApplication) getApplication();

		findView();
	}

	private void findView() {
		tv_protocol = (TextView) findViewById(R.id.tv_protocol);

		bt_login = (TextView) findViewById(R.id.tv_login);
		bt_forget_pass = (TextView) findViewById(R.id.tv_forget_pass);

		et_accout = (ClearEditText) findViewById(R.id.et_account);
		et_accout.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUntils.getFontSize(this, 21));
		et_pass = (EditText) findViewById(R.id.et_pass);
		et_pass.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUntils.getFontSize(this, 21));

		findViewById(R.id.rl_back).setOnClickListener(this);

		bt_login.setOnClickListener(this);
		bt_forget_pass.setOnClickListener(this);
		tv_protocol.setOnClickListener(this);
		et_accout.addTextChangedListener(accountWatcher);
		// Starts unclickable; accountWatcher enables it after the account field first gets
		// non-empty text.
		bt_login.setClickable(false);

		findViewById(R.id.rl_regist).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.rl_regist:
			Intent intent_register = new Intent(this, RegistActivity.class);
			startActivity(intent_register);
			break;
		case R.id.tv_forget_pass:
			Intent intent_frgt = new Intent(this, FindPasswordActivity.class);
			startActivity(intent_frgt);
			break;
		case R.id.tv_login:
			L.i("click login");
			// checkInput shows its own toast when it fails, so nothing else is needed on the false
			// branch.
			if (checkInput()) {
				if (HttpUtils.hasNetWork(this)) {
					loginRequst();
				} else {
					T.showShort(this, R.string.msg_no_connect);
				}
			}
			break;
		case R.id.tv_protocol:
			Intent intent = new Intent(this, ProtocolActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * 登录请求
	 */
	private void loginRequst() {

		// The dialog shown here is closed by LoginHandler, whose onSuccess and onFailure both call
		// dismiss first.
		showDialog(this);

		Map<String, Object> map = new HashMap<String, Object>();
		// The fields are read again here instead of being passed in from checkInput; push_token
		// reuses the device id.
		map.put("phone", et_accout.getText().toString().trim());
		map.put("password", et_pass.getText().toString().trim());
		map.put("device_id", app.getDevice_id());
		map.put("device_name", app.getDevice_name());
		map.put("push_token", app.getDevice_id());

		HttpUtils.post(this, "http://203.0.113.10:6060/beauty/login.html", map,
				new LoginHandler());
	}

	private class LoginHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			dismiss();
			if(responseBody ==null){
				T.showShort(LoginActivity.this, R.string.msg_conn_timeout);
			}else{
				Log.i("Request Date : ", new String(responseBody));
				try {
					JSONObject resultObj=new JSONObject(new String(responseBody));
					// Status "0" shows the server's "reason"; values other than "0" and "1" do
					// nothing.
					if("0".equals(resultObj.getString("status"))){
						T.showShort(LoginActivity.this, resultObj.getString("reason"));
					}else if("1".equals(resultObj.getString("status"))){
						// If a later getString finds no key, the JSONException comes after
						// setLogin(true) and any earlier saves, and finish is skipped.
						app.setLogin(true);
						SPUtils.saveString(LoginActivity.this, "user_phone", resultObj.getString("phone"));
						// The saved password comes from the field's trimmed text, not from the
						// reply.
						SPUtils.saveString(LoginActivity.this, "user_pass", et_pass.getText().toString().trim());
						SPUtils.saveString(LoginActivity.this, "user_name", resultObj.getString("name"));
						SPUtils.saveString(LoginActivity.this, "icon", resultObj.getString("icon"));
						MainActivity.clickMyCallBack();
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			dismiss();
			if(responseBody ==null){
				T.showShort(LoginActivity.this, R.string.msg_conn_timeout);
			}else{
				Log.i("Request Date : ", new String(responseBody));
			}
		}
	}

	/**
	 * 输入合法性验证
	 */
	private boolean checkInput() {
		// Checks stop at the first failure: empty account, then a length other than 11 (a 10-digit
		// number fails), then an empty password. Only input that passes all three returns true.
		if (TextUtils.isEmpty(et_accout.getText().toString().trim())) {
			T.showShort(this, "用户名不能为空");
		} else if (et_accout.getText().toString().trim().length() != 11) {
			T.showShort(this, "请输入有效的手机号码");
		} else if (TextUtils.isEmpty(et_pass.getText().toString().trim())) {
			T.showShort(this, "请输入密码");
		} else {
			return true;
		}
		return false;
	}
	
	TextWatcher accountWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		@Override
		public void afterTextChanged(Editable s) {
			// An empty account only switches to the disabled background; clickability is set only
			// in the non-empty branch.
			if(TextUtils.isEmpty(et_accout.getText().toString().trim())){
				bt_login.setBackgroundResource(R.drawable.bg_btn_login_disable);
			}else{
				bt_login.setClickable(true);
				bt_login.setBackgroundResource(R.drawable.bg_btn_lgoin_selector);
			}
		}
	};

}
