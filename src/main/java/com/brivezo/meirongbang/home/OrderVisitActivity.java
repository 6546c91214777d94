/*
 * Booking screen with two fragment pages, choose a project and then choose a technician, in a
 * BanSlideViewPager switched by a RadioGroup. initRadioButton changes each radio button's id to
 * its child index, so onCheckedChanged can pass the checked id straight to the pager as the page
 * number. onCreate runs findView, then initRadioButton, then initViewPager: the listener is
 * attached before the first button is checked, and the pager gets its adapter last.
 */
package com.brivezo.meirongbang.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.TypedValue;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brivezo.meirongbang.BaseActivity;
import com.brivezo.meirongbang.R;
import com.brivezo.meirongbang.application.KApplication;
import com.brivezo.meirongbang.untils.DensityUtils;
import com.brivezo.meirongbang.untils.TextUntils;
import com.brivezo.meirongbang.views.BanSlideViewPager;

/**
 * 预约上门页面
 * 
 */
public class OrderVisitActivity extends BaseActivity implements
		View.OnClickListener, RadioGroup.OnCheckedChangeListener {

	private KApplication app;

	private ViewPagerAdapter adapter; // 适配器

	private BanSlideViewPager vp_order; // 滑动页

	private RadioGroup rg_order; // 选项卡

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ordr_visit);
		app = (KApplication) getApplication();
		findView();
		initRadioButton();
		initViewPager();
	}

	/**
	 * 初始化ViewPager
	 */
	private void initViewPager() {
		adapter = new ViewPagerAdapter(getSupportFragmentManager());
		// Stops parent views from taking this pager's touch events.
		vp_order.requestDisallowInterceptTouchEvent(true);
		vp_order.setAdapter(adapter);
		vp_order.setCurrentItem(0);
		// Keeps one page on each side alive; with two pages, both fragments stay created.
		vp_order.setOffscreenPageLimit(1);
	}

	/**
	 * 适配选项卡的宽高
	 */
	@SuppressWarnings("deprecation")
	private void initRadioButton() {
		for (int i = 0; i < rg_order.getChildCount(); i++) {
			RadioButton rb = (RadioButton) rg_order.getChildAt(i);
			// Ids become 0, 1 and so on, so the second button's id 1 selects page 1 in
			// onCheckedChanged.
			rb.setId(i);
			RadioGroup.LayoutParams rlp = (RadioGroup.LayoutParams) rb
					.getLayoutParams();
			// Width and height come from the screen size scaled by DensityUtils with these literal
			// values.
			rlp.width = DensityUtils.getImageWeight(app.getWidth(), 138);
			rlp.height = DensityUtils.getImageHeight(app.getHeight(), 36);
			// Sets the text size in pixels, taken from TextUntils.
			rb.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUntils.getFontSize(
					OrderVisitActivity.this, 18));
			rb.setLayoutParams(rlp);
		}
		((RadioButton) rg_order.getChildAt(0)).setChecked(true);
	}

	/**
	 * 实例化控件
	 */
	private void findView() {
		((TextView) findViewById(R.id.tv_title)).setText("预约上门");
		rg_order = (RadioGroup) findViewById(R.id.rg_order);
		vp_order = (BanSlideViewPager) findViewById(R.id.vp_order);
		findViewById(R.id.rl_back).setOnClickListener(this);
		rg_order.setOnCheckedChangeListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * ViewPager适配器
	 * 
	 */
	private class ViewPagerAdapter extends FragmentPagerAdapter {

		public ViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Positions other than 0 and 1 would give null; getCount returning 2 keeps them from
			// being asked for.
			Fragment fragment = null;
			switch (position) {
			case 0:
				fragment = new ChooseProjectFragment();
				break;
			case 1:
				fragment = new ChooseArtificerFragment();
				break;
			default:
				break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return 2;
		}

	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// checkedId is the child index set in initRadioButton, so it can be used as the page
		// number.
		vp_order.setCurrentItem(checkedId);
	}
}
