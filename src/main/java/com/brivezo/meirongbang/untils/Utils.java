/*
 * Decodes image files to fit a bounding box in two passes: bounds only, then a power-of-two
 * subsampled decode followed by an exact resize. AbbreviationsIcon uses a 200 by 200 box.
 */
package com.brivezo.meirongbang.untils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 图片工具
 */
public class Utils {

	private static final int ICON_SIZE = 200;

	/** 本地图片的缩略图，无法解码时返回 null */
	public static Bitmap AbbreviationsIcon(String path) {
		return decodeFile(path, ICON_SIZE, ICON_SIZE);
	}

	/**
	 * 解码本地图片并按比例缩小到 maxWidth x maxHeight 以内（先用 inSampleSize 缩小，再缩放到准确尺寸）。
	 * 无法解码时返回 null。
	 */
	public static Bitmap decodeFile(String path, int maxWidth, int maxHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int width = options.outWidth;
		int height = options.outHeight;
		if (width <= 0 || height <= 0) {
			return null;
		}
		float scale = Math.min(1f, Math.min((float) maxWidth / width, (float) maxHeight / height));
		int sample = 1;
		// Doubles sample while the subsampled image stays at least the target size: 4000x3000 into
		// 200x200 gives scale 0.05, sample stops at 16 (16*2*0.05 = 1.6), decoding about 250x188
		// before resizing to 200x150.
		while (sample * 2 * scale <= 1) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null || scale == 1f) {
			return bitmap;
		}
		int newWidth = Math.max(1, Math.round(width * scale));
		int newHeight = Math.max(1, Math.round(height * scale));
		if (bitmap.getWidth() == newWidth && bitmap.getHeight() == newHeight) {
			return bitmap;
		}
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
		// createScaledBitmap can hand back the same object when no resize is needed, and that one
		// must not be recycled.
		if (scaled != bitmap) {
			bitmap.recycle();
		}
		return scaled;
	}
}
