/*
 * Drives the music tab's search on a fresh member's main screen. searchTab creates and logs in the
 * member and switches tabs. search types a query and waits for the answer, and rows reads song
 * names from the list rows that are laid out. The first test covers blank, matching and unmatched
 * queries, then the history list's order, reopening a past query from it and deleting an entry.
 * The second opens songs from the home list and from search results, and checks that opening waits
 * on VIP days and that opening joy sends one song request.
 */
package com.pj.song;

import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pj.song.activity.PlayDetailActivity;
import com.pj.song.pojo.SongItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Search with its history; opening a song from a list. */
public class SearchTest extends AppHarness {

	/** The search tab of a new member's main screen. */
	private Activity searchTab(String mobile) throws Exception {
		createMember(mobile, "secret1");
		Activity main = login(mobile, "secret1");
		main.findViewById(R.id.tab_music).performClick();
		// Advances the main looper by 100 ms of clock, so the tab switch and anything it posts
		// have run before the caller reads the screen.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		return main;
	}

	/** Types the text and taps search; waits until the search is answered (the button is back). */
	private static void search(Activity main, String text) {
		((EditText) main.findViewById(R.id.edt_search_content)).setText(text);
		View go = main.findViewById(R.id.btn_search);
		go.performClick();
		// The click returns before the answer is shown, so the wait polls the button's visibility
		// instead of trusting the click.
		waitFor(() -> go.getVisibility() == VISIBLE);
	}

	private static ListView results(Activity main) {
		return main.findViewById(R.id.showsong_list);
	}

	/**
	 * Only children the ListView has laid out are read, so rows scrolled out of view are missed.
	 * Children without txt_song_name, such as headers or footers, are skipped. The 100 ms idle
	 * first lets a pending adapter change lay out.
	 */
	private static List<String> rows(ListView list) {
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(R.id.txt_song_name);
			if (t != null)
				texts.add(t.getText().toString());
		}
		return texts;
	}

	@Test
	public void searchListsMatchesAndKeepsItsHistory() throws Exception {
		Activity main = searchTab("13600000001");
		search(main, " ");
		// A single space must raise exactly this toast, matched character for character.
		assertEquals("\u7487\u75af\u7ded\u934f\u30e6\u60b3\u7ef1\u3220\u53e7\u95bf\ue1bc\u74e7", ShadowToast.getTextOfLatestToast());

		search(main, "jasmine");
		assertTrue(results(main).isShown());
		// The adapter count includes footer rows, so subtracting getFooterViewsCount leaves the
		// matches: one for jasmine, the song with KeyId 3.
		assertEquals(1, results(main).getAdapter().getCount() - results(main).getFooterViewsCount());
		assertEquals("3", ((SongItem) results(main).getAdapter().getItem(0)).song.KeyId);

		search(main, "Nothing");
		// An unmatched query shows the no-song layout, which repeats the query text.
		assertTrue(main.findViewById(R.id.lay_nosong).isShown());
		assertEquals("Nothing", ((TextView) main.findViewById(R.id.txt_search_songname)).getText().toString());
		search(main, "star");
		search(main, "joy");

		main.findViewById(R.id.btn_search).performClick(); // cancel: back to the history
		ListView history = main.findViewById(R.id.history_list);
		// Newest first. Nothing was searched between jasmine and star but is not listed, and
		// neither is the blank query.
		assertEquals(List.of("joy", "star", "jasmine"), rows(history));
		// Clicking the third row (position 2, jasmine) runs that query again: the search box is
		// refilled and the results again start with KeyId 3.
		history.performItemClick(history.getChildAt(2), 2, 2);
		waitFor(() -> results(main).isShown());
		assertEquals("jasmine", ((EditText) main.findViewById(R.id.edt_search_content)).getText().toString());
		assertEquals("3", ((SongItem) results(main).getAdapter().getItem(0)).song.KeyId);

		main.findViewById(R.id.btn_search).performClick();
		// Rerunning jasmine from the history neither moves it to the top nor adds it twice.
		assertEquals(List.of("joy", "star", "jasmine"), rows(history));
		// Deletes the middle entry, star, through its own delete button. rows() idles before
		// reading, so the list is rebuilt when compared.
		history.getChildAt(1).findViewById(R.id.btn_del).performClick();
		assertEquals(List.of("joy", "jasmine"), rows(history));
	}

	@Test
	public void songsOpenFromTheListsAndSearchResultsNeedVipDays() throws Exception {
		Activity main = searchTab("13600000002");
		// The home tab loads its list after a delay, hence the 600 ms idle before polling for two
		// named rows.
		main.findViewById(R.id.tab_main).performClick();
		ListView home = ((com.brivenor.lib.pullrefresh.PullToRefreshListView) main.findViewById(R.id.list)).getRefreshableView();
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		waitFor(() -> rows(home).size() == 2);
		// The child index of the first data row is the header count minus the first visible
		// position. For example, with one header and nothing scrolled, that is child 1.
		home.getChildAt(home.getHeaderViewsCount() - home.getFirstVisiblePosition()).findViewById(R.id.lay_content).performClick();
		Activity player = follow(main);
		assertTrue(player instanceof PlayDetailActivity);
		// The player gets the song as the Serializable "data" extra: the first home row is KeyId
		// 1, and its title equals that row's name.
		assertEquals("1", ((SongItem) player.getIntent().getSerializableExtra("data")).song.KeyId);
		assertEquals(rows(home).get(0), ((TextView) player.findViewById(R.id.txt_songname)).getText().toString());

		main.findViewById(R.id.tab_music).performClick();
		search(main, "jasmine");
		results(main).getChildAt(0).findViewById(R.id.lay_content).performClick();
		// the main screen's update check may toast its own failure first: wait for the refusal itself
		String refused = "\u93ae\u3127\u6b91vip\u93c8\u71bc\u6aba\u5bb8\u8336\u7e43\u951b\u5c83\ue1ec\u934f\u546d\ufffd\u714e\u6097\u95b2\u5d88\u762f";
		waitFor(() -> ShadowToast.showedToast(refused));
		// No activity is started for a member without VIP days.
		assertNull(shadowOf(main).getNextStartedActivity());

		// After a paid 30-day recharge the same row opens the player, and opening jasmine sends no
		// song request.
		server.recordPaidRecharge("13600000002", 30);
		results(main).getChildAt(0).findViewById(R.id.lay_content).performClick();
		// peek leaves the intent queued, so getNextStartedActivity below still returns it.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals("3", ((SongItem) shadowOf(main).getNextStartedActivity().getSerializableExtra("data")).song.KeyId);
		assertTrue(server.songRequests().isEmpty());

		search(main, "joy");
		results(main).getChildAt(0).findViewById(R.id.lay_content).performClick();
		// Opening joy (KeyId 4) must post exactly one song request, carrying the member's mobile
		// as MemberId and the song's ChineseSongName.
		waitFor(() -> server.songRequests().size() == 1);
		SongItem song = (SongItem) shadowOf(main).getNextStartedActivity().getSerializableExtra("data");
		assertEquals("4", song.song.KeyId);
		Map<String, Object> request = server.songRequests().get(0);
		assertEquals("13600000002", request.get("MemberId"));
		assertEquals(song.song.ChineseSongName, request.get("ChineseSongName"));
	}
}
