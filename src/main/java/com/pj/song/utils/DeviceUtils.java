/*
 * Gives a device id: the system ANDROID_ID, or a fallback random UUID kept in the common
 * preferences.
 */
package com.pj.song.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

public class DeviceUtils {

	/** ANDROID_ID, or when the system has none, a random id stored once in the common preferences. */
	public static String getDeviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id == null || id.length() == 0) {
			SharedPreferences sp = CommonUtils.getCommonSharedPreferences(context);
			id = sp.getString("device_id", null);
			if (id == null) {
				id = UUID.randomUUID().toString();
				// commit writes at once, so later calls find the same fallback id. If ANDROID_ID
				// becomes available later, it is returned instead.
				sp.edit().putString("device_id", id).commit();
			}
		}
		return id;
	}
}
