/*
 * Stand-in for the RotateLoading spinner (com.victor.loading.rotate.RotateLoading), which no
 * reachable registry serves: a View that draws a rotating arc while it is started.
 */
package com.victor.loading.rotate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class RotateLoading extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();
	private boolean started;
	private float angle;

	public RotateLoading(Context context) {
		super(context);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(6);
		setVisibility(View.GONE);
	}

	public void start() {
		started = true;
		setVisibility(View.VISIBLE);
		invalidate();
	}

	public void stop() {
		started = false;
		setVisibility(View.GONE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!started) {
			return;
		}
		float inset = paint.getStrokeWidth();
		bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
		canvas.drawArc(bounds, angle, 270, false, paint);
		angle = (angle + 10) % 360;
		invalidate();
	}
}
