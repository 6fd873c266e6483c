/*
 * Routes SDK broadcasts to subclass callbacks. onReceive keeps only intents with the notifier
 * action, reads the FEEDBACK_KEY extra, and calls onMessage, onRegistered or onC2dmError to match
 * it. Callbacks run directly inside onReceive.
 */
package com.ralnevan.sdk.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * All blocking operations should be performed in a thread.
 */
public abstract class RalnevanBroadcastReceiver extends BroadcastReceiver {
    protected abstract void onRegistered(Context context);
    protected abstract void onMessage(Context context, Bundle extras);
    protected abstract void onC2dmError(Context ctx, String strErrorId);

    @Override
    public void onReceive(Context context, Intent intent) {

        if (!intent.getAction().equals("com.ralnevan.sdk.NOTIFIER")) {
            return;
        }
        String feedbackKeyString = intent.getStringExtra("FEEDBACK_KEY");
        // An intent without a feedback key is dropped silently.
        if (feedbackKeyString == null) {
            return;
        }

        // A feedback key that matches none of the three branches triggers no callback.
        if ("com.ralnevan.sdk.MSG_RCVD".equals(feedbackKeyString)) {
            // If the bundle extra is absent, onMessage receives null.
            Bundle bundle = intent.getBundleExtra("com.ralnevan.sdk.BUNDLE_EXTRAS");
            onMessage(context, bundle);
        } else if ("com.ralnevan.sdk.SDK_REGISTERED".equals(feedbackKeyString)) {
            onRegistered(context);
        } else if ("com.ralnevan.sdk.SDK_ERROR".equals(feedbackKeyString)) {
            onC2dmError(context, intent.getStringExtra("com.ralnevan.sdk.ERROR_ID_EXTRA"));
        }

    }
}
