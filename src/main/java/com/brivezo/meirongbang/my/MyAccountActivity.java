/*
 * Account screen. It shows the avatar, user name and phone from the user shared preferences, lets
 * the user edit the name through ModifyAccountActivity, and logs out. Logging out clears the saved
 * password, sets KApplication's in-memory login flag to false, calls MainActivity.clickMyCallBack
 * and closes the screen. A returned name is written to the same preferences before that callback
 * runs.
 */
package com.brivezo.meirongbang.my;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivezo.meirongbang.BaseActivity;
import com.brivezo.meirongbang.MainActivity;
import com.brivezo.meirongbang.R;
import com.brivezo.meirongbang.application.KApplication;
import com.brivezo.meirongbang.untils.AppUtils;
import com.brivezo.meirongbang.untils.SPUtils;
import com.brivezo.meirongbang.untils.T;
import com.brivezo.meirongbang.views.CircularImage;

/**
 * 我的账户：头像、用户名（可修改）、手机号，退出登录
 */
public class MyAccountActivity extends BaseActivity implements View.OnClickListener {

	/** 修改用户名的请求码 */
	private static final int MODIFY_NAME = 1;
	/** ModifyAccountActivity 返回的结果码 */
	public static final int NAME_RESULT = 10;

	private CircularImage iv_photo;
	private TextView tv_name, tv_phone;
	private KApplication app;
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_account);
		mContext = this;
		app = (KApplication) getApplication();
		findView();
		initView();
	}

	private void findView() {
		((RelativeLayout) findViewById(R.id.rl_back)).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title)).setText("我的账户");
		iv_photo = (CircularImage) findViewById(R.id.iv_photo);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_phone = (TextView) findViewById(R.id.tv_phone);
		((RelativeLayout) findViewById(R.id.rl_name)).setOnClickListener(this);
		((Button) findViewById(R.id.btn_quit)).setOnClickListener(this);
	}

	private void initView() {
		// The avatar is only loaded when an icon URL is saved; otherwise the layout's default
		// image stays.
		if (!TextUtils.isEmpty(getUserSp().getString("icon", ""))) {
			AppUtils.displayImage(iv_photo, getUserSp().getString("icon", ""));
		}
		tv_name.setText(getUserSp().getString("user_name", ""));
		tv_phone.setText(getUserSp().getString("user_phone", ""));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.rl_name:
			startActivityForResult(new Intent(mContext, ModifyAccountActivity.class)
					.putExtra("user_name", tv_name.getText().toString()), MODIFY_NAME);
			break;
		case R.id.btn_quit:
			// Only the password is cleared; the user name, phone and icon stay in preferences.
			SPUtils.saveString(mContext, "user_pass", "");
			app.setLogin(false);
			// Runs after the flag is cleared, so the callback runs against the logged-out state.
			MainActivity.clickMyCallBack();
			T.showShort(mContext, "已退出登录");
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The edit screen must return NAME_RESULT with a "name" extra; a cancel or any other code
		// leaves the name unchanged.
		if (requestCode == MODIFY_NAME && resultCode == NAME_RESULT && data != null) {
			String name = data.getStringExtra("name");
			tv_name.setText(name);
			// Saved before the callback, so anything the callback reads from preferences already
			// has the new name.
			SPUtils.saveString(mContext, "user_name", name);
			MainActivity.clickMyCallBack();
		}
	}
}
