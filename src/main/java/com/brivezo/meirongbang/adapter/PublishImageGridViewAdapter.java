/*
 * Shows picked images for a post or comment in a grid, with one extra cell after them. getView
 * fills each cell whose position is below the size of CheckImgBean's image list with a bitmap and
 * a close button. The extra cell shows an upload icon, except at position 5, where it gets none.
 * Tapping close records the position in CheckImgBean's remove list and asks the hosting activity
 * to rebuild through setData.
 */
package com.brivezo.meirongbang.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brivezo.meirongbang.R;
import com.brivezo.meirongbang.application.KApplication;
import com.brivezo.meirongbang.home.CommentActivity;
import com.brivezo.meirongbang.home.PublishTopicActivity;
import com.brivezo.meirongbang.model.CheckImgBean;
import com.brivezo.meirongbang.untils.AppUtils;

import java.util.HashMap;
import java.util.List;

public class PublishImageGridViewAdapter extends BaseAdapter {

	private Context context;
	private List<Bitmap> data;
	private KApplication app;
	/**
	 * Looked up by position before anything is inflated. A view found here is reused, and
	 * convertView is not consulted.
	 */
	private HashMap<Integer, View> viewMap;

	public PublishImageGridViewAdapter(Context context, KApplication app,
			List<Bitmap> data) {
		this.context = context;
		this.data = data;
		this.app = app;
		viewMap = new HashMap<Integer, View>();
	}

	/**
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		// Always one more than the number of bitmaps. With two images, positions 0 and 1 show
		// images and position 2 is the extra cell.
		return data.size() + 1;
	}

	/**
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		// Items are identified only by their position, and the bitmaps are read from data inside
		// getView.
		return position;
	}

	/**
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder viewHolder = null;
		View parentView = null;
		// A view found in the map supplies the holder through its default tag. Otherwise a fresh
		// view is inflated against parent without being attached.
		if (viewMap.containsKey(position) && viewMap.get(position) != null) {
			parentView = viewMap.get(position);
			viewHolder = (Holder) parentView.getTag();
		} else {

			viewHolder = new Holder();
			parentView = LayoutInflater.from(context).inflate(
					R.layout.item_publish_image, parent, false);
			viewHolder.iv_image = (ImageView) parentView
					.findViewById(R.id.iv_image);
			viewHolder.rl_close = (RelativeLayout) parentView
					.findViewById(R.id.rl_close);
			RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) viewHolder.iv_image
					.getLayoutParams();
			// Both sides use the width calculation with 112, so the cell image is square.
			rl.width = AppUtils.getImageWeight(app.getWidth(), 112);
			rl.height = AppUtils.getImageWeight(app.getWidth(), 112);
			viewHolder.iv_image.setLayoutParams(rl);
		}

		// The branch is chosen by the size of CheckImgBean's image list while the bitmap comes
		// from data, so the two lists are expected to match in size.
		if (position < CheckImgBean.getImgBean().getListImg().size()) {
			viewHolder.iv_image.setImageBitmap(data.get(position));
			viewHolder.rl_close.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Removal is recorded by position in the shared remove list, and then the
					// hosting activity (PublishTopicActivity or CommentActivity) rebuilds the data.
					CheckImgBean.getImgBean().getReMoveList().add(position);
					// Any context other than CommentActivity is cast to PublishTopicActivity, so
					// the adapter must be hosted by one of the two.
					if (context instanceof CommentActivity) {
						((CommentActivity) context).setData();
					} else {
						((PublishTopicActivity) context).setData();
					}

				}
			});
			viewHolder.rl_close.setVisibility(View.VISIBLE);
		} else {
			// At position 5 the extra cell only hides its close button and gets no upload icon.
			if (position == 5) {
				viewHolder.rl_close.setVisibility(View.GONE);
			} else {
				viewHolder.iv_image.setBackgroundResource(R.drawable.ic_upload_image);
				viewHolder.rl_close.setVisibility(View.GONE);
			}

		}
		return parentView;
	}

	private class Holder {
		ImageView iv_image;
		RelativeLayout rl_close;
	}
}
