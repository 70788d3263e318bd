/*
 * The ListView form of the pull layout. Its pull header is a non-selectable list header, and
 * InnerListView keeps the list visible while it is empty so it can still be pulled. setAdapter and
 * setEmptyView pass straight through to that inner list.
 */
package com.brivenor.lib.pullrefresh;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * The pull-to-refresh list. Its ListView has the pull header as its first header view, so rows
 * added by the app start at position 1.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context) {
		super(context, null);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, View header) {
		// This runs during the base constructor, so the header is added before any adapter is set.
		ListView lv = new InnerListView(context);
		lv.addHeaderView(header, null, false);
		return lv;
	}

	@Override
	protected boolean isReadyForPull() {
		// A pull starts only when the first row is not scrolled partly out, meaning its top is at
		// or below the list's top padding.
		ListView lv = getRefreshableView();
		// The hidden header (position 0) has no height, so the list may count its first row as the first visible.
		return lv.getFirstVisiblePosition() <= 1
				&& (lv.getChildCount() == 0 || lv.getChildAt(0).getTop() >= lv.getPaddingTop());
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	public void setEmptyView(View emptyView) {
		getRefreshableView().setEmptyView(emptyView);
	}

	/**
	 * A ListView that stays shown while its adapter is empty, so it can still be pulled, and shows
	 * its empty view beside it (or inside it, as a footer) only then.
	 */
	static class InnerListView extends ListView {
		private View emptyView;
		/**
		 * Keeps the empty view in step with every data change or invalidation of the adapter.
		 */
		private final DataSetObserver observer = new DataSetObserver() {
			@Override
			public void onChanged() {
				updateEmptyView();
			}

			@Override
			public void onInvalidated() {
				updateEmptyView();
			}
		};

		InnerListView(Context context) {
			super(context);
		}

		@Override
		public void setAdapter(ListAdapter adapter) {
			super.setAdapter(adapter);
			adapter.registerDataSetObserver(observer);
			updateEmptyView();
		}

		@Override
		public void setEmptyView(View emptyView) {
			// Unlike ListView's own empty-view handling, this never hides the list. It works
			// whether it is called before or after setAdapter, since both update the empty view.
			this.emptyView = emptyView;
			updateEmptyView();
		}

		private void updateEmptyView() {
			if (emptyView != null) {
				emptyView.setVisibility(getAdapter() == null || getAdapter().isEmpty() ? VISIBLE : GONE);
			}
		}
	}
}
