/*
 * Puts one isLocked flag, set through setLocked, in front of ViewPager's touch handling. While the
 * flag is set, neither touch interception nor touch handling reaches the pager, so the page's
 * views get every event.
 */
package com.pj.song.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager for zoomable pages. While locked it does not page. A zoomed PhotoView can make the
 * pager's touch handling throw IllegalArgumentException (pointer index out of range); that touch
 * is ignored instead.
 */
public class HackyViewPager extends ViewPager {

	private boolean isLocked;

	public HackyViewPager(Context context) {
		super(context);
	}

	public HackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning false leaves the touch to the page's own view.
		if (isLocked) {
			return false;
		}
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// The failed interception is logged and the touch goes to the child instead of ending
			// the app.
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// When the pager is locked, super is never called and the event is reported as unhandled.
		return !isLocked && super.onTouchEvent(ev);
	}

	public void setLocked(boolean isLocked) {
		this.isLocked = isLocked;
	}

	public boolean isLocked() {
		return isLocked;
	}
}
