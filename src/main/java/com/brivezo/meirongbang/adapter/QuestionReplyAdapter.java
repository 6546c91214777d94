/*
 * Shows one question and its replies as a single list row from item_question_reply. The question's
 * title, time and answer count come from dataObj. The replies go to a nested
 * QuestionReplyListAdapter inside the row's MyListView. getCount is fixed at one, so getView only
 * binds position 0, and the number of replies shown is up to the nested adapter.
 */
package com.brivezo.meirongbang.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.brivezo.meirongbang.R;
import com.brivezo.meirongbang.application.KApplication;
import com.brivezo.meirongbang.views.MyListView;
import com.brivezo.meirongbang.views.MyTextView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionReplyAdapter extends BaseAdapter {

	private static final String tag = "QuestionReplyAdapter";
	private LayoutInflater inflater;
	private List<JSONObject> replyList;
	/**
	 * Holds the question whose title, time and floor_num fill the header part of the row.
	 */
	private JSONObject dataObj;
	private Context mContext;
	private KApplication app;
	/**
	 * Created lazily in getView and then kept, so the nested list uses one adapter instance across
	 * binds.
	 */
	private QuestionReplyListAdapter adapter;

	public QuestionReplyAdapter(List<JSONObject> replyList,
			JSONObject dataObj, Context mContext, KApplication app) {
		this.replyList = replyList;
		this.dataObj = dataObj;
		this.mContext = mContext;
		this.app = app;
		this.inflater = LayoutInflater.from(mContext);
	}

	/**
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		// Always one row, whatever replyList holds, so an empty reply list still shows the
		// question.
		return 1;
	}

	/**
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return position;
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
			convertView = inflater.inflate(R.layout.item_question_reply, null);

			pHolder.tv_content = (MyTextView) convertView
					.findViewById(R.id.tv_content);
			pHolder.tv_time = (MyTextView) convertView
					.findViewById(R.id.tv_time);
			pHolder.tv_num = (MyTextView) convertView.findViewById(R.id.tv_num);
			pHolder.lv_reply = (MyListView) convertView
					.findViewById(R.id.lv_reply);

			convertView.setTag(R.id.tag_holder, pHolder);
		} else {
			pHolder = (Holder) convertView.getTag(R.id.tag_holder);
		}

		// Cleared before the try, so if the title is missing the row shows no stale question.
		pHolder.tv_content.setText("");
		try {
			// The prefix "问：" is two characters, which is why both spans cover indices 0 to 2 and
			// the title after it keeps the view's own style.
			String str = "问：" + dataObj.getString("title");
			SpannableString ss = new SpannableString(str);
			ss.setSpan(new AbsoluteSizeSpan(35), 0, 2,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置“问：”前缀的字体大小为35px
			ss.setSpan(new ForegroundColorSpan(Color.rgb(254, 89, 119)), 0, 2,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			pHolder.tv_content.setText(ss);
			pHolder.tv_time.setText(dataObj.getString("time"));
			// floor_num gets a " 回答" suffix after a space.
			pHolder.tv_num.setText(dataObj.getString("floor_num") + " 回答");
			// The nested adapter is built once and attached to each new row view; later binds only
			// refresh it. It keeps the list reference given to this adapter's constructor.
			if (adapter == null) {
				adapter = new QuestionReplyListAdapter(replyList,
						mContext, app);
			}
			// setAdapter is called only when the row's list does not already hold this adapter.
			// Otherwise the existing one is just told to refresh.
			if (pHolder.lv_reply.getAdapter() != adapter) {
				pHolder.lv_reply.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Returned whether or not binding succeeded, so a JSON failure still yields a row.
		return convertView;
	}

	private class Holder {
		MyTextView tv_content, tv_time, tv_num;
		MyListView lv_reply;
	}
}
