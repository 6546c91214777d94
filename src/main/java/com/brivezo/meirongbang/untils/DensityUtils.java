package com.brivezo.meirongbang.untils;

/**
 * 按设计稿尺寸换算屏幕像素。设计稿为 480x800 px。
 */
public class DensityUtils {

	public static final int DESIGN_WIDTH = 480;
	public static final int DESIGN_HEIGHT = 800;

	/** 设计稿宽度 px 换算为屏幕宽度 px */
	public static int getImageWeight(int screenWidth, int designPx) {
		return screenWidth * designPx / DESIGN_WIDTH;
	}

	/** 设计稿高度 px 换算为屏幕高度 px */
	public static int getImageHeight(int screenHeight, int designPx) {
		return screenHeight * designPx / DESIGN_HEIGHT;
	}
}
