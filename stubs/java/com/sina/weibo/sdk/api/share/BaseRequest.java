/* Plain stand-in of the Weibo SDK's BaseRequest: a request sent to Weibo. */
package com.sina.weibo.sdk.api.share;

public abstract class BaseRequest {
	public String transaction;
}
