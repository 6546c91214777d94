/*
 * Static helpers used across screens: one shared set of image-loader options for asynchronous
 * display, a scaling shortcut to DensityUtils, metre-to-text formatting for distances, and a
 * marquee setup for titles. displayImage needs the ImageLoader singleton initialised first, which
 * KApplication.onCreate does.
 */
package com.brivezo.meirongbang.untils;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivezo.meirongbang.R;
import com.brivezo.meirongbang.views.CircularImage;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.Locale;

/**
 * 图片加载、距离显示等
 */
public class AppUtils {

	/**
	 * The same placeholder is shown while loading, on failure and for an empty URL. RGB_565 uses 2
	 * bytes per pixel instead of 4 and drops alpha, IN_SAMPLE_INT downsamples by an integer
	 * factor, and results are cached in memory and on disk.
	 */
	private static DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.ic_loading_default)
			.showImageOnFail(R.drawable.ic_loading_default)
			.showImageForEmptyUri(R.drawable.ic_loading_default)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.cacheInMemory(true).cacheOnDisk(true).build();

	/** 异步加载网络图片 */
	public static void displayImage(ImageView imageView, String url) {
		ImageLoader.getInstance().displayImage(url, imageView, options);
	}

	/** 异步加载头像 */
	public static void displayPhoto(CircularImage imageView, String url) {
		displayImage(imageView, url);
	}

	/** 设计稿宽度 px 换算为屏幕 px */
	public static int getImageWeight(int screenWidth, int designPx) {
		return DensityUtils.getImageWeight(screenWidth, designPx);
	}

	/** 距离（米）显示：1000 米以内 "xxxm"，以上 "x.xkm" */
	public static String getDistance(String metres) {
		// Throws NumberFormatException for text that is not a number and NullPointerException for
		// null.
		double distance = Double.parseDouble(metres);
		if (distance < 1000) {
			// The cast truncates, so 999.9 shows as "999m".
			return (long) distance + "m";
		}
		// One decimal with Locale.US, so the separator is always a dot: 1234 shows "1.2km" and
		// 15678 shows "15.7km".
		return String.format(Locale.US, "%.1fkm", distance / 1000);
	}

	/** 标题获取焦点，过长时跑马灯滚动 */
	public static void setFocus(TextView textView) {
		textView.setSingleLine(true);
		textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// -1 repeats the marquee indefinitely.
		textView.setMarqueeRepeatLimit(-1);
		textView.setFocusable(true);
		textView.setFocusableInTouchMode(true);
		// A marquee only scrolls in a focused or selected view, so focus is requested here; if
		// another view takes focus, the scrolling stops.
		textView.requestFocus();
	}
}
