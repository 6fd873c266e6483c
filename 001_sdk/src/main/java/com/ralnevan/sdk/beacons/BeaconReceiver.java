/*
 * Starts BeaconService on any broadcast this receiver gets. The intent's action is only logged and
 * never checked.
 */
package com.ralnevan.sdk.beacons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.sdk.util.Logger;

public class BeaconReceiver extends BroadcastReceiver {
	protected static final String TAG = BeaconReceiver.class.getName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
        Logger.i(TAG, "Received restart intent: " + intent.getAction());
        context.startService(new Intent(context, BeaconService.class));
	}
}
