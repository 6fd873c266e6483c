/*
 * Checks that one switch of the shared Endpoint singleton moves every URL the SDK builds. It sets
 * a custom base and reads each getter, then switches to the European endpoint and reads again.
 */
package com.ralnevan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every server URL follows the chosen endpoint. */
@RunWith(RobolectricTestRunner.class)
public class EndpointTest {

    @After
    public void restoreDefault() {
        // Endpoint is a process-wide singleton, so a custom base left set here would carry into
        // later tests.
        Endpoint.getInstance().setAmericanEndpoint();
    }

    @Test
    public void customEndpointMovesEveryUrl() {
        Endpoint endpoint = Endpoint.getInstance();
        endpoint.setCustomEndpoint("http://127.0.0.1:9", "http://127.0.0.1:9/2plus");

        String[] urls = {endpoint.getRegistrationURL(), endpoint.getUpdateURL(), endpoint.getTaggingURL(),
                endpoint.getMetricsURL(), endpoint.getLocationURL(), endpoint.getRichNotificationDetailsURL()};
        for (String url : urls) {
            assertTrue(url, url.startsWith("http://127.0.0.1:9/2.0/"));
        }
        assertEquals("http://127.0.0.1:9/2plus", endpoint.getTwoPlusURL());
        Context context = RuntimeEnvironment.getApplication();
        SdkData.setXid(context, "X");
        SdkData.setAppKey(context, "K");
        assertEquals("http://127.0.0.1:9/2.0/rn/X/details?appKey=K", NotificationsUtility.getUserRNUrl(context));

        endpoint.setEuropeanEndpoint();
        assertEquals(SdkData.url.EU_TWO_PLUS_BASE_URL, endpoint.getTwoPlusURL());
        assertTrue(endpoint.getRegistrationURL().startsWith("https://eu."));
    }
}
