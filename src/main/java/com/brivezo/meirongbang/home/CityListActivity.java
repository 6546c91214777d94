/*
 * City picker. It loads the city_list string array from resources and shows it in a plain
 * ListView. On a tap it finishes with RESULT_OK and the tapped city's name in the "name" extra.
 * The back area finishes without setting a result, which the caller receives as RESULT_CANCELED.
 */
package com.brivezo.meirongbang.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivezo.meirongbang.BaseActivity;
import com.brivezo.meirongbang.R;

/**
 * 城市选择：点击城市后返回 RESULT_OK 和城市名 name
 */
public class CityListActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * Kept as a field so onItemClick can map the tapped position back to the same array the
	 * adapter shows.
	 */
	private String[] cities;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_city_list);
		findView();
	}

	private void findView() {
		((RelativeLayout) findViewById(R.id.rl_back)).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title)).setText("选择城市");
		cities = getResources().getStringArray(R.array.city_list);
		ListView lv_city = (ListView) findViewById(R.id.lv_city);
		lv_city.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, cities));
		lv_city.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes cities directly, because the ArrayAdapter has no headers and shows the
		// array in order.
		setResult(RESULT_OK, new Intent().putExtra("name", cities[position]));
		finish();
	}
}
