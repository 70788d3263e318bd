/*
 * Plain stand-in of the WeChat SDK's WXAPIFactory. WeChat is reported installed and supported, registerApp succeeds, sendReq
 * logs what a share carries and keeps it in lastReq, and handleIntent delivers nothing.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

public class WXAPIFactory {
	/** The last request given to sendReq. */
	public static BaseReq lastReq;

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, false);
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			public boolean registerApp(String appId) {
				return true;
			}

			// The WeChat SDK reads the intent that WeChat opened the app with and passes the
			// request or answer in it to onReq or onResp.
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				return false;
			}

			public boolean isWXAppInstalled() {
				return true;
			}

			public boolean isWXAppSupportAPI() {
				return true;
			}

			public boolean sendReq(BaseReq req) {
				lastReq = req;
				if (req instanceof SendMessageToWX.Req) {
					SendMessageToWX.Req r = (SendMessageToWX.Req) req;
					Log.i("WXAPI", "share title=" + r.message.title + " description=" + r.message.description
							+ " url=" + ((WXWebpageObject) r.message.mediaObject).webpageUrl + " scene=" + r.scene);
				}
				return true;
			}
		};
	}
}
