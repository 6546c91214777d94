/*
 * Binds store JSON objects to grid cells from item_gv_order_store. Each cell shows the picture,
 * name, user count, address, rating, and the distance from a saved position. The distance is
 * computed with the Baidu map SDK between the store's coordinates and two values read through
 * SPUtils, and AppUtils.getDistance formats it. Each cell is tagged with the store id and the full
 * store object, so click handling can read them from the view.
 */
package com.brivezo.meirongbang.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.brivezo.meirongbang.R;
import com.brivezo.meirongbang.application.KApplication;
import com.brivezo.meirongbang.untils.AppUtils;
import com.brivezo.meirongbang.untils.DensityUtils;
import com.brivezo.meirongbang.untils.SPUtils;
import com.brivezo.meirongbang.views.MyTextView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderStoreAdapter extends BaseAdapter {

	@SuppressWarnings("unused")
	private static final String TAG = "OrderStoreAdapter";
	private KApplication app;
	private Context mContext;
	private List<JSONObject> shopList;

	public OrderStoreAdapter(KApplication app, List<JSONObject> shopList,
			Context mContext) {
		this.app = app;
		this.shopList = shopList;
		this.mContext = mContext;
	}

	/**
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return shopList.size();
	}

	/**
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public JSONObject getItem(int position) {
		return shopList.get(position);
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
					R.layout.item_gv_order_store, null);
			pHolder.iv_image = (ImageView) convertView
					.findViewById(R.id.iv_image);
			pHolder.tv_name = (MyTextView) convertView
					.findViewById(R.id.tv_name);
			pHolder.tv_num = (MyTextView) convertView.findViewById(R.id.tv_num);
			pHolder.tv_distance = (TextView) convertView
					.findViewById(R.id.tv_distance);
			pHolder.tv_address = (MyTextView) convertView
					.findViewById(R.id.tv_address);
			pHolder.rb_level = (RatingBar) convertView
					.findViewById(R.id.rb_level);
			convertView.setTag(R.id.tag_holder, pHolder);
		} else {
			pHolder = (Holder) convertView.getTag(R.id.tag_holder);
		}

		// The image sits in a LinearLayout here, so its params are cast to
		// LinearLayout.LayoutParams. The height uses 153 and the width uses 222.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) pHolder.iv_image.getLayoutParams();
		lp.height = DensityUtils.getImageHeight(app.getHeight(), 153);
		lp.width = DensityUtils.getImageWeight(app.getWidth(), 222);
		pHolder.iv_image.setLayoutParams(lp);

		try {
			AppUtils.displayImage(pHolder.iv_image,
					getItem(position).getJSONObject("cover_image")
							.getString("imageUrl"));
			pHolder.tv_name.setText(getItem(position).getString("name"));
			// user_num is shown exactly as received, with no suffix added.
			pHolder.tv_num.setText(getItem(position).getString("user_num"));
			pHolder.tv_address.setText(getItem(position).getString("address"));
			// The item's location_y is used as latitude and location_x as longitude. Without both
			// keys (or a saved device position) tv_distance stays empty.
			pHolder.tv_distance.setText("");
			if (getItem(position).has("location_y")
					&& getItem(position).has("location_x")
					&& !TextUtils.isEmpty(SPUtils.getString(mContext, "location_service"))) {
				// 若有地理位置信息，进行计算
				LatLng p1 = new LatLng(Double.parseDouble(getItem(position)
						.getString("location_y")), Double.parseDouble(getItem(
						position).getString("location_x")));
				// The saved position takes its latitude from "location_service" and its longitude
				// from "locationAction".
				LatLng p2 = new LatLng(Double.parseDouble(SPUtils.getString(
						mContext, "location_service")),
						Double.parseDouble(SPUtils.getString(mContext,
								"locationAction")));
				// DistanceUtil returns a double. Converting it to a string and cutting at the
				// decimal point drops the fraction, so 1234.56 becomes "1234" before
				// AppUtils.getDistance formats it.
				String result = String.valueOf(DistanceUtil.getDistance(p1, p2));
				result = result.substring(0, result.indexOf("."));
				pHolder.tv_distance.setText(AppUtils.getDistance(result));

			}

			// credit_level is parsed as a float for the rating bar, so "4.5" sets a rating of 4.5.
			pHolder.rb_level.setRating(Float.valueOf(getItem(position)
					.getString("credit_level")));
			// The store id goes under tag_id and the whole store object under tag_content.
			convertView.setTag(R.id.tag_id, getItem(position).getString("id"));
			convertView.setTag(R.id.tag_content, getItem(position));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return convertView;
	}

	class Holder {
		ImageView iv_image;
		RatingBar rb_level;
		MyTextView tv_name, tv_address, tv_num;
		TextView tv_distance;
	}
}
