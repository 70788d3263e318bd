/*
 * Keeps a radio-button tab bar and a sliding indicator in step with a ViewPager. Scrolling moves
 * the indicator. Selecting a page checks and recolors the matching button, calls intView on the
 * matching NewFPKHViewUtils entry, notifies an optional callback and sets the SlidingMenu touch
 * mode. The button list and the nu array must each have one entry per page.
 */
package com.pj.song.listener;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.pj.song.utils.NewFPKHViewUtils;
import com.pj.song.view.MRadioGroup;

public class NewFPKHOnPageChangeListener implements ViewPager.OnPageChangeListener
{
	private View navView;

	private int offset;

	private int step;

	private SlidingMenu menu;

	private MRadioGroup mg;

	private NewFPKHViewUtils nu[];

	OnPageChangedListener ol;

	public NewFPKHOnPageChangeListener(MRadioGroup mg, View navView,
			int offset, int step, NewFPKHViewUtils nu[], SlidingMenu menu)
	{
		this.navView = navView;
		this.offset = offset;
		this.step = step;
		this.mg = mg;
		this.menu = menu;
		this.nu = nu;
	}

	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels)
	{
		// A negative scroll x moves the indicator right by offset, plus step per whole page, plus
		// the drag split by the number of buttons. With offset 10, step 100, position 1, a 300 px
		// drag and 3 buttons, this gives scrollTo(-210, 0).
		navView.scrollTo(-offset - positionOffsetPixels
				/ mg.getRadioChildren().size() - step * position, 0);
	}

	public void onPageSelected(int position)
	{
		mg.getChildren().get(position).setChecked(true);
		for (int i = 0; i < mg.getChildren().size(); i++)
		{
			mg.getChildren().get(i)
					.setTextColor(mg.getTextDefaultColor());
		}
		mg.getChildren().get(position)
				.setTextColor(mg.getTextCheckedColor());

		if (nu != null)
		{
			// Indexed by page position, so a shorter array throws when a later page is selected.
			nu[position].intView();
		}
		if (ol != null)
		{
			ol.cureectPage(position);
		}
		if (menu != null)
		{
			switch (position)
			{
			// Only the first page lets a drag anywhere open the menu; other pages allow it only
			// from the margin, leaving swipes to the pager.
			case 0:
				menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
				break;
			case 1:
			case 2:
			case 3:
			default:
				menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
				break;
			}
		}
	}

	public void onPageScrollStateChanged(int state)
	{
		
	}

	public interface OnPageChangedListener
	{
		public void cureectPage(int position);
	}

	public void setOnPageChangedListener(OnPageChangedListener ol)
	{
		this.ol = ol;
	}
}
