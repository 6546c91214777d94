/*
 * Static screen for the WeChat official account: it sets the title bar text and closes itself when
 * the back area is tapped, with no other logic.
 */
package com.brivezo.meirongbang.customer;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivezo.meirongbang.BaseActivity;
import com.brivezo.meirongbang.R;

/**
 * 微信公众号：二维码和公众号名称
 */
public class WeChatActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wechat);
		((RelativeLayout) findViewById(R.id.rl_back)).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title)).setText("微信公众号");
	}

	@Override
	public void onClick(View v) {
		// Only rl_back is registered with this listener, so any other id is ignored.
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		}
	}
}
