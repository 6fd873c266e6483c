package com.ralnevan.sdk.c2dm;

import android.content.Context;
import android.content.Intent;

import com.ralnevan.sdk.DeliveryChannel;
import com.ralnevan.sdk.SdkData;
import com.ralnevan.sdk.alarm.RegistrationIntentService;
import com.ralnevan.sdk.queue.RegistrationQueueManger;
import com.ralnevan.sdk.util.Logger;
import com.ralnevan.sdk.wi.WakefulIntentService;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles only the C2DM REGISTRATION and RECEIVE intents; any other action is ignored.
 */
public class C2DMIntentService extends WakefulIntentService {

	/**
	 * Static so the lock is shared by all instances, which serialises registration and error
	 * handling across service runs.
	 */
	private static final Object lock = new Object();
	private static final String TAG = C2DMIntentService.class.getName();

	public C2DMIntentService() {
		super(C2DMIntentService.class.getName());
	}

	public void onRegistered(Context context, String registrationId) {
        /*
         * Don't allow the device to register at the same time.
         */
        synchronized (lock) {
			new DeliveryChannel().handleOnRegisterationEvent(
					getApplicationContext(), registrationId);
		}

	}

	public void onUnregistered(Context context) {
		Logger.i(TAG, "---- Unregistered successfully with C2DM. ----");
		DeliveryChannel.broadcastFeedback(context, "com.ralnevan.sdk.SDK_UNREGISTERD", null, null);
	}

	public void onError(Context context, String errorId) {
        /*
         * Don't allow the device to register or unregister at the same time.
         */
		synchronized (lock) {
			Logger.i(TAG, "---- Error while registaring with c2dm errorId: "
					+ errorId + " ----");
			Logger.event(Logger.LogEvent.C2DM_ERROR, "");
			if ("SERVICE_NOT_AVAILABLE".equals(errorId)) {
				/*
				 * If we already have a registration id and error is
				 * SERVICE_NOT_AVAILABLE then don't move the request to the
				 * queue instead send it to the registration service directly.
				 */
				String registrationID = SdkData.getRegistrationId(context);
				// With no stored registration id, the queued registration is marked failed. With
				// one, the registration service is started directly instead of going through the
				// queue.
				if (registrationID == null || registrationID.length() == 0) {
					new RegistrationQueueManger(context).failed();
				} else {
					Map<String, String> args = new HashMap<String, String>();
					args.put(
							"REGISTRATION_TYPE",
							RegistrationIntentService.RegistrationType.C2DM_REGISTRATION
									.name());
					WakefulIntentService.sendWakefulWork(context,
							RegistrationIntentService.class, args);
				}
			}
			// Feedback is broadcast for every error code, not only SERVICE_NOT_AVAILABLE.
			DeliveryChannel.broadcastFeedback(context, "com.ralnevan.sdk.SDK_ERROR", null, errorId);
		}
	}

	protected void onMessage(Context context, Intent intent) {
		new DeliveryChannel().handleReceivedMassages(context, intent);
	}

	/**
	 * This method is called in case of registration, unregister and
	 * registration error.
	 * 
	 * @param context
	 * @param intent
	 */
	private void handleRegistration(Context context, Intent intent) {

		String registrationId = intent.getStringExtra("registration_id");
		String error = intent.getStringExtra("error");
		String removed = intent.getStringExtra("unregistered");

		Logger.d(TAG, "dmControl: registrationId = " + registrationId
				+ ", error = " + error + ", removed = " + removed);

		// Precedence is unregistered, then error, then registration. When no extra is present,
		// onRegistered receives a null id.
		if (removed != null) {
			// Remember we are unregistered
			onUnregistered(context);
			return;
		} else if (error != null) {
			Logger.e(TAG, "Registration error " + error);
			// we are not registered, can try again
			onError(context, error);
			// Registration failed
			return;
		}
		onRegistered(context, registrationId);

	}

	@Override
	protected void doWakefulWork(Intent intent, Map<String, String> args) {
		Context context = getApplicationContext();
		if (intent.getAction().equals(
				"com.google.android.c2dm.intent.REGISTRATION")) {
			handleRegistration(context, intent);
		}else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
			onMessage(context, intent);
		}
	}

}
