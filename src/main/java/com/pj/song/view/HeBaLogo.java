/*
 * Implements the logo contract by driving a sibling ImageView found by id in its parent.
 * setPercent rotates the icon in proportion to a percentage, refresh spins it continuously, and
 * clear stops the spin.
 */
package com.pj.song.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.pj.song.R;

public class HeBaLogo extends View implements ILogoView{

	ImageView icon;
	/**
	 * Built before the icon is known; refresh assigns the found icon as the target before each
	 * start.
	 */
	ObjectAnimator oaAnimator=ObjectAnimator.ofFloat(icon, "rotation", 0, 360);
	
	public HeBaLogo(Context context, AttributeSet attrs) {
		super(context, attrs);
		oaAnimator.setDuration(500);
		oaAnimator.setInterpolator(new LinearInterpolator());
		// Together with the 500 ms duration and linear interpolator, this gives an even full turn
		// every half second that keeps repeating.
		oaAnimator.setRepeatCount(Integer.MAX_VALUE);
	}


	@Override
	public void setPercent(float percent) {
		getIcon();
		if (icon!=null) {
			Matrix m=new Matrix();
			// Half a turn per unit about the icon's centre: percent 0.5 rotates by 90 degrees.
			m.setRotate(360f*percent/2, icon.getWidth()/2, icon.getHeight()/2);
			icon.setImageMatrix(m);
		}
	}

	/**
	 * Looked up lazily and cached, since the parent is null until the view is attached.
	 */
	private void getIcon() {
		if (icon==null) {
			if (getParent()!=null) {
				icon=(ImageView) ((View)getParent()).findViewById(R.id.icon_head);
			}
		}
	}

	@Override
	public void refresh() {
		getIcon();
		if (icon!=null) {
			 oaAnimator.setTarget(icon);
			 oaAnimator.start();
		}
	}


	@Override
	public void clear() {
		if (icon!=null) {
			icon.clearAnimation();
			if (oaAnimator!=null) {
				oaAnimator.cancel();
			}
		}
		
	}

}
