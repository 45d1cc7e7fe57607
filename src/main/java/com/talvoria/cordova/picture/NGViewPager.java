/*
 * A ViewPager whose swiping can be switched off with setLocked.
 */
package com.talvoria.cordova.picture;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/** The viewer's pager; while locked it ignores swipes. */
public class NGViewPager extends ViewPager {
	private boolean locked;

	public NGViewPager(Context context) {
		super(context);
	}

	public NGViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// While locked, the pager neither intercepts nor handles touches, so it never turns the
		// page.
		return !locked && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return !locked && super.onTouchEvent(event);
	}
}
