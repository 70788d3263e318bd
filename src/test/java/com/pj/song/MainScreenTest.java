/*
 * Tests the main screen after login: the side menu's red dots for notices, song notices and
 * messages, logging out, the menu toggle and the one-time guide, and the tabs, including the
 * paid-days check on "my music". member creates and logs in a member. call acts as another client
 * using the same request form. splash restarts the app through the welcome screen, so the screens
 * load their state from the server again.
 */
package com.pj.song;

import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.pj.song.activity.DispachActivity;
import com.pj.song.activity.LoginActivity;
import com.pj.song.activity.WelcomeActivity;
import com.pj.song.fragment.InfoFragment;
import com.pj.song.http.HttpParamsUtils;
import com.pj.song.http.HttpUtil;
import com.pj.song.pojo.LoginUser;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Red dots, log out, the main screen's side menu and guide, the tabs. */
public class MainScreenTest extends AppHarness {

	private DispachActivity member(String mobile) throws Exception {
		createMember(mobile, "secret1");
		return (DispachActivity) login(mobile, "secret1");
	}

	/** What another client of the service does (another device of the member): one service call. */
	private void call(String method, String json) throws Exception {
		new HttpUtil(app).getResponseStringByGet("http://www.songserver.example:8081/WebService.asmx/" + method
				+ "?jsonStr=" + HttpParamsUtils.getTargetJson(json) + "&key=" + HttpParamsUtils.getKey(json), null);
	}

	/** The splash of the started app, once its delay has passed. */
	private Activity splash() throws Exception {
		Activity splash = open(WelcomeActivity.class, null);
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		return follow(splash);
	}

	@Test
	public void redDotsShowUnconfirmedListsAndHideEmptyOnes() throws Exception {
		DispachActivity main = member("13900000001");
		InfoFragment menu = main.getMenuFragment();
		// A new member has unread notices and song notices on the server, while the message dot
		// stays invisible.
		waitFor(() -> menu.getPointNotice().getVisibility() == VISIBLE && menu.getPointSongNotice().getVisibility() == VISIBLE);
		assertEquals(INVISIBLE, menu.getPointMsg().getVisibility());

		// elsewhere the member reads the notices and song notices and posts a board message
		call("ConfirmMessage", new JSONObject().put("MemberId", "13900000001").put("MessageType", 0).put("MessageId", "1,2").toString());
		call("ConfirmMessage", new JSONObject().put("MemberId", "13900000001").put("MessageType", 2).put("MessageId", "101,102").toString());
		call("IssueMessage", new JSONObject().put("Sender", "13900000001").put("Content", "hello").toString());
		// The restart makes the app fetch the counts again, and waitFor polls until all three dots
		// change.
		splash();
		waitFor(() -> menu.getPointMsg().getVisibility() == VISIBLE && menu.getPointNotice().getVisibility() == INVISIBLE
				&& menu.getPointSongNotice().getVisibility() == INVISIBLE);
	}

	@Test
	public void logOutClearsTheMemberAndShowsLogin() throws Exception {
		DispachActivity main = member("13900000002");
		// btn_back opens the side menu, where btn_exit is.
		main.findViewById(R.id.btn_back).performClick();
		main.findViewById(R.id.btn_exit).performClick();
		assertFalse(LoginUser.isLogined(app));
		assertTrue(main.isFinishing());
		assertTrue(follow(main) instanceof LoginActivity);
	}

	@Test
	public void headButtonTogglesTheMenuAndTheGuideShowsOnce() throws Exception {
		DispachActivity main = member("13900000003");
		View guide = main.findViewById(R.id.img_yindao), menu = main.getMenuFragment().getView();
		assertEquals(VISIBLE, guide.getVisibility());
		guide.performClick();
		// 400 ms lets the guide's hiding finish.
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		assertEquals(GONE, guide.getVisibility());

		assertFalse(menu.isShown());
		main.findViewById(R.id.btn_back).performClick();
		assertTrue(menu.isShown());
		main.findViewById(R.id.btn_back).performClick();
		assertFalse(menu.isShown());

		// After one dismissal, a later start keeps the guide hidden.
		assertEquals(GONE, splash().findViewById(R.id.img_yindao).getVisibility());
	}

	@Test
	public void myMusicTabNeedsVipDays() throws Exception {
		DispachActivity main = member("13900000004");
		main.findViewById(R.id.tab_music).performClick();
		// The music tab shows its search button in place of the home list.
		waitFor(() -> main.findViewById(R.id.btn_search) != null && main.findViewById(R.id.btn_search).isShown());
		assertFalse(main.findViewById(R.id.list).isShown());
		main.findViewById(R.id.tab_main).performClick();
		waitFor(() -> main.findViewById(R.id.list).isShown() && !main.findViewById(R.id.btn_search).isShown());
		main.findViewById(R.id.tab_music).performClick();

		main.findViewById(R.id.tab_info).performClick();
		// Without paid days the info tab only shows a toast and creates no local music fragment.
		assertEquals("\u93ae\u3127\u6b91vip\u93c8\u71bc\u6aba\u5bb8\u8336\u7e43\u951b\u5c7c\u7b09\u9473\u6212\u5a07\u9422\u3128\ue1da\u59af\u2033\u6f61\u9354\u71bb\u5158",
				ShadowToast.getTextOfLatestToast());
		assertNull(main.getMainFragment().getLocalMusicFragment());

		server.recordPaidRecharge("13900000004", 30);
		// After the recharge, the restart refreshes the stored member to 30 days, and the tab then
		// opens.
		DispachActivity again = (DispachActivity) splash();
		waitFor(() -> LoginUser.getLoginUser(app).getRemainDay() == 30);
		again.findViewById(R.id.tab_info).performClick();
		waitFor(() -> again.getMainFragment().getLocalMusicFragment() != null
				&& again.getMainFragment().getLocalMusicFragment().getView().isShown());
		assertFalse(again.findViewById(R.id.btn_search) != null && again.findViewById(R.id.btn_search).isShown());
	}
}
