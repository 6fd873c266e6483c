/*
 * Forwards each C2DM broadcast to C2DMIntentService through WakefulIntentService.sendWakefulWork.
 */
package com.ralnevan.sdk.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.sdk.wi.WakefulIntentService;

/**
 * Receives Google's REGISTRATION and RECEIVE broadcasts and hands them, under a wake lock, to
 * C2DMIntentService.
 */
public class C2DMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Copies the incoming intent, keeping its action and extras, and only changes its target
		// to the service class.
		WakefulIntentService.sendWakefulWork(context, new Intent(intent).setClass(context, C2DMIntentService.class));
	}
}
