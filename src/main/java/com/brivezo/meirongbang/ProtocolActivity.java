/*
 * Shows the registration agreement as a scrollable list. onCreate gets the application, builds the
 * views, and then fills a list of paragraph strings. ProtocolAdapter renders those strings in the
 * ListView, and a back bar closes the screen.
 */
package com.brivezo.meirongbang;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivezo.meirongbang.adapter.ProtocolAdapter;
import com.brivezo.meirongbang.application.KApplication;

import java.util.ArrayList;

public class ProtocolActivity extends BaseActivity implements View.OnClickListener {

	private KApplication app;
	private ArrayList<String> list = new ArrayList<String>();
	private ListView lv_text_pic;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_protocol);
		app = (KApplication) getApplication();
		findViewById();
		// These paragraphs are added after findViewById has already handed this list to the
		// adapter.
		list.add("本协议是用户您与悦享商城的所有者悦享网络服务公司）之间就本站服务等相关事宜所订立的契约，请仔细阅读本注册协议。在您完成本网站注册，代表您已确认和接纳本网站的全部服务条款，本协议即构成对双方有约束力的法律文件。");
		list.add("1. 用户注册是指用户登录本站，按要求填写相关信息并确认同意履行相关用户协议的过程。用户因进行交易、获取有偿服务等而发生的所有应纳税赋由用户自行承担责任。");
		list.add("2. 本站用户必须是具有完全民事行为能力的自然人，或者是具有合法经营资格的实体组织。无民事行为能力人、限制民事行为能力人以及无经营或特定经营资格的组织不当注册为本站用户或超过其民事权利或行为能力范围从事与本站进行交易的，其与本站之间的服务协议自始无效，一经发现，本站有权立即停止与该用户的交易、注销该用户，并追究其使用本站的一切法律责任。");
		list.add("3. 用户应保证其提供的注册资料真实、准确、完整、合法有效，用户注册资料如有变动的，应及时更新其注册资料，在相关资料实际变更时及时更新有关注册资料。用户保证不得以他人资料在本站进行注册和购买行为。如果用户提供的注册资料不合法、不真实、不准确、不详尽的，用户需承担因此引起的相应责任及后果。");
	}
	
	/**
	 * This method takes no arguments, so it overloads Activity.findViewById instead of overriding
	 * it. It sets the title, wires the back bar and attaches ProtocolAdapter over list.
	 */
	private void findViewById() {
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("协议声明");
		RelativeLayout rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		rl_back.setOnClickListener(this);
		
		lv_text_pic = (ListView) findViewById(R.id.lv_text_pic);
		ProtocolAdapter adapter = new ProtocolAdapter(list,ProtocolActivity.this,app);
		lv_text_pic.setAdapter(adapter);
		
	}

	@Override
	public void onClick(View v) {
		// The back bar is the only view with this listener, so other ids fall through to default.
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		default:
			break;
		}
	}
}
