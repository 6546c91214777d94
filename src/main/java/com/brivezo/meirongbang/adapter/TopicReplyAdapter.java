/*
 * Every bind rereads dataObj for the header, so changing that object and calling
 * notifyDataSetChanged refreshes the header text and photo. The topic's images get a new
 * TopicReplyImageAdapter on each bind, while the reply list keeps one TopicReplyListAdapter in a
 * field for the adapter's lifetime. Header fields are bound first, then images, then replies, and
 * a missing JSON key stops the bind at that point.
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

/**
 * A single-row adapter: the topic header from dataObj, with its reply list from replyList nested
 * below.
 */
public class TopicReplyAdapter extends BaseAdapter {
	private static final String tag = "TopicReplyAdapter";

	private Context mContext;
	private KApplication app;
	private JSONObject dataObj;
	private LayoutInflater inflater;

	private List<JSONObject> replyList;
	/**
	 * Stays null until a bind gets past the header and image steps, so if an earlier key is
	 * missing, creation is tried again on the next bind.
	 */
	private TopicReplyListAdapter adapter;

	public TopicReplyAdapter(List<JSONObject> replyList, JSONObject dataObj, Context mContext, KApplication app) {
		this.replyList = replyList;
		this.dataObj = dataObj;
		this.mContext = mContext;
		this.app = app;
		inflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		// There is always exactly one row, so getView ignores position.
		return 1;
	}

	@Override
	public Object getItem(int position) {
		// With no backing element per row, getItem just hands back the position.
		return position;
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
			convertView = inflater.inflate(R.layout.item_topic_reply, null);
			viewHolder.tv_title = (MyTextView) convertView.findViewById(R.id.tv_title);
			viewHolder.tv_content = (MyTextView) convertView.findViewById(R.id.tv_content);
			viewHolder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			viewHolder.tv_name = (MyTextView) convertView.findViewById(R.id.tv_name);
			viewHolder.lv_reply = (MyListView) convertView.findViewById(R.id.lv_reply);
			viewHolder.lv_iamge = (MyListView) convertView.findViewById(R.id.lv_image);
			viewHolder.iv_photo = (CircularImage) convertView.findViewById(R.id.iv_photo);

			convertView.setTag(R.id.tag_holder, viewHolder);
		} else {
			viewHolder = (Holder) convertView.getTag(R.id.tag_holder);
		}

		try {
			// A missing header key throws here and skips both the image step and the reply step
			// for this bind.
			AppUtils.displayPhoto(viewHolder.iv_photo, dataObj.getString("icon"));
			viewHolder.tv_name.setText(dataObj.getString("name"));
			viewHolder.tv_title.setText(dataObj.getString("title"));
			viewHolder.tv_content.setText(dataObj.getString("text_content"));
			viewHolder.tv_time.setText(dataObj.getString("time"));

			// getJSONArray throws when image_content is absent, which also skips the reply step.
			JSONArray array = dataObj.getJSONArray("image_content");
			if (array.length() > 0) {
				viewHolder.lv_iamge.setVisibility(View.VISIBLE);
				// This local adapter hides the field of the same name only inside this branch; the
				// reply step below uses the field.
				TopicReplyImageAdapter adapter = new TopicReplyImageAdapter(mContext, array, app);
				viewHolder.lv_iamge.setAdapter(adapter);
			} else {
				viewHolder.lv_iamge.setVisibility(View.GONE);
			}

			// The reply list adapter is made once per instance and bound to the first row's list
			// view. Later binds only notify it, so changes to replyList must be made in place on
			// the same list.
			if (adapter == null) {
				adapter = new TopicReplyListAdapter(replyList, mContext, app);
				viewHolder.lv_reply.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}

	private class Holder {
		CircularImage iv_photo;
		MyTextView tv_name;
		MyTextView tv_title;
		MyTextView tv_content;
		TextView tv_time;
		MyListView lv_iamge;
		MyListView lv_reply;
	}
}
