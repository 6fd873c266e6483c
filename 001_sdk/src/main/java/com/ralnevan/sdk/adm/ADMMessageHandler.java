package com.ralnevan.sdk.adm;

import android.content.Intent;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.ralnevan.sdk.DeliveryChannel;
import com.ralnevan.sdk.queue.RegistrationQueueManger;
import com.ralnevan.sdk.util.Logger;

/**
 * 
 * {@link ADMMessageHandlerBase} is base implementation of an application-level
 * receiver for the
 * ADM_MESSAGE and ADM_REGISTERED intents.
 * 
 */
public class ADMMessageHandler extends ADMMessageHandlerBase {
    private static final String TAG = ADMMessageHandler.class.getName();

    /**
     * The handler name passed to the base class is this class's own name.
     */
    public ADMMessageHandler() {
        super(ADMMessageHandler.class.getName());
    }

    /**
     * ADMMessageHandlerBase base class calls this method upon receiving a
     * message from the ADM service.
     */
    @Override
    protected void onMessage(Intent intent) {
        new DeliveryChannel().handleReceivedMassages(getApplicationContext(), intent);
    }

    /**
     * Notifies the application that an error occurred while registering.
     */
    @Override
    protected void onRegistrationError(String error) {
        // Registration errors are only broadcast here. Nothing is queued for retry from this
        // method.
        DeliveryChannel.broadcastFeedback(getApplicationContext(), "com.ralnevan.sdk.SDK_ERROR", null,
                error);
    }

    /**
     * ADMMessageHandlerBase base class calls this method when the device has
     * been registered with ADM; the registration id is passed on.
     */
    @Override
    protected void onRegistered(String key) {
        new DeliveryChannel().handleOnRegisterationEvent(getApplicationContext(), key);
    }

    /**
     * ADMMessageHandlerBase base class calls this method when an ADM runtime
     * method indicates that the device was unregistered successfully.
     */
    @Override
    protected void onUnregistered(String registrationId) {
        Logger.i(TAG, "---- Unregistered successfully with C2DM. ----");
        DeliveryChannel.broadcastFeedback(getApplicationContext(), "com.ralnevan.sdk.SDK_UNREGISTERD", null, null);
        // This runs after the unregistered broadcast, so listeners hear of the unregistration
        // before the registration queue is updated.
        new RegistrationQueueManger(getApplicationContext()).failed();
    }

    /**
     * This binds the ADM receiver to ADMMessageHandler, so ADM intents are routed to the handler
     * above.
     */
    public static class MessageAlertReceiver extends ADMMessageReceiver {  
        public MessageAlertReceiver() {  
                super(ADMMessageHandler.class);  
        }  
	}
}
