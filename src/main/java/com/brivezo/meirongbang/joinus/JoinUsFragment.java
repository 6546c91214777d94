/*
 * Shows the "join us" screen with two entries, one for technicians and one for shops. A tap on
 * either sends a logged-out user to LoginActivity and a logged-in user to RegistWebActivity, with
 * extra "type" set to "artificer" or "shop" and an empty "top_id". The empty top_id matters
 * because RegistWebActivity checks top_id first, so only an empty value lets type choose the
 * registration page.
 */
package com.brivezo.meirongbang.joinus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivezo.meirongbang.BaseFragment;
import com.brivezo.meirongbang.LoginActivity;
import com.brivezo.meirongbang.R;
import com.brivezo.meirongbang.application.KApplication;

public class JoinUsFragment extends BaseFragment implements View.OnClickListener {
	private View view;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cached so onClick can check the login state without another lookup.
		app = (KApplication) getActivity().getApplication();
		mContext = getActivity();
	}

	private boolean isPrepared;
	private KApplication app;
	private Context mContext;

	@Override
	protected void lazyLoad() {
		// isVisible is inherited from BaseFragment, and initView runs only when both flags are
		// true.
		if (!isPrepared || !isVisible) {
			return;
		}

		initView();
	}

	private void initView() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null root, so the container's layout params are not applied to the
		// layout's root view.
		view = inflater.inflate(R.layout.f_join_us, null);
		findView();
		return view;
	}

	private void findView() {
		((TextView) view.findViewById(R.id.tv_title)).setText("加入我们");
		// The shared title bar's back button is hidden on this screen.
		view.findViewById(R.id.rl_back).setVisibility(View.GONE);
		((RelativeLayout) view.findViewById(R.id.rl_artificer)).setOnClickListener(this);
		((RelativeLayout) view.findViewById(R.id.rl_shop)).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_artificer:
			if (!app.isLogin()) {
                startActivity(new Intent(mContext, LoginActivity.class));
            } else {
				// An empty top_id fails the TextUtils.isEmpty check in RegistWebActivity.postData,
				// so "artificer" falls through to the technician registration branch.
				startActivity(new Intent(mContext, RegistWebActivity.class).putExtra("type", "artificer").putExtra("top_id", ""));
            }
			break;
		case R.id.rl_shop:
			if (!app.isLogin()) {
                startActivity(new Intent(mContext, LoginActivity.class));
            } else {
                startActivity(new Intent(mContext, RegistWebActivity.class).putExtra("type", "shop").putExtra("top_id", ""));
            }
			break;
		}
	}
}
