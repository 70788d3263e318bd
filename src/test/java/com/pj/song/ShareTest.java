/*
 * Shares one recording three times through its row's forward button: to WeChat friends, to WeChat
 * moments and to Weibo. Each share must add a new upload under the member, and the matching stub
 * must receive a request pointing at that upload's share page. The file served at the upload's
 * FilePath must hold exactly the recorded voice bytes. Steps, taken from RecordingTest, makes the
 * recording and does the polling.
 */
package com.pj.song;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.pj.song.RecordingTest.Steps;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import org.junit.Test;

/** A recording shared to WeChat friends, WeChat moments and Weibo is uploaded, and the share carries its page. */
public class ShareTest extends AppHarness {
	private final Steps steps = new Steps(this);

	@Test
	public void sharedRecordingIsUploadedAndItsPageHandedToTheShare() throws Exception {
		steps.recording();
		View row = Steps.row(steps.recordings(), R.id.btn_zf, 0);
		int[] buttons = { R.id.btn_shared_wxhy, R.id.btn_shared_wxpyq, R.id.btn_shared_xlwb };
		for (int i = 0; i < buttons.length; i++) {
			row.performClick();
			steps.main.findViewById(buttons[i]).performClick();
			// n is a copy of i because the lambda needs an effectively final value; each share
			// adds exactly one upload.
			int n = i + 1;
			steps.until(() -> server.uploads().size() == n);
			Map<String, Object> up = server.uploads().get(i);
			assertEquals(Steps.MEMBER, up.get("MemberId"));
			String page = "http://www.songshare.example:8080/share/share.aspx?songId=" + up.get("KeyId");
			if (i < 2) {
				// lastReq and lastRequest keep the last request the stubs were given, so the wait
				// ends once the newest one names this upload's page. Buttons 0 and 1 must pick the
				// session and timeline scenes.
				steps.until(() -> WXAPIFactory.lastReq instanceof SendMessageToWX.Req r && page.equals(((WXWebpageObject) r.message.mediaObject).webpageUrl));
				assertEquals(i == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline,
						((SendMessageToWX.Req) WXAPIFactory.lastReq).scene);
			} else
				steps.until(() -> WeiboShareSDK.lastRequest instanceof SendMultiMessageToWeiboRequest r
						&& page.equals(r.multiMessage.mediaObject.actionUrl));
			// the page serves what was recorded
			try (InputStream in = new URL("http://www.songshare.example:8080/" + up.get("FilePath")).openStream()) {
				assertArrayEquals(Steps.VOICE, in.readAllBytes());
			}
		}
		// Three distinct KeyIds: each share uploads anew rather than reusing the first upload.
		assertEquals(3, server.uploads().stream().map(m -> m.get("KeyId")).distinct().count());
	}
}
