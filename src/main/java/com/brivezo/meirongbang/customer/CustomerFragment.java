/*
 * Shows a customer-service screen with a title and three tappable rows: one opens
 * ImpunityActivity, one opens WeChatActivity, and one calls the fixed PHONE number. onCreate
 * caches the application and the host activity. onCreateView inflates the layout, wires the rows
 * to onClick through findView, marks the fragment prepared and then calls lazyLoad.
 */
package com.brivezo.meirongbang.customer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivezo.meirongbang.BaseFragment;
import com.brivezo.meirongbang.R;
import com.brivezo.meirongbang.application.KApplication;

public class CustomerFragment extends BaseFragment implements View.OnClickListener{
	private KApplication app;
	private Context mContext;
	private static final String PHONE = "000-00000-000";
	/**
	 * 标志位，标志已经初始化完成
	 */
	private boolean isPrepared;
	private View view;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (KApplication) getActivity().getApplication();
		// The host activity is kept as the source context for the Intents built in onClick.
		mContext = getActivity();
	}
	/**
	 * 按需加载
	 */
	@Override
	protected void lazyLoad() {
		// Returns early unless onCreateView has already built the views and isVisible is true.
		if (!isPrepared || !isVisible) {
		return;
		}
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With a null root, the layout's top-level layout attributes are not turned into
		// LayoutParams at inflation time.
		view = inflater.inflate(R.layout.f_customer, null);
		findView();
		isPrepared = true;
		lazyLoad();
		return view;
	}
	
	private void findView() {
		TextView tv_title = (TextView)view.findViewById(R.id.tv_title);
		tv_title.setText("客服");
		RelativeLayout rl_back = (RelativeLayout)view.findViewById(R.id.rl_back);
		rl_back.setVisibility(View.GONE);
		
		
		RelativeLayout rl_user = (RelativeLayout)view.findViewById(R.id.rl_user);
		rl_user.setOnClickListener(this);
		RelativeLayout rl_wechat = (RelativeLayout)view.findViewById(R.id.rl_wechat);
		rl_wechat.setOnClickListener(this);
		RelativeLayout rl_contact_customer = (RelativeLayout)view.findViewById(R.id.rl_contact_customer);
		rl_contact_customer.setOnClickListener(this);
	}


	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_user:
			startActivity(new Intent(mContext, ImpunityActivity.class));
			break;

		case R.id.rl_wechat:
			startActivity(new Intent(mContext, WeChatActivity.class));
			break;
			
		case R.id.rl_contact_customer://联系客服
			// ACTION_CALL places the call directly instead of opening the dialer, and on Android
			// it needs the CALL_PHONE permission.
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + PHONE));
			startActivity(intent);
			break;
		default:
			break;
		}
		
	}
}
