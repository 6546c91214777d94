/*
 * Shows the images held by the CheckImgBean singleton as full-screen pages, in a window at 0.9
 * alpha. setData makes one empty ImageView per entry in that list and gives both lists to
 * PictureAdatper, which pairs them by index. The back key and the top back label both close the
 * screen.
 */
package com.brivezo.meirongbang.home;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivezo.meirongbang.R;
import com.brivezo.meirongbang.adapter.PictureAdatper;
import com.brivezo.meirongbang.model.CheckImgBean;

import java.util.ArrayList;
import java.util.List;

public class ImgPreviewActivity extends Activity {

	private List<ImageView> imageList;
	private PictureAdatper imgGalleryAdapter;
	private ViewPager img_preview_gallery;
	private TextView img_preview_top_back;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.img_preview);
		setWindow();
		initView();
		setData();
	}

	/**
	 * 设置窗口
	 */
	private void setWindow() {
		// Opens the window to fill the screen and makes it slightly see-through.
		Window window = this.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// 代表窗口的宽度
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		// 可以代表窗口的高度
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		// 窗口透明度(0:透明 1：不透明)
		lp.alpha = 0.9f;
		window.setAttributes(lp);
	}

	/**
	 * 初始化view
	 */
	private void initView() {
		img_preview_gallery = (ViewPager) findViewById(R.id.img_preview_gallery);
		img_preview_top_back = (TextView) findViewById(R.id.img_preview_top_back);
		img_preview_top_back.setOnClickListener(new ViewClick());
	}

	/**
	 * 设置数据
	 */
	private void setData() {
		// 加载图片列表
		if (imageList == null) {
			// Reset so that calling setData again does not add more views than there are images.
			imageList = new ArrayList<ImageView>();
		} else {
			imageList.clear();
		}
		// One view per image, so the adapter can match each view to its image by index.
		for (int i = 0; i < CheckImgBean.getImgBean().getListImg().size(); i++) {
			ImageView iv_image = new ImageView(this);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			iv_image.setLayoutParams(params);
			imageList.add(iv_image);
		}
		imgGalleryAdapter = new PictureAdatper(this, CheckImgBean.getImgBean()
				.getListImg(), imageList);
		img_preview_gallery.setAdapter(imgGalleryAdapter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the references once the screen is gone.
		imgGalleryAdapter = null;
		img_preview_gallery = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down event finishes the screen; repeats from a held key go to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	class ViewClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.img_preview_top_back:
				finish();
				break;

			}
		}

	}

}
