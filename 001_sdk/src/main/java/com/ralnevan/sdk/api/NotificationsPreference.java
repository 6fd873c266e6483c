package com.ralnevan.sdk.api;

import android.content.Context;
import android.content.Intent;

import com.ralnevan.sdk.Preferences;

/**
 * Stores notification settings (sound, vibration, lights and icon) in the SDK preferences.
 */
public class NotificationsPreference {

    /**
     * Preference keys. Renaming one makes values already stored under the old name unreadable.
     */
    private static final String SOUND_ENABLED = "SOUND_ENABLED";
    private static final String VIBRATE_ENABLED = "VIBRATE_ENABLED";
    private static final String VIBRATE_PATTERN = "VIBRATE_PATTERN";
    private static final String LIGHTS_ENABLED = "LIGHTS_ENABLED";
    private static final String NOTIF_SOUND = "NOTIF_SOUND";
    private static final String NOTIF_ICON = "NOTIF_ICON";
    private static final String LIGHTS_PREF = "LIGHTS_PREF";

    private NotificationsPreference() {
    }

    /**
     * Enables or disables sound for notifications. Passing null removes the setting.
     *
     * @param context Application's {@link android.content.Context}.
     * @param value   Whether sound is enabled.
     */

    public static void setSoundEnabled(final Context context, final Boolean value) {
        if (value == null) {
            Preferences.remove(context, SOUND_ENABLED);
            return;
        }
        Preferences.setBoolean(context, SOUND_ENABLED, value);
    }

    /**
     * An unset or removed value reads as false. The same applies to the vibrate and lights flags.
     */
    public static boolean isSoundEnabled(final Context context) {
        return Preferences.getBoolean(context, SOUND_ENABLED, false);
    }

    public static void setSound(final Context context, final Integer sound) {
        if (sound == null) {
            Preferences.remove(context, NOTIF_SOUND);
            return;
        }

        Preferences.setInt(context, NOTIF_SOUND, sound);
    }


    /**
     * -1 marks an unset value, so storing -1 through setSound reads back as null.
     */
    public static Integer getSound(final Context context) {
        final int sound = Preferences.getInt(context, NOTIF_SOUND, -1);
        if (sound != -1) {
            return sound;
        }
        return null;
    }

    public static void setVibrateEnabled(final Context context, final Boolean value) {
        if (value == null) {
            Preferences.remove(context, VIBRATE_ENABLED);
            return;
        }
        Preferences.setBoolean(context, VIBRATE_ENABLED, value);
    }

    public static boolean isVibrateEnabled(final Context context) {
        return Preferences.getBoolean(context, VIBRATE_ENABLED, false);
    }

    /**
     * Stored as comma-joined text, for example {0, 200, 100} becomes "0,200,100". An empty array
     * stores nothing and leaves any earlier pattern in place, while null removes it.
     */
    public static void setVibrationPattern(final Context context, final long[] vibrate) {
        if (vibrate == null) {
            Preferences.remove(context, VIBRATE_PATTERN);
            return;
        }
        String vibrateText = "";
        for (int i = 0; i < vibrate.length; i++) {
            if (i != 0) {
                vibrateText += ",";
            }
            vibrateText += vibrate[i];
        }
        if (!vibrateText.equals("")) {
            Preferences.setString(context, VIBRATE_PATTERN, vibrateText);
        }
    }


    /**
     * Returns null when nothing is stored. Otherwise it splits the text written by
     * setVibrationPattern back into one element per comma-separated value.
     */
    public static long[] getVibrationPattern(final Context ctx) {
        final String str = Preferences.getString(ctx, VIBRATE_PATTERN, "");
        if (str.equals("")) {
            return null;
        }

        final String[] split = str.split(",");
        final long[] vibrate = new long[split.length];
        for (int i = 0; i < split.length; i++) {
            vibrate[i] = Integer.parseInt(split[i]);
        }
        return vibrate;
    }



    /**
     * Override notification icon which by default is displayed in the status bar.
     * Passing null removes the setting.
     *
     * @param context       Application's {@link android.content.Context}.
     * @param drawableIcon Drawable resource Id to replace the default drawable shown in status bar.
     */
    public static void setIcon(Context context, Integer drawableIcon) {
        if (drawableIcon == null) {
            Preferences.remove(context, NOTIF_ICON);
            return;
        }
        Preferences.setInt(context, NOTIF_ICON, drawableIcon);
    }

    /**
     * Get notification icon.
     *
     * @param context Application's {@link android.content.Context}.
     */
    public static int getIcon(final Context context) {
        // The framework's default app icon is used when no icon is set
        return Preferences.getInt(context, NOTIF_ICON, android.R.drawable.sym_def_app_icon);
    }

    /**
     * Flags added to the activity intent that a notification tap starts. The tap is handled in a
     * receiver, outside any activity, so the activity needs a task of its own.
     *
     * @param context Application's {@link android.content.Context}.
     */
    public static int getFlags(final Context context) {
        return Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
    }

    public static void setLightsEnabled(final Context context, final Boolean value) {
        if (value == null) {
            Preferences.remove(context, LIGHTS_ENABLED);
            return;
        }
        Preferences.setBoolean(context, LIGHTS_ENABLED, value);
    }

    public static boolean isLightsEnabled(final Context context) {
        return Preferences.getBoolean(context, LIGHTS_ENABLED, false);
    }

    /**
     * Uses the same encoding as setVibrationPattern: {1, 2, 3} is stored as "1,2,3". An empty
     * array leaves the stored value unchanged, and null removes it.
     */
    public static void setLights(final Context context, final int[] lights) {
        if (lights == null) {
            Preferences.remove(context, LIGHTS_PREF);
            return;
        }
        String lightsText = "";
        for (int i = 0; i < lights.length; i++) {
            if (i != 0) {
                lightsText += ",";
            }
            lightsText += lights[i];
        }
        if (!lightsText.equals("")) {
            Preferences.setString(context, LIGHTS_PREF, lightsText);
        }
    }

    /**
     * Null when unset. Each element is parsed back with Integer.parseInt, so the stored text must
     * be the comma list written by setLights.
     */
    public static int[] getLights(final Context ctx) {
        final String str = Preferences.getString(ctx, LIGHTS_PREF, "");
        if (str.equals("")) {
            return null;
        }

        final String[] split = str.split(",");
        final int[] lights = new int[split.length];
        for (int i = 0; i < split.length; i++) {
            lights[i] = Integer.parseInt(split[i]);
        }
        return lights;
    }
}
