package com.pj.song;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.widget.EditText;
import android.widget.ViewFlipper;

import com.pj.song.activity.RegeditActivity;
import com.pj.song.db.Notice;
import com.pj.song.http.HttpParamsUtils;
import com.pj.song.pojo.LoginUser;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HexFormat;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class RulesTest extends AppHarness {

	private static String md5(String text) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8)));
	}

	@Test
	public void requestKeyAndPasswordHashAreMd5() throws Exception {
		String json = "{\"MemberId\":\"13800000031\",\"MemberName\":\"\u674e\"}";
		assertEquals(md5(json + "MusicApp" + new SimpleDateFormat("yyyy-MM-dd").format(new Date())), HttpParamsUtils.getKey(json));
		assertEquals(md5("secret1").toUpperCase(), LoginUser.getPasswordEncodeStr("secret1"));
	}

	@Test
	public void registrationRefusesABadEmailAndSendsAGoodOne() throws Exception {
		RegeditActivity regedit = open(RegeditActivity.class, null);
		((EditText) regedit.findViewById(R.id.edt_mobile)).setText("13800000032");
		((EditText) regedit.findViewById(R.id.edt_pwd)).setText("secret1");
		((EditText) regedit.findViewById(R.id.edt_pwd_confirm)).setText("secret1");
		regedit.findViewById(R.id.btn_next).performClick();
		waitFor(() -> ((ViewFlipper) regedit.findViewById(R.id.viewFlipper)).getDisplayedChild() == 1);
		((EditText) regedit.findViewById(R.id.edt_username)).setText("Li");
		EditText email = regedit.findViewById(R.id.edt_email);
		email.setText("li.example.com");
		regedit.findViewById(R.id.btn_complete).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(regedit.isFinishing());
		assertNull(server.member("13800000032"));

		email.setText("li@example.com");
		regedit.findViewById(R.id.btn_complete).performClick();
		waitFor(regedit::isFinishing);
		assertEquals("li@example.com", server.member("13800000032").get("Email"));
	}

	@Test
	public void noticeIsStoredOncePerKeyId() throws Exception {
		for (String key : new String[] { "7", "7", "8" })
			Notice.getNoticeFromJson(new JSONObject().put("KeyId", key)).saveToDb(app);
		assertEquals(2, Notice.getAllNotices(app).size());
	}
}
