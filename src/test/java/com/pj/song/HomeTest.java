/*
 * Tests the home screen: recommended songs paged in through the list's load-more footer, and the
 * banner pager whose pages open a web screen, a browser and the sign screen. It also checks that a
 * tap retries a banner whose picture failed to load, and that the four sign pages open a detail
 * dialog for each picture. home gives a new member's main screen. The banner helpers read pages
 * from the ViewPager's children, which exist only for pages already created, so loaded checks the
 * child count first.
 */
package com.pj.song;

import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivenor.lib.pullrefresh.PullToRefreshListView;
import com.pj.song.activity.SignActivity;
import com.pj.song.activity.WebActivity;
import com.pj.song.stub.SongService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The home list and its banners, the sign pages; a failed banner's tap-to-retry. */
public class HomeTest extends AppHarness {

	/** The main screen of a new member, once its first home refresh has started (500 ms after it shows). */
	private Activity home(String mobile) throws Exception {
		createMember(mobile, "secret1");
		Activity main = login(mobile, "secret1");
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		return main;
	}

	private static ViewPager banners(Activity main) {
		return main.findViewById(R.id.vPager);
	}

	/** The picture of a banner page (pages are added to the pager in the order it creates them). */
	private static View banner(Activity main, int page) {
		return banners(main).getChildAt(page).findViewById(R.id.img_content);
	}

	/** Whether a banner page shows its picture (it is created and loaded). */
	private static boolean loaded(Activity main, int page) {
		return banners(main).getChildCount() > page && banner(main, page).getVisibility() == VISIBLE;
	}

	private static int songs(ListView list) {
		// The adapter count includes header and footer views. For example, 20 songs with 1 header
		// and 2 footers give 23 - 1 - 2 = 20 song rows.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	@Test
	public void recommendedSongsComePageByPageAndBannersOpenTheirPages() throws Exception {
		// Adds 20 recommended songs without a download URL. The test expects 20 rows after the
		// first page and 22 after the next.
		for (int i = 1; i <= 20; i++)
			server.addSong(Map.of("KeyId", "90" + i, "ChineseSongName", "Etude " + i, "DownloadUrl", "", "IsRecommend", "1",
					"Pages", List.of()));
		Activity main = home("13700000001");
		ListView list = ((PullToRefreshListView) main.findViewById(R.id.list)).getRefreshableView();
		// Pages 0 and 1 are created first. Page 2 is created only after the pager moves to item 1.
		waitFor(() -> songs(list) == 20 && loaded(main, 0) && loaded(main, 1));
		assertNotNull(banner(main, 0).getBackground());

		banner(main, 0).performClick();
		Activity web = follow(main);
		assertTrue(web instanceof WebActivity);
		assertEquals("About", ((TextView) web.findViewById(R.id.txt_head_title)).getText().toString());
		assertEquals("http://www.musicapp.example/about.html", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
		banner(main, 1).performClick();
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.musicapp.example/", browser.getDataString());
		// A ViewPager keeps one page on each side of the current one, so item 1 brings page 2 into
		// being.
		banners(main).setCurrentItem(1);
		waitFor(() -> loaded(main, 2));
		banner(main, 2).performClick();
		assertTrue(follow(main) instanceof SignActivity);

		// the user scrolls to the end of the list: the next page is appended
		list.setSelection(list.getAdapter().getCount() - list.getFooterViewsCount() - 1);
		waitFor(() -> songs(list) == 22);
	}

	@Test
	public void aBannerWhoseDownloadFailedLoadsWhenTapped() throws Exception {
		Activity main = home("13700000002");
		waitFor(() -> loaded(main, 0) && loaded(main, 1));
		SongService.stop(); // the file server goes away while the next banner loads
		banners(main).setCurrentItem(1);
		View loading = banners(main).getChildAt(2).findViewById(R.id.lay_loading);
		// The loading view gets a click listener once the failure is shown.
		waitFor(loading::hasOnClickListeners);
		Thread.sleep(500); // the loading dots have stopped: the failure text stays
		ShadowLooper.idleMainLooper();
		assertEquals("\u9354\u72ba\u6d47\u6fb6\u8fab\u89e6\u951b\u5c80\u5063\u9351\u5a5a\u5678\u7487\ufffd",
				((TextView) loading.findViewById(R.id.txt_load)).getText().toString());

		SongService.start();
		// With the server back, the tap loads the picture again.
		loading.performClick();
		waitFor(() -> loaded(main, 2));
	}

	@Test
	public void signPagesShowFourPagesAndATapShowsThatPicturesDetail() throws Exception {
		SignActivity sign = open(SignActivity.class, null);
		ViewPager pager = sign.findViewById(R.id.page);
		assertEquals(4, pager.getAdapter().getCount());
		View second = pager.getChildAt(0).findViewById(R.id.img_2);
		assertEquals(R.drawable.page1_2, shadowOf(second.getBackground()).getCreatedFromResId());
		tap(second);
		// A tap on the second picture of page 1 opens a dialog with that picture's detail.
		assertEquals(R.drawable.page_d_1_2, shadowOf(detail(ShadowDialog.getLatestDialog()).getBackground()).getCreatedFromResId());

		pager.setCurrentItem(1);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		View sixth = pager.getChildAt(1).findViewById(R.id.img_6);
		assertEquals(R.drawable.page2_6, shadowOf(sixth.getBackground()).getCreatedFromResId());
		tap(sixth);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(R.drawable.page_d_2_6, shadowOf(detail(dialog).getBackground()).getCreatedFromResId());
	}

	/** A finger's press and release on the view; its click comes about 100 ms after the release. */
	private static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 10, 10, 0));
		// Idling 300 ms runs the click that the release posted.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
	}

	/** The dialog's picture: the first view in it with a background. */
	private static View detail(Dialog dialog) {
		return withBackground(dialog.getWindow().getDecorView());
	}

	private static View withBackground(View v) {
		// Only leaf views are returned: a group with a background is searched through, depth first
		// in child order.
		if (v.getBackground() != null && !(v instanceof ViewGroup))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = withBackground(((ViewGroup) v).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}
}
