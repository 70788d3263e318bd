/*
 * Small helpers: the shared "common_data" preferences, reading a file into a Base64 string, and a
 * null-or-blank text test.
 */
package com.pj.song.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class CommonUtils {

	/** Shared store of the red-dot flags (data_k_msg_ex, data_k_no_ex, data_k_sno_ex). */
	public static SharedPreferences getCommonSharedPreferences(Context context) {
		return context.getSharedPreferences("common_data", Context.MODE_PRIVATE);
	}

	/** Base64 (no line breaks) of the file's bytes; "" when the file cannot be read. */
	public static String getImageBase64Str(String path) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			FileInputStream in = new FileInputStream(path);
			try {
				// The whole file is held in memory before it is encoded.
				FileUtils.copy(in, out);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	/** True for null, blank or the text "null". */
	public static boolean isNull(String str) {
		// Example: " NULL " trims to "NULL", which matches ignoring case, so the method returns
		// true.
		return str == null || str.trim().length() == 0 || str.trim().equalsIgnoreCase("null");
	}
}
