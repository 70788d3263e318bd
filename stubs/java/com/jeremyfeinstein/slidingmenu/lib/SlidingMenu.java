/*
 * Small working replacement of the SlidingMenu library's SlidingMenu: a FrameLayout that holds the
 * activity's content and its menus. toggle() shows or hides the menu set last, drawn over the content
 * on the left and leaving behindOffset pixels of the content visible. The touch mode, shadow, fade and
 * ignored views are kept as set; nothing slides or draws them.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	private View content;
	private View menu;
	private int mode;
	private int touchModeAbove;
	private int shadowWidthRes;
	private int shadowDrawable;
	private int secondaryShadowDrawable;
	private int behindOffset;
	private float fadeDegree;
	private List<View> ignoredViews = new ArrayList<View>();

	public SlidingMenu(Context context) {
		super(context);
	}

	/** The activity's content, kept under the menus. */
	public void setContent(View view) {
		if (content != null) {
			removeView(content);
		}
		content = view;
		addView(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layout) {
		if (menu != null) {
			menu.setVisibility(GONE);
		}
		menu = LayoutInflater.from(getContext()).inflate(layout, this, false);
		menu.setVisibility(GONE);
		// a shown menu takes the touches over it, not the content below
		menu.setClickable(true);
		addView(menu);
	}

	/**
	 * In the library the secondary menu is a second, right-hand menu kept beside the first. Here
	 * it replaces the first, which is hidden but stays attached.
	 */
	public void setSecondaryMenu(int layout) {
		setMenu(layout);
	}

	public void toggle() {
		if (menu.getVisibility() == VISIBLE) {
			menu.setVisibility(GONE);
		} else {
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			lp.rightMargin = behindOffset;
			menu.setLayoutParams(lp);
			menu.setVisibility(VISIBLE);
		}
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setTouchModeAbove(int touchModeAbove) {
		this.touchModeAbove = touchModeAbove;
	}

	public void addIgnoredView(View view) {
		ignoredViews.add(view);
	}

	public void setShadowWidthRes(int shadowWidthRes) {
		this.shadowWidthRes = shadowWidthRes;
	}

	public void setShadowDrawable(int shadowDrawable) {
		this.shadowDrawable = shadowDrawable;
	}

	public void setSecondaryShadowDrawable(int secondaryShadowDrawable) {
		this.secondaryShadowDrawable = secondaryShadowDrawable;
	}

	public void setBehindOffset(int behindOffset) {
		this.behindOffset = behindOffset;
	}

	public void setFadeDegree(float fadeDegree) {
		this.fadeDegree = fadeDegree;
	}
}
