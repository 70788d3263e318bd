/*
 * A RadioButton subclass; MRadioGroup searches its view tree for exactly this type.
 */
package com.pj.song.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class MRadioButton extends RadioButton{

	public MRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
