/*
 * Binds reply JSON objects to item_topic_reply_list rows showing author photo, name, text, time, a
 * floor label and a nested list of the reply's images. Each bind builds a new
 * TopicReplyImageAdapter from the reply's image_content array, and an empty array hides the nested
 * list. TopicReplyAdapter creates one instance over its reply list and later only notifies it, so
 * the list must be changed in place. Rows are reused through a Holder under tag_holder and carry
 * their JSON under tag_content.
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
import com.brivezo.meirongbang.untils.AppUtils;
import com.brivezo.meirongbang.views.CircularImage;
import com.brivezo.meirongbang.views.MyListView;
import com.brivezo.meirongbang.views.MyTextView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicReplyListAdapter extends BaseAdapter {
	private static final String tag = "QuestionListAdapter";
	private Context mContext;
	private KApplication app;

	private LayoutInflater inflater;
	private List<JSONObject> list;

	public TopicReplyListAdapter(List<JSONObject> list, Context mContext, KApplication app) {
		this.list = list;
		this.mContext = mContext;
		this.app = app;
		inflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public JSONObject getItem(int position) {
		return list.get(position);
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
			convertView = inflater.inflate(R.layout.item_topic_reply_list, null);
			viewHolder.iv_photo = (CircularImage) convertView.findViewById(R.id.iv_photo);
			viewHolder.tv_name = (MyTextView) convertView.findViewById(R.id.tv_name);
			viewHolder.tv_content = (MyTextView) convertView.findViewById(R.id.tv_content);
			viewHolder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			viewHolder.tv_floor = (TextView) convertView.findViewById(R.id.tv_floor);
			viewHolder.lv_iamge = (MyListView) convertView.findViewById(R.id.lv_image);

			convertView.setTag(R.id.tag_holder, viewHolder);
		} else {
			viewHolder = (Holder) convertView.getTag(R.id.tag_holder);
		}
		try {
			// A missing key throws at the first absent field, so later fields, including the
			// images, keep what a reused row showed before.
			AppUtils.displayPhoto(viewHolder.iv_photo, getItem(position).getString("icon"));
			viewHolder.tv_name.setText(getItem(position).getString("name"));
			viewHolder.tv_content.setText(getItem(position).getString("text_content"));
			viewHolder.tv_time.setText(getItem(position).getString("time"));
			// The floor value gets the suffix 楼, so "2" is shown as "2楼".
			viewHolder.tv_floor.setText(getItem(position).getString("floor") + "楼");

			JSONArray array = getItem(position).getJSONArray("image_content");
			if (array.length() > 0) {
				viewHolder.lv_iamge.setVisibility(View.VISIBLE);
				// A new adapter per bind means a reused row never keeps the previous reply's image
				// rows.
				TopicReplyImageAdapter adapter = new TopicReplyImageAdapter(mContext, array, app);
				viewHolder.lv_iamge.setAdapter(adapter);
			} else {
				// Hiding the nested list matters for reused rows that showed another reply's
				// images.
				viewHolder.lv_iamge.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// This runs outside the try, so the tag is updated even when a field failed to bind.
		convertView.setTag(R.id.tag_content, getItem(position));
		return convertView;
	}

	private class Holder {
		CircularImage iv_photo;
		MyTextView tv_name;
		MyTextView tv_content;
		TextView tv_time;
		TextView tv_floor;
		MyListView lv_iamge;
	}
}
