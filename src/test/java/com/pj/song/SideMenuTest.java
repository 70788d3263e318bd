/*
 * Exercises two side menu entries on a logged-in member's main screen. The about entry must open a
 * WebActivity whose WebView loads a fixed page. The clear-cache test first downloads a song from
 * the player, waiting for the file and the member's records. It then checks that clearing deletes
 * the file, empties DBSong for the member and sets the shown count back to 0.
 */
package com.pj.song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivenor.lib.pullrefresh.PullToRefreshListView;
import com.pj.song.activity.WebActivity;
import com.pj.song.db.DBDownSong;
import com.pj.song.db.DBSong;
import com.pj.song.pojo.SongItem;
import com.pj.song.utils.MD5Util;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The side menu's about page and clearing the cache. */
public class SideMenuTest extends AppHarness {

	@Test
	public void aboutOpensTheAboutPage() throws Exception {
		createMember("13800000015", "secret1");
		Activity main = login("13800000015", "secret1");
		main.findViewById(R.id.lay_message_abort).performClick();
		WebActivity about = (WebActivity) follow(main);
		assertEquals("http://www.musicapp.example/about.html", shadowOf(about.<WebView>findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	@Config(shadows = AppHarness.RealSleep.class)
	public void clearCacheRemovesDownloadedSongsAndTheirCount() throws Exception {
		createMember("13800000016", "secret1");
		// The member gets 30 paid days first; SearchTest shows the player is refused to a member
		// without VIP days.
		server.recordPaidRecharge("13800000016", 30);
		Activity main = login("13800000016", "secret1");
		// download the first recommended song from the player
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		ListView home = ((PullToRefreshListView) main.findViewById(R.id.list)).getRefreshableView();
		waitFor(() -> home.getAdapter().getCount() > home.getHeaderViewsCount() + home.getFooterViewsCount());
		// getView builds the first data row straight from the adapter, at position header count,
		// so it works whether or not the list has laid out children.
		home.getAdapter().getView(home.getHeaderViewsCount(), null, home).findViewById(R.id.lay_content).performClick();
		Activity player = follow(main);
		player.findViewById(R.id.btn_down).performClick();
		// on mobile data the app asks first; the user goes on
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The downloaded file is named by the MD5 of the song's DownloadUrl, under
		// HEBASONG/songDown in external storage.
		File song = new File(Environment.getExternalStorageDirectory(), "HEBASONG/songDown/"
				+ MD5Util.getMD5(((SongItem) player.getIntent().getSerializableExtra("data")).song.DownloadUrl));
		// All three must hold together: the file exists, DBSong has one row for the member and
		// DBDownSong has none.
		waitFor(() -> song.exists() && DBSong.getCount(app, "13800000016") == 1 && DBDownSong.getCount(app, "13800000016") == 0);
		main.findViewById(R.id.tab_info).performClick();
		// The info tab's count view exists only once the tab is built. It is fetched after that
		// and kept, and the same view is read again after clearing.
		waitFor(() -> main.findViewById(R.id.txt_hasdownedcount) != null);
		TextView downloaded = main.findViewById(R.id.txt_hasdownedcount);
		assertEquals("1", downloaded.getText().toString());

		main.findViewById(R.id.lay_clear).performClick();
		// No wait follows the click: the file, the DBSong count and the shown count must all
		// change while the click runs.
		assertFalse(song.exists());
		assertEquals(0, DBSong.getCount(app, "13800000016"));
		assertEquals("0", downloaded.getText().toString());
	}
}
