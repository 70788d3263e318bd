package com.pj.song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivenor.lib.pullrefresh.PullToRefreshListView;
import com.pj.song.activity.SignActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class AdaptersTest extends AppHarness {

	@Test
	public void bannerAndSignPagesAreLoadedWhenAddedAndClearedWhenTheyLeave() throws Exception {
		createMember("13800000041", "secret1");
		Activity main = login("13800000041", "secret1");
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		ViewPager banners = main.findViewById(R.id.vPager);
		waitFor(() -> banners.getChildCount() == 2 && banners.getChildAt(0).findViewById(R.id.img_content).getBackground() != null);
		banners.setCurrentItem(2);
		waitFor(() -> last(banners).findViewById(R.id.img_content).getBackground() != null);
		last(banners).findViewById(R.id.img_content).performClick();
		Activity sign = follow(main);
		assertTrue(sign instanceof SignActivity);
		ViewPager pages = sign.findViewById(R.id.page);
		ShadowLooper.idleMainLooper();
		View first = pages.getChildAt(0);
		assertNotNull(first.findViewById(R.id.img_1).getBackground());
		pages.setCurrentItem(3, false);
		ShadowLooper.idleMainLooper();
		assertNull(first.getParent());
		assertNull(first.findViewById(R.id.img_1).getBackground());
		assertNotNull(last(pages).findViewById(R.id.img_1).getBackground());
	}

	private static View last(ViewGroup g) {
		return g.getChildAt(g.getChildCount() - 1);
	}

	@Test
	public void playerLoadsTheSheetPageItShows() throws Exception {
		createMember("13800000042", "secret1");
		Activity main = login("13800000042", "secret1");
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		ListView home = ((PullToRefreshListView) main.findViewById(R.id.list)).getRefreshableView();
		// the first song row, wherever the list's own header rows have scrolled
		waitFor(() -> home.getAdapter().getCount() - home.getHeaderViewsCount() - home.getFooterViewsCount() == 2
				&& home.getChildCount() > home.getHeaderViewsCount() - home.getFirstVisiblePosition());
		home.getChildAt(home.getHeaderViewsCount() - home.getFirstVisiblePosition()).findViewById(R.id.lay_content).performClick();
		ViewPager sheets = follow(main).findViewById(R.id.vPager);
		waitFor(() -> sheets.getChildCount() > 0 && ((ImageView) sheets.getChildAt(0).findViewById(R.id.img_content)).getDrawable() != null);
	}

	@Test
	public void historyRowSearchesWithItsTextAndDeletesOnlyItsEntry() throws Exception {
		createMember("13800000043", "secret1");
		Activity main = login("13800000043", "secret1");
		main.findViewById(R.id.tab_music).performClick();
		ShadowLooper.idleMainLooper();
		EditText box = main.findViewById(R.id.edt_search_content);
		View search = main.findViewById(R.id.btn_search);
		ListView history = main.findViewById(R.id.history_list), songs = main.findViewById(R.id.showsong_list);
		for (String text : new String[] { "a", "b", "o" }) {
			box.setText(text);
			search.performClick();
			waitFor(() -> songs.getVisibility() == View.VISIBLE);
		}
		search.performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("o", "b", "a"), texts(history));

		history.performItemClick(history.getChildAt(2), 2, 2);
		assertEquals("a", box.getText().toString());
		waitFor(() -> songs.getVisibility() == View.VISIBLE);
		assertEquals(2, ((HeaderViewListAdapter) songs.getAdapter()).getWrappedAdapter().getCount());

		search.performClick();
		ShadowLooper.idleMainLooper();
		history.getChildAt(1).findViewById(R.id.btn_del).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("o", "a"), texts(history));
	}

	private static List<String> texts(ListView list) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			texts.add(((TextView) list.getChildAt(i).findViewById(R.id.txt_song_name)).getText().toString());
		return texts;
	}
}
