/*
 * Checks the profile screen reached from the side menu: editing name, workplace and email,
 * changing the password, and picking, uploading, showing and re-fetching the head picture. Each
 * edit goes through edit, which taps a row, starts the EditUserActivity the profile asked for,
 * types into its field and, for plain data fields, saves at once. save waits for the editor to
 * finish and hands its result code and intent back to the profile by hand, because Robolectric
 * does not pass activity results between screens on its own. Results are checked both on the stub
 * server's member record and on the locally stored LoginUser.
 */
package com.pj.song;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pj.song.activity.DispachActivity;
import com.pj.song.activity.EditUserActivity;
import com.pj.song.activity.LoginActivity;
import com.pj.song.pojo.LoginUser;
import com.pj.song.stub.SongService;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.LongSupplier;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The side menu's profile, its password, and the head picture. */
public class ProfileTest extends AppHarness {

	@Test
	public void profileIsSavedToServerAndMemberAndPasswordNeedsTheOldOne() throws Exception {
		createMember("13800000009", "secret1");
		Activity main = login("13800000009", "secret1");
		main.findViewById(R.id.lay_info).performClick();
		Activity person = follow(main);
		edit(person, R.id.lay_name, R.id.edt_data, "Wang");
		edit(person, R.id.lay_place, R.id.edt_data, "Music school");
		edit(person, R.id.lay_email, R.id.edt_data, "wang@mail.example");
		// Once the result is handed back, the profile's own row must show the saved workplace.
		assertEquals("Music school", ((TextView) person.findViewById(R.id.txt_place)).getText().toString());
		Map<String, Object> m = server.member("13800000009");
		LoginUser u = LoginUser.getLoginUser(app);
		assertEquals("Wang Music school wang@mail.example", m.get("MemberName") + " " + m.get("WorkPlace") + " " + m.get("Email"));
		assertEquals("Wang Music school wang@mail.example", u.getMemberName() + " " + u.getWorkPlace() + " " + u.getEmail());

		// a wrong old password, then the right one with an empty new password: both are refused
		EditUserActivity wrong = edit(person, R.id.lay_modify_pwd, R.id.edt_ypwd, "secret9");
		// Each refused attempt must raise a new toast and leave the editor open. The toast count
		// is read before the tap, so an earlier toast cannot satisfy the wait.
		for (String[] typed : new String[][] { { "secret9", "secret3" }, { "secret1", "" } }) {
			((EditText) wrong.findViewById(R.id.edt_ypwd)).setText(typed[0]);
			((EditText) wrong.findViewById(R.id.edt_npwd)).setText(typed[1]);
			int toasts = ShadowToast.shownToastCount();
			wrong.getRightTextButton().performClick();
			waitFor(() -> ShadowToast.shownToastCount() > toasts);
			assertFalse(wrong.isFinishing());
		}
		// A fresh editor is opened with the correct old password typed.
		EditUserActivity right = edit(person, R.id.lay_modify_pwd, R.id.edt_ypwd, "secret1");
		((EditText) right.findViewById(R.id.edt_npwd)).setText("secret2");
		save(person, right);
		// The password is stored in encoded form, so it is compared with the encoding of the new
		// one.
		assertEquals(LoginUser.getPasswordEncodeStr("secret2"), LoginUser.getPassword(app));
		// Logging in with the new password and reaching the main DispachActivity shows that the
		// server accepted the change.
		assertTrue(login("13800000009", "secret2") instanceof DispachActivity);
	}

	@Test
	public void pickedHeadPictureIsUploadedAndShownInTheSideMenu() throws Exception {
		createMember("13800000010", "secret1");
		Activity main = login("13800000010", "secret1");
		main.findViewById(R.id.lay_info).performClick();
		Activity person = follow(main);
		person.findViewById(R.id.lay_changehead).performClick();
		// The chooser dialog's content holds the options. Child 1 is the option that starts an
		// activity for a result, which the test then answers.
		ViewGroup choices = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		choices.getChildAt(1).performClick();
		Intent pick = shadowOf(person).getNextStartedActivityForResult().intent;
		Path picture = Path.of("stubs/songservice/files/upload/opern/1-1.png");
		Uri uri = Uri.parse("content://media/external/images/media/7");
		// The content URI is backed by the stub's page image, so the app reads real PNG bytes
		// through the content resolver.
		shadowOf(app.getContentResolver()).registerInputStream(uri, new FileInputStream(picture.toFile()));
		shadowOf(person).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));

		waitFor(() -> "\u6d93\u5a41\u7d36\u93b4\u612c\u59db".equals(ShadowToast.getTextOfLatestToast()));
		// The uploaded bytes are read back from the file server at the member's ImageUrl and must
		// equal the picked file exactly.
		byte[] stored = new URL("http://www.songservice.example:8080/" + server.member("13800000010").get("ImageUrl")).openStream().readAllBytes();
		assertArrayEquals(Files.readAllBytes(picture), stored);
		ImageView shown = person.findViewById(R.id.img_item_head), head = main.findViewById(R.id.img_head);
		// The profile and the side menu must share one Bitmap instance, not two separate decodes.
		assertSame(((BitmapDrawable) shown.getDrawable()).getBitmap(), ((BitmapDrawable) head.getDrawable()).getBitmap());

		// a login on a device without the picture fetches it; while the file server is away it is tried three times
		String fetch = "url http://www.songserver.example:8080/" + server.member("13800000010").get("ImageUrl");
		// Deleting the cached picture makes the next login fetch it again. Each fetch is
		// recognised by the URL line the app logs under the tag des.
		new File(LoginUser.getUserHeadImagePath(app)).delete();
		Activity again = open(LoginActivity.class, null);
		((EditText) again.findViewById(R.id.edt_user)).setText("13800000010");
		((EditText) again.findViewById(R.id.edt_pwd)).setText("secret1");
		again.findViewById(R.id.btn_login).performClick();
		waitFor(again::isFinishing);
		// The file server stops after login finishes but before the main screen is followed, so
		// every fetch of the picture fails.
		SongService.stop();
		follow(again);
		LongSupplier fetches = () -> ShadowLog.getLogsForTag("des").stream().filter(l -> l.msg.equals(fetch)).count();
		waitFor(() -> fetches.getAsLong() >= 3);
		// After three logged fetches, about a further second of looper time must bring no fourth
		// attempt.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(3, fetches.getAsLong());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the host's real decoder, as on a device: no picture from a file that holds none
	public void aCutShortCachedHeadPictureGivesWayToTheDefaultOne() throws Exception {
		createMember("13800000011", "secret1");
		Activity main = login("13800000011", "secret1");
		// The cached head file is replaced by an empty one, which the native decoder turns into no
		// bitmap. The profile must still show some drawable.
		Path cached = Path.of(LoginUser.getUserHeadImagePath(app));
		Files.createDirectories(cached.getParent());
		Files.write(cached, new byte[0]); // the copy of a picked picture that stopped before its first byte
		main.findViewById(R.id.lay_info).performClick();
		assertNotNull(((ImageView) follow(main).findViewById(R.id.img_item_head)).getDrawable());
	}

	/** Opens the row's editor and types into the given field; a data field is saved at once. */
	private EditUserActivity edit(Activity person, int row, int field, String text) throws Exception {
		person.findViewById(row).performClick();
		EditUserActivity editor = open(EditUserActivity.class, shadowOf(person).getNextStartedActivityForResult().intent);
		((EditText) editor.findViewById(field)).setText(text);
		// Data fields are saved right away. Password fields are left for the caller to fill in and
		// save.
		if (field == R.id.edt_data)
			save(person, editor);
		return editor;
	}

	/** Taps the editor's save and hands its result back to the profile screen. */
	private void save(Activity person, EditUserActivity editor) {
		editor.getRightTextButton().performClick();
		waitFor(editor::isFinishing);
		// The editor's starting intent is passed as the request, so the profile can match the
		// result to the row that asked for it.
		shadowOf(person).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
	}
}
