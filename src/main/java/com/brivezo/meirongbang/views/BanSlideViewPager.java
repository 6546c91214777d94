/*
 * A ViewPager that neither intercepts nor consumes touch events, so swipes never change pages
 * while its children still get touches; pages change only through setCurrentItem.
 */
package com.brivezo.meirongbang.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 禁止手势滑动的 ViewPager，只能通过 setCurrentItem 切换页面
 */
public class BanSlideViewPager extends ViewPager {

	public BanSlideViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return false;
	}
}
