package com.ralnevan.sdk.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The implementation of <code>RalnevanBroadcastReceiver</code> defines the actions
 * which the client application undertakes after receiving specific SDK events. These
 * events include:
 * <ul>
 * <li>- receiving a new message</li>
 * <li>- the application is successfully registered</li>
 * <li>- an error is reported by the SDK</li>
 * </ul>
 * The implementation must provide the following abstract methods:
 * 
 * <pre>
 * {@link #onMessage(Context, Bundle) onMessage(Context, Bundle)}
 * {@link #onRegistered(Context) onRegistered(Context)}
 * {@link #onC2dmError(Context, String) onC2dmError(Context, String)}
 * </pre>
 */
public abstract class RalnevanBroadcastReceiver extends BroadcastReceiver {
    
    /**
	 * Protected constant represents the different errors that can occur during
	 * the {cloud} registration process.
	 */
	protected static final String ERR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
	protected static final String ERR_ACCOUNT_MISSING = "ACCOUNT_MISSING";
	protected static final String ERR_AUTHENTICATION_FAILED = "AUTHENTICATION_FAILED";
	protected static final String ERR_TOO_MANY_REGISTRATIONS = "TOO_MANY_REGISTRATIONS";
	protected static final String ERR_INVALID_SENDER = "INVALID_SENDER";
	protected static final String ERR_PHONE_REGISTRATION_ERROR = "PHONE_REGISTRATION_ERROR";
	protected static final String ERR_INVALID_PARAMETERS = "INVALID_PARAMETERS";
	
	/**
	 * Performs the actions that the client app intends to undergo after a new message
	 * arrives.
	 * <p>The method has access to the message {@link Bundle} through the second parameter.</p>
	 * 
	 * @param context
	 * @param bundle - the message bundle extras.
	 */
	protected abstract void onMessage(Context context, Bundle bundle);
	
	/**
	 * Performs the actions that the client app intends to undergo after registration is successful.
	 * 
	 * @param context
	 */
	protected abstract void onRegistered(Context context);

	/**
	 * Performs the actions that the client app intends to undergo after the SDK reports an error.
	 * 
	 * @param context
	 * @param errorId
	 */
	protected abstract void onC2dmError(Context context, String errorId);

	/**
	 * Processes the messages, the registration result receipts or the error feedbacks
	 * sent by the SDK and dispatches them to the matching callback:
	 * <ul>
	 * <li>- a new message has arrived</li>
	 * <li>- the application is successfully registered</li>
	 * <li>- an error is reported</li>
	 * </ul>
	 * 
	 * @param context
	 * @param intent
	 */
	public void onReceive(Context context, Intent intent) {
		// Only intents with the "com.ralnevan.sdk.NOTIFIER" action are handled. Every other action is
		// ignored without any callback.
		if (intent.getAction().equals("com.ralnevan.sdk.NOTIFIER")) {
			final String feedBack = intent.getStringExtra("FEEDBACK_KEY");

			// An intent without FEEDBACK_KEY, or with a feedback value not matched below, is
			// dropped silently.
			if (feedBack != null) {
				if ("com.ralnevan.sdk.MSG_RCVD".equals(feedBack)) {
					// The bundle is null when the intent carries no BUNDLE_EXTRAS, so onMessage
					// implementations must accept a null bundle.
					onMessage(context, intent.getBundleExtra("com.ralnevan.sdk.BUNDLE_EXTRAS"));
				} else if ("com.ralnevan.sdk.SDK_REGISTERED".equals(feedBack)) {
					onRegistered(context);
				} else if ("com.ralnevan.sdk.SDK_ERROR".equals(feedBack)) {
					// errorId is null when the intent carries no ERROR_ID_EXTRA. It is passed
					// through unchanged, so callers compare it against the ERR_ constants
					// themselves.
					onC2dmError(context, intent.getStringExtra("com.ralnevan.sdk.ERROR_ID_EXTRA"));
				}
			}
		}
	}
}
