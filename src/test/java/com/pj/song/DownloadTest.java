/*
 * Tests the download path: the player's download button, the paid-days check, the mobile-data
 * warning, pausing and resuming from the downloading page, deletion, and the order of the
 * downloaded list. openPlayer logs in a new member and sets main, player and name, and localMusic
 * opens the "my music" tab on main. server.holdFile stops the served file at a byte count and
 * releaseFile lets it finish. scrambled compares the saved file with the copy the server serves.
 */
package com.pj.song;

import static com.pj.song.PlayerTest.picture;
import static com.pj.song.PlayerTest.row;
import static com.pj.song.PlayerTest.rowName;
import static com.pj.song.PlayerTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.pj.song.activity.DispachActivity;
import com.pj.song.db.DBSong;
import com.pj.song.utils.MD5Util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** Download a song from the player, the downloading page, delete a downloaded song. */
@Config(shadows = AppHarness.RealSleep.class)
public class DownloadTest extends AppHarness {
	static final String SONG = "upload/song/little star.mp3";
	/**
	 * The file name is MD5Util's digest of the server path, under the external storage folder.
	 */
	final File song = new File(Environment.getExternalStorageDirectory(), "HEBASONG/songDown/" + MD5Util.getMD5(SONG));
	/**
	 * openPlayer sets these, and the helpers and tests read them.
	 */
	Activity main, player;
	String name;

	@Test
	public void downloadNeedsVipDaysWarnsOnMobileDataResumesFromTheDownloadingPageAndIsListed() throws Exception {
		openPlayer("13700000001");
		// The toast count is taken before the click, so the wait below sees only the new toast.
		int toasts = ShadowToast.shownToastCount();
		player.findViewById(R.id.btn_down).performClick();
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		// Without paid days the click only shows a toast, and no warning dialog appears.
		assertEquals("", ShadowToast.getTextOfLatestToast());
		assertFalse(warned());

		server.recordPaidRecharge("13700000001", 30);
		// The file server stops sending after byte 300.
		server.holdFile(SONG, 300);
		player.findViewById(R.id.btn_down).performClick();
		// Robolectric's network is mobile data: the player warns first
		waitFor(this::warned);
		View local = localMusic();
		// Both counts stay zero while the warning is unanswered, so nothing starts before the user
		// confirms.
		assertEquals("0", text(local, R.id.txt_hasdownedcount));
		assertEquals("0", text(local, R.id.txt_downingcount));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// 300 of 832 bytes is 36.06 percent, shown as "36%".
		waitFor(() -> "36%".equals(text(player, R.id.txt_down)));

		// the downloading page shows it at byte 300 of 832, pauses it and resumes it (Range from 300,
		// which the file server holds at byte 600)
		downloading(local);
		waitFor(() -> ((ProgressBar) local.findViewById(R.id.pd_pro)).getProgress() == 300);
		assertEquals(832, ((ProgressBar) local.findViewById(R.id.pd_pro)).getMax());
		assertEquals("1", text(local, R.id.txt_downingcount));
		ImageView button = local.findViewById(R.id.btn_down);
		assertEquals(R.drawable.icon_btn_pausedownfile, picture(button));
		button.performClick();
		ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS); // a frame: the list binds its rows again
		assertEquals(R.drawable.icon_btn_downfile, picture(button));
		// The hold moves to byte 600 before resuming, so the resumed download stops there.
		server.holdFile(SONG, 600);
		button.performClick();
		waitFor(() -> ((ProgressBar) local.findViewById(R.id.pd_pro)).getProgress() == 600);
		// the list opened anew while the download runs follows it to its end
		main = open(DispachActivity.class, null);
		View again = localMusic();
		ProgressBar bar = downloading(again);
		// Releasing lets the rest through. Both the new list and the earlier one then reach 832
		// bytes and move the song to the downloaded count.
		server.releaseFile();
		waitFor(() -> "0".equals(text(again, R.id.txt_downingcount)) && "1".equals(text(again, R.id.txt_hasdownedcount)));
		assertEquals(832, bar.getProgress());
		waitFor(() -> "0".equals(text(local, R.id.txt_downingcount)) && "1".equals(text(local, R.id.txt_hasdownedcount)));
		waitFor(this::scrambled);
		// The downloaded row shows the first recommended song's name.
		assertEquals(name, text(local.findViewById(R.id.lay_content), R.id.txt_song_name));
	}

	@Test
	public void longPressAndConfirmDeletesADownloadedSong() throws Exception {
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		// With a Wi-Fi network the player shows no mobile-data warning, so this test confirms no
		// dialog.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		song.getParentFile().mkdirs();
		song.createNewFile(); // an empty file that an earlier download left: the player downloads the song anew
		openPlayer("13700000002");
		server.recordPaidRecharge("13700000002", 30);
		main = login("13700000002", "secret1"); // logged in again, with the days: "my music" opens
		View local = localMusic();
		// the "downloading" page, looked at before the download: it lists the download too
		((ViewGroup) ((ViewGroup) local.findViewById(R.id.mg)).getChildAt(1)).getChildAt(0).performClick();
		player.findViewById(R.id.btn_down).performClick();
		waitFor(() -> "1".equals(text(local, R.id.txt_hasdownedcount)) && "0".equals(text(local, R.id.txt_downingcount)));
		// Waits 300 ms of real time and runs the looper again, so a late second save would show
		// before the check.
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		assertTrue(scrambled()); // once, not undone by a second save
		waitFor(() -> local.findViewById(R.id.lay_content) != null);

		local.findViewById(R.id.lay_content).performLongClick();
		// Confirming removes the file, the database row and the count, and shows a toast.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(song.exists());
		assertEquals(0, DBSong.getCount(app, "13700000002"));
		assertEquals("0", text(local, R.id.txt_hasdownedcount));
		assertEquals("\u9352\u72bb\u6ace\u93b4\u612c\u59db", ShadowToast.getTextOfLatestToast());
	}

	@Test
	@Config(instrumentedPackages = "com.pj.song.db") // the database code then reads the host's clock, moved on below
	public void aSongDownloadedAMonthLaterIsListedFirst() throws Exception {
		openPlayer("13700000003");
		server.recordPaidRecharge("13700000003", 30);
		player.findViewById(R.id.btn_down).performClick();
		waitFor(this::warned);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(this::scrambled);
		// Moves the host clock on 30 days. The second song is saved with the later time and is
		// expected at the top of the list.
		ShadowSystemClock.advanceBy(Duration.ofDays(30));
		ListView home = PlayerTest.homeList(main);
		// The second recommended row, whose player follow(main) opens below.
		String later = rowName(home, 1);
		row(home, 1).performClick();
		follow(main).findViewById(R.id.btn_down).performClick();
		waitFor(this::warned);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		View local = localMusic();
		waitFor(() -> "2".equals(text(local, R.id.txt_hasdownedcount)));
		assertEquals(later, text(local.findViewById(R.id.lay_content), R.id.txt_song_name));
	}

	/** The player's warning before a download on mobile data shows. */
	private boolean warned() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The title is compared with the app's own warning title text.
		return d != null && d.isShowing() && "\u5a34\u4f80\u567a\u93bb\u612e\u305a!".equals(String.valueOf(shadowOf(d).getTitle()));
	}

	/** A new member logged in on the main screen, and the player of the first recommended song. */
	private void openPlayer(String mobile) throws Exception {
		createMember(mobile, "secret1");
		main = login(mobile, "secret1");
		ListView home = PlayerTest.homeList(main);
		name = rowName(home, 0);
		row(home, 0).performClick();
		player = follow(main);
	}

	/** The "my music" tab (it needs VIP days) and its first page, once loaded. */
	private View localMusic() {
		main.findViewById(R.id.tab_info).performClick();
		// 600 ms lets the tab switch and its first page load.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		return ((DispachActivity) main).getMainFragment().getLocalMusicFragment().getView();
	}

	/** The first row's bar on the "downloading" page of the given "my music" tab, once shown. */
	private static ProgressBar downloading(View local) {
		((ViewGroup) ((ViewGroup) local.findViewById(R.id.mg)).getChildAt(1)).getChildAt(0).performClick();
		// 600 ms lets the page switch, and then the wait ends once a row with a bar exists.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		waitFor(() -> local.findViewById(R.id.pd_pro) != null);
		return local.findViewById(R.id.pd_pro);
	}

	/** The song is on disk whole and scrambled: neighbouring bytes swapped. */
	private boolean scrambled() {
		try {
			// The copy the server serves, read from its files folder.
			byte[] served = Files.readAllBytes(Path.of("stubs/songservice/files", SONG));
			// A missing file counts as empty, so the check fails.
			byte[] kept = song.exists() ? Files.readAllBytes(song.toPath()) : new byte[0];
			// Each byte pair must be swapped in the kept file: served A B C D must be kept as B A
			// D C. With an odd length, the last byte is not compared.
			for (int i = 0; i + 1 < served.length; i += 2)
				if (kept.length < served.length || served[i] != kept[i + 1] || served[i + 1] != kept[i])
					return false;
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
