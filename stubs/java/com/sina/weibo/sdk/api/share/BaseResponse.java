/* Plain stand-in of the Weibo SDK's BaseResponse: Weibo's answer to a request. */
package com.sina.weibo.sdk.api.share;

public abstract class BaseResponse {
	public int errCode;
}
