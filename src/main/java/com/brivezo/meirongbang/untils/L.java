/*
 * Writes info-level log lines, under the fixed tag meirongbang unless the caller passes a tag.
 */
package com.brivezo.meirongbang.untils;

import android.util.Log;

/**
 * 日志
 */
public class L {

	private static final String TAG = "meirongbang";

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
