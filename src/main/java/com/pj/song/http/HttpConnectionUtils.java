/*
 * Stores a Context; its execute method takes no action.
 */
package com.pj.song.http;

import android.content.Context;

/**
 * Http连接公共类
 * 
 */
public class HttpConnectionUtils {
	private Context context;

	public HttpConnectionUtils(Context context) {
		this.context = context;
	}
	public void execute(){
		
	}
}
