/*
 * Supplies a horizontal ProgressBar that can be declared in layout XML.
 */
package com.pj.song.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The horizontal progress bar of a download row. ProgressBar's setMax/setProgress already accept
 * a max of 0 (nothing downloaded yet): the bar then shows empty.
 */
public class DownLoadProgressBar extends ProgressBar {

	public DownLoadProgressBar(Context context, AttributeSet attrs) {
		// The third argument is the default style attribute, so attributes set in the layout still
		// override it. Only this XML constructor exists.
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
	}
}
