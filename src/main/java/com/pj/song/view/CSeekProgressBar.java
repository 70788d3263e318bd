/*
 * Draws a draggable progress bar like the track-and-thumb view beside it, but it caches its width
 * on the first measure and ignores touches while disabled. setProgress maps a value to the thumb
 * offset xOffset. A drag moves xOffset and reports the resulting progress on release.
 * canAutoMoveProgress is cleared on press and restored on release or cancel, so values pushed
 * during a drag are dropped. dispatchTouchEvent stops the parent from taking over the gesture.
 */
package com.pj.song.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.pj.song.R;

public class CSeekProgressBar extends View{

	private OnProgressChangeListener opl;
	private float downX;
	private float nowXoffset;
	private int progress;
	int xOffset;
	boolean canMove;
	Bitmap bitmap;
	int yOffset;
	int barHeight;
	Paint paint;
	int bgColor,secondColor;
	private boolean canAutoMoveProgress=true;
	private int max=100;
	int width;
	public CSeekProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.icon_progress_bar);
		// The track is centred vertically on the thumb bitmap; a 68-pixel bitmap gives y 34.
		yOffset=bitmap.getHeight()*1/2;
		barHeight=(int) (bitmap.getHeight()*17d/68);
		paint=new Paint();
		paint.setAntiAlias(true);
		bgColor=getResources().getColor(R.color.bg_bar);
		secondColor=getResources().getColor(R.color.bg_second_bar);
		paint.setStrokeWidth(barHeight);

	}
	
	public int getBarTopOffset(){
		return yOffset;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		paint.setColor(bgColor);
		// Uses the cached width rather than getWidth, so the track length stays as first measured.
		canvas.drawLine(0, yOffset, width, yOffset, paint);
		
		paint.setColor(secondColor);
		canvas.drawLine(0, yOffset, xOffset, yOffset, paint);
		
		canvas.drawBitmap(bitmap, xOffset, 0, paint);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled bar still consumes every touch, so nothing reaches views beneath it, but the
		// thumb does not move.
		if (!isEnabled()) {
			return true;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			canMove=false;
			canAutoMoveProgress=false;
			downX=event.getX();
			// The thumb counts as grabbed within fifteen bitmap widths of its current offset.
			if (event.getX()>xOffset-bitmap.getWidth()*15&&event.getX()<xOffset+bitmap.getWidth()*15) {
				canMove=true;
			}
			nowXoffset=xOffset;
			break;
		case MotionEvent.ACTION_MOVE:
			if (canMove) {
				xOffset=(int) (event.getX()-downX+nowXoffset);
				if (xOffset<0) {
					xOffset=0;
				}
				if (xOffset>width-bitmap.getWidth()) {
					xOffset=width-bitmap.getWidth();
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			canAutoMoveProgress=true;
			if (opl!=null) {
				// Progress is xOffset over the usable width, scaled to max with integer division:
				// 240*100/480 gives 50.
				opl.progress(xOffset*max/(width-bitmap.getWidth()));
			}
			break;
		}
		if (canMove) {
			invalidate();
		}
		
		return true;
	}
	
	public void setOnProgressChangeListener(OnProgressChangeListener opl){
		this.opl=opl;
	}
	public void setMax(int max){
		this.max=max;
	}
	
	public int getProgress(){
		return progress;
	}
	
	public int getMax(){
		return max;
	}
	
	public void setProgress(int progress){
		if (!canAutoMoveProgress) {
			return;
		}
		// Stores the unclamped value; only the pixel offset is computed from the clamped one.
		this.progress=progress;
		if (progress>max) {
			progress=max;
		}
		if (progress<0) {
			progress=0;
		}
		// Until width is cached by onMeasure, only the stored value changes.
		if (width>0) {
			xOffset=(int) ((width-bitmap.getWidth())*progress*1d/max);
			invalidate();
		}
	}
	
	public static interface OnProgressChangeListener{
		abstract void progress(int now);
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		((ViewGroup) getParent()).requestDisallowInterceptTouchEvent(true);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The measured width is the cached width, or the offered width on the first pass.
		setMeasuredDimension(width>0?width:MeasureSpec.getSize(widthMeasureSpec),bitmap.getHeight()
				);
		// Later measure passes return here, so the cached width and thumb offset are never
		// recomputed.
		if (width>0) {
			return;
		}
		width=MeasureSpec.getSize(widthMeasureSpec);
		if (width!=0) {
			xOffset=(int) ((width-bitmap.getWidth())*Math.max(0, Math.min(progress, max))*1d/max);
			invalidate();
		}
		
	}

}
