/*
 * Application object that keeps process-wide state in memory: the device id and name, the login
 * flag, and the screen size read once at startup, plus a path helper for cached banner JSON.
 * onCreate also initialises the universal image loader singleton with default settings, which has
 * to happen before AppUtils.displayImage is used.
 */
package com.brivezo.meirongbang.application;

import android.app.Application;
import android.util.DisplayMetrics;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

/**
 * 应用：设备信息、登录状态（仅内存）、屏幕尺寸，并初始化图片加载。
 */
public class KApplication extends Application {

	private String device_id;
	private String device_name;
	private boolean isLogin;
	private int width;
	private int height;

	@Override
	public void onCreate() {
		super.onCreate();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Read once when the process starts, so later rotation or size changes are not reflected.
		width = dm.widthPixels;
		height = dm.heightPixels;
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	public String getDevice_id() {
		return device_id;
	}

	public void setDevice_id(String device_id) {
		this.device_id = device_id;
	}

	public String getDevice_name() {
		return device_name;
	}

	public void setDevice_name(String device_name) {
		this.device_name = device_name;
	}

	public boolean isLogin() {
		return isLogin;
	}

	/**
	 * The flag is not persisted, so every new process starts logged out until something calls
	 * setLogin(true).
	 */
	public void setLogin(boolean isLogin) {
		this.isLogin = isLogin;
	}

	/** 屏幕宽度 px */
	public int getWidth() {
		return width;
	}

	/** 屏幕高度 px */
	public int getHeight() {
		return height;
	}

	/** 轮播图缓存文件路径 */
	public String getBannerJson(String tag) {
		// For example, tag "home" gives home_banner.json inside the app's files directory; only
		// the path is built, and the file is not created.
		return new File(getFilesDir(), tag + "_banner.json").getAbsolutePath();
	}
}
