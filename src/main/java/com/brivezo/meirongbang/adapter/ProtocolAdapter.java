/*
 * List adapter that shows each string as one plain TextView row. Rows are built in code rather
 * than inflated. Padding is scaled from the screen width stored in KApplication and the font size
 * comes from TextUntils, so convertView is only ever a TextView made here.
 */
package com.brivezo.meirongbang.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivezo.meirongbang.R;
import com.brivezo.meirongbang.application.KApplication;
import com.brivezo.meirongbang.untils.DensityUtils;
import com.brivezo.meirongbang.untils.TextUntils;

import java.util.ArrayList;

/**
 * 协议、声明文字：每段一行
 */
public class ProtocolAdapter extends BaseAdapter {

	private ArrayList<String> list;
	private Context context;
	private KApplication app;

	public ProtocolAdapter(ArrayList<String> list, Context context, KApplication app) {
		super();
		this.list = list;
		this.context = context;
		this.app = app;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public String getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are always TextViews created below, so this cast holds as long as this
		// adapter is the only one supplying views for the list.
		TextView tv_text = (TextView) convertView;
		if (tv_text == null) {
			tv_text = new TextView(context);
			// This is 20 design pixels scaled to the screen width, and vertical padding is half of
			// it. For example, a result of 30 px gives 30 left and right and 15 top and bottom.
			int padding = DensityUtils.getImageWeight(app.getWidth(), 20);
			tv_text.setPadding(padding, padding / 2, padding, padding / 2);
			tv_text.setTextColor(context.getResources().getColor(R.color.black));
			tv_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUntils.getFontSize(context, 20));
		}
		// The text is set on every call, including recycled rows, while styling is only applied
		// when a row is first created.
		tv_text.setText(getItem(position));
		return tv_text;
	}
}
