/*
 * Scales a design font size by screen width over 480, e.g. 24 on a 1080 px wide screen gives 1080
 * * 24 / 480 = 54 px.
 */
package com.brivezo.meirongbang.untils;

import android.content.Context;

/**
 * 字体大小：设计稿（480 px 宽）上的字号按屏幕宽度换算为 px，配合 setTextSize(COMPLEX_UNIT_PX, ...) 使用。
 */
public class TextUntils {

	public static float getFontSize(Context context, int designSize) {
		int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		return (float) screenWidth * designSize / DensityUtils.DESIGN_WIDTH;
	}
}
