/*
 * Shows a short toast with either a text or a string resource id on the given context.
 */
package com.brivezo.meirongbang.untils;

import android.content.Context;
import android.widget.Toast;

/**
 * 短时提示
 */
public class T {

	public static void showShort(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	public static void showShort(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}
}
