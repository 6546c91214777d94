/*
 * Shows image JSON objects as square thumbnails, each an ImageView built in code inside a
 * LinearLayout rather than inflated from a layout. A new cell is sized and tagged with its Holder
 * once; reused cells are only rebound to the imageUrl of the new position.
 */
package com.brivezo.meirongbang.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brivezo.meirongbang.R;
import com.brivezo.meirongbang.application.KApplication;
import com.brivezo.meirongbang.untils.AppUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicImageAdapter extends BaseAdapter {
	private static final String tag = "item_topic_image";

	private Context mContext;
	private List<JSONObject> array;
	private KApplication app;

	public TopicImageAdapter(Context mContext, List<JSONObject> array, KApplication app) {
		this.mContext = mContext;
		this.array = array;
		this.app = app;
	}

	@Override
	public int getCount() {
		return array.size();
	}

	@Override
	public JSONObject getItem(int position) {
		return array.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder vh;
		if (convertView == null) {
			vh = new Holder();
			vh.iv_image = new ImageView(mContext);
			vh.iv_image.setScaleType(ImageView.ScaleType.FIT_XY);
			LinearLayout layout = new LinearLayout(mContext);
			// Blocking descendant focus keeps the inner ImageView from taking focus away from the
			// cell.
			layout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			// Width and height use the same AppUtils.getImageWeight result, so each tile is
			// square; the size is fixed when the cell is built, and a reused cell keeps it.
			lp.width = AppUtils.getImageWeight(app.getWidth(), 120);
			lp.height = AppUtils.getImageWeight(app.getWidth(), 120);
			vh.iv_image.setLayoutParams(lp);
			layout.addView(vh.iv_image);
			convertView = layout;
			convertView.setTag(R.id.tag_holder, vh);
		} else {
			vh = (Holder) convertView.getTag(R.id.tag_holder);
		}

		try {
			// If imageUrl is missing, the exception is only printed and a reused cell keeps its
			// previous image.
			AppUtils.displayImage(vh.iv_image, getItem(position).getString("imageUrl"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}

	private class Holder {
		ImageView iv_image;
	}

}
