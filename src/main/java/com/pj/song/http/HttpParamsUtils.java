/*
 * Builds request parameters: a daily key hashed from the input, and a URL-encoded JSON string
 * passed through PDownUtils.
 */
package com.pj.song.http;

import com.pj.song.utils.MD5Util;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 网络参数工具
 * 
 */
public class HttpParamsUtils {
	static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

	/** 获取秘钥 */
	public static String getKey(String j) {
		// The key hashes the input, a fixed string and the yyyy-MM-dd date, so the same input
		// gives the same key all day and a new one each day.
		return MD5Util.getMD5(j + "MusicApp" + sdf.format(new Date()));
	}

	/** 获取正确的json数据 */
	public static String getTargetJson(String jsonData) {
		return PDownUtils.getEncodingCommonStr(URLEncoder.encode(jsonData));
	}
}
