/*
 * Plain stand-in of the Weibo SDK's WeiboShareSDK. Weibo is reported installed and supported, registerApp succeeds, sendRequest
 * logs what a share carries and keeps it in lastRequest, and handleWeiboResponse delivers nothing.
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class WeiboShareSDK {
	/** The last request given to sendRequest. */
	public static BaseRequest lastRequest;

	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new IWeiboShareAPI() {
			public boolean registerApp() {
				return true;
			}

			public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
				return false;
			}

			public boolean isWeiboAppInstalled() {
				return true;
			}

			public boolean isWeiboAppSupportAPI() {
				return true;
			}

			// Unlike the SDK, which hands the request to the Weibo client, nothing leaves the
			// process; ShareTest reads lastRequest instead.
			public boolean sendRequest(Activity activity, BaseRequest request) {
				lastRequest = request;
				if (request instanceof SendMultiMessageToWeiboRequest) {
					WeiboMultiMessage m = ((SendMultiMessageToWeiboRequest) request).multiMessage;
					Log.i("WeiboShare", "share title=" + m.mediaObject.title + " description=" + m.mediaObject.description
							+ " url=" + m.mediaObject.actionUrl + " text=" + m.textObject.text);
				}
				return true;
			}
		};
	}
}
