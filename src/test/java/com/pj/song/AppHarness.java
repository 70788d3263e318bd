/*
 * Base class for every test. Before each test it mounts external storage, starts SongService and
 * grants the app every permission its manifest requests. After each test it destroys any
 * MusicService it built and stops SongService. Its helpers act as the system and the user would:
 * open shows an activity, follow opens the screen another one started, deliverServices replays
 * service intents, waitFor runs the main looper while background threads reply, and createMember
 * and login set up an account. Tests opt into RealSleep through @Config.
 */
package com.pj.song;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.SystemClock;
import android.widget.EditText;

import com.pj.song.http.HttpParamsUtils;
import com.pj.song.http.HttpUtil;
import com.pj.song.pojo.LoginUser;
import com.pj.song.service.MusicService;
import com.pj.song.stub.SongService;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * What the app's tests share: the host's part (storage mounted before the app starts, the manifest's
 * permissions granted), the song service replacement running, and waiting for replies that come back on
 * the app's own threads.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public abstract class AppHarness {
	/**
	 * A fresh service is started for each test in startHost.
	 */
	protected SongService server;
	protected Application app;
	/**
	 * Stays null until deliverServices builds the service for the first start request.
	 */
	private ServiceController<MusicService> music;

	@Before
	public void startHost() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = SongService.start();
		app = RuntimeEnvironment.getApplication();
		// Grants exactly what the manifest requests, so the app's permission checks pass without a
		// dialog.
		shadowOf(app).grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
	}

	@After
	public void stopServer() {
		if (music != null)
			music.destroy(); // the test's app goes, and the system ends its service: no player of it plays on
		SongService.stop();
	}

	/** Runs the main looper until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) {
		// 200 rounds with a 50 ms sleep each give about 10 s of real time before the test fails.
		// Each round runs the looper first, so a condition that posted work already meets passes
		// without sleeping.
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out");
	}

	/** Hands the app's stopService/startService calls to MusicService, as the system does. */
	protected void deliverServices() {
		// A stop request destroys the running service before the start requests are replayed.
		if (shadowOf(app).getNextStoppedService() != null && music != null) {
			music.destroy();
			music = null;
		}
		// Drains every queued start intent. The service is created once, and later intents only
		// reach startCommand, as with a running service.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			if (music == null)
				music = Robolectric.buildService(MusicService.class, i).create();
			music.withIntent(i).startCommand(0, 0);
		}
	}

	/**
	 * The host's clock: SystemClock.sleep waits as on a device. Robolectric's only moves its clock on, so the
	 * app's 500 ms download polls (DownFileUtil) would spin and flood the main looper with progress ticks.
	 */
	@Implements(SystemClock.class)
	public static class RealSleep extends ShadowPausedSystemClock {
		@Implementation
		protected static void sleep(long ms) {
			try {
				Thread.sleep(ms);
			} catch (InterruptedException e) {
				// Keeps the thread's interrupt flag instead of dropping it.
				Thread.currentThread().interrupt();
			}
		}
	}

	protected static <T extends Activity> T open(Class<T> type, Intent intent) {
		// setup takes the activity through create, start and resume and makes it visible.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Opens the screen that the given one started last, as the system would. */
	@SuppressWarnings("unchecked")
	protected static Activity follow(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		// The started intent's class is loaded by name and built with that same intent, so its
		// extras reach the new screen.
		return open((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next);
	}

	/** Creates a member on the service as the registration screen does (same request, same hash). */
	protected void createMember(String mobile, String password) throws Exception {
		JSONObject job = new JSONObject();
		job.put("MemberId", mobile);
		job.put("Password", LoginUser.getPasswordEncodeStr(password));
		job.put("MemberName", "m" + mobile);
		String js = job.toString();
		// The JSON is sent as jsonStr together with a key computed from that same JSON, the form
		// every service call in these tests uses.
		new HttpUtil(app).getResponseStringByGet("http://www.songserver.example:8081/WebService.asmx/CreateMember?jsonStr="
				+ HttpParamsUtils.getTargetJson(js) + "&key=" + HttpParamsUtils.getKey(js), null);
	}

	/** Logs in through the login screen as a user does, and returns the screen it opens. */
	protected Activity login(String mobile, String password) throws Exception {
		Activity login = open(com.pj.song.activity.LoginActivity.class, null);
		((EditText) login.findViewById(R.id.edt_user)).setText(mobile);
		((EditText) login.findViewById(R.id.edt_pwd)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
		// The login screen finishes itself only after the server's reply, so the wait covers the
		// network round trip.
		waitFor(login::isFinishing);
		return follow(login);
	}
}
