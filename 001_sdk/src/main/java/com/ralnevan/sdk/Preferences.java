/*
 * Wraps one private SharedPreferences file, named by RALNEVAN_PREF_NAME, behind static typed
 * getters and setters so that every SDK setting lands in the same store. Each getter opens the
 * file through the given Context and returns the caller's default when the key is absent. Each
 * setter opens a fresh editor and commits a single key synchronously, so the next getter call sees
 * the value just written. Subclasses such as AppSettings build their named settings on these
 * calls.
 */
package com.ralnevan.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Contains common routines to get/set preferences used in the sdk
 *
 */
public class Preferences {
	/**
	 * All reads and writes use this one file name; changing it would leave earlier stored values
	 * behind in the old file.
	 */
	private static final String RALNEVAN_PREF_NAME = "RALNEVAN_SDK_DATA";

    /**
     * A new editor per call, so each setter commits only its own key.
     */
    private static SharedPreferences.Editor getEditor(Context context) {
		return context.getSharedPreferences(RALNEVAN_PREF_NAME, Context.MODE_PRIVATE).edit();
	}

	public static int getInt(Context context, String key, int def) {
		return context.getSharedPreferences(RALNEVAN_PREF_NAME, Context.MODE_PRIVATE).getInt(key, def);
	}
	
	public static void setInt(Context context, String key, int value) {
		// commit() writes on the calling thread and returns only after the change is stored,
		// unlike the asynchronous apply().
		getEditor(context).putInt(key, value).commit();
	}

	public static String getString(Context context, String key, String def) {
		return context.getSharedPreferences(RALNEVAN_PREF_NAME, Context.MODE_PRIVATE).getString(key, def);
	}
	
	public static void setString(Context context, String key, String value) {
		getEditor(context).putString(key, value).commit();
	}
	
	public static float getFloat(Context context, String key, float def) {
		return context.getSharedPreferences(RALNEVAN_PREF_NAME, Context.MODE_PRIVATE).getFloat(key, def);
	}
	
	public static void setFloat(Context context, String key, float value) {
		getEditor(context).putFloat(key, value).commit();
	}
	
	public static boolean getBoolean(Context context, String key, boolean def) {
		return context.getSharedPreferences(RALNEVAN_PREF_NAME, Context.MODE_PRIVATE).getBoolean(key, def);		
	}
	
	public static void setBoolean(Context context, String key, boolean value) {
		getEditor(context).putBoolean(key, value).commit();
	}	
	
	public static long getLong(Context context, String key, long def) {
		return context.getSharedPreferences(RALNEVAN_PREF_NAME, Context.MODE_PRIVATE).getLong(key, def);
	}
	
	public static void setLong(Context context, String key, long value) {
		getEditor(context).putLong(key, value).commit();
	}
	
	/**
	 * Once a key is removed, its getter returns the caller's default again.
	 */
	public static void remove(Context context, String key) {
		getEditor(context).remove(key).commit();
	}
}
