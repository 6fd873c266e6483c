package com.ralnevan.sdk.wi;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import org.json.JSONObject;

/**
 * AlarmReceiver creates implementations by class name, so they need a public no-argument
 * constructor.
 */
public interface AlarmListener {
	void onAlarm(Context context, JSONObject json);
	
	void scheduleAlarm(AlarmManager alarmManager, PendingIntent alarmIntent, boolean repeating, Context context);
	
	void onEnable(Context context);
	
	void onDisable(Context context);
	
	/**
	 * Used to allow WakefulIntentService the ability to check alarm ages on all 
	 * registered AlarmListeners and schedule the alarms if they had expired.  
	 * 
	 * @param context
	 * @return the maximum age of the last alarm, in milliseconds
	 */
	long getMaxAge(Context context);
	
	/**
	 * Key for the last alarm time, the listener list and the request code. It must also be a
	 * loadable class name.
	 */
	String getName2();
}
