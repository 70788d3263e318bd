/*
 * An EditText subclass with only the layout-inflation constructor.
 */
package com.pj.song.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class MEditText extends EditText{

	public MEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
