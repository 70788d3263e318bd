/*
 * A ViewPager that decides on each move whether its parent may intercept touches, judging by the
 * gesture's direction. A press claims the gesture. Mostly horizontal movement keeps it. Mostly
 * vertical movement releases it so the parent can scroll. Release or cancel always releases.
 */
package com.pj.song.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.brivenor.lib.pullrefresh.PullToRefreshListView;

public class CViewPager extends ViewPager{

	private PullToRefreshListView listView;
	float lastX,lastY;
	public CViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public void setData(PullToRefreshListView p){
		listView=p;
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			getParent().requestDisallowInterceptTouchEvent(false);
			break;
		case MotionEvent.ACTION_DOWN:
			lastX=ev.getX();
			lastY=ev.getY();
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			// Ratio of horizontal to vertical movement since the last event: dx 10 and dy 15 give
			// 0.67, which keeps the gesture. With dy 0 the float division gives infinity (kept),
			// and with no movement at all it gives NaN, which fails the test and releases.
			float rate=Math.abs((lastX-ev.getX())/(lastY-ev.getY()));
			if (rate>.5) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}else{
				getParent().requestDisallowInterceptTouchEvent(false);
			}
			lastX=ev.getX();
			lastY=ev.getY();
			break;
		}

		return super.dispatchTouchEvent(ev);
	}
}
