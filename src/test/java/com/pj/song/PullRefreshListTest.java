/*
 * Checks paging and pull-to-refresh on the message board list. 22 messages are posted through the
 * app's own HTTP helper; the board then loads the first 20, a tap on the footer fetches the rest,
 * and a pull gesture reloads from the top. Requests are counted from the app's log lines under the
 * tag des, so the test can tell that a double tap or a tap after the last page sends nothing.
 */
package com.pj.song;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brivenor.lib.pullrefresh.PullToRefreshListView;
import com.pj.song.activity.MsgBoardActivity;
import com.pj.song.http.HttpParamsUtils;
import com.pj.song.http.HttpUtil;
import com.pj.song.pojo.BoardMsg;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

public class PullRefreshListTest extends AppHarness {

	@Test
	public void boardLoadsTheNextPageOnceStopsWhenNoMoreAndRefreshesOnPull() throws Exception {
		createMember("13800000021", "secret1");
		login("13800000021", "secret1");
		for (int i = 0; i < 22; i++)
			post("m" + i);
		MsgBoardActivity board = open(MsgBoardActivity.class, null);
		PullToRefreshListView list = board.findViewById(R.id.list);
		ListView lv = list.getRefreshableView();
		View pullHeader = ((ViewGroup) lv.getChildAt(0)).getChildAt(0);
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		// The first page holds 20 of the 22 messages, and the pull header hides once loading ends.
		waitFor(() -> rows(lv) == 20 && pullHeader.getVisibility() == View.GONE);

		int asked = asked();
		View foot = board.findViewById(R.id.lay_foot), progress = board.findViewById(R.id.pb_more);
		foot.performClick();
		assertEquals(View.VISIBLE, progress.getVisibility());
		// A second tap while the first load is still running must not send another request, which
		// is checked by asked rising by only one.
		foot.performClick();
		waitFor(() -> rows(lv) == 22);
		assertEquals(asked + 1, asked());
		// Rows keep posting order, with the new page appended after row 19.
		assertEquals("m0 m19 m20 m21", content(lv, 0) + " " + content(lv, 19) + " " + content(lv, 20) + " " + content(lv, 21));
		assertEquals(View.GONE, progress.getVisibility());

		// Once the last page has loaded, the footer loads nothing more, even though a newer
		// message exists. That message appears only through a refresh.
		post("late");
		foot.performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.GONE, progress.getVisibility());
		assertEquals(asked + 1, asked());
		assertEquals(22, rows(lv));

		long t = SystemClock.uptimeMillis();
		// A drag down at x 100 from y 10 to 400 opens the pull header. Releasing it starts a
		// refresh, which reloads the list with the late message, giving 23 rows.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 200 },
				{ MotionEvent.ACTION_MOVE, 400 }, { MotionEvent.ACTION_UP, 400 } })
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
		assertEquals(View.VISIBLE, pullHeader.getVisibility());
		waitFor(() -> rows(lv) == 23 && pullHeader.getVisibility() == View.GONE);
	}

	private static int rows(ListView lv) {
		// Counts the wrapped adapter directly, so header and footer views are never included.
		return ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter().getCount();
	}

	private static String content(ListView lv, int row) {
		View v = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter().getView(row, null, lv);
		String text = ((TextView) v.findViewById(R.id.txt_item_content)).getText().toString();
		return text.substring(text.lastIndexOf(' ') + 1); // the message after its reply marker
	}

	/** Requests for the board's list so far (the app logs each URL it opens). */
	private static int asked() {
		return (int) ShadowLog.getLogsForTag("des").stream().filter(l -> l.msg.contains("/GetMessageList?")).count();
	}

	/** A board message posted with the app's own request, as MsgBoardActivity sends it. */
	private void post(String text) {
		BoardMsg bm = new BoardMsg();
		bm.content = text;
		bm.sender = "13800000021";
		String js = bm.getRequestJsonStr();
		// The JSON is sent through getTargetJson, while the key is computed over the original
		// JSON, as the app does it.
		new HttpUtil(app).getResponseStringByGet("http://www.songservice.example:8081/WebService.asmx/IssueMessage?jsonStr="
				+ HttpParamsUtils.getTargetJson(js) + "&key=" + HttpParamsUtils.getKey(js), null);
	}
}
