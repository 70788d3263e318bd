/*
 * Exercises the song player: opening a song from a member's home list, loading its sheet-music
 * pages into the page pager and the zoom pager, play/pause and seeking through the player service,
 * and previous/next over the list the song came from. home registers a create listener, so the
 * latest MediaPlayer the app builds is always held in mediaPlayer. openRow and click call
 * deliverServices after each action, so the service work that a tap starts actually runs before
 * the checks. Every test runs with the AppHarness.RealSleep shadow. Song durations are registered
 * with ShadowMediaPlayer before playback, so preparing the files succeeds.
 */
package com.pj.song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivenor.lib.pullrefresh.PullToRefreshListView;
import com.pj.song.activity.PlayDetailActivity;
import com.pj.song.stub.SongService;
import com.pj.song.utils.MD5Util;
import com.pj.song.view.CProgressBar;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The player, its sheet-music pages, play/pause/seek, previous/next. */
@Config(shadows = AppHarness.RealSleep.class)
public class PlayerTest extends AppHarness {
	/**
	 * The file server's song base URL. A space in a file name is written as %20, so the data
	 * sources built from it equal the ones the player is given.
	 */
	static final String FILES = "http://www.songservice.example:8080/upload/song/";
	/**
	 * Set by the create listener in home. It is overwritten on every new player, so checks made
	 * after next or previous see the current one.
	 */
	private MediaPlayer mediaPlayer;

	@Test
	public void songShowsItsNameAndUnscrambledSheetPagesAndZooms() throws Exception {
		ListView home = home("13900000001");
		String name = rowName(home, 0);
		PlayDetailActivity player = openRow(home, 0);
		assertEquals(name, text(player, R.id.txt_songname));

		// waitForPage reads the pager's first child, which is the page shown first. The stub's
		// page image is 60 by 80 pixels.
		Bitmap page = waitForPage(player, R.id.vPager);
		assertEquals(60, page.getWidth());
		assertEquals(80, page.getHeight());
		// the page is kept scrambled (neighbouring bytes swapped) on disk
		byte[] served = Files.readAllBytes(Path.of("stubs/songservice/files/upload/opern/1-1.png"));
		byte[] kept = Files.readAllBytes(page("upload/opern/1-1.png").toPath());
		// Bytes are compared in pairs: served byte i must sit at kept position i+1, and the
		// reverse. A lone last byte of an odd-length file is not checked.
		for (int i = 0; i + 1 < served.length; i += 2) {
			assertEquals(served[i], kept[i + 1]);
			assertEquals(served[i + 1], kept[i]);
		}

		// The zoom button opens a second pager that shows the same page, whose width must again be
		// 60.
		player.findViewById(R.id.btn_fangda).performClick();
		assertEquals(View.VISIBLE, player.findViewById(R.id.lay_showpu).getVisibility());
		assertEquals(60, waitForPage(player, R.id.img_show_viewpager).getWidth());
		// the back key: Activity.onBackPressed ends in finish() (Robolectric's shadow skips the app's finish)
		player.finish();
		// The first finish only closes the zoomed view and leaves the activity running. The second
		// finish ends it.
		assertEquals(View.GONE, player.findViewById(R.id.lay_showpu).getVisibility());
		assertFalse(player.isFinishing());
		player.finish();
		assertTrue(player.isFinishing());
	}

	@Test
	public void aSheetPageWhoseDownloadFailedLoadsWhenTapped() throws Exception {
		ListView home = home("13900000004");
		// Stopping the stub server before the player opens makes the first page's download fail.
		// After that, its loading overlay turns clickable so the user can retry.
		SongService.stop(); // the file server goes away while the first page loads
		PlayDetailActivity player = openRow(home, 0);
		View loading = ((ViewGroup) player.findViewById(R.id.vPager)).getChildAt(0).findViewById(R.id.lay_downing);
		waitFor(loading::isClickable);
		SongService.start();
		loading.performClick();
		// Once the server is back, tapping the overlay must reload the page and show the
		// 60-pixel-wide image.
		assertEquals(60, waitForPage(player, R.id.vPager).getWidth());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the host's real decoder, as on a device: a sound file decodes to no picture
	public void pagesThatCannotBeShownDoNotHoldUpTheNextOne() throws Exception {
		// four pages that are no pictures (the same sound file under four addresses), then a picture
		server.addSong(Map.of("KeyId", "95", "ChineseSongName", "Etude", "DownloadUrl", "", "IsRecommend", "1", "Pages",
				List.of("upload/song/jasmine.mp3", "upload/song/./jasmine.mp3", "upload/./song/jasmine.mp3",
						"./upload/song/jasmine.mp3", "upload/opern/4-1.png")));
		ListView home = home("13900000005");
		// The added song is the third data row after the list headers. The index is an adapter
		// position, so the count must exceed it before getView can build that row.
		int third = home.getHeaderViewsCount() + 2;
		waitFor(() -> home.getAdapter().getCount() > third);
		home.getAdapter().getView(third, null, home).findViewById(R.id.lay_content).performClick();
		PlayDetailActivity player = (PlayDetailActivity) follow((Activity) home.getContext());
		ViewPager pager = player.findViewById(R.id.vPager);
		// Moves the pager to items 1, 2 and 3 in turn, with 500 ms of looper time each, so the
		// loads of the undecodable pages start and end before the picture page is checked.
		for (int i = 1; i <= 3; i++) {
			pager.setCurrentItem(i);
			ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		}
		// Scans the pager's created children for the one whose Holder reports page 4. The wait
		// passes once that page's image holds a decoded BitmapDrawable, which shows the failed
		// pages did not block it.
		waitFor(() -> {
			for (int i = 0; i < pager.getChildCount(); i++) {
				ViewGroup v = (ViewGroup) pager.getChildAt(i);
				if (((PlayDetailActivity.Holder) v.getChildAt(0).getTag()).page == 4)
					return ((ImageView) v.findViewById(R.id.img_content)).getDrawable() instanceof BitmapDrawable;
			}
			return false;
		});
	}

	@Test
	public void playPauseFollowTheServiceAndTheBarSeeks() throws Exception {
		// Registering 26000 ms for the song's URL lets the shadow player prepare it. The progress
		// bar's maximum is then expected to equal that duration.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILES + "little%20star.mp3"), new MediaInfo(26000, 0));
		PlayDetailActivity player = openRow(home("13900000002"), 0);
		ImageView start = player.findViewById(R.id.btn_start);
		click(player, R.id.btn_start);
		waitFor(() -> picture(start) == R.drawable.icon_pause && mediaPlayer.isPlaying());

		CProgressBar bar = player.findViewById(R.id.showprogress);
		waitFor(() -> bar.getMax() == 26000);
		// A touch drag from the left edge to half the bar's width. With a maximum of 26000, half
		// is about 13000 ms, hence the check that the position is past 10000.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 5, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, bar.getWidth() / 2, 5, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bar.getWidth() / 2, 5, 0));
		// Runs the seek that the bar handed to the service before the player's position is read.
		deliverServices();
		int at = mediaPlayer.getCurrentPosition();
		assertTrue(at > 10000);
		waitFor(() -> bar.getProgress() >= at);

		click(player, R.id.btn_start);
		waitFor(() -> picture(start) == R.drawable.btn_play);
		assertFalse(mediaPlayer.isPlaying());

		// play, pause and play again at once: one progress poll goes on, a broadcast each 500 ms
		click(player, R.id.btn_start);
		click(player, R.id.btn_start);
		click(player, R.id.btn_start);
		waitFor(() -> picture(start) == R.drawable.icon_pause);
		Thread.sleep(600); // a poll that ends sends its last tick first
		ShadowLooper.idleMainLooper();
		// Broadcasts are counted, then 3 s of real time must add at most one per 500 ms plus one.
		// For example, 3.0 s allows 3000/500 + 1 = 7, which two concurrent polls would exceed.
		int sent = shadowOf(app).getBroadcastIntents().size();
		long from = System.nanoTime();
		Thread.sleep(3000);
		ShadowLooper.idleMainLooper();
		assertTrue(shadowOf(app).getBroadcastIntents().size() - sent <= (System.nanoTime() - from) / 500_000_000 + 1);
	}

	@Test
	public void previousAndNextWalkTheListTheSongCameFrom() throws Exception {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILES + "little%20star.mp3"), new MediaInfo(26000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILES + "jasmine.mp3"), new MediaInfo(26000, 0));
		ListView home = home("13900000003");
		String first = rowName(home, 0), second = rowName(home, 1);
		// holdFile, called with 10, keeps this page's response back, so a download for the first
		// song is still running when the player moves on.
		server.holdFile("upload/opern/1-2.png", 10); // the first song's second page is still loading at "next"
		PlayDetailActivity player = openRow(home, 0);
		ImageView start = player.findViewById(R.id.btn_start);

		click(player, R.id.btn_next);
		waitFor(() -> second.equals(text(player, R.id.txt_songname)) && picture(start) == R.drawable.icon_pause);
		// Next must switch the service to the second row's sound file and show the pause picture.
		assertEquals(DataSource.toDataSource(FILES + "jasmine.mp3"), shadowOf(mediaPlayer).getDataSource());
		server.releaseFile();
		// After release, the held page still finishes downloading and is cached under its own URL,
		// even though another song is shown.
		waitFor(() -> page("upload/opern/1-2.png").exists());
		click(player, R.id.btn_next);
		// A further next is answered with a toast, compared as the exact escaped text.
		waitFor(() -> "\u5a0c\u2103\u6e41\u6d93\u5b29\u7af4\u93c7\ufffd".equals(ShadowToast.getTextOfLatestToast()));
		click(player, R.id.btn_previous);
		waitFor(() -> first.equals(text(player, R.id.txt_songname)) && picture(start) == R.drawable.icon_pause);
		assertEquals(DataSource.toDataSource(FILES + "little%20star.mp3"), shadowOf(mediaPlayer).getDataSource());
	}

	/** A new member logged in; the home list of recommended songs once it has loaded. */
	private ListView home(String mobile) throws Exception {
		// The listener is set before login, so the first player the app creates is caught too.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> mediaPlayer = mp);
		createMember(mobile, "secret1");
		return homeList(login(mobile, "secret1"));
	}

	static ListView homeList(Activity main) {
		// Advances the main looper past the home screen's delayed first load, then waits until a
		// second song row exists, so row(list, 1) can be used.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		ListView list = ((PullToRefreshListView) main.findViewById(R.id.list)).getRefreshableView();
		waitFor(() -> row(list, 1) != null);
		return list;
	}

	private PlayDetailActivity openRow(ListView list, int n) throws Exception {
		row(list, n).performClick();
		PlayDetailActivity player = (PlayDetailActivity) follow((Activity) list.getContext());
		deliverServices();
		return player;
	}

	static View row(ListView list, int n) {
		// Only child views that contain lay_content count as rows, so header and footer views are
		// skipped, and n counts down to the wanted row. Only created children are searched, so a
		// row that is not laid out gives null.
		for (int i = 0; i < list.getChildCount(); i++) {
			View c = list.getChildAt(i).findViewById(R.id.lay_content);
			if (c != null && n-- == 0)
				return c;
		}
		return null;
	}

	static String rowName(ListView list, int n) {
		return ((TextView) row(list, n).findViewById(R.id.txt_song_name)).getText().toString();
	}

	/** Where the player keeps a sheet-music page. */
	private static File page(String url) {
		// A page is cached under the MD5 of its relative URL plus _temp, in the HEBASONG folder on
		// external storage. This lets the test find the file without going through the app.
		return new File(Environment.getExternalStorageDirectory(), "HEBASONG/songDown/opern/" + MD5Util.getMD5(url) + "_temp");
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static int picture(ImageView v) {
		// Identifies a drawable by the resource id the shadow recorded when it was loaded.
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	private static Bitmap waitForPage(Activity player, int pager) {
		ViewGroup p = player.findViewById(pager);
		// A page counts as shown only once the first child's image is a BitmapDrawable.
		waitFor(() -> p.getChildCount() > 0
				&& ((ImageView) p.getChildAt(0).findViewById(R.id.img_content)).getDrawable() instanceof BitmapDrawable);
		return ((BitmapDrawable) ((ImageView) p.getChildAt(0).findViewById(R.id.img_content)).getDrawable()).getBitmap();
	}

	private void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Every tap is followed by deliverServices, so the service work it starts runs before the
		// next check.
		deliverServices();
	}
}
