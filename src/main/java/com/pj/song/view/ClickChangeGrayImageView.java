/*
 * An ImageView that tints its background, or its image if there is no background, gray while
 * pressed. The tint goes on at press and comes off at release or cancel.
 */
package com.pj.song.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class ClickChangeGrayImageView extends ImageView{

	private Drawable drawable;
	Context context;
	/**
	 * True only while a drawable was found at press, so release and cancel know there is a tint to
	 * clear.
	 */
	boolean canDraw;

	public ClickChangeGrayImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
		this.setFocusable(true);
	}

	@Override
	public void destroyDrawingCache() {
		super.destroyDrawingCache();
	}
	@Override
	public void setBackgroundDrawable(Drawable background) {
		super.setBackgroundDrawable(background);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_CANCEL:
			if (canDraw) {
				clear();
				drawable=null;
			}
			break;
		case MotionEvent.ACTION_DOWN:
			// The drawable is looked up again on each press because release and cancel reset it to
			// null; the background takes precedence over the image.
			if (drawable==null) {
				drawable=getBackground();
				canDraw=true;
				if (drawable==null) {
					drawable=getDrawable();
				}
				// Neither a background nor an image exists, so no tint is applied and canDraw
				// stays false.
				if (drawable==null) {
					canDraw=false;
					break;
				}
			}
			grayToPic();
			break;
		case MotionEvent.ACTION_UP:
			if (canDraw) {
				clear();
				drawable=null;
			}
			break;
		}
		// The result of the superclass is ignored and true is returned, so the view keeps
		// receiving the whole gesture.
		super.onTouchEvent(event);
		return true;
	}
	
	private void grayToPic() {
		// MULTIPLY with gray darkens every channel of the drawable rather than replacing its
		// colours.
		drawable.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
		invalidate();
	}
	
	private void clear() {
		drawable.clearColorFilter();
		invalidate();
	}

}
