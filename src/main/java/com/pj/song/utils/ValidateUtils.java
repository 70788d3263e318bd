/*
 * Checks that a whole string matches Android's e-mail address pattern.
 */
package com.pj.song.utils;

import android.util.Patterns;

public class ValidateUtils {

	public static boolean isEmail(String str) {
		return Patterns.EMAIL_ADDRESS.matcher(str).matches();
	}
}
