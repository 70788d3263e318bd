/*
 * An AlertDialog that carries one arbitrary object, so a caller can tell which dialog it is
 * dealing with.
 */
package com.pj.song.view;

import android.app.AlertDialog;
import android.content.Context;

public class HaveTagAlertDialog extends AlertDialog{

	public HaveTagAlertDialog(Context context) {
		super(context);
	}

	private Object tag;
	public void setTag(Object tag){
		this.tag=tag;
	}
	public Object getTag(){
		return tag;
	}
}
