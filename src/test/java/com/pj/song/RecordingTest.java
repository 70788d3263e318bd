/*
 * Covers the now-playing button, recording along with a downloaded song, the recordings list and a
 * ringing call, using the shared user steps in the nested Steps class. Steps keeps every
 * MediaPlayer the app creates, so playing checks whether any of them is playing, optionally from a
 * given file. until advances the main looper in 100 ms steps and runs services between checks.
 * downloadedSong builds on home, and recording builds on downloadedSong, so each test starts from
 * a fresh login of the same member. Durations for files the shadow player cannot measure are
 * registered through media before those files are opened.
 */
package com.pj.song;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivenor.lib.pullrefresh.PullToRefreshListView;
import com.pj.song.activity.DispachActivity;
import com.pj.song.activity.PApplication;
import com.pj.song.activity.PlayDetailActivity;
import com.pj.song.adapter.MusicItemAdapter;
import com.pj.song.adapter.RecodeAdapter;
import com.pj.song.db.DBRecode;
import com.pj.song.db.DBSong;
import com.pj.song.http.PDownUtils;
import com.pj.song.pojo.Song;
import com.pj.song.pojo.SongItem;
import com.pj.song.utils.MD5Util;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Now playing, recording along with a downloaded song, recordings, a ringing call. */
public class RecordingTest extends AppHarness {
	/**
	 * Created per test instance, so the player list and the main activity never carry over from
	 * one test to the next.
	 */
	private final Steps steps = new Steps(this);

	@Test
	public void nowPlayingOpensThePlayerOfThePlayingSong() throws Exception {
		View home = steps.home();
		DispachActivity main = steps.main;
		String name = ((TextView) Steps.row(home, R.id.txt_song_name, 0)).getText().toString();
		Steps.row(home, R.id.lay_content, 0).performClick();
		PlayDetailActivity player = (PlayDetailActivity) follow(main);
		// The song's URL is turned into the download address the app plays from, and it is
		// registered at 26 s so it can be prepared.
		Steps.media(PDownUtils.getDownUrl(((SongItem) player.getIntent().getSerializableExtra("data")).song.DownloadUrl), 26000);
		player.findViewById(R.id.btn_start).performClick();
		steps.until(steps::playing);
		// Going back leaves the song playing. The head's right button must reopen that same song
		// with the pause picture shown.
		player.findViewById(R.id.btn_back).performClick();

		main.findViewById(R.id.btn_image_head_right).performClick();
		PlayDetailActivity now = (PlayDetailActivity) follow(main);
		steps.until(() -> name.equals(((TextView) now.findViewById(R.id.txt_songname)).getText().toString()));
		assertEquals(R.drawable.icon_pause, shadowOf(((ImageView) now.findViewById(R.id.btn_start)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void recordingAlongIsSavedAndListedWithItsLength() throws Exception {
		PlayDetailActivity player = steps.downloadedSong();
		Song song = DBSong.getSongByUserId(app, Steps.MEMBER).get(0);
		player.findViewById(R.id.btn_record).performClick();
		// Recording plays the downloaded song's _encodetemp file, so that file being played shows
		// the recording has started.
		steps.until(() -> steps.playing(song.localPath + "_encodetemp"));
		steps.stopAndSave(player);

		assertFalse(steps.playing());
		View recs = steps.recordings();
		assertEquals(song.ChineseSongName, ((TextView) Steps.row(recs, R.id.txt_title, 0)).getText().toString());
		// The length comes from the 7000 ms registered in stopAndSave and is shown as 00:07.
		assertEquals("00:07", ((TextView) Steps.row(recs, R.id.txt_songlen, 0)).getText().toString());
		// The recording counter in "my music" must read one after the save.
		assertEquals("1", ((TextView) steps.local().findViewById(R.id.txt_luyincount)).getText().toString());
	}

	@Test
	public void recordingPlaysInThePlayerAndLongPressDeletesIt() throws Exception {
		String file = steps.recording();
		// The recording is played from its _encodetemp copy, which is registered at 7 s.
		Steps.media(file + "_encodetemp", 7000);
		View recs = steps.recordings();

		Steps.row(recs, R.id.content, 0).performClick();
		PlayDetailActivity replay = (PlayDetailActivity) follow(steps.main);
		assertEquals(DBSong.getSongByUserId(app, Steps.MEMBER).get(0).ChineseSongName,
				((TextView) replay.findViewById(R.id.txt_songname)).getText().toString());
		// A recording opens the player without the record button.
		assertEquals(View.GONE, replay.findViewById(R.id.btn_record).getVisibility());
		replay.findViewById(R.id.btn_start).performClick();
		steps.until(() -> steps.playing(file + "_encodetemp"));
		// The played copy must hold the same bytes that were written as the recorder's file.
		assertArrayEquals(Steps.VOICE, Files.readAllBytes(new File(file + "_encodetemp").toPath()));

		// A long press asks for confirmation. After yes, the row, the file, the counter and the
		// database entry must all be gone.
		Steps.row(recs, R.id.content, 0).performLongClick();
		steps.confirm();
		steps.until(() -> Steps.row(recs, R.id.content, 0) == null);
		assertEquals("0", ((TextView) steps.local().findViewById(R.id.txt_luyincount)).getText().toString());
		assertFalse(new File(file).exists());
		assertEquals(0, DBRecode.getCount(app, Steps.MEMBER));
	}

	@Test
	public void incomingCallStopsThePlayerAndTheRecording() throws Exception {
		PlayDetailActivity player = steps.downloadedSong();
		player.findViewById(R.id.btn_record).performClick();
		steps.until(steps::playing);

		// Setting the shadow telephony state to ringing must stop both playing and recording.
		shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, "10086");
		steps.until(() -> !steps.playing());
		// no longer recording: play, refused while recording, plays again
		player.findViewById(R.id.btn_start).performClick();
		steps.until(steps::playing);
	}

	/** The user's steps and the host's part, shared with ShareTest. */
	static final class Steps {
		/**
		 * Every test here logs in as this member, so the database rows and files the checks read
		 * are its own.
		 */
		static final String MEMBER = "13900000001";
		/**
		 * Bytes written as the recorder's file, later compared with the copy the player plays.
		 */
		static final byte[] VOICE = { 1, 2, 3, 4, 5 };
		private final AppHarness harness;
		/**
		 * Every MediaPlayer created after home sets its listener, released ones included.
		 */
		private final List<MediaPlayer> players = new ArrayList<>();
		DispachActivity main;

		Steps(AppHarness harness) {
			this.harness = harness;
		}

		/** A new member logs in; returns the home list once its first row shows. */
		View home() throws Exception {
			// The listener is set before login, so players created during start-up are recorded
			// too.
			ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
			harness.createMember(MEMBER, "secret1");
			main = (DispachActivity) harness.login(MEMBER, "secret1");
			View home = main.findViewById(R.id.list);
			until(() -> row(home, R.id.lay_content, 0) != null);
			return home;
		}

		/** A member with VIP days (recharged after login: the download refreshes them) downloads the first home song in its player, then opens it from the downloaded songs. */
		PlayDetailActivity downloadedSong() throws Exception {
			View home = home();
			// The recharge is recorded only after login, so the VIP days reach the app only
			// through the refresh that the download triggers.
			harness.server.recordPaidRecharge(MEMBER, 30);
			row(home, R.id.lay_content, 0).performClick();
			PlayDetailActivity player = (PlayDetailActivity) follow(main);
			player.findViewById(R.id.btn_down).performClick();
			confirm(); // on mobile data the app asks first
			// The download counts as finished when the database holds one song and the
			// application's pool of running downloads is empty.
			until(() -> DBSong.getCount(harness.app, MEMBER) == 1 && ((PApplication) harness.app).getDownFilePool().isEmpty());
			player.findViewById(R.id.btn_back).performClick();

			main.findViewById(R.id.tab_info).performClick();
			until(() -> local() != null);
			// The downloaded-songs list is found among "my music"'s pull-to-refresh lists by its
			// adapter type.
			View songs = list(local(), MusicItemAdapter.class);
			until(() -> row(songs, R.id.lay_content, 0) != null);
			row(songs, R.id.lay_content, 0).performClick();
			// The local file is registered at 26 s before the player opens it.
			media(DBSong.getSongByUserId(harness.app, MEMBER).get(0).localPath + "_encodetemp", 26000);
			return (PlayDetailActivity) follow(main);
		}

		/** Records along with a downloaded song and saves it; returns the saved recording's file. */
		String recording() throws Exception {
			PlayDetailActivity player = downloadedSong();
			player.findViewById(R.id.btn_record).performClick();
			until(this::playing);
			stopAndSave(player);
			// The recording's path is read back from the database rather than built by the test.
			return new DBRecode(harness.app).getAllRecodeByUserId(MEMBER).get(0).getRecodeSongFilePath();
		}

		/** The recorder has written its file (the host reports 7 s for it); record again stops, and the user saves. */
		void stopAndSave(PlayDetailActivity player) throws Exception {
			// The name matches the recorder's output file: rec_, then the MD5 of the song's
			// download URL, then _temp, in the app's recording folder. The test writes VOICE there
			// and registers 7 s for it before tapping record again to stop.
			File out = new File(PDownUtils.getRecodePath(harness.app) + "rec_"
					+ MD5Util.getMD5(DBSong.getSongByUserId(harness.app, MEMBER).get(0).DownloadUrl) + "_temp");
			Files.write(out.toPath(), VOICE);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(harness.app, Uri.fromFile(out)), new ShadowMediaPlayer.MediaInfo(7000, 0));
			player.findViewById(R.id.btn_record).performClick();
			confirm();
			until(() -> DBRecode.getCount(harness.app, MEMBER) == 1);
			// the player that measured the recording's length is released
			DataSource rec = DataSource.toDataSource(harness.app, Uri.fromFile(out));
			assertFalse(players.stream().anyMatch(p -> rec.equals(shadowOf(p).getDataSource())
					&& shadowOf(p).getState() != ShadowMediaPlayer.State.END));
		}

		/** Waits for the app's question and answers yes. */
		void confirm() {
			// ProgressDialog is a subclass of AlertDialog, so it is excluded, and only a question
			// dialog that is showing gets answered.
			until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog d && !(d instanceof ProgressDialog) && d.isShowing());
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}

		/** The recordings tab of "my music", once its first row shows. */
		View recordings() {
			((ViewGroup) local().findViewById(R.id.mg)).findViewWithTag(2).performClick();
			// After the tab switch, the recordings list is found by its RecodeAdapter.
			View recs = list(local(), RecodeAdapter.class);
			until(() -> row(recs, R.id.content, 0) != null);
			return recs;
		}

		View local() {
			// Null until the main fragment has created the local music fragment, which callers
			// wait for through until.
			return main.getMainFragment().getLocalMusicFragment() == null ? null
					: main.getMainFragment().getLocalMusicFragment().getView();
		}

		static void media(String source, int ms) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(ms, 0));
		}

		boolean playing() {
			return players.stream().anyMatch(MediaPlayer::isPlaying);
		}

		boolean playing(String path) {
			// Data sources are compared as values built from the same path string, not as player
			// objects.
			return players.stream().anyMatch(p -> p.isPlaying() && DataSource.toDataSource(path).equals(shadowOf(p).getDataSource()));
		}

		/** Lets time pass, on the clock and the app's threads, running the services, until the condition holds. */
		void until(BooleanSupplier condition) {
			waitFor(() -> {
				// Each poll advances the main clock by 100 ms and runs pending service work, so
				// delayed posts and services move forward between checks.
				ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
				harness.deliverServices();
				return condition.getAsBoolean();
			});
		}

		/** The view with the given id in the n-th shown row that has one. */
		static View row(View list, int id, int n) {
			// Only created child rows are searched, and rows without the id, such as headers, are
			// skipped.
			ListView lv = ((PullToRefreshListView) list).getRefreshableView();
			for (int i = 0; i < lv.getChildCount(); i++)
				if (lv.getChildAt(i).findViewById(id) != null && n-- == 0)
					return lv.getChildAt(i).findViewById(id);
			return null;
		}

		/** The pull-to-refresh list under root whose adapter is of the given type. */
		private static View list(View root, Class<?> adapter) {
			if (root instanceof PullToRefreshListView l) {
				Object a = l.getRefreshableView().getAdapter();
				// A list wrapped with header views is unwrapped before its adapter type is
				// compared.
				if (adapter.isInstance(a instanceof HeaderViewListAdapter w ? w.getWrappedAdapter() : a))
					return l;
			}
			// A depth-first search over the view tree, where the first match in child order wins.
			if (root instanceof ViewGroup g)
				for (int i = 0; i < g.getChildCount(); i++) {
					View v = list(g.getChildAt(i), adapter);
					if (v != null)
						return v;
				}
			return null;
		}
	}
}
