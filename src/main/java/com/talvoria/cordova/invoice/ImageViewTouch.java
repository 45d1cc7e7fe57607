package com.talvoria.cordova.invoice;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/** The invoice photo, which the form moves to show the part that belongs to the field being edited. */
public class ImageViewTouch extends ImageView {

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		// MATRIX makes the view draw with setImageMatrix; other scale types ignore that matrix.
		setScaleType(ScaleType.MATRIX);
	}

	/**
	 * Scale 1 shows the whole photo fitted to the view's width; a larger scale zooms the fitted photo by
	 * that factor and brings its point (x, y), in the fitted photo's pixels, to the middle of the view.
	 */
	public void locationPic(float scale, float x, float y, boolean animate) {
		Drawable drawable = getDrawable();
		// With no drawable, or before layout when the width is 0, there is nothing to fit, so the
		// call does nothing.
		if (drawable == null || drawable.getIntrinsicWidth() <= 0 || getWidth() <= 0) {
			return;
		}
		// E.g. a photo 2000 px wide in a view 500 px wide gives fit 0.25, and scale 2 then gives
		// zoom 0.5.
		float fit = getWidth() / (float) drawable.getIntrinsicWidth();
		float zoom = fit * scale;
		float dx = 0;
		float dy = 0;
		// At scale 1 or less the photo sits at the view's top-left with no offset.
		if (scale > 1) {
			// x * scale is the point's place in the zoomed photo. E.g. x 100, scale 2, view 500
			// wide: 250 - 200 = 50, which clamps to 0.
			dx = clamp(getWidth() / 2f - x * scale, getWidth() - drawable.getIntrinsicWidth() * zoom);
			dy = clamp(getHeight() / 2f - y * scale, getHeight() - drawable.getIntrinsicHeight() * zoom);
		}
		final Matrix target = new Matrix();
		target.setScale(zoom, zoom);
		target.postTranslate(dx, dy);
		if (!animate) {
			setImageMatrix(target);
			return;
		}
		// Moves each of the nine matrix entries from the current matrix to the target over 200 ms.
		final float[] from = new float[9];
		final float[] to = new float[9];
		getImageMatrix().getValues(from);
		target.getValues(to);
		ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
		animator.setDuration(200);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float f = (Float) animation.getAnimatedValue();
				float[] step = new float[9];
				for (int i = 0; i < 9; i++) {
					step[i] = from[i] + (to[i] - from[i]) * f;
				}
				Matrix matrix = new Matrix();
				matrix.setValues(step);
				setImageMatrix(matrix);
			}
		});
		animator.start();
	}

	/** An offset between min (<= 0) and 0, so the zoomed photo still covers the view. */
	private static float clamp(float offset, float min) {
		return Math.max(Math.min(offset, 0), Math.min(min, 0));
	}
}
