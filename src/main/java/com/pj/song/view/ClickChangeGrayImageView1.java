/*
 * An ImageView that darkens on touch and fires its own click callback only after a short visual
 * delay. A press schedules the gray tint 60 ms later on the view's queue. A release schedules run2
 * on the handler, which clears the tint, cancels any tint not yet applied, and calls the listener.
 * Cancel clears the tint at once and fires no click.
 */
package com.pj.song.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class ClickChangeGrayImageView1 extends ImageView{

	private Drawable drawable;
	Context context;
	boolean canDraw;
	/**
	 * Holds this class's own OnClickListener type, not View's, so the click is dispatched only
	 * through run2.
	 */
	OnClickListener ocl;
	long downTime;
	Handler handler=new Handler(){
		public void handleMessage(Message msg) {
		};
	};
	Runnable run=new Runnable() {
		@Override
		public void run() {
			drawable.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
			invalidate();
		}
	};
	Runnable run2=new Runnable() {
		@Override
		public void run() {
			handler.removeCallbacks(run2);
			clear();
			if (ocl!=null) {
				ocl.OnClick(ClickChangeGrayImageView1.this);
			}
		}
	};

	public ClickChangeGrayImageView1(Context context, AttributeSet attrs) {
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
				canDraw=false;
				clear();
				// After cancel the drawable is dropped and re-read on the next press; after
				// release it is kept and reused.
				drawable=null;
			}
			break;
		case MotionEvent.ACTION_DOWN:
			downTime=System.currentTimeMillis();
			if (drawable==null) {
				drawable=getBackground();
				canDraw=true;
				if (drawable==null) {
					drawable=getDrawable();
				}
				if (drawable==null) {
					canDraw=false;
					break;
				}
			}
			grayToPic();
			break;
		case MotionEvent.ACTION_UP:
			if (canDraw) {
				long time=System.currentTimeMillis()-downTime;
				// The click fires at least 100 ms after release, plus whatever is missing to make
				// up 60 ms of press; a 20 ms press gives 100+40 = 140 ms.
				int postTime=100;
				if (time<60) {
					postTime=(int) (100+(60-time));
				}
				handler.postDelayed(run2, postTime);
			}
			break;
		}
		super.onTouchEvent(event);
		return true;
	}
	
	/**
	 * Overloads rather than overrides View's setter because the parameter is the nested interface.
	 */
	public void setOnClickListener(OnClickListener ocl){
		this.ocl=ocl;
	}
	
	private void grayToPic() {
		postDelayed(run,60);
	}
	
	private void clear() {
		// Removes the pending tint first, so a press shorter than 60 ms never leaves the image
		// gray after the filter is cleared.
		removeCallbacks(run);
		drawable.clearColorFilter();
		invalidate();
	}
	
	public interface OnClickListener{
		void OnClick(View v);
	}

}
