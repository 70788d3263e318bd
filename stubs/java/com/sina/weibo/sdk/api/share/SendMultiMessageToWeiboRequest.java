/* Plain stand-in of the Weibo SDK's SendMultiMessageToWeiboRequest: the request that shares a message. */
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class SendMultiMessageToWeiboRequest extends BaseRequest {
	public WeiboMultiMessage multiMessage;
}
