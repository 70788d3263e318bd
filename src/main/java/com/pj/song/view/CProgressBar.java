/*
 * Draws a track with a filled part and a draggable thumb bitmap, and maps between the thumb's
 * pixel offset and an integer progress out of max. setProgress turns a value into xOffset. A drag
 * moves xOffset directly and, on release, converts it back into progress for the listener.
 * canAutoMoveProgress is cleared on press and set again on release, so setProgress calls are
 * ignored while the finger is down.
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

import com.pj.song.R;

public class CProgressBar extends View{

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

	public CProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.icon_progress_bar);
		// The track's centre line and thickness are fixed fractions of the thumb bitmap's height:
		// a 68-pixel bitmap puts the line at y 28, 17 pixels thick.
		yOffset=(int) (bitmap.getHeight()*28d/68);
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
		canvas.drawLine(0, yOffset, getWidth(), yOffset, paint);
		
		paint.setColor(secondColor);
		canvas.drawLine(0, yOffset, xOffset, yOffset, paint);
		
		canvas.drawBitmap(bitmap, xOffset, 0, paint);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			canMove=false;
			canAutoMoveProgress=false;
			downX=event.getX();
			// A press grabs the thumb only when it lands within fifteen bitmap widths either side
			// of xOffset; otherwise MOVE does nothing.
			if (event.getX()>xOffset-bitmap.getWidth()*15&&event.getX()<xOffset+bitmap.getWidth()*15) {
				canMove=true;
			}
			nowXoffset=xOffset;
			break;
		case MotionEvent.ACTION_MOVE:
			if (canMove) {
				// The thumb follows the finger's travel since the press, measured from where the
				// thumb was then, and is clamped so the bitmap stays inside the view.
				xOffset=(int) (event.getX()-downX+nowXoffset);
				if (xOffset<0) {
					xOffset=0;
				}
				if (xOffset>getWidth()-bitmap.getWidth()) {
					xOffset=getWidth()-bitmap.getWidth();
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			canAutoMoveProgress=true;
			if (opl!=null) {
				// Uses integer division over the usable width: width 500, bitmap 20, xOffset 240
				// and max 100 give 240*100/480 = 50.
				opl.progress(xOffset*max/(getWidth()-bitmap.getWidth()));
			}
			break;
		}
		if (canMove) {
			invalidate();
		}
		super.onTouchEvent(event);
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
		// The raw value is stored before clamping, so getProgress returns it unclamped; only the
		// thumb position uses the clamped value.
		this.progress=progress;
		if (progress>max) {
			progress=max;
		}
		if (progress<0) {
			progress=0;
		}
		// Before layout the width is 0, so only the value is kept; onMeasure positions the thumb
		// once a width exists.
		if (getWidth()>0) {
			xOffset=(int) ((getWidth()-bitmap.getWidth())*progress*1d/max);
			invalidate();
		}
	}
	
	public static interface OnProgressChangeListener{
		abstract void progress(int now);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w=MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(w,bitmap.getHeight()
				);
		if (getWidth()!=0) {
			// Re-derives the thumb from the stored progress, clamped to 0..max; progress 25 of 100
			// on a 500-wide view with a 20-pixel bitmap gives 480*25/100 = 120.
			xOffset=(int) ((getWidth()-bitmap.getWidth())*Math.max(0, Math.min(progress, max))*1d/max);
			invalidate();
		}
		
	}

}
