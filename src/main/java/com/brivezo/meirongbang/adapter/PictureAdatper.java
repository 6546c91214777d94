/*
 * ViewPager adapter for previewing local images. The page count comes from the supplied ImageView
 * list, and each page decodes the file at the same index in paths into that view when the pager
 * instantiates it. The two lists must match index for index, and paths must be at least as long as
 * imageList.
 */
package com.brivezo.meirongbang.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brivezo.meirongbang.untils.Utils;

import java.util.List;

/**
 * 图片预览：每页一张本地图片
 */
public class PictureAdatper extends PagerAdapter {

	private Context context;
	private List<String> paths;
	private List<ImageView> imageList;

	public PictureAdatper(Context context, List<String> paths, List<ImageView> imageList) {
		this.context = context;
		this.paths = paths;
		this.imageList = imageList;
	}

	@Override
	public int getCount() {
		return imageList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView iv_image = imageList.get(position);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// The file is decoded again every time the page is instantiated, with the screen's pixel
		// width and height passed as the target size.
		iv_image.setImageBitmap(Utils.decodeFile(paths.get(position), dm.widthPixels, dm.heightPixels));
		container.addView(iv_image);
		// The view itself is returned as the page key, which is what lets isViewFromObject compare
		// by identity and destroyItem cast it back to a View.
		return iv_image;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
