/* Plain stand-in of the WeChat SDK's WXMediaMessage: the message of a share, with its media object. */
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

public class WXMediaMessage {
	public String title;
	public String description;
	public IMediaObject mediaObject;
	private Bitmap thumb;

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}

	/**
	 * The WeChat SDK compresses the bitmap into the message's thumbData bytes, while this stub
	 * only keeps the Bitmap.
	 */
	public void setThumbImage(Bitmap thumb) {
		this.thumb = thumb;
	}

	public interface IMediaObject {
	}
}
