/*
 * Hosts the app's four-tab home screen, where a RadioGroup of tabs drives a BanSlideViewPager. The
 * pager's FragmentPagerAdapter builds the home, my, customer and join-us fragments as they are
 * needed. Each radio button's id is rewritten to its index, so a checked id is also a page index.
 * A static list holds the page-1 MyFragment so the static clickMyCallBack can ask it to refresh.
 * Startup also starts LocationService, back must be pressed twice to exit, and finishing clears
 * the application's login flag.
 */
package com.brivezo.meirongbang;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.brivezo.meirongbang.application.KApplication;
import com.brivezo.meirongbang.customer.CustomerFragment;
import com.brivezo.meirongbang.home.HomeFragment;
import com.brivezo.meirongbang.joinus.JoinUsFragment;
import com.brivezo.meirongbang.my.MyFragment;
import com.brivezo.meirongbang.service.LocationService;
import com.brivezo.meirongbang.untils.T;
import com.brivezo.meirongbang.untils.TextUntils;
import com.brivezo.meirongbang.views.BanSlideViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * APP首页
 */
public class MainActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener, ViewPager.OnPageChangeListener {
	private BanSlideViewPager vp_home;
	private static RadioGroup rg_home;
	private HomeViewPagerAdapter adapter;
	private int currentPosition;
	private KApplication app;
	private static List<Fragment> fragmentList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		app = (KApplication) getApplication();
		startService(new Intent(this, LocationService.class));	
		findView();
	}

	private void findView() {
		fragmentList = new ArrayList<Fragment>();
		// 界面重建后 ViewPager 用恢复的 MyFragment，不再调用 getItem
		Fragment my = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp_home + ":1");
		if (my != null) {
			fragmentList.add(my);
		}
		vp_home = (BanSlideViewPager) findViewById(R.id.vp_home);
		rg_home = (RadioGroup) findViewById(R.id.rg_home);
		rg_home.setOnCheckedChangeListener(this);
		
		for (int i = 0; i < rg_home.getChildCount(); i++) {
			// Each child's id becomes its index: the first button gets id 0, and checking it later
			// shows page 0.
			rg_home.getChildAt(i).setId(i);
			((RadioButton)rg_home.getChildAt(i)).setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUntils.getFontSize(this, 18));
		}
		
		((RadioButton) rg_home.getChildAt(0)).setChecked(true);
		
		adapter = new HomeViewPagerAdapter(getSupportFragmentManager());
		vp_home.setAdapter(adapter);
		vp_home.setCurrentItem(0);
		vp_home.setOnPageChangeListener(this);
		// Asks the pager's parents not to intercept its touch events.
		vp_home.requestDisallowInterceptTouchEvent(true);
	}

	/** 标题点击事件 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		((RadioButton) rg_home.getChildAt(checkedId)).setChecked(true);
		// checkedId equals the page index because findView rewrote the button ids.
		vp_home.setCurrentItem(checkedId);
		currentPosition = checkedId;
	}


	/** 页面滑动监听事件 */
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	/**
	 * Page selections do not update the radio group; tabs change pages, not the reverse.
	 */
	@Override
	public void onPageSelected(int position) {

	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	/** 首页各标签页viewpager适配器 */
	private class HomeViewPagerAdapter extends FragmentPagerAdapter {

		public HomeViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int index) {
			// FragmentPagerAdapter calls getItem only when it has no fragment for that position.
			// Index 1 also adds the new MyFragment to fragmentList so that clickMyCallBack can
			// reach it. getCount keeps positions within 0 to 3, so the null default is never
			// returned.
			Fragment fragment = null;
			switch (index) {
			case 0:
				fragment = new HomeFragment();
				break;
			case 1:
				fragment = new MyFragment();
				fragmentList.add(fragment);
				break;
			case 2:
				fragment = new CustomerFragment();
				break;
			case 3:
				fragment = new JoinUsFragment();
				break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return 4;
		}
	}
	
	/**
	 * Refreshes the fragment at index 0 of fragmentList. It does nothing before findView has
	 * filled the list. In this class only MyFragment instances are added to the list.
	 */
	public static void clickMyCallBack() {
		if (fragmentList != null && fragmentList.size() > 0) {
			MyFragment fragment = (MyFragment) fragmentList.get(0);
			if (null != fragment) {
				fragment.CallBackRefresh();
			}
		}
		
	}
	
	@Override
	protected void onDestroy() {
		// 退出时注销；旋转等重建界面时保持登录
		if (isFinishing()) {
			app.setLogin(false);
		}
		super.onDestroy();
	}
	
	/**再按一次退出系统*/
	private static Boolean isQuit=false;
	/**
	 * One timer per activity serves every first back press and is cancelled on exit.
	 */
	private Timer timer = new Timer();
	private TimerTask task = null;
	
	@Override
	public void onBackPressed() {
		// The first press shows a toast, sets isQuit and schedules a reset after 2000 ms. Presses
		// at 0 s and 1.5 s exit, while presses at 0 s and 2.5 s only show the toast twice.
		if (!isQuit) {
			T.showShort(MainActivity.this, "再按一次退出悦颜助手");
			task = new TimerTask() {
				@Override
				public void run() {
					isQuit = false;
				}
			};
			isQuit = true;
			timer.schedule(task, 2000);
		} else {
			isQuit = false;
			finish();
			// Cancelling the timer and the task stops a pending reset from running after the
			// activity has finished.
			if (timer != null) {
				timer.cancel();
			}
			if (task != null) {
				task.cancel();
			}
		}
	}
	
}
