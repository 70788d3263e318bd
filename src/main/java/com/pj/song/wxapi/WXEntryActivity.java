/*
 * Receives WeChat SDK callbacks. On creation and on each new intent, it hands the intent to the
 * shared application API, which calls back onReq or onResp. onResp shows a short toast picked by
 * the response error code and then finishes the activity.
 */
package com.pj.song.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.pj.song.activity.BaseActivity;
import com.pj.song.activity.PApplication;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

// IWXAPIEventHandler是用于第三方app接收来自微信的事件处理回调。如果不包含该回调，app将不能正常被微信启动。
public class WXEntryActivity extends BaseActivity implements
		IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PApplication.api.handleIntent(getIntent(), this);
	}

	// 微信发送请求到第三方应用时，会回调到该方法
	@Override
	public void onReq(BaseReq req) {
	}

	// 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
	@Override
	public void onResp(BaseResp baseResp) {
		switch (baseResp.errCode) {
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			Toast.makeText(this,
					"", Toast.LENGTH_SHORT)
					.show();
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			Toast.makeText(this,
					"", Toast.LENGTH_SHORT).show();
			break;
		case BaseResp.ErrCode.ERR_OK:
			Toast.makeText(this,
					"", Toast.LENGTH_SHORT).show();
			break;
		default:
			Toast.makeText(this,
					"", Toast.LENGTH_SHORT).show();
			break;
		}
		// Finishes after any response, so the activity does not stay open.
		finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// setIntent keeps getIntent in step with the newest intent before it is handled.
		setIntent(intent);
		PApplication.api.handleIntent(intent, this);
	}

}
