/*
 * Attaches an empty view and an optional paging footer to a ListView and keeps the paging state
 * for it. Two flags drive the footer: hasMore, which only onMoreLoadComplete sets, and loading,
 * which loadMore sets and every setFoot call clears, so at most one page is asked for between two
 * completions. The end-of-list scroll check and the footer tap both go through loadMore. The
 * caller registers a listener and, after each page, reports back with onMoreLoadComplete,
 * OnHasNotMoreData or hideFoot.
 */
package com.pj.song.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.pj.song.R;
import com.brivenor.lib.pullrefresh.PullToRefreshListView;

/**
 * Gives a list its empty view and a "load more" footer (layout activity_list_more). The footer starts
 * hidden; after onMoreLoadComplete() it asks the listener for the next page once when the list
 * reaches its last row or the footer is tapped, until onMoreLoadComplete(), OnHasNotMoreData() or
 * hideFoot() is called.
 */
public class PullRefreshUtils {

	public interface OnMoreLoadListener {
		void onMoreLoad();
	}

	private OnMoreLoadListener listener;
	private ViewGroup foot;
	private View pb_more;
	private TextView txt_load_more;
	/**
	 * hasMore is true only after onMoreLoadComplete. loading blocks a second request until the
	 * next setFoot call.
	 */
	private boolean hasMore, loading;

	public void initListViewHead(PullToRefreshListView lv, boolean showEmpty, View emptyView, boolean loadMore) {
		initListView(lv.getRefreshableView(), showEmpty, emptyView, null, loadMore);
	}

	/** The empty view is a text view from layout activity_empty, put in the list as a footer. */
	public void initListViewHead(PullToRefreshListView lv, String emptyText, boolean loadMore) {
		initListView(lv.getRefreshableView(), true, null, emptyText, loadMore);
	}

	/**
	 * emptyText, if not null, makes the empty view from activity_empty as a footer of lv (for the pull
	 * list's ListView, which stays shown while it is empty).
	 */
	public void initListView(ListView lv, boolean showEmpty, View emptyView, String emptyText, boolean loadMore) {
		// This path replaces the emptyView argument with the inflated text view, so the showEmpty
		// step below uses that view.
		if (emptyText != null) {
			View empty = View.inflate(lv.getContext(), R.layout.activity_empty, null);
			emptyView = empty.findViewById(R.id.txt_empty);
			((TextView) emptyView).setText(emptyText);
			// The footer is added as not selectable, so the list gives it no item click.
			lv.addFooterView(empty, null, false);
		}
		if (showEmpty) {
			lv.setEmptyView(emptyView);
		}
		// foot, pb_more and txt_load_more are set only here. hideFoot, onMoreLoadComplete and
		// OnHasNotMoreData use them, so they need an earlier call with loadMore true.
		if (loadMore) {
			foot = (ViewGroup) View.inflate(lv.getContext(), R.layout.activity_list_more, null);
			pb_more = foot.findViewById(R.id.pb_more);
			txt_load_more = (TextView) foot.findViewById(R.id.txt_load_more);
			// Taps go to the lay_foot row rather than to the list item, because the footer is not
			// selectable.
			foot.findViewById(R.id.lay_foot).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadMore();
				}
			});
			lv.addFooterView(foot, null, false);
			// A ListView holds one scroll listener, so this replaces any listener set on lv
			// before.
			lv.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// totalItemCount counts header and footer rows too. For example, with 10 rows
					// plus 1 footer, firstVisibleItem 5 and visibleItemCount 6 give 11 >= 11, so
					// the next page is asked for. onScroll runs on every scroll callback, and the
					// loading flag keeps this from repeating.
					if (firstVisibleItem + visibleItemCount >= totalItemCount) {
						loadMore();
					}
				}
			});
			// The footer starts with hasMore false, so neither scrolling nor taps ask for a page
			// before the first onMoreLoadComplete.
			hideFoot();
		}
	}

	public void setOnMoreLoadListener(OnMoreLoadListener listener) {
		this.listener = listener;
	}

	private void loadMore() {
		// When there is no more data, or a request is still running, the call does nothing.
		if (hasMore && !loading) {
			loading = true;
			pb_more.setVisibility(View.VISIBLE);
			txt_load_more.setText("Loading");
			listener.onMoreLoad();
		}
	}

	public void hideFoot() {
		setFoot(View.GONE, false, "More");
	}

	public void onMoreLoadComplete() {
		setFoot(View.VISIBLE, true, "More");
	}

	public void OnHasNotMoreData() {
		setFoot(View.VISIBLE, false, "No more");
	}

	/** The footer's rows are hidden rather than the footer itself, so the list gives it no height. */
	private void setFoot(int visibility, boolean more, String text) {
		hasMore = more;
		loading = false;
		// Only the footer's children change visibility. The footer view itself stays attached to
		// the list.
		for (int i = 0; i < foot.getChildCount(); i++) {
			foot.getChildAt(i).setVisibility(visibility);
		}
		// The spinner is hidden in every state set here. Only loadMore shows it.
		pb_more.setVisibility(View.GONE);
		txt_load_more.setText(text);
	}
}
