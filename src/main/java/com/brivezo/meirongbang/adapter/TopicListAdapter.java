/*
 * Binds topic JSON objects to item_topic rows showing author photo, name, title, text, time, a
 * reply count and a grid of at most three image thumbnails. For a topic with images, getView
 * builds a new TopicImageAdapter over the first three entries of image_content and sets it on the
 * row's grid; with none, the grid is hidden. Lifting a touch on the grid opens TopicRelayActivity
 * with the topic's JSON text as the "content" extra. Rows are reused through a Holder under
 * tag_holder and carry their JSON under tag_content.
 */
package com.brivezo.meirongbang.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.brivezo.meirongbang.R;
import com.brivezo.meirongbang.application.KApplication;
import com.brivezo.meirongbang.home.TopicRelayActivity;
import com.brivezo.meirongbang.untils.AppUtils;
import com.brivezo.meirongbang.untils.L;
import com.brivezo.meirongbang.views.CircularImage;
import com.brivezo.meirongbang.views.MyGridView;
import com.brivezo.meirongbang.views.MyTextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicListAdapter extends BaseAdapter {
	private static final String tag = "QuestionListAdapter";
	private Context mContext;
	private KApplication app;

	private LayoutInflater inflater;
	private List<JSONObject> list;

	public TopicListAdapter(List<JSONObject> list, Context mContext, KApplication app) {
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder viewHolder;

		if (convertView == null) {
			viewHolder = new Holder();
			convertView = inflater.inflate(R.layout.item_topic, null);
			viewHolder.iv_photo = (CircularImage) convertView.findViewById(R.id.iv_photo);
			viewHolder.tv_name = (MyTextView) convertView.findViewById(R.id.tv_name);
			viewHolder.tv_title = (MyTextView) convertView.findViewById(R.id.tv_title);
			viewHolder.tv_content = (MyTextView) convertView.findViewById(R.id.tv_content);
			viewHolder.tv_time = (MyTextView) convertView.findViewById(R.id.tv_time);
			viewHolder.tv_num = (MyTextView) convertView.findViewById(R.id.tv_num);
			viewHolder.lv_iamge = (MyGridView) convertView.findViewById(R.id.lv_image);
			// The column width uses the same getImageWeight(app width, 120) value that
			// TopicImageAdapter gives each tile, so columns fit the square tiles.
			viewHolder.lv_iamge.setColumnWidth(AppUtils.getImageWeight(app.getWidth(), 120));

			convertView.setTag(R.id.tag_holder, viewHolder);
		} else {
			viewHolder = (Holder) convertView.getTag(R.id.tag_holder);
		}
		try {
			AppUtils.displayPhoto(viewHolder.iv_photo, getItem(position).getString("icon"));
			viewHolder.tv_name.setText(getItem(position).getString("name"));
			viewHolder.tv_title.setText(getItem(position).getString("title"));
			viewHolder.tv_content.setText(getItem(position).getString("text_content"));
			viewHolder.tv_time.setText(getItem(position).getString("time"));
			// floor_num gets the suffix 人回复 appended, so "4" is shown as "4人回复".
			viewHolder.tv_num.setText(getItem(position).getString("floor_num") + "人回复");
			// getJSONArray throws when image_content is absent, which skips the grid update for
			// this row; the tag_content step below still runs.
			JSONArray array = getItem(position).getJSONArray("image_content");
			if (array.length() > 0) {
				List<JSONObject> imgList = new ArrayList<JSONObject>();
				for (int i = 0; i < array.length(); i++) {
					// The loop walks the whole array but keeps only indices 0 to 2; with five
					// images, imgList holds the first three.
					if (i < 3) {
						imgList.add(array.getJSONObject(i));
					}
				}

				TopicImageAdapter adapter = new TopicImageAdapter(mContext, imgList, app);
				viewHolder.lv_iamge.setAdapter(adapter);
				// A new listener replaces the old one on each bind, so a reused row opens the
				// topic now at this position rather than the one it showed before.
				viewHolder.lv_iamge.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_UP:
							L.i("ACTION_DOWN");
							// The topic is passed as its toString text, so the activity gets the
							// JSON as a string.
							mContext.startActivity(new Intent(mContext, TopicRelayActivity.class).putExtra("content", getItem(position).toString()));
							break;
						}
						// Returning false leaves the event unconsumed, so the grid still handles
						// the touch itself after the activity is started.
						return false;
					}
				});
				viewHolder.lv_iamge.setVisibility(View.VISIBLE);
			} else {
				// Hiding the grid matters for reused rows, which may still show a previous topic's
				// thumbnails.
				viewHolder.lv_iamge.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		convertView.setTag(R.id.tag_content, getItem(position));
		return convertView;
	}

	private class Holder {
		CircularImage iv_photo;
		MyTextView tv_name;
		MyTextView tv_title;
		MyTextView tv_content;
		MyTextView tv_time;
		MyTextView tv_num;
		MyGridView lv_iamge;
	}
}
