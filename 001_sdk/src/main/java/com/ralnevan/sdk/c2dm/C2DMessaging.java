/*
 * Starts a C2DM registration request through the Google services package. The result arrives later
 * as a broadcast, not as a return value.
 */
package com.ralnevan.sdk.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.sdk.SdkData;
import com.ralnevan.sdk.util.Logger;

/**
 * Asks Google's C2DM/GCM service for a registration id. The answer comes back as a REGISTRATION
 * broadcast to C2DMBroadcastReceiver.
 */
public final class C2DMessaging {

	private C2DMessaging() {
	}

	public static void register(Context context) {
		Logger.d("C2DMessaging", "---- Registering with C2DM, sender: " + SdkData.getSenderId(context));
		Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		// Limiting the intent to com.google.android.gsf keeps the REGISTER request from reaching
		// any other app's service.
		registrationIntent.setPackage("com.google.android.gsf");
		// identifies the application requesting the registration
		registrationIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		// The sender id is read from SdkData again here, so registration uses whatever value is
		// stored at call time.
		registrationIntent.putExtra("sender", SdkData.getSenderId(context));
		context.startService(registrationIntent);
	}
}
