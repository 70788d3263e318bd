/*
 * Storage is mounted and every permission is granted before the launcher activity is built, so the
 * app starts as on a ready device. The splash's next intent, if any, replaces it as the screen.
 * Then real sleeps with looper idles let background work post its results before the decor view is
 * drawn. The service is stopped in finally, even when a step throws.
 */
package com.pj.song;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import com.pj.song.stub.SongService;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start (README): runs the song service replacement, launches the manifest's launcher activity in
 * its host (Robolectric), lets the splash's delay pass, prints which screen shows and writes its
 * picture to target/start.png. Not part of the plain test run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyLoad.ON)
public class StartApp {
	@Test
	public void start() throws Exception {
		SongService.start();
		try {
			// the device's part: its storage is mounted before the app starts
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			Application app = RuntimeEnvironment.getApplication();
			PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
			// Grants exactly what the manifest requests, read with GET_PERMISSIONS, so the app's
			// runtime permission checks pass.
			shadowOf(app).grantPermissions(info.requestedPermissions);
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Activity screen = start(launch);
			// 2500 ms of looper clock covers the splash delay. getNextStartedActivity then gives
			// the intent the splash started; if it is null, the splash itself is pictured.
			ShadowLooper.idleMainLooper(2500, java.util.concurrent.TimeUnit.MILLISECONDS);
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next != null) {
				screen = start(next);
			}
			// Ten real 100 ms sleeps let work on other threads finish, and each idle runs what
			// they posted.
			for (int i = 0; i < 20; i++) {
				Thread.sleep(100);
				ShadowLooper.idleMainLooper();
			}
			View view = screen.getWindow().getDecorView();
			// Relies on setup() having laid out the decor view; native graphics mode makes draw
			// paint real pixels.
			Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(bitmap));
			try (OutputStream out = new FileOutputStream("target/start.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen shown: " + screen.getClass().getSimpleName() + " (picture: target/start.png)");
		} finally {
			SongService.stop();
		}
	}

	@SuppressWarnings("unchecked")
	private static Activity start(Intent intent) throws ClassNotFoundException {
		// Only explicit intents work here: getComponent names the class, which is loaded by name,
		// and setup() runs create, start and resume.
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
