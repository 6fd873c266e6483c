/*
 * Stores notification settings (sound, vibration, icon, lights) through the static helpers
 * inherited from Preferences, with one key per setting. Each setter takes a nullable value: null
 * calls remove for the key, and anything else is written. Each getter supplies its own default
 * when nothing is stored. The two arrays are kept as comma-joined strings and are split and parsed
 * back on read, so each array setter and its getter must agree on that format.
 */
package com.ralnevan.sdk.api;

import android.content.Context;

import com.ralnevan.sdk.Preferences;

public class NotificationsPreference extends Preferences {

	/**
	 * These key strings are shared by each setter and getter pair; renaming one leaves values
	 * saved under the old key unread by these getters.
	 */
	private static String SOUND_ENABLED = "SOUND_ENABLED";
	private static String NOTIF_SOUND_URI = "NOTIF_SOUND";

	private static String VIBRATE_ENABLED = "VIBRATE_ENABLED";
	private static String VIBRATE_PATTERN = "VIBRATE_PATTERN";

	private static String NOTIF_ICON = "NOTIF_ICON";

	private static String LIGHTS_ENABLED = "LIGHTS_ENABLED";
	private static String LIGHTS_PREF = "LIGHTS_PREF";

	/**
	 * Private so the class is used only through its static methods.
	 */
	private NotificationsPreference() {
		super();
	}

	public static void setSoundEnabled(Context context, Boolean soundEnabled) {
		if (soundEnabled == null) {
			remove(context, SOUND_ENABLED);
		} else {
			setBoolean(context, SOUND_ENABLED, soundEnabled);
		}
	}

	public static boolean isSoundEnabled(Context context) {
		return getBoolean(context, SOUND_ENABLED, false);
	}

	public static void setSound(Context context, Integer identifier) {
		if (identifier == null) {
			remove(context, NOTIF_SOUND_URI);
		} else {
			setInt(context, NOTIF_SOUND_URI, identifier);
		}
	}

	public static Integer getSound(Context context) {
		// -1 marks an absent value and is mapped to null, so a stored identifier of -1 also reads
		// back as null.
		int sound = getInt(context, NOTIF_SOUND_URI, -1);
		if (sound != -1) {
			return sound;
		}

		return null;
	}

	public static void setVibrateEnabled(Context context, Boolean vibrateEnabled) {
		if (vibrateEnabled == null) {
			remove(context, VIBRATE_ENABLED);
		} else {
			setBoolean(context, VIBRATE_ENABLED, vibrateEnabled);
		}
	}

	public static boolean isVibrateEnabled(Context context) {
		return getBoolean(context, VIBRATE_ENABLED, false);
	}

	public static void setVibrationPattern(Context context, long[] vibrationPattern) {
		if (vibrationPattern == null) {
			remove(context, VIBRATE_PATTERN);
		} else {
			// Joins the values with commas, e.g. {0, 200, 100} becomes "0,200,100".
			String vibrationStr = "";
			for (int i = 0; i < vibrationPattern.length; ++i) {
				if (i != 0) {
					vibrationStr += ",";
				}
				vibrationStr += vibrationPattern[i];
			}

			// An empty array yields an empty string, so nothing is written and any previously
			// stored pattern stays.
			if (!vibrationStr.equals("")) {
				setString(context, VIBRATE_PATTERN, vibrationStr);
			}
		}
	}

	public static long[] getVibrationPattern(Context context) {
		long[] pattern = null;
		String patternStr = getString(context, VIBRATE_PATTERN, "");
		if (patternStr.equals("")) {
			return null;
		}
		String[] patternParts = patternStr.split(",");
		pattern = new long[patternParts.length];
		for (int i = 0; i < patternParts.length; ++i) {
			// Each part is parsed as an int and widened to long, reversing the join in
			// setVibrationPattern.
			pattern[i] = Integer.parseInt(patternParts[i]);
		}
		return pattern;
	}

	public static void setIcon(Context context, Integer icon) {
		if (icon == null) {
			remove(context, NOTIF_ICON);
		} else {
			setInt(context, NOTIF_ICON, icon);
		}
	}

	public static int getIcon(Context context) {
		// Falls back to the platform's default application icon when no icon was set.
		return getInt(context, NOTIF_ICON, android.R.drawable.sym_def_app_icon);
	}

	public static void setLightsEnabled(Context context, Boolean lightsEnabled) {
		if (lightsEnabled == null) {
			remove(context, LIGHTS_ENABLED);
		} else {
			setBoolean(context, LIGHTS_ENABLED, lightsEnabled);
		}
	}

	public static boolean isLightsEnabled(Context context) {
		return getBoolean(context, LIGHTS_ENABLED, false);
	}

	public static void setLights(Context context, int[] lightsValues) {
		if (lightsValues == null) {
			remove(context, LIGHTS_PREF);
		} else {
			String lights = "";
			for (int i = 0; i < lightsValues.length; ++i) {
				if (i != 0) {
					lights += ",";
				}
				lights += lightsValues[i];
			}

			// As with vibration, an empty array leaves the stored lights unchanged.
			if (!lights.equals("")) {
				setString(context, LIGHTS_PREF, lights);
			}
		}
	}

	public static int[] getLights(Context context) {
		String light = getString(context, LIGHTS_PREF, "");
		if (light.equals("")) {
			return null;
		}

		// Splits the string written by setLights, e.g. "255,500,1000" gives {255, 500, 1000}; an
		// absent value returns null rather than an empty array.
		String[] splitedLights = light.split(",");
		int[] lights = new int[splitedLights.length];
		for (int i = 0; i < splitedLights.length; ++i) {
			lights[i] = Integer.parseInt(splitedLights[i]);
		}
		return lights;
	}
}
