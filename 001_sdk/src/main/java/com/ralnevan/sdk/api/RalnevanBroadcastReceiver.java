package com.ralnevan.sdk.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * <strong>Optional abstract class used to implement any broadcast receivers in apps
 * for receiving different notification events from Ralnevan server.</strong>
 * <p/>
 * <p>
 * Methods in this receiver are invoked by the SDK when certain notification events occurs on the device.
 * </p>
 */
public abstract class RalnevanBroadcastReceiver extends BroadcastReceiver {

    /**
     * Occurs when registration has been completed successfully.
     *
     * @param context {@link android.content.Context}.
     */
    protected abstract void onRegistered(Context context) ;

    /**
     * Occurs when SDK successfully receives an incoming notification from Ralnevan server.
     * Typically, hosting application will override this to implement custom notification handling.
     *
     * @param context {@link android.content.Context}.
     * @param bundle  Android bundle object which holds notification metadata
     */
    protected abstract void onMessage(Context context, Bundle bundle);

    /**
     * This method is invoked when the SDK reports a registration error.
     *
     * @param context {@link android.content.Context}.
     * @param errorId Error ID reported with the failure.
     **/
    protected abstract void onC2dmError(Context context, String errorId);


    /**
     * Dispatches SDK notifier broadcasts to the matching callback.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Only SDK notifier broadcasts are handled. Any other action, a missing FEEDBACK_KEY or an
        // unrecognised key is ignored without a callback.
        if ("com.ralnevan.sdk.NOTIFIER".equals(intent.getAction())) {

            final String feedbackKey = intent.getStringExtra("FEEDBACK_KEY");
            if (feedbackKey != null) {

                if ("com.ralnevan.sdk.MSG_RCVD".equals(feedbackKey)) {
                    // getBundleExtra returns null when the extra is absent, so onMessage
                    // implementations may receive a null bundle.
                    onMessage(context, intent.getBundleExtra("com.ralnevan.sdk.BUNDLE_EXTRAS"));
                } else if ("com.ralnevan.sdk.SDK_REGISTERED".equals(feedbackKey)) {
                    onRegistered(context);
                } else if ("com.ralnevan.sdk.SDK_ERROR".equals(feedbackKey)) {
                    // errorId is null if the broadcast carries no error extra.
                    final String errorId = intent.getStringExtra("com.ralnevan.sdk.ERROR_ID_EXTRA");
                    onC2dmError(context, errorId);
                }
            }
        }
    }

}
