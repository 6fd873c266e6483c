/*
 * A lazily created singleton that holds the base URLs from which the SDK's HTTP endpoints are
 * built. It starts on the American endpoint, and each set method replaces both bases together. The
 * getters join fixed paths onto the current baseURL, so a switch affects every later call.
 */
package com.ralnevan.sdk;

public class Endpoint {


    private String baseURL;
    /**
     * A separate base for the 2 Plus service, taken from SdkData.url constants rather than derived
     * from baseURL.
     */
    private String baseURL2Plus;
    private static Endpoint instance;

    private Endpoint() {
        setAmericanEndpoint();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized Endpoint getInstance() {
        if (instance == null) {
            instance = new Endpoint();
        }
        return instance;
    }

    public void setQAEndpoint() {
        this.baseURL = "http://qa.push-api.example";
        this.baseURL2Plus = SdkData.url.QA_TWO_PLUS_BASE_URL;
    }

    public void setCustomEndpoint(String url, String _2PlusBase) {
        this.baseURL2Plus = _2PlusBase;
        this.baseURL = url;
    }

    public void setEuropeanEndpoint() {
        this.baseURL = "https://eu.push-api.example";
        this.baseURL2Plus = SdkData.url.EU_TWO_PLUS_BASE_URL;
    }

    public void setAmericanEndpoint() {
        this.baseURL = "https://push-api.example";
        this.baseURL2Plus = SdkData.url.TWO_PLUS_BASE_URL;
    }

    public String getTwoPlusURL() {
        return  this.baseURL2Plus;
    }

    /**
     * Callers append an id after the trailing slash, as getUserRNUrl does.
     */
    public String getRichNotificationDetailsURL() {
        return this.baseURL + "/2.0/rn/";
    }

    public String getMetricsURL() {
        return this.baseURL + "/2.0/metrics/user/";
    }

    public String getRegistrationURL() {
        return this.baseURL + "/2.0/users/register";
    }

    public String getUpdateURL() {
        return this.baseURL + "/2.0/users/";
    }

    public String getTaggingURL() {
        return this.baseURL + "/2.0/tags/";
    }

    public String getLocationURL() {
        return this.baseURL + "/2.0/location/";
    }
}
