/*
 * Draws the image as an ImageView would into an offscreen layer, then erases everything outside a
 * centred circle whose radius is half the shorter side, e.g. 200 by 100 gives centre (100, 50) and
 * radius 50.
 */
package com.brivezo.meirongbang.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形图片：图片按 ImageView 的方式绘制后，裁去圆外部分
 */
public class CircularImage extends ImageView {

	private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path outside = new Path();

	public CircularImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		outside.setFillType(Path.FillType.INVERSE_WINDING);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		if (width == 0 || height == 0) {
			return;
		}
		// The layer confines the CLEAR erase to this view's own pixels instead of what lies behind
		// the view.
		int layer = canvas.saveLayer(0, 0, width, height, null, Canvas.ALL_SAVE_FLAG);
		super.onDraw(canvas);
		// reset is needed because addCircle appends to the reused path.
		outside.reset();
		outside.addCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, Path.Direction.CW);
		canvas.drawPath(outside, maskPaint);
		canvas.restoreToCount(layer);
	}
}
