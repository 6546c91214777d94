/*
 * Binds order JSON objects to rows of item_lv_my_order and turns each row's status label into an
 * action. getView clears the recycled row, sizes the cover image, and fills in the title, total
 * price and order id. It then maps order_status 1, 2 and 3 to a label, a colour and a click
 * behaviour. A click on status 1 calls back into the hosting MyOrderActivity with the order id and
 * row position, and a click on status 2 opens CommentActivity for that order. updateAdapter swaps
 * in a new list and redraws, and a null list counts as empty.
 */
package com.brivezo.meirongbang.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brivezo.meirongbang.R;
import com.brivezo.meirongbang.application.KApplication;
import com.brivezo.meirongbang.home.CommentActivity;
import com.brivezo.meirongbang.my.MyOrderActivity;
import com.brivezo.meirongbang.untils.AppUtils;
import com.brivezo.meirongbang.untils.DensityUtils;
import com.brivezo.meirongbang.views.MyTextView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyOrderAdapter extends BaseAdapter {

	private static final String TAG = "MyOrderAdapter";
	private LayoutInflater inflater;
	private List<JSONObject> orderList;
	private Context mContext;
	private KApplication app;

	public MyOrderAdapter(List<JSONObject> orderList, Context mContext,
			KApplication app) {
		this.orderList = orderList;
		this.mContext = mContext;
		this.app = app;
		this.inflater = LayoutInflater.from(mContext);
	}

	/**
	 * Replaces the list reference and notifies the view, so the next getView calls read the new
	 * orders.
	 */
	public void updateAdapter(List<JSONObject> orderList) {
		this.orderList = orderList;
		notifyDataSetChanged();
	}

	/**
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		// A null list yields zero rows, so the list view has nothing to fetch through getItem
		// until updateAdapter supplies data.
		return orderList != null ? orderList.size() : 0;
	}

	/**
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public JSONObject getItem(int position) {
		return orderList.get(position);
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
			convertView = inflater.inflate(R.layout.item_lv_my_order, null);
			pHolder.iv_image = (ImageView) convertView
					.findViewById(R.id.iv_image);
			pHolder.tv_title = (MyTextView) convertView
					.findViewById(R.id.tv_title);
			pHolder.tv_price = (MyTextView) convertView
					.findViewById(R.id.tv_price);
			pHolder.tv_number = (MyTextView) convertView
					.findViewById(R.id.tv_number);
			pHolder.tv_state = (MyTextView) convertView
					.findViewById(R.id.tv_state);

			convertView.setTag(R.id.tag_holder, pHolder);
		} else {
			pHolder = (Holder) convertView.getTag(R.id.tag_holder);
		}
		// Cleared first, so a missing field leaves the recycled row without another order's text
		// and tap.
		pHolder.tv_title.setText("");
		pHolder.tv_price.setText("");
		pHolder.tv_number.setText("");
		pHolder.tv_state.setText("");
		pHolder.tv_state.setOnClickListener(null);
		try {
			RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) pHolder.iv_image
					.getLayoutParams();
			// Both dimensions are recomputed on each bind, with 87 passed to the width and the
			// height calculation alike.
			rl.width = DensityUtils.getImageWeight(app.getWidth(), 87);
			rl.height = DensityUtils.getImageHeight(app.getHeight(), 87);
			pHolder.iv_image.setLayoutParams(rl);
			AppUtils.displayImage(pHolder.iv_image, getItem(position)
					.getJSONObject("cover_image").getString("imageUrl"));
			pHolder.tv_title.setText(getItem(position).getString("name"));
			pHolder.tv_price.setText(getItem(position).getString("total_price"));
			// order_id and order_status are final so that the click listener below can capture
			// them for this row.
			final String order_id = getItem(position).getString("order_id");
			pHolder.tv_number.setText(order_id);
			// order_status arrives as a string and is parsed to an int for the switch. For
			// example, "2" selects the comment label and colour and, on click, opens
			// CommentActivity.
			final int order_status = Integer.valueOf(getItem(position).getString("order_status"));
			switch (order_status) {
			case 1:
				pHolder.tv_state.setText("确定完成");
				pHolder.tv_state.setTextColor(mContext.getResources().getColor(
						R.color.order_in));
				break;
			case 2:
				pHolder.tv_state.setText("评价");
				pHolder.tv_state.setTextColor(mContext.getResources().getColor(
						R.color.order_wait));
				break;
			case 3:
				pHolder.tv_state.setText("已完成");
				pHolder.tv_state.setTextColor(mContext.getResources().getColor(
						R.color.order_complete));
				break;

			// Any other status leaves the label empty, in the colour the recycled view last had.
			default:
				break;
			}
			// A new listener is attached on every bind and replaces the one a recycled row
			// carried. Status 3 and any other value get a listener that does nothing.
			pHolder.tv_state.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					switch (order_status) {
					case 1:
						((MyOrderActivity)mContext).orderFinish(order_id,position);
						
						break;
					case 2:
						mContext.startActivity(new Intent(mContext,
								CommentActivity.class).putExtra("order_id",
								order_id));
						break;

					default:
						break;
					}
				}
			});
			 
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Set outside the try, so the row is tagged with its order object even when a field is
		// missing.
		convertView.setTag(R.id.tag_content, getItem(position));
		return convertView;
	}

	class Holder {
		MyTextView tv_title, tv_price, tv_number, tv_state;
		ImageView iv_image;
	}
}
