package com.bravevel.edsplayer.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Shared preferences by file and key. The type of a value follows the value put, and get reads
 * with the type of its default: String, Integer, Boolean, Long or Float.
 */
public class Prefs {

	public static void put(Context context, String file, String key, Object value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(file, Context.MODE_PRIVATE).edit();
		if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else if (value instanceof Float) {
			editor.putFloat(key, (Float) value);
		} else {
			editor.putString(key, String.valueOf(value));
		}
		editor.apply();
	}

	public static Object get(Context context, String file, String key, Object defaultValue) {
		SharedPreferences prefs = context.getSharedPreferences(file, Context.MODE_PRIVATE);
		if (defaultValue instanceof Integer) {
			return prefs.getInt(key, (Integer) defaultValue);
		} else if (defaultValue instanceof Boolean) {
			return prefs.getBoolean(key, (Boolean) defaultValue);
		} else if (defaultValue instanceof Long) {
			return prefs.getLong(key, (Long) defaultValue);
		} else if (defaultValue instanceof Float) {
			return prefs.getFloat(key, (Float) defaultValue);
		}
		return prefs.getString(key, (String) defaultValue);
	}
}
