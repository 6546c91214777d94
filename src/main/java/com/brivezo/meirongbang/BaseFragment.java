/*
 * Base class for tab fragments that load lazily. setUserVisibleHint records visibility in
 * isVisible and calls lazyLoad each time the page becomes visible, so lazyLoad can run before
 * onCreateView and more than once. It also repeats BaseActivity's helpers: one reusable progress
 * dialog, the shared-preferences user file and design-pixel scaling through DensityUtils.
 */
package com.brivezo.meirongbang;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;

import com.brivezo.meirongbang.untils.DensityUtils;
import com.brivezo.meirongbang.untils.SPUtils;

/**
 * 标签页基类：页面可见时懒加载。
 * FragmentPagerAdapter 在 onCreateView 之前调用 setUserVisibleHint（当前页为 true，其他页为 false），
 * 子类在 onCreateView 末尾置 isPrepared 并调用 lazyLoad()，当前页因此在创建时加载，其他页在滑到时加载。
 */
public abstract class BaseFragment extends Fragment {

	/** 当前是否对用户可见 */
	protected boolean isVisible;

	private ProgressDialog dialog;

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// isVisible is updated before lazyLoad runs, so a subclass can read it inside lazyLoad; it
		// turns false again when the page is swiped away.
		isVisible = isVisibleToUser;
		if (isVisibleToUser) {
			lazyLoad();
		}
	}

	/** 可见时加载数据 */
	protected abstract void lazyLoad();

	/** 用户数据，与 SPUtils 同一个文件 */
	public SharedPreferences getUserSp() {
		// getActivity() returns null while the fragment is detached, so this only works between
		// attach and detach.
		return getActivity().getSharedPreferences(SPUtils.FILE_NAME, Context.MODE_PRIVATE);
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
		// The dialog is bound to the host activity from the first showLoading and is not recreated
		// afterwards, because showDialog only builds it while it is null.
		showDialog(getActivity());
	}

	/** 加载完成，显示其他 */
	protected void showOther() {
		dismiss();
	}

	/** 设计稿宽度 px 换算为屏幕 px */
	public int getImageWidth(int screenWidth, int designPx) {
		return DensityUtils.getImageWeight(screenWidth, designPx);
	}

	/** 设计稿高度 px 换算为屏幕 px */
	public int getImageHeight(int screenHeight, int designPx) {
		return DensityUtils.getImageHeight(screenHeight, designPx);
	}
}
