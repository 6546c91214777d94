/*
 * Placeholder screen for the store: it inflates its layout, sets the title bar text and finishes
 * when the back area is tapped, nothing more.
 */
package com.brivezo.meirongbang.home;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivezo.meirongbang.BaseActivity;
import com.brivezo.meirongbang.R;

/**
 * 美丽商城（暂未开放）
 */
public class BeautyStoreActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_beauty_store);
		((RelativeLayout) findViewById(R.id.rl_back)).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title)).setText("美丽商城");
	}

	@Override
	public void onClick(View v) {
		// rl_back is the only view wired to this listener, so any other id falls through the
		// switch.
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		}
	}
}
