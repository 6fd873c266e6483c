/*
 * Checks that DeliveryChannel.broadcastFeedback reaches the matching callback of a
 * RalnevanBroadcastReceiver subclass, picked by the feedback key. Only three callbacks are
 * overridden, so an unregistered feedback, and a broadcast with a different action, must add
 * nothing to the recorded calls.
 */
package com.ralnevan.sdk.api;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.ralnevan.sdk.Constants;
import com.ralnevan.sdk.DeliveryChannel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The SDK's feedback broadcasts reach an app's receiver callbacks. */
@RunWith(RobolectricTestRunner.class)
public class RalnevanBroadcastReceiverTest {

    /**
     * Records each callback as a string so the test can compare the order and the arguments in one
     * assertion.
     */
    static class AppReceiver extends RalnevanBroadcastReceiver {
        final List<String> calls = new ArrayList<String>();

        @Override
        protected void onRegistered(Context context) {
            calls.add("registered");
        }

        @Override
        protected void onMessage(Context context, Bundle bundle) {
            calls.add("message " + bundle.getString("title"));
        }

        @Override
        protected void onC2dmError(Context context, String errorId) {
            calls.add("error " + errorId);
        }
    }

    @Test
    public void feedbackBroadcastsReachTheMatchingCallback() {
        Context context = RuntimeEnvironment.getApplication();
        AppReceiver receiver = new AppReceiver();
        context.registerReceiver(receiver, new IntentFilter(Constants.Feedback.BROADCAST_INTENT));
        Bundle message = new Bundle();
        message.putString("title", "Hello");

        DeliveryChannel.broadcastFeedback(context, Constants.Feedback.SDK_MSG_RCVD, message, null);
        DeliveryChannel.broadcastFeedback(context, Constants.Feedback.SDK_REGISTERED, null, null);
        DeliveryChannel.broadcastFeedback(context, Constants.Feedback.SDK_ERROR, null, "SERVICE_NOT_AVAILABLE");
        // No onUnregistered override exists here, so this broadcast leaves no entry in calls.
        DeliveryChannel.broadcastFeedback(context, Constants.Feedback.SDK_UNREGISTERD, null, null);
        // This intent carries the registered key but a different action, so the filter keeps it
        // from reaching the receiver.
        context.sendBroadcast(new Intent("other.ACTION").putExtra(Constants.Feedback.BROADCAST_KEY, Constants.Feedback.SDK_REGISTERED));
        // Broadcasts are delivered on the main looper and only arrive once it is idled.
        ShadowLooper.idleMainLooper();

        // The expected order is the send order, which shows each broadcast was delivered to
        // exactly one callback.
        List<String> expected = new ArrayList<String>();
        expected.add("message Hello");
        expected.add("registered");
        expected.add("error SERVICE_NOT_AVAILABLE");
        assertEquals(expected, receiver.calls);
    }
}
