package com.ralnevan.sdk.wi;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

/**
 * A service started by its own alarm. AlarmReceiver and the schedulers create implementations by
 * class name, which is also the listener's key, so they need a public no-argument constructor.
 */
public interface AlarmListener {
	/**
	 * Sets the alarm that fires pendingIntent.
	 *
	 * @param restart true to fire at once, false to wait the listener's interval or back-off
	 */
	void scheduleAlarms(Context context, AlarmManager alarmManager, PendingIntent pendingIntent, boolean restart);
	
	/**
	 * Used to allow the scheduler the ability to check alarm ages on all 
	 * registered AlarmListeners and schedule the alarms if they had expired.  
	 * 
	 * @param context
	 * @return the maximum age of the last alarm, in milliseconds
	 */
	long getMaxAge(Context context);

	void increaseBackOff(Context context);

	void cancelBackOff(Context context);
}
