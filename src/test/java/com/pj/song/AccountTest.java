/*
 * Tests the account screens end to end under Robolectric: the splash's routing, the refusal of
 * empty login fields, registration with its e-mail check, a wrong password and the member refresh
 * on a later start. Each test opens screens with open and follows the intents they start with
 * follow. waitFor covers the replies that arrive on the app's threads. The result is checked both
 * in the stored member, through LoginUser, and in the server's records, through server.member.
 */
package com.pj.song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.pj.song.activity.DispachActivity;
import com.pj.song.activity.LoginActivity;
import com.pj.song.activity.RegeditActivity;
import com.pj.song.activity.WelcomeActivity;
import com.pj.song.pojo.LoginUser;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppHarness {

	@Test
	public void splashOfNewUserShowsLoginAndEmptyFieldsAreRefused() throws Exception {
		Activity splash = open(WelcomeActivity.class, null);
		// The splash starts the next screen after a delay. Moving the looper on 2000 ms runs that
		// step, so follow then finds the started intent.
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		Activity login = follow(splash);
		assertTrue(login instanceof LoginActivity);

		// Both fields are empty here, so the click only shows a toast.
		login.findViewById(R.id.btn_login).performClick();
		assertEquals("\u7487\u75af\u7ded\u934f\u30e8\u5904\u9359\ufffd", ShadowToast.getTextOfLatestToast());
		((EditText) login.findViewById(R.id.edt_user)).setText("13800000001");
		login.findViewById(R.id.btn_login).performClick();
		assertEquals("\u7487\u75af\u7ded\u934f\u30e5\u7611\u942e\ufffd", ShadowToast.getTextOfLatestToast());
		// The condition is already true, so this idles the main looper once and lets anything the
		// clicks posted run before the checks below.
		waitFor(() -> true);
		// The refused logins started no screen and stored no member.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(LoginUser.isLogined(app));
	}

	@Test
	public void registrationRefusesABadEmailThenTheMemberComesBackToLoginAndLogsIn() throws Exception {
		LoginActivity login = open(LoginActivity.class, null);
		// The header's right button starts registration for a result. The same intent builds the
		// RegeditActivity, so its result can later be handed back to login.
		login.findViewById(R.id.txt_head_right).performClick();
		Intent forResult = shadowOf(login).getNextStartedActivityForResult().intent;
		RegeditActivity regedit = open(RegeditActivity.class, forResult);
		// a picture picker's answer may reach a new instance of the screen (the system recreated it meanwhile)
		shadowOf(regedit).callOnActivityResult(3002, Activity.RESULT_CANCELED, null);
		((EditText) regedit.findViewById(R.id.edt_mobile)).setText("13800000002");
		((EditText) regedit.findViewById(R.id.edt_pwd)).setText("la@sol#7");
		((EditText) regedit.findViewById(R.id.edt_pwd_confirm)).setText("la@sol#7");
		// The flipper moves to page 1 only after an asynchronous reply, which is why waitFor polls
		// for it.
		regedit.findViewById(R.id.btn_next).performClick();
		ViewFlipper flipper = regedit.findViewById(R.id.viewFlipper);
		waitFor(() -> flipper.getDisplayedChild() == 1);
		((EditText) regedit.findViewById(R.id.edt_username)).setText("Li");
		EditText email = regedit.findViewById(R.id.edt_email);
		email.setText("li.example.com");
		regedit.findViewById(R.id.btn_complete).performClick();
		// One second after the bad address, the screen is still open and the server has no member,
		// so the address was refused before any request was sent.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(regedit.isFinishing());
		assertNull(server.member("13800000002"));
		// An empty e-mail is accepted: completing again creates the member named "Li" and finishes
		// the screen.
		email.setText("");
		regedit.findViewById(R.id.btn_complete).performClick();
		waitFor(regedit::isFinishing);
		assertEquals("Li", server.member("13800000002").get("MemberName"));

		// Hands the registration's result back as the system would. The login screen then fills in
		// the new mobile number.
		shadowOf(login).receiveResult(forResult, shadowOf(regedit).getResultCode(), shadowOf(regedit).getResultIntent());
		assertEquals("13800000002", ((EditText) login.findViewById(R.id.edt_user)).getText().toString());
		((EditText) login.findViewById(R.id.edt_pwd)).setText("la@sol#7");
		login.findViewById(R.id.btn_login).performClick();
		waitFor(login::isFinishing);
		assertTrue(follow(login) instanceof DispachActivity);
		assertEquals("13800000002", LoginUser.getLoginUser(app).getMemberId());
	}

	@Test
	public void wrongPasswordIsRefusedWithTheServersMessage() throws Exception {
		createMember("13800000003", "secret1");
		LoginActivity login = open(LoginActivity.class, null);
		((EditText) login.findViewById(R.id.edt_user)).setText("13800000003");
		((EditText) login.findViewById(R.id.edt_pwd)).setText("secret2");
		login.findViewById(R.id.btn_login).performClick();
		// The login reply arrives on another thread, so the test waits for any toast before
		// reading its text.
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
		assertFalse(LoginUser.isLogined(app));
	}

	@Test
	public void splashOfMemberOpensMainAndRefreshesTheStoredMember() throws Exception {
		createMember("13800000004", "secret1");
		login("13800000004", "secret1");
		// recordPaidRecharge adds 30 days on the server only. The stored member still shows 0
		// until the next start's splash refreshes it.
		assertEquals(0, LoginUser.getLoginUser(app).getRemainDay());
		server.recordPaidRecharge("13800000004", 30);

		Activity splash = open(WelcomeActivity.class, null);
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		assertTrue(follow(splash) instanceof DispachActivity);
		waitFor(() -> LoginUser.getLoginUser(app).getRemainDay() == 30);
	}
}
