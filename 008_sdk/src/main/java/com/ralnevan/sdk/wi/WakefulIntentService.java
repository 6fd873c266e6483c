package com.ralnevan.sdk.wi;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;

import com.ralnevan.sdk.logging.Logger;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService that holds a shared partial wake lock while its work is done,
 * and that schedules and restores alarms of registered listeners.
 */
public abstract class WakefulIntentService extends IntentService {
	/**
	 * One process-wide lock shared by every subclass. volatile plus synchronized getWakeLock
	 * ensures it is created only once.
	 */
	private volatile static PowerManager.WakeLock wakeLock = null;
	
	/**
	 * User must overwrite this method to do work that will benefit from being 
	 * executed in a Wake-locked context.
	 * 
	 * @param intent
	 * @param json
	 */
	protected abstract void doWakefulWork(Intent intent, JSONObject json);
	
	synchronized private static PowerManager.WakeLock getWakeLock(Context context) {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.ralnevan.WakefulIntentService");
			
			// Reference counted, so every acquire needs its own release. The lock stays held until
			// the counts match.
			wakeLock.setReferenceCounted(true);
		}
		
		return (wakeLock);
	}

	/** 
	 * Practically same as startService, but asserts a wake lock before return.  Releasing the lock
	 * is the responsibility of the service that is launched.
	 * 
	 * @param context
	 * @param intent
	 */
	public static void sendWakefulWork(Context context, Intent intent) {
		// Acquired before startService so the device cannot sleep before onHandleIntent runs.
		// onHandleIntent does the matching release.
		getWakeLock(context.getApplicationContext()).acquire();
		context.startService(intent);
	}
	
	/**
	 * Wake-locked scheduling of work to be done in background service.
	 * 
	 * @param context
	 * @param klass
	 * @param json The Json object to be put into the Intent data.
	 */
	public static void sendWakefulWork(Context context, Class<?> klass, JSONObject json) {
		Intent serviceIntent = new Intent(context, klass);
		
		// If given a Json Object, convert to String and include in Intent
		if (json != null) {
			// onHandleIntent reads it back under the same key.
			serviceIntent.putExtra("mykey", json.toString());
		}
		
	    sendWakefulWork(context, serviceIntent);
	}
	/**
	 * Schedules the listener's alarm. The alarm is scheduled without extras.
	 * 
	 * @param listener the receiver which needs to get called after alarm time.
	 * @param context
	 * @param force schedule even if the last alarm is not older than the listener's max age
	 * @param repeating
	 * @param map
	 */	
	public static void scheduleAlarms(AlarmListener listener, Context context, boolean force, boolean repeating, HashMap<String, String> map) {

		//  The map is converted to a JSONObject
		JSONObject json = null;

		if (map != null) {
			json = new JSONObject(map);
		}

		scheduleAlarmsWithJsonExtra(listener, context, force, repeating, null);
	}
	
	/**
	 * Schedules the listener's alarm and stores the listener in the listener list,
	 * passing the given JSON object along in the alarm Intent data.
	 * 
	 * @param listener the receiver which needs to get called after alarm time.
	 * @param context
	 * @param force schedule even if the last alarm is not older than the listener's max age
	 * @param repeating
	 * @param json the param to send
	 */
	public static void scheduleAlarmsWithJsonExtra(AlarmListener listener, Context context, boolean force,boolean repeating, JSONObject json) {
		SharedPreferences settings = context.getSharedPreferences("com.ralnevan.WakefulIntentService", 0);
		// 0 means this listener has never fired, which always leads to scheduling.
		long lastAlarm = settings.getLong(listener.getName2() + "_lastAlarm", 0);
		
		Logger.debug("WakefulIntentService", "---- Schedule alarm, " + " listener: " + listener + " , last alarm was at: " + lastAlarm + " , is it force:" + force + " , Max age is: " + listener.getMaxAge(context) + " ----");

        //  If this is the FIRST time it happened or when force no matter what just do it.
		//  OR the current time is GREATER than the last alarm
		//  AND the time since the last alarm is more than the max age.
		if (lastAlarm == 0 || force || 
				(System.currentTimeMillis() > lastAlarm && (System.currentTimeMillis() - lastAlarm > listener.getMaxAge(context)))) {

			// The listener is stored under getName2 with its extras as a string, or "" when there
			// are none, so ensureAlarmAlive can restore it. A failed load starts a new list, which
			// replaces the file.
			JSONObject obj = loadListenerList(context);
			
			if (obj == null) obj = new JSONObject();
			
			try {
				if (json != null)
					obj.put(listener.getName2(), json.toString());
				else
					obj.put(listener.getName2(), "");
				saveListenerList(obj, context);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			

			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent i = new Intent();
			
			if (json != null)
				i.putExtra("alarmExtra", json.toString());
			
			// The request code is the hash of getName2 and FLAG_UPDATE_CURRENT replaces the
			// extras. Rescheduling a listener therefore updates its one pending alarm instead of
			// adding a second.
			listener.scheduleAlarm(alarmManager, createAlarmIntent(context, listener, i), repeating, context);
		}
	}
	
	private static PendingIntent createAlarmIntent (Context context, AlarmListener listener, Intent intent) {
		intent.setClass(context, AlarmReceiver.class);
		intent.putExtra("listenerName", listener.getName2());
		
		// Limits the broadcast to this app's package.
		intent.setPackage(context.getPackageName());
		
		return (PendingIntent.getBroadcast(context, listener.getName2().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT));		
	}
	
	public static void cancelAlarms(AlarmListener listener, Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// PendingIntent matching ignores extras, so an Intent without extras still finds the
		// scheduled alarm.
		alarmManager.cancel(createAlarmIntent(context, listener, new Intent()));

		JSONObject obj = loadListenerList(context);
		
		if (obj != null) {
			obj.remove(listener.getClass().getName());
			saveListenerList(obj, context);
		}
	}
	
	
	/**
	 * You should not call this, it is public only because Android needs to get
	 * access to it.
	 * 
	 * @param name
	 */
	public WakefulIntentService(String name) {
		//  Does not do the name correctly.
		super("name");
		
		// An intent whose work did not finish is delivered again if the process dies.
		// onStartCommand then takes the lock again.
		setIntentRedelivery(true);
	}

	/**
	 * Fetches the list of all stored listeners and schedules the alarm of each one
	 * with its stored extras.  Called e.g. on reboot.
	 * 
	 * @param context
	 * @param force
	 * @param repeating
	 */
	public static void ensureAlarmAlive(Context context, boolean force, boolean repeating) {
		// first, retrieve list of listeners from file
		JSONObject list = loadListenerList(context);
		
		// file has not yet been created, so no list to load
		if (list != null) {
			// Each key must be a loadable class name, because getListener instantiates it. Keys
			// that fail to load are skipped.
			Iterator<String> iterator = list.keys();
			
			while (iterator.hasNext()) {
				String name = iterator.next();
				
				JSONObject json = null;
				try {
					String json2 = list.getString(name);
					// An empty string marks a listener stored without extras.
					if (json2 != null && json2.length() != 0)
						json = new JSONObject(json2);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				 AlarmListener listener = AlarmReceiver.getListener(name);
				
				if (listener != null) {
					// This rewrites the list file, but the iteration runs over the copy already
					// loaded.
					scheduleAlarmsWithJsonExtra(listener, context, force, repeating, json);
				}
			}
		}
	}
	
	private static String listFileName = "runningAlarmList";

	private static void saveListenerList(JSONObject list, Context context) {
		synchronized(WakefulIntentService.class) {		
			try {
				// MODE_PRIVATE replaces the file, so the whole list is rewritten each time. Write
				// errors are only logged.
				FileOutputStream outputStream = context.openFileOutput(listFileName, Context.MODE_PRIVATE);
				outputStream.write(list.toString().getBytes());
				outputStream.flush();
				outputStream.close();
			} catch (Exception e) {
				Logger.error("WakefulIntentService", "---- Error writing listener list ----");
			}
		}
	}

	private static JSONObject loadListenerList(Context context) {
		synchronized(WakefulIntentService.class) {
			JSONObject json = null;
			
			try {
				// Each byte becomes one char. Any error, including a missing file, returns null.
				FileInputStream inputStream = context.openFileInput(listFileName);
				StringBuffer fileContent = new StringBuffer("");
	
				int ch;
				while( (ch = inputStream.read()) != -1){
				    fileContent.append((char) ch);
				}
				
				json = new JSONObject(fileContent.toString());
			} catch (Exception e) {
				Logger.error("WakefulIntentService","---- Error during reading listener list, file not exist yet. ----");
			}
			
			return json;
		}
	}
	
	/**
	 * Re-acquires the wake lock when an intent is redelivered, since the lock taken
	 * by sendWakefulWork was lost with the killed process.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		//  If the flag says that we are re-loading
		if ((flags & Service.START_FLAG_REDELIVERY) != 0) {
			// Only on redelivery. Each intent is released once in onHandleIntent, so an acquire
			// here keeps the count balanced.
			getWakeLock(getApplicationContext()).acquire();
		}
		
		
		super.onStartCommand(intent, flags, startId);
		// Asks the system to redeliver intents whose work did not finish.
		return START_REDELIVER_INTENT;
	}
	
	/**
	 * Called by the OS to run the work implemented by the subclass, and
	 * releases the wake lock afterwards.
	 */
	@Override
	protected final void onHandleIntent(Intent intent) {
		try {
			JSONObject json = null;
			
			if (intent.hasExtra("mykey")) {				
				try {
					json = new JSONObject(intent.getStringExtra("mykey"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			doWakefulWork(intent, json);
		} finally {
			// In finally, so an exception from doWakefulWork still releases the lock taken for
			// this intent.
			getWakeLock(getApplicationContext()).release();
		}
	}
}
