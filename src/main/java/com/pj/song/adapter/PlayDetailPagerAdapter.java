/*
 * Feeds a ViewPager from a fixed list of page groups. Each group is added when the pager needs it
 * and removed when the pager drops it, and loading the page image is left to PlayDetailActivity.
 */
package com.pj.song.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.pj.song.activity.PlayDetailActivity;

import java.util.List;

/**
 * Pager adapter over the sheet-music pages of the player. Each page asks the activity to load its
 * image when it is added to the pager.
 */
public class PlayDetailPagerAdapter extends PagerAdapter {

	PlayDetailActivity activity;
	List<ViewGroup> views;

	public PlayDetailPagerAdapter(PlayDetailActivity activity, List<ViewGroup> views) {
		this.activity = activity;
		this.views = views;
	}

	@Override
	public int getCount() {
		return views == null ? 0 : views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page group itself is the key object that instantiateItem returns.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ViewGroup v = views.get(position);
		// A view can have only one parent, so destroyItem must have removed this group before the
		// pager adds it again.
		container.addView(v);
		activity.initPagerImage(views, position);
		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	/**
	 * The zoom switch recycles every page image and calls notifyDataSetChanged, so every page is
	 * added again and reloads its image.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
