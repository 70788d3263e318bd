/*
 * Wraps one scrolling view so that a downward drag at its top opens a header.
 * onInterceptTouchEvent records the down and lets moves pass until a pull starts. onTouchEvent
 * then sizes the header from the drag and, on release, either refreshes or closes it. showHeader
 * is the one place that changes the header's height, text and progress. The subclass builds the
 * view in createRefreshableView, which runs inside this constructor, before the subclass's own
 * fields are set.
 */
package com.brivenor.lib.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A LinearLayout holding one refreshable view. Pulling it down while the view is at its top opens a
 * header; released far enough, the header stays open showing progress and the listener is called
 * until onRefreshComplete(). The subclass places the header inside its view.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public static interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	private final LinearLayout headerRow;
	private final ProgressBar headerProgress;
	private final TextView headerText;
	/**
	 * headerHeight is 50dp in pixels. It is both the open height while refreshing and the pull
	 * needed to start a refresh.
	 */
	private final int headerHeight, touchSlop;
	private final T refreshableView;
	private OnRefreshListener<T> refreshListener;
	private float downY;
	/**
	 * pulling lasts from the move that starts a pull until its up or cancel. refreshing blocks new
	 * pulls until onRefreshComplete.
	 */
	private boolean pulling, refreshing;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		headerHeight = (int) (50 * getResources().getDisplayMetrics().density);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		headerRow = new LinearLayout(context);
		headerRow.setGravity(Gravity.CENTER);
		headerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		headerText = new TextView(context);
		headerRow.addView(headerProgress);
		headerRow.addView(headerText);
		// The row sits in a frame that wraps it, so the header is as tall as the row and 0 while it is gone.
		FrameLayout header = new FrameLayout(context);
		header.addView(headerRow, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0));
		// The frame's addView above gave the row layout params, which showHeader needs in order to
		// set a height. The row starts hidden at height 0.
		showHeader(0, null, false);
		refreshableView = createRefreshableView(context, header);
		addView(refreshableView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	/** Creates the view and puts the header at its top. */
	protected abstract T createRefreshableView(Context context, View header);

	/** Whether the view shows its top, so that a pull down opens the header. */
	protected abstract boolean isReadyForPull();

	public T getRefreshableView() {
		return refreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		refreshListener = listener;
	}

	public OnRefreshListener<T> getRefreshListener() {
		return refreshListener;
	}

	/**
	 * Opens the header fully and calls the listener on this thread. It can also be called from
	 * code without any pull.
	 */
	public void setRefreshing() {
		refreshing = true;
		showHeader(headerHeight, "Loading", true);
		if (refreshListener != null) {
			refreshListener.onRefresh(this);
		}
	}

	public void onRefreshComplete() {
		refreshing = false;
		showHeader(0, null, false);
	}

	private void showHeader(int height, String text, boolean progress) {
		headerRow.setVisibility(height > 0 ? VISIBLE : GONE);
		headerRow.getLayoutParams().height = height;
		headerRow.requestLayout();
		headerText.setText(text);
		headerProgress.setVisibility(progress ? VISIBLE : GONE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && !refreshing
				&& ev.getY() - downY > touchSlop && isReadyForPull()) {
			// From now on this returns true, which takes the gesture from the child view, and the
			// later events come to onTouchEvent.
			pulling = true;
		}
		return pulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!pulling) {
			return super.onTouchEvent(ev);
		}
		// Example: at density 2 headerHeight is 100, so a 201-pixel drag gives 100 and shows
		// Release. Dragging back above the start gives 0 and hides the header.
		int height = Math.max(0, (int) (ev.getY() - downY) / 2);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			showHeader(height, height >= headerHeight ? "Release" : "Pull", false);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			pulling = false;
			// A cancel never refreshes, even past the threshold.
			if (ev.getAction() == MotionEvent.ACTION_UP && height >= headerHeight) {
				setRefreshing();
			} else {
				showHeader(0, null, false);
			}
			break;
		}
		return true;
	}
}
