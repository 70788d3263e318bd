/*
 * Reads optional values from org.json objects. Null arguments and absent keys give "" for strings
 * and null for arrays.
 */
package com.pj.song.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSonUtils {

	/**
	 * 根据Json对象和key获得对应的值,如果没有或者是null 返回空字符串
	 * 
	 * @param job
	 * @param column
	 * @return
	 * @throws JSONException
	 */
	public static String getStrFromJson(JSONObject job, String column)
			throws JSONException {
		String str = "";
		if (job == null || column == null) {
			return str;
		}
		if (job.has(column)) {
			str = job.getString(column);
			// Any value whose trimmed text is "null" in any letter case also becomes "".
			if (str.trim().equalsIgnoreCase("null")) {
				str = "";
			}
		}
		return str;
	}

	/**
	 * 根据Json对象取出对应的对象
	 * 
	 * @param job
	 * @param column
	 * @return
	 * @throws JSONException
	 */
	public static JSONArray getJsonArrayFromJson(JSONObject job, String column)
			throws JSONException {
		if (job == null || column == null) {
			return null;
		}
		if (job.has(column)) {
			Object v = job.get(column);
			// A value of any other type, such as a string or object, yields null.
			if (v != null && (v instanceof JSONArray)) {
				return (JSONArray) v;
			}
		}
		return null;

	}

}
