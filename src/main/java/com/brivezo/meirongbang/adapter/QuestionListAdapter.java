/*
 * Binds question JSON objects to rows of item_question. Each row shows the asker's round photo,
 * the name with a question suffix, the title, the time and the answer count. The holder is kept
 * under R.id.tag_holder and the whole question object under R.id.tag_content, so a click handler
 * can read the question from the row.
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

public class QuestionListAdapter extends BaseAdapter {

	private static final String tag = "QuestionListAdapter";
	private LayoutInflater inflater;
	private List<JSONObject> list;
	private Context mContext;
	private KApplication app;

	public QuestionListAdapter(List<JSONObject> qeuestionList,
			Context mContext, KApplication app) {
		this.list = qeuestionList;
		this.mContext = mContext;
		this.app = app;
		this.inflater = LayoutInflater.from(mContext);
	}

	/**
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		// Reads the list that was passed in, so the caller's changes show after
		// notifyDataSetChanged.
		return list.size();
	}

	/**
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public JSONObject getItem(int position) {
		return list.get(position);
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
			convertView = inflater.inflate(R.layout.item_question, null);

			pHolder.iv_photo = (CircularImage) convertView
					.findViewById(R.id.iv_photo);
			pHolder.tv_name = (MyTextView) convertView
					.findViewById(R.id.tv_name);
			pHolder.tv_content = (MyTextView) convertView
					.findViewById(R.id.tv_content);
			pHolder.tv_time = (MyTextView) convertView
					.findViewById(R.id.tv_time);
			pHolder.tv_num = (MyTextView) convertView.findViewById(R.id.tv_num);

			convertView.setTag(R.id.tag_holder, pHolder);
		} else {
			pHolder = (Holder) convertView.getTag(R.id.tag_holder);
		}

		try {
			// The photo is loaded with displayPhoto rather than displayImage, into the circular
			// image view.
			AppUtils.displayPhoto(pHolder.iv_photo,
					getItem(position).getString("icon"));
			// Each text is the item's field joined to a fixed string: name gets " 问：" and
			// floor_num gets "人回答".
			pHolder.tv_name.setText(getItem(position).getString("name")
					+ " 问：");
			pHolder.tv_content.setText(getItem(position).getString("title"));
			pHolder.tv_time.setText(getItem(position).getString("time"));
			pHolder.tv_num.setText(getItem(position).getString("floor_num")
					+ "人回答");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Set after the try, so the row keeps its item object even if a field fails.
		convertView.setTag(R.id.tag_content, getItem(position));
		return convertView;
	}

	private class Holder {
		CircularImage iv_photo;
		MyTextView tv_name, tv_content, tv_time, tv_num;
	}
}
