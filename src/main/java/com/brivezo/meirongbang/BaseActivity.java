/*
 * Base activity for the app's screens. It keeps one lazily created progress dialog that showDialog
 * and showLoading open and that dismiss and showOther close. It reads user data from the shared
 * preferences file named by SPUtils.FILE_NAME, dims the window through its layout alpha, checks
 * KApplication's in-memory login flag before an action goes ahead, and passes design-pixel scaling
 * to DensityUtils.
 */
package com.brivezo.meirongbang;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import com.brivezo.meirongbang.application.KApplication;
import com.brivezo.meirongbang.untils.DensityUtils;
import com.brivezo.meirongbang.untils.SPUtils;
import com.brivezo.meirongbang.untils.T;

/**
 * 页面基类
 */
public class BaseActivity extends FragmentActivity {

	/**
	 * Created on the first showDialog call and reused after that, so it stays bound to the context
	 * passed that first time.
	 */
	private ProgressDialog dialog;

	/** 用户数据，与 SPUtils 同一个文件 */
	public SharedPreferences getUserSp() {
		return getSharedPreferences(SPUtils.FILE_NAME, Context.MODE_PRIVATE);
	}

	/** 显示加载对话框，已显示时不重复显示 */
	public void showDialog(Context context) {
		if (dialog == null) {
			dialog = new ProgressDialog(context);
			dialog.setMessage("正在加载...");
			dialog.setCanceledOnTouchOutside(false);
		}
		if (!dialog.isShowing()) {
			dialog.show();
		}
	}

	/** 关闭加载对话框，未显示时不做任何事 */
	public void dismiss() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/** 显示正在加载 */
	protected void showLoading() {
		showDialog(this);
	}

	/** 加载完成，显示其他 */
	protected void showOther() {
		dismiss();
	}

	/** 窗口透明度，弹窗时变暗 */
	public void setBgAlpha(float alpha) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Alpha ranges from 0.0, fully transparent, to 1.0, opaque; setAttributes must be called
		// again for the change to show.
		lp.alpha = alpha;
		getWindow().setAttributes(lp);
	}

	/** 已登录返回 true，否则打开登录页并返回 false */
	public boolean loginState(Context context, KApplication app) {
		if (app.isLogin()) {
			return true;
		}
		T.showShort(context, R.string.msg_login_first);
		// LoginActivity is started from the passed context, not from this activity; the caller
		// still gets false and has to stop its own action.
		context.startActivity(new Intent(context, LoginActivity.class));
		return false;
	}

	/** 设计稿高度 px 换算为屏幕 px */
	public int getImageHeight(int screenHeight, int designPx) {
		return DensityUtils.getImageHeight(screenHeight, designPx);
	}
}
