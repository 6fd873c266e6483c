package com.ralnevan.sdk.wi;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService that holds a shared partial wake lock while its work is done. Scheduling and
 * restoring the alarms that start these services is AbstractAlarmScheduler's part.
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
	 * @param extras the extras given to sendWakefulWork, or null
	 */
	protected abstract void doWakefulWork(Intent intent, Map<String, String> extras);
	
	synchronized private static PowerManager.WakeLock getWakeLock(Context context) {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.ralnevan.WakefulIntentService");
			
			// Reference counted, so every acquire needs its own release. The lock stays held until
			// the counts match.
			wakeLock.setReferenceCounted(true);
		}
		
		return wakeLock;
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
	 * @param extras The extras to be put into the Intent data, as JSON.
	 */
	public static void sendWakefulWork(Context context, Class<?> klass, Map<String, String> extras) {
		Intent serviceIntent = new Intent(context, klass);
		
		// If given extras, convert them to a JSON string and include it in the Intent
		if (extras != null) {
			// onHandleIntent reads it back under the same key.
			serviceIntent.putExtra("mykey", new JSONObject(extras).toString());
		}
		
	    sendWakefulWork(context, serviceIntent);
	}
	/**
	 * You should not call this, it is public only because Android needs to get
	 * access to it.
	 * 
	 * @param name
	 */
	public WakefulIntentService(String name) {
		super(name);
		
		// An intent whose work did not finish is delivered again if the process dies.
		// onStartCommand then takes the lock again.
		setIntentRedelivery(true);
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
			Map<String, String> extras = null;
			
			if (intent.hasExtra("mykey")) {				
				try {
					JSONObject json = new JSONObject(intent.getStringExtra("mykey"));
					extras = new HashMap<String, String>();
					Iterator<String> keys = json.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						extras.put(key, json.getString(key));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			doWakefulWork(intent, extras);
		} finally {
			// In finally, so an exception from doWakefulWork still releases the lock taken for
			// this intent.
			getWakeLock(getApplicationContext()).release();
		}
	}
}
