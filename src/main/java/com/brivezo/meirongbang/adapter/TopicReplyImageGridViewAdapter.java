/*
 * Backs a grid of chosen bitmaps plus one trailing cell after them. A cell whose position is below
 * the CheckImgBean image list size shows the bitmap from data with a visible close button;
 * clicking it adds that position to CheckImgBean's remove list and calls setData on the hosting
 * activity, so context must be a TopicRelayActivity. Other cells hide the close button and, except
 * at position 5, show the upload background.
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
import com.brivezo.meirongbang.home.TopicRelayActivity;
import com.brivezo.meirongbang.model.CheckImgBean;
import com.brivezo.meirongbang.untils.AppUtils;

import java.util.HashMap;
import java.util.List;

public class TopicReplyImageGridViewAdapter extends BaseAdapter {

	private Context context;
	private List<Bitmap> data;
	private HashMap<Integer, View> viewMap;
	private KApplication app;

	public TopicReplyImageGridViewAdapter(Context context, KApplication app, List<Bitmap> data) {
		this.context = context;
		this.data = data;
		this.app = app;
		viewMap = new HashMap<Integer, View>();
	}

	@Override
	public int getCount() {
		// One more than the bitmaps for the trailing cell: with three bitmaps, positions 0 to 2
		// are images and 3 is the trailing cell.
		return data.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		Holder viewHolder;

		if (viewMap.containsKey(position) && viewMap.get(position) != null) {
			convertView = viewMap.get(position);
			viewHolder = (Holder) convertView.getTag();
		} else {
			viewHolder = new Holder();
			// The cast below relies on iv_image sitting directly in a RelativeLayout within
			// item_publish_image.
			convertView = LayoutInflater.from(context).inflate(R.layout.item_publish_image, parent, false);

			viewHolder.iv_image = (ImageView) convertView.findViewById(R.id.iv_image);
			viewHolder.rl_close = (RelativeLayout) convertView.findViewById(R.id.rl_close);
			RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) viewHolder.iv_image.getLayoutParams();
			// Both sides use the same getImageWeight value, so each cell is square.
			rl.width = AppUtils.getImageWeight(app.getWidth(), 120);
			rl.height = AppUtils.getImageWeight(app.getWidth(), 120);
			viewHolder.iv_image.setLayoutParams(rl);
		}
		// The test uses CheckImgBean's list size but reads from data, so both must hold the same
		// number of images; if data is shorter, data.get throws.
		if (position < CheckImgBean.getImgBean().getListImg().size()) {
			viewHolder.iv_image.setImageBitmap(data.get(position));
			viewHolder.rl_close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The final position is captured, so each close button records the cell it was
					// bound to.
					CheckImgBean.getImgBean().getReMoveList().add(position);
					((TopicRelayActivity) context).setData();
				}
			});
			viewHolder.rl_close.setVisibility(View.VISIBLE);
		} else {
			// With five images chosen, position 5 is the trailing cell and gets no upload
			// background.
			if (position == 5) {
				viewHolder.rl_close.setVisibility(View.GONE);
			} else {
				viewHolder.iv_image.setBackgroundResource(R.drawable.ic_upload_image);
				viewHolder.rl_close.setVisibility(View.GONE);
			}
		}
		return convertView;
	}

	private class Holder {
		ImageView iv_image;
		RelativeLayout rl_close;
	}
}
