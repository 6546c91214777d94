/*
 * A TextView with only the inflation constructor, adding no behaviour of its own.
 */
package com.brivezo.meirongbang.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 布局中使用的文本控件
 */
public class MyTextView extends TextView {

	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
