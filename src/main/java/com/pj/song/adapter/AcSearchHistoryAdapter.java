/*
 * Routes the history row's delete button to SearchDetailActivity instead of a fragment.
 */
package com.pj.song.adapter;

import com.pj.song.activity.SearchDetailActivity;

import java.util.List;

/**
 * The search history list of SearchDetailActivity: the same rows as SearchHistoryAdapter, whose
 * delete button removes the text from the activity's history.
 */
public class AcSearchHistoryAdapter extends SearchHistoryAdapter {
	SearchDetailActivity activity;

	public AcSearchHistoryAdapter(SearchDetailActivity activity, List<String> histories) {
		super(activity, histories);
		this.activity = activity;
	}

	/**
	 * The constructor used here leaves the base class's fragment null, so this override is what
	 * makes delete work.
	 */
	@Override
	void removeHistory(String text) {
		activity.removeHistory(text);
	}
}
