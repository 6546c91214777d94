/*
 * Shows the images held by the shared CheckImgBean object in a swipeable ViewPager, opening at the
 * index passed as the "sid" extra. initData makes one full-size ImageView per image and gives both
 * lists to PictureAdatper, so views and images match by position. The back text and the hardware
 * back key both close the screen.
 */
package com.brivezo.meirongbang.home;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivezo.meirongbang.R;
import com.brivezo.meirongbang.adapter.PictureAdatper;
import com.brivezo.meirongbang.model.CheckImgBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 详细界面图片预览的
 */
public class PreviewImgActivity extends Activity {
	private PictureAdatper preImgAdapter = null;
	private ViewPager img_preview_gallery;
	private TextView img_preview_top_back;
	private List<ImageView> imageList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.img_preview);
		initView();
		initData();
	}

	private void initView() {
		img_preview_top_back = (TextView) findViewById(R.id.img_preview_top_back);
		img_preview_gallery = (ViewPager) findViewById(R.id.img_preview_gallery);

		img_preview_top_back.setOnClickListener(new ViewClick());
	}

	private void initData() {
		// Reused list is cleared so a second call does not keep views from an earlier image set.
		if (imageList == null) {  // 将每一张图片放到各自指定的ImageView中去
			imageList = new ArrayList<ImageView>();
		} else {
			imageList.clear();
		}
		// One ImageView per entry keeps imageList the same length as the image list passed to the
		// adapter.
		for (int i = 0; i < CheckImgBean.getImgBean().getListImg().size(); i++) {
			ImageView iv_image = new ImageView(PreviewImgActivity.this);
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
					ViewPager.LayoutParams.FILL_PARENT,
					ViewPager.LayoutParams.FILL_PARENT);
			iv_image.setLayoutParams(layoutParams);
			imageList.add(iv_image);
		}
		// 预览图片
		preImgAdapter = new PictureAdatper(PreviewImgActivity.this,
				CheckImgBean.getImgBean().getListImg(), imageList);

		img_preview_gallery.setAdapter(preImgAdapter);
		// Without an "sid" extra the pager opens on the first image.
		img_preview_gallery.setCurrentItem(getIntent().getIntExtra("sid", 0));
	}

	class ViewClick implements OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.img_preview_top_back:// 返回
				finish();
				break;
			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Checking repeat count 0 makes only the first key-down of a held back key finish the
		// activity.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
