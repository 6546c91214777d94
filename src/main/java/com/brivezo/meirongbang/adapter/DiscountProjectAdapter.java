/*
 * Binds a list of discounted-project JSON objects to grid cells built from item_gv_selected_items.
 * getView reuses a recycled cell through a Holder kept under R.id.tag_holder and resizes its image
 * from app's height and width. It then fills the picture, name, present price, struck-through
 * original price and sales count from the item. It also stores the item's id, service_type and
 * cover image URL as view tags, so code handling the cell can read them without the list. Each
 * field is read with a JSONObject getter, so a missing key throws JSONException.
 */
package com.brivezo.meirongbang.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brivezo.meirongbang.R;
import com.brivezo.meirongbang.application.KApplication;
import com.brivezo.meirongbang.untils.AppUtils;
import com.brivezo.meirongbang.untils.DensityUtils;
import com.brivezo.meirongbang.views.MyTextView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscountProjectAdapter extends BaseAdapter {

	private KApplication app;
	private Context mContext;      
	/**
	 * Held by reference, so getCount and getItem read the caller's list directly, and changes to
	 * it show after notifyDataSetChanged.
	 */
	private List<JSONObject> projectList;

	public DiscountProjectAdapter(KApplication app,
			List<JSONObject> projectList, Context mContext) {
		this.app = app;
		this.projectList = projectList;
		this.mContext = mContext;
	}

	/**
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return projectList.size();
	}

	/**
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public JSONObject getItem(int position) {
		return projectList.get(position);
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
		Holder pHolder;
		if (convertView == null) {
			pHolder = new Holder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_gv_selected_items, null);
			pHolder.iv_image = (ImageView) convertView
					.findViewById(R.id.iv_image);
			pHolder.tv_desc = (MyTextView) convertView
					.findViewById(R.id.tv_desc);
			pHolder.tv_present_price = (MyTextView) convertView
					.findViewById(R.id.tv_present_price);
			pHolder.tv_sale_num = (MyTextView) convertView
					.findViewById(R.id.tv_sale_num);
			pHolder.tv_original_price = (MyTextView) convertView
					.findViewById(R.id.tv_original_price);

			// The holder goes under R.id.tag_holder rather than the default tag, which leaves room
			// for the keyed item tags set further down.
			convertView.setTag(R.id.tag_holder, pHolder);
		} else {
			pHolder = (Holder) convertView.getTag(R.id.tag_holder);
		}

		RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) pHolder.iv_image.getLayoutParams();
		// Layout params are reset on every bind, whether the cell is new or recycled, with 225
		// passed to both the height and the width calculation.
		rl.height = DensityUtils.getImageHeight(app.getHeight(), 225);
		rl.width = DensityUtils.getImageWeight(app.getWidth(), 225);
		pHolder.iv_image.setLayoutParams(rl);
		// setFlags replaces the paint's flags, so the original price is drawn with exactly
		// strike-through and anti-aliasing.
		pHolder.tv_original_price.getPaint().setFlags(
				Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		// If a key is missing, the JSONException is only logged, and the fields and tags after it
		// keep what the recycled cell last held.
		try {
			AppUtils.displayImage(pHolder.iv_image,
					getItem(position).getJSONObject("cover_image")
							.getString("imageUrl"));
			pHolder.tv_desc.setText(getItem(position).getString("name"));
			pHolder.tv_present_price.setText("￥"
					+ getItem(position).getString("present_price"));
			pHolder.tv_original_price.setText("￥"
					+ getItem(position).getString("original_price"));
			pHolder.tv_sale_num.setText("已售 "
					+ getItem(position).getString("order_num"));
			// Tags are keyed by resource id, so the id, service type and image URL can sit on the
			// same view beside the holder.
			convertView.setTag(R.id.tag_id, getItem(position).getString("id"));
			convertView.setTag(R.id.tag_type,
					getItem(position).getString("service_type"));
			convertView.setTag(R.id.tag_content, getItem(position)
					.getJSONObject("cover_image").getString("imageUrl"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return convertView;
	}

	class Holder {
		ImageView iv_image;
		MyTextView tv_present_price, tv_original_price, tv_desc, tv_sale_num;
	}
}
