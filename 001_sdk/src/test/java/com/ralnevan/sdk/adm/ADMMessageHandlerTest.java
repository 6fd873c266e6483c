/*
 * Runs the SDK on the ADM path: RalnevanSDK.start with no key, followed by broadcasts that imitate
 * ADM's registration and receive intents. Results are read from three places: the StubServer's
 * device record, the posted notifications and the feedback broadcasts gathered by feedback(). The
 * second test also checks that an ADM failure leaves the registration task queued and that the
 * task asks ADM again once its back-off ends.
 */
package com.ralnevan.sdk.adm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.ralnevan.sdk.Constants;
import com.ralnevan.sdk.DeliveryChannel;
import com.ralnevan.sdk.SdkTestCase;
import com.ralnevan.sdk.api.RalnevanSDK;
import com.ralnevan.sdk.queue.RegistrationQueueManger;
import com.ralnevan.sdk.util.RalnevanProperties;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** On an Amazon device the SDK registers and receives through ADM. */
public class ADMMessageHandlerTest extends SdkTestCase {

    /** Amazon's messaging service answers through the app's ADM receiver. */
    private void answerAdm(String action, String extra, String value) throws Exception {
        // Settles after each answer so the receiver and any service it starts finish before the
        // caller asserts.
        context.sendBroadcast(new Intent(action).addCategory(context.getPackageName()).putExtra(extra, value));
        host.settle();
    }

    private List<String> feedback() {
        List<String> keys = new ArrayList<String>();
        for (Intent intent : shadowOf(context).getBroadcastIntents()) {
            if (Constants.Feedback.BROADCAST_INTENT.equals(intent.getAction())) {
                // Each entry is "key errorId"; with no error extra, string concatenation yields
                // "key null", which the assertions match.
                keys.add(intent.getStringExtra(Constants.Feedback.BROADCAST_KEY) + " "
                        + intent.getStringExtra(Constants.Feedback.ERROR_ID_EXTRA));
            }
        }
        return keys;
    }

    @Test
    public void registersAndReceivesThroughAdm() throws Exception {
        // Here start takes no key; the test expects the app key "ADM_APP_KEY" to be read from the
        // app's configuration.
        RalnevanSDK.start(context);
        host.until(() -> host.takeExternal("com.amazon.device.messaging.intent.REGISTER") != null);
        assertEquals("ADM_APP_KEY", RalnevanSDK.getAppKey(context));

        answerAdm(ADMMessageHandlerBase.ACTION_REGISTRATION, ADMMessageHandlerBase.EXTRA_REGISTRATION_ID, "ADM-REG");
        host.until(() -> RalnevanSDK.getXidKey(context) != null);
        String xid = RalnevanSDK.getXidKey(context);
        // The server record shows the device registered with type ADM, not GCM, and with the id
        // ADM returned.
        assertEquals("ADM", server.device(xid).get("type").getAsString());
        assertEquals("ADM-REG", server.device(xid).get("registrationID").getAsString());

        // A push arrives through ADM's receive intent with the SDK's own notification extras;
        // SHOW_NOTIF makes it post a notification with this title.
        context.sendBroadcast(new Intent(ADMMessageHandlerBase.ACTION_RECEIVE).addCategory(context.getPackageName())
                .putExtra(Constants.RalnevanNotificationsExtra.NOTIFICATION_TITLE, "Hi")
                .putExtra(Constants.RalnevanNotificationsExtra.NOTIF_ACTION_TYPE, "com.ralnevan.sdk.SHOW_NOTIF"));
        host.settle();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Hi", shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentTitle().toString());
        // The message feedback carries no error id, so the entry ends in " null".
        assertTrue(feedback().contains(Constants.Feedback.SDK_MSG_RCVD + " null"));
    }

    @Test
    public void errorsAndUnregistrationAreReported() throws Exception {
        try {
            // ADM settings with a null app key must be refused before anything is registered.
            DeliveryChannel.initialiseComponents(context, new RalnevanProperties(null, null));
            fail("ADM enabled without an app key");
        } catch (IllegalArgumentException expected) {
        }

        RalnevanSDK.start(context);
        host.until(() -> host.takeExternal("com.amazon.device.messaging.intent.REGISTER") != null);
        // An error extra on the registration intent is passed on as SDK_ERROR with ADM's error id.
        answerAdm(ADMMessageHandlerBase.ACTION_REGISTRATION, ADMMessageHandlerBase.EXTRA_ERROR, "INVALID_SENDER");
        assertTrue(feedback().contains(Constants.Feedback.SDK_ERROR + " INVALID_SENDER"));

        answerAdm(ADMMessageHandlerBase.ACTION_REGISTRATION, ADMMessageHandlerBase.EXTRA_UNREGISTERED, "ADM-REG");
        assertTrue(feedback().contains(Constants.Feedback.SDK_UNREGISTERD + " null"));
        // The queued registration failed and waits for its back-off before asking ADM again.
        assertEquals(1, RegistrationQueueManger.getRegistrationQueue(context).elementCount());
        // One minute is the back-off after this first failure; the retry sends a new ADM REGISTER.
        host.advanceMinutes(1);
        assertTrue(host.takeExternal("com.amazon.device.messaging.intent.REGISTER") != null);
    }
}
