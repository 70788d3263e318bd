/* Plain stand-in of the Weibo SDK's IWeiboHandler: receives Weibo's answers. */
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {
	interface Response {
		void onResponse(BaseResponse response);
	}
}
