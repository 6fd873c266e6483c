/*
 * Groups shared keys and values into nested interfaces. These cover the action and extras of
 * feedback broadcasts sent to the host app, the extras carried on pushed notification messages,
 * the extras added to a notification's tap intent, and a location timeout.
 */
package com.ralnevan.sdk;

public interface Constants {

    public interface Location {
        /**
         * Value is in seconds, so 25 means a 25 second limit.
         */
        final static public int DEFAULT_LOCATION_TIMEOUT_IN_SECS = 25;
    }

    public interface Feedback {
        /**
         * Extra that holds one of the SDK_* strings below as the kind of feedback, for example
         * SDK_MSG_RCVD when a push message arrives.
         */
        final String BROADCAST_KEY = "FEEDBACK_KEY";
        /**
         * Action of every feedback broadcast; receivers filter on it and read the kind from
         * BROADCAST_KEY.
         */
        final String BROADCAST_INTENT = "com.ralnevan.sdk.NOTIFIER";
        final String SDK_UNREGISTERD = "com.ralnevan.sdk.SDK_UNREGISTERD";
        final String SDK_ERROR = "com.ralnevan.sdk.SDK_ERROR";
        final String SDK_MSG_RCVD = "com.ralnevan.sdk.MSG_RCVD";
        final String BUNDLE_EXTRAS = "com.ralnevan.sdk.BUNDLE_EXTRAS";
        final String ERROR_ID_EXTRA = "com.ralnevan.sdk.ERROR_ID_EXTRA";
        final String SDK_REGISTERED = "com.ralnevan.sdk.SDK_REGISTERED";
        final String GEO_BROADCAST_INTENT = "com.ralnevan.sdk.GEO_EVENT_INTENT";
        final String SDK_GEO_CENTER = "com.ralnevan.sdk.SDK_GEO_CENTER";
        final String SDK_GEO_TRIGGER = "com.ralnevan.sdk.SDK_GEO_TRIGGER";
        final String SDK_GEO_ENTER = "com.ralnevan.sdk.SDK_GEO_ENTER";
    }

    interface RalnevanNotificationsExtra {
        String RN_ID = "com.ralnevan.sdk.RN_ID";
        String NOTIF_ID = "com.ralnevan.sdk.NOTIF_ID";
        String NOTIFICATION_TITLE = "com.ralnevan.sdk.NOTIFICATION_TITLE";
        String NOTIFICATION_CONTENT = "com.ralnevan.sdk.NOTIFICATION_CONTENT";
        String NOTIF_ACTION_TYPE = "com.ralnevan.sdk.NOTIF_ACTION_TYPE";
        String NOTIF_ACTION_DATA = "com.ralnevan.sdk.NOTIF_ACTION_DATA";
    }

    /**
     * NotificationsUtility puts these keys on the tap intent, and NotifActionReceiver reads them
     * back for the rich notification redirect.
     */
    interface Extra {
        String NOTIF_ACTION_FLAGS = "com.ralnevan.sdk.NOTIF_ACTION_FLAGS";
        String NOTIF_ACTION_CLASS = "com.ralnevan.sdk.NOTIF_ACTION_CLASS";
    }
}
