/*
 * Stand-in for Amazon Device Messaging's ADM class, which only Amazon devices have. startRegister
 * asks Amazon's messaging service for a registration id; that service, which answers through
 * ADMMessageReceiver, is the host's part.
 */
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;

public class ADM {

    /** The request that Amazon's messaging service answers with a REGISTRATION intent. */
    public static final String ACTION_REGISTER = "com.amazon.device.messaging.intent.REGISTER";

    private final Context context;

    public ADM(Context context) {
        this.context = context;
    }

    public void startRegister() {
        context.startService(new Intent(ACTION_REGISTER)
                .setPackage("com.amazon.device.messaging")
                .putExtra("app", context.getPackageName()));
    }
}
