/*
 * Binds a list of reply JSON objects to rows of item_question_reply_list, one row per object,
 * showing photo, name, text, time and floor. getView inflates a row once, keeps its child views in
 * a Holder stored under tag_holder, and on reuse only rebinds those views for the new position.
 * Each row also carries its JSON object under tag_content, so code holding the row view can get
 * its data back.
 */
package com.brivezo.meirongbang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.brivezo.meirongbang.R;
import com.brivezo.meirongbang.application.KApplication;
import com.brivezo.meirongbang.untils.AppUtils;
import com.brivezo.meirongbang.views.CircularImage;
import com.brivezo.meirongbang.views.MyTextView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionReplyListAdapter extends BaseAdapter {
	private static final String tag = "QuestionListAdapter";
	private Context mContext;
	private KApplication app;

	private LayoutInflater inflater;
	private List<JSONObject> list;

	/**
	 * The list is kept by reference, so the caller changes it in place and calls
	 * notifyDataSetChanged to refresh the rows.
	 */
	public QuestionReplyListAdapter(List<JSONObject> list, Context mContext, KApplication app) {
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
			convertView = inflater.inflate(R.layout.item_question_reply_list, null);
			viewHolder.iv_photo = (CircularImage) convertView.findViewById(R.id.iv_photo);
			viewHolder.tv_name = (MyTextView) convertView.findViewById(R.id.tv_name);
			viewHolder.tv_content = (MyTextView) convertView.findViewById(R.id.tv_content);
			viewHolder.tv_time = (MyTextView) convertView.findViewById(R.id.tv_time);
			viewHolder.tv_floor = (MyTextView) convertView.findViewById(R.id.tv_floor);

			convertView.setTag(R.id.tag_holder, viewHolder);
		} else {
			viewHolder = (Holder) convertView.getTag(R.id.tag_holder);
		}
		// A missing key throws at the first absent field, so that field and the ones after it keep
		// whatever a reused row showed before.
		try {
			AppUtils.displayPhoto(viewHolder.iv_photo, getItem(position).getString("icon"));
			viewHolder.tv_name.setText(getItem(position).getString("name"));
			viewHolder.tv_content.setText(getItem(position).getString("text_content"));
			viewHolder.tv_time.setText(getItem(position).getString("time"));
			// The floor value gets the suffix 楼, so "3" is shown as "3楼".
			viewHolder.tv_floor.setText(getItem(position).getString("floor") + "楼");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// This runs outside the try, so the tag always points at the current item even when a
		// field failed to bind.
		convertView.setTag(R.id.tag_content, getItem(position));
		return convertView;
	}

	private class Holder {
		CircularImage iv_photo;
		MyTextView tv_name;
		MyTextView tv_content;
		MyTextView tv_time;
		MyTextView tv_floor;
	}
}
