/*
 * Drives the side menu's message board, notice list and song-notice list end to end, through the
 * app's own screens and against the stub server from AppHarness. Each test starts with menuItem,
 * which logs in a new member, taps a side-menu entry and follows the screen it starts. Checks then
 * poll with waitFor on two helpers. rows counts only the adapter items between the list's header
 * and footer views. unconfirmed asks the service directly how many list items that member has not
 * yet confirmed.
 */
package com.pj.song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brivenor.lib.pullrefresh.PullToRefreshListView;
import com.pj.song.activity.PlayDetailActivity;
import com.pj.song.activity.WebActivity;
import com.pj.song.http.HttpParamsUtils;
import com.pj.song.http.HttpUtil;
import com.pj.song.pojo.SongItem;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The side menu's message board, notices and song notices. */
public class MessagesTest extends AppHarness {

	@Test
	public void boardCutsAt500AndAPostedMessageIsStoredAndListed() throws Exception {
		// Each test uses its own phone number, so members, messages and confirmations from other
		// tests cannot show up here.
		Activity board = menuItem("13800000012", R.id.lay_message_board);
		ListView list = list(board);
		board.findViewById(R.id.lay_toedit).performClick();
		assertEquals(View.VISIBLE, board.findViewById(R.id.lay_edit).getVisibility());
		EditText edit = board.findViewById(R.id.edt_content);
		// 60 repeats of a 9-character phrase type 540 characters. The editor must keep only the
		// first 500, show 500/500 in its counter and raise a toast about the limit.
		edit.setText("do re mi ".repeat(60));
		String cut = "do re mi ".repeat(60).substring(0, 500);
		assertEquals(cut, edit.getText().toString());
		assertEquals("500/500", ((TextView) board.findViewById(R.id.txt_ms)).getText().toString());
		// The limit toast is compared as the exact escaped text the app shows.
		assertEquals("\u5bb8\u8336\u63ea\u9352\u7248\u6e36\u6fb6\u0443\u74e7\u93c1\u4f34\u6aba\u6434\ufffd", ShadowToast.getTextOfLatestToast());

		// Sending posts the message and then reloads the list, so waiting for one row also proves
		// that the reload happened.
		board.findViewById(R.id.btn_replay).performClick();
		waitFor(() -> rows(list) == 1);
		// The server's stored record must hold the logged-in member as sender and the
		// 500-character cut text, not the 540 characters that were typed.
		assertEquals("13800000012 " + cut, server.boardMessages().get(0).get("Sender") + " " + server.boardMessages().get(0).get("Content"));
		// position 2: after the pull header and the board's own header
		TextView shown = list.getAdapter().getView(2, null, list).findViewById(R.id.txt_item_content);
		assertTrue(shown.getText().toString().endsWith(cut));
	}

	@Test
	public void noticesAreListedAndConfirmedAndALinkNoticeOpensItsPage() throws Exception {
		Activity notices = menuItem("13800000013", R.id.lay_notice);
		ListView list = list(notices);
		// Loading the list must mark both notices as confirmed on the service, so its unconfirmed
		// count drops to 0 while the two rows stay shown.
		waitFor(() -> rows(list) == 2 && unconfirmed("GetNoticeList", "13800000013") == 0);
		AtomicBoolean listed = new AtomicBoolean();
		// The observer catches the adapter change that the manual refresh below causes. Without
		// it, the wait could pass on the rows that were already there.
		list.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				listed.set(true);
			}
		});
		((PullToRefreshListView) notices.findViewById(R.id.list)).setRefreshing();
		waitFor(listed::get);
		assertEquals(2, rows(list)); // from the store: the service sends only unconfirmed notices
		View link = list.getAdapter().getView(2, null, list); // the second notice, after the pull header
		assertEquals("About us", ((TextView) link.findViewById(R.id.txt_title)).getText().toString());
		// The click goes through the list's item listener with the header offset included, as a
		// real tap would.
		list.performItemClick(link, 2, 0);
		WebActivity web = (WebActivity) follow(notices);
		assertEquals("http://www.musicapp.example/about.html", shadowOf(web.<android.webkit.WebView>findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void songNoticesAreConfirmedAndATappedOneOpensItsSongInThePlayer() throws Exception {
		Activity songs = menuItem("13800000014", R.id.lay_songofnotice);
		ListView list = list(songs);
		// There are three rows: the fixed entry the screen adds, plus the two alerts the service
		// holds, which loading confirms.
		waitFor(() -> rows(list) == 3 && unconfirmed("GetUpdateAlertList", "13800000014") == 0);
		View jasmine = list.getAdapter().getView(2, null, list); // after the pull header and the code's fixed entry
		assertEquals("Jasmine Flower can be played now", ((TextView) jasmine.findViewById(R.id.txt_msg)).getText().toString());
		list.performItemClick(jasmine, 2, 0);
		// The player is started only after work off the main thread, so the started intent is
		// polled for rather than read at once.
		waitFor(() -> shadowOf(songs).peekNextStartedActivity() != null);
		Intent play = shadowOf(songs).peekNextStartedActivity();
		SongItem song = (SongItem) play.getSerializableExtra("data");
		// The tapped alert must resolve to the song with KeyId 3, which reaches the player as a
		// serialized SongItem under the extra "data".
		assertEquals("3", song.song.KeyId);
		Activity player = follow(songs);
		assertTrue(player instanceof PlayDetailActivity);
		assertEquals(song.song.ChineseSongName, ((TextView) player.findViewById(R.id.txt_songname)).getText().toString());
	}

	/** A new member logged in; the side menu's item tapped; its list loaded (the screen starts it after 500 ms). */
	private Activity menuItem(String member, int item) throws Exception {
		createMember(member, "secret1");
		Activity main = login(member, "secret1");
		main.findViewById(item).performClick();
		Activity screen = follow(main);
		// Advances the paused main looper past the screen's 500 ms delay, so its first list
		// request gets posted.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		return screen;
	}

	private static ListView list(Activity screen) {
		return ((PullToRefreshListView) screen.findViewById(R.id.list)).getRefreshableView();
	}

	private static int rows(ListView list) {
		// Removes header and footer views so that only data rows are counted. For example, an
		// adapter count of 4 with one header and one footer gives 2.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** RecordCout of a list call for the member: the items the member has not confirmed. */
	private int unconfirmed(String method, String member) {
		try {
			// Page 1, a page size of 20 and an empty filter make a first-page request. The key is
			// computed from the same JSON string, so the service accepts it.
			String js = "{\"MemberId\":\"" + member + "\",\"Page\":1,\"PageSize\":20,\"Where\":\"\"}";
			String r = new HttpUtil(app).getResponseStringByGet("http://www.songservice.example:8081/WebService.asmx/" + method
					+ "?jsonStr=" + js + "&key=" + HttpParamsUtils.getKey(js), null);
			// Only the text from the first '{' to the last '}' is parsed, which drops anything
			// around the JSON object. Any failure becomes an AssertionError, so it fails the test
			// instead of surfacing as a checked exception.
			return new JSONObject(r.substring(r.indexOf('{'), r.lastIndexOf('}') + 1)).getInt("RecordCout");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
