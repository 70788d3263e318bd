/*
 * Operations a logo view must offer; getTop and getParent are already met by any View subclass.
 */
package com.pj.song.view;

import android.view.ViewParent;

public interface ILogoView {

	void setPercent(float f);
	void refresh();
	int getTop();
	ViewParent getParent();
	void clear();

}
