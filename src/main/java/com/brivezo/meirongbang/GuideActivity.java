/*
 * Shows four full-screen guide images in a ViewPager with a row of dots marking the current page.
 * Pressing the start button on the last page moves to MainActivity. initViewPager builds every
 * page view and dot up front; the adapter hands out those same view instances, and onPageSelected
 * recolors the dots through preDot. The start click goes through mHandler, which launches the home
 * screen and finishes this activity.
 */
package com.brivezo.meirongbang;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 引导界面
 *
 */
public class GuideActivity extends BaseActivity implements ViewPager.OnPageChangeListener,View.OnClickListener{
	private String TAG="GuideActivity";
	private Context mContext;
	private LayoutInflater mInflater;
	private ViewPager vp_guide;
	private LinearLayout ll_dots;
	private List<RelativeLayout> contentList;
	private List<ImageView> dotList;
	/**
	 * The dot currently drawn white; onPageSelected grays it before whitening the new one.
	 */
	private ImageView preDot;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext=this;
		mInflater = LayoutInflater.from(mContext);
		setContentView(R.layout.activity_guide);
		vp_guide=(ViewPager)findViewById(R.id.vp_guide);
		ll_dots=(LinearLayout)findViewById(R.id.ll_dots);
		initViewPager();
	}
	
	private void initViewPager(){
		// Each dot is 16×16 pixels with 8-pixel margins on both sides.
		LinearLayout.LayoutParams linLayoutParams = new LinearLayout.LayoutParams(16,16);
		linLayoutParams.leftMargin=8;
		linLayoutParams.rightMargin=8;
		contentList = new ArrayList<RelativeLayout>();
		// The four iterations match the four entries in images; i==3 is the last page, the only
		// one that gets the start button.
		for (int i = 0; i < 4; i++) {
			ImageView imageView = new ImageView(mContext);  
			imageView.setLayoutParams(linLayoutParams);
			if(i==0){
				imageView.setBackgroundResource(R.drawable.view_dot_white);
				preDot=imageView;
			}else{
				imageView.setBackgroundResource(R.drawable.view_dot_gray);
			}
			ll_dots.addView(imageView);
			RelativeLayout view = (RelativeLayout) mInflater.inflate(R.layout.view_guide, null);
			view.findViewById(R.id.iv_guide).setBackgroundResource(images[i]);
			if(i==3){
				view.findViewById(R.id.btn_start).setVisibility(View.VISIBLE);
				view.findViewById(R.id.btn_start).setOnClickListener(this);
			}
			contentList.add(view);
		}
		vp_guide.setAdapter(new GuidePagerAdapter());
		vp_guide.setOnPageChangeListener(this);
	}

	/**
	 * Each page object is the view itself, so isViewFromObject compares identity. destroyItem only
	 * detaches the stored view, and that same view is added back when the page returns.
	 */
	private class GuidePagerAdapter extends PagerAdapter {  
		@Override  
		public int getCount() {
			return contentList.size();
		}
		
		@Override  
		public boolean isViewFromObject(View view, Object object) {
			return view == object;  
		}
		
		@Override  
		public void destroyItem(View container, int position, Object object) {  
			((ViewPager)container).removeView(contentList.get(position));
		}  
		
		@Override  
		public Object instantiateItem(View container, int position) {  
			((ViewPager)container).addView(contentList.get(position),0);
			return contentList.get(position);  
		} 
	}
	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int position) {
		Log.i(TAG,"第 "+position+" 页");
		if(preDot!=null){
			preDot.setBackgroundResource(R.drawable.view_dot_gray);
		}
		// The dot index equals the page index because the dots were added in page order.
		ImageView curDot=(ImageView)ll_dots.getChildAt(position);
		curDot.setBackgroundResource(R.drawable.view_dot_white);
		preDot=curDot;
		// Dots hide on the last page (position 3) and show on every other page; the outcome
		// depends only on position, not on the loop index.
		for(int i=0;i<ll_dots.getChildCount();i++){
			if(position==3){
				ll_dots.setVisibility(View.INVISIBLE);
			}else{
				ll_dots.setVisibility(View.VISIBLE);
			}
		}
	}

	private final int SWITCH2HOME=1;
	@Override
	public void onClick(View v) {
		// Clicks post SWITCH2HOME, and mHandler handles it by opening MainActivity.
		mHandler.sendEmptyMessage(SWITCH2HOME);
	}
	
	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that
	 * constructs the activity.
	 */
	private Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case SWITCH2HOME:{
					Intent homeIntent=new Intent(mContext, MainActivity.class);
					startActivity(homeIntent);
					finish();
					break;
				}
				default:
					break;
			}
		}
	};
	
	/**
	 * Field initialisers run when the activity is constructed, before onCreate, so images is
	 * filled by the time initViewPager reads it.
	 */
	private int []images={R.drawable.guide_1,R.drawable.guide_2,R.drawable.guide_3,R.drawable.guide_4};
}
