/*
 * Lets a user reset a password by phone: one button asks the server for a verification code,
 * another submits phone, code and new password. Both requests go through HttpUtils.post with a map
 * that also carries device fields from KApplication. Their inner handlers parse a JSON reply whose
 * "status" is "0" (show "reason") or "1" (success). The fields phone, new_pass and vf_code are
 * filled in onClick and read later by the request builders, so onClick must set them before either
 * request method runs. TimeCount locks the code button for 60 seconds after each press.
 */
package com.brivezo.meirongbang;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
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

public class FindPasswordActivity extends BaseActivity implements View.OnClickListener{
	private Context mContext;
	private KApplication app;
	/**
	 * Created once in onCreate with a 60 000 ms span and 1 000 ms ticks, then restarted on each
	 * code-button press.
	 */
	private TimeCount time;
	private TextView tv_regist;
	private EditText et_pass;
	private ClearEditText et_account;
	private EditText et_verifi_code;
	private TextView tv_verifi_code;
	/**
	 * Trimmed input snapshots written in onClick and read by RegistRequst and getVerifiCodeRequst;
	 * they keep their old values until the next click.
	 */
	private String phone,new_pass,vf_code;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The registration layout is reused; findView retitles it, relabels tv_regist and hides
		// regis_ll.
		setContentView(R.layout.activity_regist);
		mContext=this;
		app=(KApplication) getApplication();
		time=new TimeCount(60*1000,1000);
		findView();
	}
	
	private void findView(){
		RelativeLayout rl_back=(RelativeLayout)findViewById(R.id.rl_back);
		rl_back.setOnClickListener(this);
		TextView tv_title=(TextView)findViewById(R.id.tv_title);
		tv_title.setText("找回密码");
		tv_regist=(TextView)findViewById(R.id.tv_regist);
		et_pass=(EditText)findViewById(R.id.et_pass);
		tv_verifi_code=(TextView)findViewById(R.id.tv_verifi_code);
		et_verifi_code=(EditText)findViewById(R.id.et_verifi_code);
		et_account=(ClearEditText)findViewById(R.id.et_account);
		// phoneWatcher restyles tv_regist each time the phone field changes.
		et_account.addTextChangedListener(phoneWatcher);
		tv_regist.setOnClickListener(this);
		tv_verifi_code.setOnClickListener(this);
		tv_regist.setText("找回密码");
		LinearLayout ll=(LinearLayout)findViewById(R.id.regis_ll);
		ll.setVisibility(View.GONE);
		RelativeLayout.LayoutParams rl=(RelativeLayout.LayoutParams)tv_verifi_code.getLayoutParams();
		// The code button's width comes from DensityUtils.getImageWeight with app.getWidth() and
		// 171. The three inputs take TextUntils.getFontSize(21), applied as pixels.
		rl.width=DensityUtils.getImageWeight(app.getWidth(), 171);
		tv_verifi_code.setLayoutParams(rl);
		et_account.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUntils.getFontSize(mContext, 21));
		et_pass.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUntils.getFontSize(mContext, 21));
		et_verifi_code.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUntils.getFontSize(mContext, 21));
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.tv_regist:
			// Checks run in order: empty phone, empty code, empty password, then phone format and
			// password format. The first failure shows its toast, and break skips the request.
			phone=et_account.getText().toString().trim();
			new_pass=et_pass.getText().toString().trim();
			vf_code=et_verifi_code.getText().toString().trim();
			if (TextUtils.isEmpty(phone)) {
				T.showShort(this,"请输入手机号码");
				break;
			}
			if(TextUtils.isEmpty(vf_code)){
				T.showShort(this,"验证码不能为空");
				break;
			}
			if(TextUtils.isEmpty(new_pass)){
				T.showShort(this,"请输入密码");
				break;
			}
			// The format rules live in FormatCheckUtil; the toasts tell the user 11 digits for the
			// phone and 6 to 15 characters for the password.
			if (!FormatCheckUtil.checkMobile(phone)) {
				T.showShort(this,"手机号码格式错误(11位手机号码)");
				break;
			}
			if(!FormatCheckUtil.checkPassword(new_pass)){
				T.showShort(this,"密码格式错误(6-15位)");
				break;
			}
			if(HttpUtils.hasNetWork(this)){
				RegistRequst();
			}else{
				T.showShort(this,R.string.msg_no_connect);
			}
			break;
		case R.id.tv_verifi_code:
			phone=et_account.getText().toString().trim();
			if (!TextUtils.isEmpty(phone)) {
				// The countdown starts before the network check, so the button locks for 60
				// seconds even when no request is sent.
				if(time!=null){
					time.start();
				}
				if(HttpUtils.hasNetWork(this)){
					getVerifiCodeRequst();
				}else{
					T.showShort(this,R.string.msg_no_connect);
				}
			}else{
				T.showShort(this,"请输入手机号");
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Sends the code under "register_code" along with phone, new password and device fields;
	 * push_token reuses the device id.
	 */
	private void RegistRequst(){
		Map<String,Object> map=new HashMap<String,Object>();
		map.put("register_code",vf_code);
		map.put("phone",phone);
		map.put("password",new_pass);
		map.put("device_id",app.getDevice_id());
		map.put("device_name",app.getDevice_name());
		map.put("push_token", app.getDevice_id());
		
		HttpUtils.post(this, "http://203.0.113.10:6060/beauty/submitRegisterInfo.html", map, new ChangePasswordHandler());
	}
	
	private class ChangePasswordHandler extends AsyncHttpResponseHandler{

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			// Only a missing body gets a toast; a failure that carries a body shows nothing.
			if(responseBody ==null){
				T.showShort(mContext, R.string.msg_conn_timeout);
			}
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			if(responseBody ==null){
				T.showShort(mContext, R.string.msg_conn_timeout);
			}else{
				try {
					JSONObject resultObj=new JSONObject(new String(responseBody));
					// On "1" the activity closes after the toast. Any status other than "0" or "1"
					// does nothing, and a parse error or missing key is only printed.
					if("0".equals(resultObj.getString("status"))){
						T.showShort(mContext, resultObj.getString("reason"));
					}else if("1".equals(resultObj.getString("status"))){
						T.showShort(mContext, "修改成功");
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Relies on phone having been set by onClick; no code or password is sent here.
	 */
	private void getVerifiCodeRequst(){
		Map<String,Object> map=new HashMap<String,Object>();
		map.put("phone",phone);
		map.put("device_id",app.getDevice_id());
		map.put("device_name",app.getDevice_name());
		map.put("push_token", app.getDevice_id());
		HttpUtils.post(this, "http://203.0.113.10:6060/beauty/forgetPassword.html", map, new ForgetPasswordHandler());
	}
	
	private class ForgetPasswordHandler extends AsyncHttpResponseHandler{

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			if(responseBody ==null){
				T.showShort(mContext, R.string.msg_conn_timeout);
			}else{
				// A failure body is logged only, with no message to the user.
				Log.i("Request Date : ", new String(responseBody));
			}
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			if(responseBody ==null){
				T.showShort(mContext, R.string.msg_conn_timeout);
			}else{
				Log.i("Request Date : ", new String(responseBody));
				try {
					JSONObject resultObj=new JSONObject(new String(responseBody));
					if("0".equals(resultObj.getString("status"))){
						T.showShort(mContext, resultObj.getString("reason"));
					}else if("1".equals(resultObj.getString("status"))){
						T.showShort(mContext, "验证码已发送,注意查收");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 实现发送验证码倒计时timer
	 */
	private class TimeCount extends CountDownTimer{
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
		}
		
		@Override
		public void onFinish() {
			// Once the 60 seconds pass, the button gets back its label, its clickability and its
			// normal background.
			tv_verifi_code.setText("获取验证码");
			tv_verifi_code.setClickable(true);
			tv_verifi_code.setBackgroundResource(R.drawable.bg_btn_login_nor);
		}
		
		@Override
		public void onTick(long millisUntilFinished) {
			// Clickability is cleared on every tick, so presses during the countdown do nothing
			// until onFinish.
			tv_verifi_code.setClickable(false);
			tv_verifi_code.setBackgroundResource(R.drawable.bg_btn_login_disable);
			// Integer division gives whole seconds left; for example, 45 500 ms shows "45秒".
			tv_verifi_code.setText(millisUntilFinished / 1000 + "秒");
		}
	}
	
	TextWatcher phoneWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		@Override
		public void afterTextChanged(Editable s) {
			// An empty field only switches tv_regist to the disabled background; clickability is
			// set only in the non-empty branch.
			if(TextUtils.isEmpty(et_account.getText().toString().trim())){
				tv_regist.setBackgroundResource(R.drawable.bg_btn_login_disable);
			}else{
				tv_regist.setClickable(true);
				tv_regist.setBackgroundResource(R.drawable.bg_btn_lgoin_selector);
			}
		}
	};
}
