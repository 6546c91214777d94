/*
 * Binds coupon or gift JSON objects to rows from item_coupon and picks the text by the type passed
 * to the constructor. With type "MyGift" a row shows the name, a deadline and an optional status
 * label. With any other type it shows the price, a validity time and a use status, and it tags the
 * row with the price. Both modes tag the row with the item id under R.id.tag_id.
 */
package com.brivezo.meirongbang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivezo.meirongbang.R;
import com.brivezo.meirongbang.application.KApplication;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ECouponAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<JSONObject> couponList;
	private String type;

	/**
	 * type is fixed for the adapter's life, so every row is drawn in the same mode.
	 */
	public ECouponAdapter(Context context, KApplication app,
			List<JSONObject> list, String type) {
		super();
		inflater = LayoutInflater.from(context);
		couponList = list;
		this.type = type;
	}

	/**
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return couponList.size();
	}

	/**
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public JSONObject getItem(int position) {
		return couponList.get(position);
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
		ViewHolder vh = null;
		if (null == convertView) {
			vh = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_coupon, null);
			vh.tv_end_time = (TextView) convertView
					.findViewById(R.id.tv_end_time);
			vh.tv_state = (TextView) convertView.findViewById(R.id.tv_state);
			vh.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			// This adapter keeps its holder in the default tag slot, which leaves R.id.tag_id and
			// R.id.tag_content free for item data.
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		try {

			if ("MyGift".equals(type)) {
				vh.tv_name.setText(getItem(position).getString("name"));
				vh.tv_end_time.setText("截止时间："
						+ getItem(position).getString("time"));
				// For gifts, status is optional and only "0" and "1" set the label. Any other
				// or missing status leaves it empty.
				vh.tv_state.setText("");
				if (getItem(position).has("status")) {
					if ("0".equals(getItem(position).getString("status"))) {
						vh.tv_state.setText("未过期");
					} else if ("1".equals(getItem(position).getString("status"))) {
						vh.tv_state.setText("已过期");
					}
				}

			} else {
				vh.tv_name.setText(getItem(position).getString("price"));
				vh.tv_end_time.setText("有效期："
						+ getItem(position).getString("time"));
				// Here the status key must be present. "0" and "1" have their own labels, and any
				// other value falls through to the expired text.
				if ("0".equals(getItem(position).getString("status"))) {
					vh.tv_state.setText("未使用");
				} else if ("1".equals(getItem(position).getString("status"))) {
					vh.tv_state.setText("已使用");
				} else {
					vh.tv_state.setText("已过期");
				}
				// Only the coupon mode sets tag_content, and it sets it to the price string.
				convertView.setTag(R.id.tag_content, getItem(position)
						.getString("price"));
			}
			// The id tag is set in both modes, after the mode-specific fields.
			convertView.setTag(R.id.tag_id, getItem(position).getString("id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}

	class ViewHolder {
		TextView tv_end_time, tv_state, tv_name;
	}

}
