/*
 * Holds the app key and sender id settings for the GCM and ADM delivery channels in a Properties
 * map. The values come either from the two-argument constructor or from load. Every getter trims
 * its value and returns null when the value is missing or blank.
 */
package com.ralnevan.sdk.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The keys the SDK starts with: given to start(context, appKey, senderId), or read by
 * start(context) from the app's assets/ralnevan.properties, for example:
 * <pre>
 * support.gcm=true
 * gcm.appKey=APP_KEY
 * gcm.projectNumber=SENDER_ID
 * support.adm=false
 * adm.appKey=APP_KEY
 * </pre>
 * A channel is supported unless its support key says false.
 */
public class RalnevanProperties {

    private static final String TAG = "RalnevanProperties";
    public static final String FILE_NAME = "ralnevan.properties";

    private final Properties properties;

    /**
     * Private, so outside callers go through load or the two-argument constructor.
     */
    private RalnevanProperties(Properties properties) {
        this.properties = properties;
    }

    /**
     * The given key serves both channels; the sender id is GCM's project number.
     */
    public RalnevanProperties(String appKey, String senderId) {
        this(new Properties());
        // A null argument leaves its keys unset, so the matching getters return null.
        if (appKey != null) {
            properties.setProperty("gcm.appKey", appKey);
            properties.setProperty("adm.appKey", appKey);
        }
        if (senderId != null) {
            properties.setProperty("gcm.projectNumber", senderId);
        }
    }

    /**
     * A missing or unreadable file gives no keys, which DeliveryChannel reports when it starts.
     */
    public static RalnevanProperties load(Context context) {
        Properties properties = new Properties();
        try {
            InputStream in = context.getAssets().open(FILE_NAME);
            try {
                properties.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // The error is logged and an empty map is kept, so load never throws on a missing
            // file.
            Logger.e(TAG, "Could not read assets/" + FILE_NAME, e);
        }
        return new RalnevanProperties(properties);
    }

    public boolean isEnableGcm() {
        // The default "true" makes a missing key enable the channel. Only the text false disables
        // it, in any case and with spaces trimmed: " FALSE " disables GCM, while "no" leaves it
        // on.
        return !"false".equalsIgnoreCase(properties.getProperty("support.gcm", "true").trim());
    }

    public boolean isEnableAdm() {
        return !"false".equalsIgnoreCase(properties.getProperty("support.adm", "true").trim());
    }

    public String getGcmAppKey() {
        return get("gcm.appKey");
    }

    public String getGcmProjectNum() {
        return get("gcm.projectNumber");
    }

    public String getAdmAppKey() {
        return get("adm.appKey");
    }

    private String get(String key) {
        String value = properties.getProperty(key);
        // For example, "  abc " gives "abc", and "   " gives null.
        return value == null || value.trim().length() == 0 ? null : value.trim();
    }
}
