/*
 * Builds external-storage paths for downloaded and recorded audio under a shared base folder, and
 * builds download links on the DOWN_SEVICE host. When storage is not mounted, both path methods
 * show a short toast and return null.
 */
package com.pj.song.http;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class PDownUtils {

	public static final String BASE = "/HEBASONG";// 定义基础目录

	public static final String DOWN_PATH = BASE + "/songDown/";// 定义下载的目录

	public static final String RECODE_PATH = BASE + "/songRecode/";// 定义录音的目录

	/**
	 * 获取下载音频的目录。
	 */
	public static final String getDownPath(Context context) {
		// 判断SD卡是否存在
		boolean sdcardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		// Unlike getRecodePath, this does not create the folder, so callers must create it before
		// writing.
		if (sdcardExist) {
			String path = Environment.getExternalStorageDirectory().getPath()
					+ DOWN_PATH;
			return path;
		}
		Toast.makeText(context, "SD\u9357\u2032\u7b09\u701b\u6a3a\u6e6a\u951b\u5c7c\u7b09\u9473\u501f\u7e58\u741b\u5c7c\u7b05\u675e\ufffd", Toast.LENGTH_SHORT).show();
		return null;
	}

	/**
	 * 获取录音文件保存目录。
	 */
	public static final String getRecodePath(Context context) {
		// 判断SD卡是否存在
		boolean sdcardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (sdcardExist) {
			String path = Environment.getExternalStorageDirectory().getPath()
					+ RECODE_PATH;
			File file = new File(path);
			if (!file.exists()) {
				// The result of mkdirs is ignored, so the path is returned even if creation
				// failed.
				file.mkdirs();
			}
			return path;
		}
		Toast.makeText(context, "SD\u9357\u2032\u7b09\u701b\u6a3a\u6e6a\u951b\u5c7c\u7b09\u9473\u501f\u7e58\u741b\u5c7c\u7b05\u675e\ufffd", Toast.LENGTH_SHORT).show();
		return null;
	}

	/**
	 * 返回下载语音url
	 * 
	 * @param urlAStr
	 */
	public static final String getDownUrl(String urlAStr) {
		String lastUrlStr = "";
		try {
			// URLEncoder applies form encoding, turning spaces into "+" and ":" and "/" into
			// escapes, which getEncodingCommonStr then reverts. "a b/c.mp3" becomes "a+b%2Fc.mp3"
			// and then "a%20b/c.mp3". On an encoding failure, "" is returned.
			String urlStr = Urls.DOWN_SEVICE
					+ URLEncoder.encode(urlAStr, "utf-8");
			lastUrlStr = getEncodingCommonStr(urlStr);

		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		return lastUrlStr;
	}

	public static final String getEncodingCommonStr(String encodeStr) {

		// replaceAll takes a regular expression, so the plus sign has to be escaped.
		encodeStr = encodeStr.replaceAll("\\+", "%20");
		encodeStr = encodeStr.replaceAll("%3A", ":");
		encodeStr = encodeStr.replaceAll("%2F", "/");
		return encodeStr;
	}
}
