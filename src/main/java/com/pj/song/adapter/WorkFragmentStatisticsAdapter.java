/*
 * Feeds a ViewPager from a list of page views and reports each page's add and removal, by
 * position, to an optional PagerInitListener.
 */
package com.pj.song.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.pj.song.listener.PagerInitListener;

import java.util.List;

/**
 * Pager adapter over a list of ready-made page views. The listener, when there is one, is told
 * when a page is added to the pager and when it leaves it.
 */
public class WorkFragmentStatisticsAdapter extends PagerAdapter {

	List<View> views;
	PagerInitListener listener;

	/**
	 * The flag is true only for the local-music pages; the callers show no use for it, so it
	 * changes nothing here.
	 */
	public WorkFragmentStatisticsAdapter(List<View> views, PagerInitListener listener, boolean flag) {
		this.views = views;
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return views == null ? 0 : views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page view itself is the key object that instantiateItem returns.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View v = views.get(position);
		container.addView(v);
		if (listener != null) {
			// initPage runs after the view is in the container, so the listener fills a page that
			// is already attached.
			listener.initPage(position);
		}
		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
		if (listener != null) {
			// Because of POSITION_NONE, notifyDataSetChanged makes the pager call destoryPage and
			// then initPage for every loaded page.
			listener.destoryPage(position);
		}
	}

	/**
	 * Every page is rebuilt on notifyDataSetChanged, because callers replace the whole list.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
