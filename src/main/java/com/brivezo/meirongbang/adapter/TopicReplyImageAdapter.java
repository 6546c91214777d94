/*
 * Shows each entry of a JSON image array as a row of item_question_imageview, loaded by its
 * imageUrl. Images narrower than the screen go through AppUtils.displayImage; the rest are loaded
 * with Universal Image Loader, using RGB_565 bitmaps, IN_SAMPLE_INT decoding, memory and disk
 * caches and a placeholder drawable. When that load completes, MyImageLoadingListener replaces the
 * shown drawable with a copy scaled to screen width by initBitmap. initBitmap writes its scale
 * values to instance fields on each call.
 */
package com.brivezo.meirongbang.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.brivezo.meirongbang.R;
import com.brivezo.meirongbang.application.KApplication;
import com.brivezo.meirongbang.untils.AppUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import org.json.JSONArray;
import org.json.JSONException;

public class TopicReplyImageAdapter extends BaseAdapter {
	private static final String tag = "TopicReplyImageAdapter";

	private Context mContext;
	private KApplication app;

	private LayoutInflater inflater;
	/**
	 * Read by index on each bind; getCount follows its length.
	 */
	private JSONArray array;

	public TopicReplyImageAdapter(Context mContext, JSONArray array, KApplication app) {
		this.mContext = mContext;
		this.array = array;
		this.app = app;
		inflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return array.length();
	}

	@Override
	public Object getItem(int position) {
		// Returns the index, not the JSON entry; callers read array directly.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder viewHolder;

		if (convertView == null) {
			viewHolder = new Holder();
			convertView = inflater.inflate(R.layout.item_question_imageview, null);
			viewHolder.iv_image = (ImageView) convertView.findViewById(R.id.iv_item);

			convertView.setTag(R.id.tag_holder, viewHolder);
		} else {
			viewHolder = (Holder) convertView.getTag(R.id.tag_holder);
		}
		try {
			// imageWidth is held as a string and parsed before comparing; with a 1080 screen
			// width, a 720 image takes the first branch and a 1080 or wider one the second, since
			// the test is strict.
			if (app.getWidth() > Integer.parseInt(array.getJSONObject(position).getString("imageWidth"))) {
				AppUtils.displayImage(viewHolder.iv_image, array.getJSONObject(position).getString("imageUrl"));
			} else {
				// The same drawable is shown while loading, on failure and for an empty URI.
				ImageLoader.getInstance().displayImage(array.getJSONObject(position).getString("imageUrl"), viewHolder.iv_image, new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_loading_default).showImageOnFail(R.drawable.ic_loading_default).showImageForEmptyUri(R.drawable.ic_loading_default).imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true).cacheOnDisc(true).build(), new MyImageLoadingListener(viewHolder.iv_image));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}

	private class Holder {
		ImageView iv_image;
	}

	/**
	 * Holds the target ImageView; only completion does anything, so after a failure the view keeps
	 * the fail placeholder.
	 */
	private class MyImageLoadingListener implements ImageLoadingListener {
		private ImageView iv_icon;

		public MyImageLoadingListener(ImageView iv_icon) {
			this.iv_icon = iv_icon;
		}

		@Override
		public void onLoadingStarted(String imageUri, View view) {

		}

		@SuppressWarnings("deprecation")
		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

		}

		@SuppressWarnings("deprecation")
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// The view gets a copy scaled to screen width instead of the bitmap as loaded.
			iv_icon.setImageDrawable(initBitmap(loadedImage));
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {

		}

	}

	/**
	 * Overwritten on each initBitmap call and read only within it.
	 */
	private float scaleWidth;
	private float scaleHeight;

	/**
	 * Set to the screen width on each initBitmap call.
	 */
	private int newWidth;

	/**
	 * Scales the bitmap to the screen width and keeps its aspect ratio. On a 1080x1920 screen, a
	 * 2160x1000 bitmap becomes 1080x500 and a 2160x3840 one becomes 1080x1920.
	 */
	@SuppressWarnings("deprecation")
	private BitmapDrawable initBitmap(Bitmap map) {
		int width = map.getWidth();
		int height = map.getHeight();
		newWidth = app.getWidth();
		scaleWidth = ((float) newWidth) / width;
		scaleHeight = scaleWidth;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		// Passing true filters the scaled pixels, which smooths the result when shrinking large
		// images.
		Bitmap bitmap = Bitmap.createBitmap(map, 0, 0, width, height, matrix, true);
		return new BitmapDrawable(bitmap);
	}
}
