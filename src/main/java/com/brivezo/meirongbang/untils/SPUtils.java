/*
 * Stores and reads user values in the private SharedPreferences file user_info; every call opens
 * that same file by name.
 */
package com.brivezo.meirongbang.untils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 用户数据保存。BaseActivity/BaseFragment 的 getUserSp() 读的是同一个文件 FILE_NAME。
 */
public class SPUtils {

	public static final String FILE_NAME = "user_info";

	private static SharedPreferences getSp(Context context) {
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	public static void saveString(Context context, String key, String value) {
		// commit writes synchronously, so the value is stored when the call returns.
		getSp(context).edit().putString(key, value).commit();
	}

	public static void saveBoolean(Context context, String key, boolean value) {
		getSp(context).edit().putBoolean(key, value).commit();
	}

	public static String getString(Context context, String key) {
		// A missing key reads as empty text, not null.
		return getSp(context).getString(key, "");
	}
}
