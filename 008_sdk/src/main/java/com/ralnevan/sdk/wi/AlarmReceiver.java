package com.ralnevan.sdk.wi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ralnevan.sdk.alarm.RegistrationAlarmListener;
import com.ralnevan.sdk.logging.Logger;
import com.ralnevan.sdk.registration.RegistrationQueueManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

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
				Logger.recordEvent();
				
				// System alarms do not survive a reboot, so every stored listener is rescheduled
				// with force.
				WakefulIntentService.ensureAlarmAlive(context, true, true);
			} 
			//  For the case of Change of time zone.
			else if (action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
				Logger.info("AlarmReceiver", "Time zone changed...");
				final HashMap<String, String> properties = new HashMap<String, String>();
				properties.put("REGISTRATION_TYPE", RegistrationAlarmListener.RegistrationType.RALNEVAN_UPDATE.name());
				final RegistrationQueueManager rqm = new RegistrationQueueManager(context);
				rqm.addTask(new RegistrationAlarmListener(), properties);
			}
		} else {
			// Handle alarm: record the time it fired and notify the listener.
			String listenerName = intent.getStringExtra("listenerName");			
			
			AlarmListener listener = getListener(listenerName);
			if (listener != null) {
				SharedPreferences settings = context.getSharedPreferences("com.ralnevan.WakefulIntentService", 0);
				// scheduleAlarmsWithJsonExtra compares this timestamp with the listener's max age.
				// It is written before onAlarm runs.
				settings.edit().putLong(listener.getName2() + "_lastAlarm", System.currentTimeMillis()).commit();
				
				 JSONObject json = null;
				if (intent.hasExtra("alarmExtra")) {				
					try {
						// Malformed extras leave json null, and the listener is still called.
						json = new JSONObject(intent.getStringExtra("alarmExtra"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				listener.onAlarm(context, json);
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
				Logger.error("AlarmReceiver", "listenerName is null");
				return null;
			}
			
			try {
				Class<?> exampleClass = Class.forName(alarmName);
				return (AlarmListener) exampleClass.newInstance();
			} catch (ClassNotFoundException e) {
				Logger.errorWithCause("AlarmReceiver", "Listener class not found", e);
			} catch (IllegalAccessException e) {
				Logger.errorWithCause("AlarmReceiver", "Listener is not public or lacks public constructor", e);
			} catch (InstantiationException e) {
				Logger.errorWithCause("AlarmReceiver", "Could not create instance of listener", e);
			}
		} catch (NoClassDefFoundError e) { }
		
		return null;
	}
	

}
