package com.ralnevan.sdk.wi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ralnevan.sdk.SdkData;
import com.ralnevan.sdk.alarm.RegistrationIntentService;
import com.ralnevan.sdk.location.GeofenceManager;
import com.ralnevan.sdk.queue.RegistrationQueueManger;
import com.ralnevan.sdk.util.Logger;

import java.util.HashMap;


/**
 * Receives and processes alarm intents broadcast by the system.
 * Also listens for related events, such as device boot-up.
 */
public class AlarmReceiver extends BroadcastReceiver {
	
	/**
	 * An intent with an action is a system broadcast. One without an action is an alarm built by
	 * createAlarmIntent, which carries the listener name.
	 */
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if (action != null) {
			if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
				// Entered on power cycle
				Logger.event(Logger.LogEvent.DEVICE_BOOT_COMPLETE, "");
				
				// System alarms do not survive a reboot, so every stored listener is rescheduled
				// with force.
				new AlarmScheduler(context).ensureAlive(true);
				// Geofences registered with Play services do not survive a reboot either.
				if (SdkData.isGeofencingEnabled(context)) {
					GeofenceManager.getInstance(context).restoreGeofences();
				}
			} 
			//  For the case of Change of time zone.
			else if (action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
				Logger.i("AlarmReceiver", "Time zone changed...");
				final HashMap<String, String> properties = new HashMap<String, String>();
				properties.put("REGISTRATION_TYPE", RegistrationIntentService.RegistrationType.RALNEVAN_UPDATE.name());
				final RegistrationQueueManger registrationQueueManger = new RegistrationQueueManger(context);
				registrationQueueManger.add(new RegistrationIntentService(), properties);
			}
		} else {
			// Handle alarm: record the time it fired and start the listener's service.
			String listenerName = intent.getStringExtra("listenerName");			
			
			AlarmListener listener = getListener(listenerName);
			if (listener != null) {
				SharedPreferences settings = context.getSharedPreferences("com.ralnevan.WakefulIntentService", 0);
				// AbstractAlarmScheduler.schedule compares this timestamp with the listener's max
				// age. It is written before the service starts.
				settings.edit().putLong(listenerName + "_lastAlarm", System.currentTimeMillis()).commit();
				
				Intent work = new Intent(context, listener.getClass());
				if (intent.hasExtra("alarmExtra")) {
					// The extras stay JSON text, the form WakefulIntentService reads back.
					work.putExtra("mykey", intent.getStringExtra("alarmExtra"));
				}
				WakefulIntentService.sendWakefulWork(context, work);
			}
		}
	}
	
	/**
	 * Creates the listener from its class name through a public no-argument constructor. Returns
	 * null when the name is null or the class cannot be found, loaded or created.
	 */
	public static AlarmListener getListener(String alarmName) {
		try {
			if (alarmName == null) {
				Logger.e("AlarmReceiver", "listenerName is null");
				return null;
			}
			
			try {
				Class<?> listenerClass = Class.forName(alarmName);
				return (AlarmListener) listenerClass.newInstance();
			} catch (ClassNotFoundException e) {
				Logger.e("AlarmReceiver", "Listener class not found", e);
			} catch (IllegalAccessException e) {
				Logger.e("AlarmReceiver", "Listener is not public or lacks public constructor", e);
			} catch (InstantiationException e) {
				Logger.e("AlarmReceiver", "Could not create instance of listener", e);
			}
		} catch (NoClassDefFoundError e) { }
		
		return null;
	}
	

}
