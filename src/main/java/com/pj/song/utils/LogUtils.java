/*
 * Logs at error level under the tag "des", printing a null message as "null".
 */
package com.pj.song.utils;

import android.util.Log;

public class LogUtils {
	public static void e(String e){
		Log.e("des", e+"");
		
	}
}
