/*
 * Takes the server URL from the launch intent and sets the SDK's Endpoint to it before calling
 * start and addTag.
 */
package com.ralnevan.example;

import android.app.Activity;
import android.os.Bundle;

import com.ralnevan.sdk.Endpoint;
import com.ralnevan.sdk.api.RalnevanSDK;

/**
 * The example app's one screen: it points the SDK at the server given in its launch intent,
 * starts it with the keys of assets/ralnevan.properties, and tags this device.
 */
public class ExampleActivity extends Activity {

    public static final String EXTRA_SERVER_URL = "serverUrl";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String serverUrl = getIntent().getStringExtra(EXTRA_SERVER_URL);
        // Both endpoints come from one extra: a URL S gives S and S/2plus. A missing extra gives
        // null and the string null/2plus.
        Endpoint.getInstance().setCustomEndpoint(serverUrl, serverUrl + "/2plus");
        RalnevanSDK.start(this);
        RalnevanSDK.addTag(this, "example");
    }
}
