/*
 * Builds the "my" tab. Its header shows either a login prompt or the stored user's photo, name and
 * phone, and its rows open orders, coupons, collections, gifts, feedback, account info or a share
 * sheet. onCreateView inflates the layout, wires the click handlers and prepares a share popup,
 * then marks the fragment prepared and calls lazyLoad, which fills the header only when the
 * fragment is both prepared and visible. Most rows check app.isLogin() and send a logged-out user
 * to LoginActivity instead. CallBackRefresh lets outside code redraw the header from the current
 * login state.
 */
package com.brivezo.meirongbang.my;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.brivezo.meirongbang.BaseFragment;
import com.brivezo.meirongbang.LoginActivity;
import com.brivezo.meirongbang.R;
import com.brivezo.meirongbang.application.KApplication;
import com.brivezo.meirongbang.onekeyshare.OnekeyShare;
import com.brivezo.meirongbang.untils.AppUtils;
import com.brivezo.meirongbang.untils.L;
import com.brivezo.meirongbang.untils.TextUntils;
import com.brivezo.meirongbang.views.CircularImage;

public class MyFragment extends BaseFragment implements View.OnClickListener {

	private View view, popView;
	private PopupWindow pop;
	private CircularImage iv_photo;
	private TextView tv_name, tv_phone;
	private KApplication app;
	/**
	 * Set only once the views have been found, so lazyLoad cannot reach initView before
	 * onCreateView has run.
	 */
	private boolean isPrepared;
	private Button btn_login;
	private RelativeLayout rl_login, rl_child;
	private Context mContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (KApplication) getActivity().getApplication();
		mContext = getActivity();
	}

	@Override
	protected void lazyLoad() {
		// isVisible comes from BaseFragment; both must hold, so a call made before the view is
		// built, or while the tab is hidden, is ignored.
		if (!isPrepared || !isVisible) {
			return;
		}
		initView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.f_my, null);
		// ShareSDK is initialised here, before oneKeyShare can show any share sheet.
		ShareSDK.initSDK(getActivity());
		findView();
		findPopView();
		// Set before lazyLoad so that the call just below can fill the header if the fragment is
		// already visible.
		isPrepared = true;
		lazyLoad();
		return view;
	}

	private void findPopView() {
		popView = LayoutInflater.from(mContext).inflate(
				R.layout.pop_share_friend, null);
		RadioGroup rg_message = (RadioGroup) popView
				.findViewById(R.id.rg_message);
		// Each radio button's id is replaced by its index (0 for the first child), so a checked id
		// maps straight to a position; text size is scaled from 20 and width is capped at a third
		// of the app width.
		for (int i = 0; i < rg_message.getChildCount(); i++) {
			RadioButton rb = (RadioButton) rg_message.getChildAt(i);
			rb.setId(i);
			rb.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUntils.getFontSize(
					mContext, 20));
			rb.setMaxWidth(app.getWidth() / 3);
		}
	}

	private void showPop() {
		// A new window is built on each call over the same popView, sized to fill its parent.
		pop = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, false);

		ColorDrawable dw = new ColorDrawable(0x00000000);
		pop.setBackgroundDrawable(dw);

		pop.setAnimationStyle(R.style.popupAnimation);
		pop.showAtLocation((View) view.findViewById(R.id.ll_my),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		// Focus and touch settings are changed after showAtLocation, so update() is needed to
		// apply them to the window already on screen.
		pop.setFocusable(true);
		pop.setOutsideTouchable(false);
		pop.setTouchable(true);
		pop.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		pop.update();
	}

	private void findView() {
		iv_photo = (CircularImage) view.findViewById(R.id.iv_photo);
		tv_name = (TextView) view.findViewById(R.id.tv_name);
		tv_phone = (TextView) view.findViewById(R.id.tv_phone);
		rl_child = (RelativeLayout) view.findViewById(R.id.rl_child);
		btn_login = (Button) view.findViewById(R.id.btn_login);
		rl_login = (RelativeLayout) view.findViewById(R.id.rl_login);
		((RelativeLayout) view.findViewById(R.id.rl_order))
				.setOnClickListener(this);
		((RelativeLayout) view.findViewById(R.id.rl_enpoun))
				.setOnClickListener(this);
		((RelativeLayout) view.findViewById(R.id.rl_collect))
				.setOnClickListener(this);
		((RelativeLayout) view.findViewById(R.id.rl_gift))
				.setOnClickListener(this);
		((RelativeLayout) view.findViewById(R.id.rl_idea))
				.setOnClickListener(this);
		((RelativeLayout) view.findViewById(R.id.rl_friend))
				.setOnClickListener(this);
		((RelativeLayout) view.findViewById(R.id.rl_info))
				.setOnClickListener(this);
		btn_login.setOnClickListener(this);
		rl_login.setOnClickListener(this);
	}

	private void initView() {
		if (app.isLogin()) {
			rl_login.setVisibility(View.GONE);
			rl_child.setVisibility(View.VISIBLE);
			// The photo is loaded only when an icon URL is stored; otherwise the image view keeps
			// whatever it already shows.
			if (!TextUtils.isEmpty(getUserSp().getString("icon", ""))) {
				AppUtils.displayImage(iv_photo, getUserSp().getString("icon", ""));
			}
			tv_name.setText(getUserSp().getString("user_name", ""));
			tv_phone.setText(getUserSp().getString("user_phone", ""));
		} else {
			rl_login.setVisibility(View.VISIBLE);
			rl_child.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_info:
			if (app.isLogin()) {
				startActivity(new Intent(mContext, MyAccountActivity.class));
			} else {
				startActivity(new Intent(mContext, LoginActivity.class));
			}
			break;
		// Tapping the prompt area only logs; the button inside it is what opens LoginActivity.
		case R.id.rl_login:
			L.i("rl_login");
			break;
		case R.id.btn_login:
			L.i("btn_login");
			startActivity(new Intent(mContext, LoginActivity.class));
			break;
		case R.id.rl_order:
			if (app.isLogin()) {
				startActivity(new Intent(mContext, MyOrderActivity.class));
			} else {
				startActivity(new Intent(mContext, LoginActivity.class));
			}
			break;
		// Coupons and gifts share MyCouponActivity; there the type extra selects the list
		// endpoint, the title and what a row tap does.
		case R.id.rl_enpoun:
			if (!app.isLogin()) {
				startActivity(new Intent(mContext, LoginActivity.class));
			} else {
				startActivity(new Intent(mContext, MyCouponActivity.class)
						.putExtra("type", "MyFragment"));
			}
			break;
		case R.id.rl_collect:
			if (app.isLogin()) {
				startActivity(new Intent(mContext, MyCollectActivity.class));
			} else {
				startActivity(new Intent(mContext, LoginActivity.class));
			}
			break;
		case R.id.rl_gift:
			if (!app.isLogin()) {
				startActivity(new Intent(mContext, LoginActivity.class));
			} else {
				startActivity(new Intent(mContext, MyCouponActivity.class)
						.putExtra("type", "MyGift"));
			}
			break;
		case R.id.rl_idea:
			if (!app.isLogin()) {
				startActivity(new Intent(mContext, LoginActivity.class));
			} else {
				startActivity(new Intent(mContext, MyIdeaActivity.class));
			}
			break;
		// Sharing is the only row that needs no login.
		case R.id.rl_friend:
			oneKeyShare();
			break;
		}
	}

	private void oneKeyShare() {
		String url = "http://share.example/beauty/download.html";
		String imageUrl = "http://share.example/static/images/logo.png";
		OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();

		oks.setTitle("来自美容帮的分享");
		oks.setTitleUrl(url);
		oks.setText("美容帮——帮你、帮我、帮美丽");
		oks.setImageUrl(imageUrl);

		oks.setUrl(url);
		oks.setComment("");
		// The site name comes from app_name; the title link, share link and site link all use the
		// same download page URL.
		oks.setSite(getString(R.string.app_name));
		oks.setSiteUrl(url);

		// 启动分享GUI
		oks.show(getActivity());
	}

	/**
	 * Calls initView directly, bypassing the prepared and visible checks, so it must only be
	 * called after onCreateView has found the views.
	 */
	public void CallBackRefresh() {
		L.i("CallBackRefresh");
		initView();
	}
}
