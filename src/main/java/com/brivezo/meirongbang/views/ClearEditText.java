/*
 * An EditText with only the constructor layouts use for inflation, adding no behaviour.
 */
package com.brivezo.meirongbang.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 布局中使用的输入框
 */
public class ClearEditText extends EditText {

	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
