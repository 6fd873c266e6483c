package com.ralnevan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** J15: every server URL follows the chosen endpoint. */
public class EndpointTest {

    @After
    public void restoreDefault() {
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

        endpoint.setEuropeanEndpoint();
        assertEquals(SdkData.url.EU_TWO_PLUS_BASE_URL, endpoint.getTwoPlusURL());
        assertTrue(endpoint.getRegistrationURL().startsWith("https://eu."));
    }
}
