/*
 * Receives the result of a Weibo share: the shared Weibo API in PApplication parses the incoming
 * intent and calls back onResponse, which shows a toast for the OK, cancel or fail code and then
 * closes the activity.
 */
package com.pj.song.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.constant.WBConstants;

public class WBShareActivity extends BaseActivity   implements IWeiboHandler.Response {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PApplication. mWeiboShareAPI.handleWeiboResponse(getIntent(), this);
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Handles a result delivered to an instance that is already running; otherwise only the
		// creating intent would be parsed.
		PApplication.  mWeiboShareAPI.handleWeiboResponse(intent, this);
	};
	

	@Override
	public void onResponse(BaseResponse baseResp) {
		// Any other error code shows no toast, but the activity still finishes.
		switch (baseResp.errCode) {
        case WBConstants.ErrorCode.ERR_OK:
       	 Toast.makeText(this, "\u9352\u55d5\u97e9\u93b4\u612c\u59db", Toast.LENGTH_SHORT).show();
            break;
        case WBConstants.ErrorCode.ERR_CANCEL:
       	 Toast.makeText(this, "\u9352\u55d5\u97e9\u9359\u6828\u79f7", Toast.LENGTH_SHORT).show();
            break;
        case WBConstants.ErrorCode.ERR_FAIL:
       	 Toast.makeText(this, "\u9352\u55d5\u97e9\u6fb6\u8fab\u89e6", Toast.LENGTH_SHORT).show();
            break;
    }
		
		finish();
		
	}

	

}
