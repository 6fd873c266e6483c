package com.ralnevan.sdk.net;

/**
 * Simple POJO for holding http response code, http response message,
 * and Response message sent from the server
 */
public final class HttpResponse {
    /**
     * Stays 0 until setResponseCode is called; callers in this SDK treat only 204 as success for
     * location updates and metrics.
     */
    private int responseCode;
    private String responseMessage;
    private String serverResponseMessage;

    public final String getResponseMessage() {
        return responseMessage;
    }

    public final void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    public final int getResponseCode() {
        return responseCode;
    }

    public final void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public final String getServerResponseMessage() {
        return serverResponseMessage;
    }

    public final void setServerResponseMessage(String serverResponseMessage) {
        this.serverResponseMessage = serverResponseMessage;
    }

    @Override
    public final String toString() {
        // Unset string fields print as the word "null".
        StringBuilder sb = new StringBuilder();
        sb.append("httpResponseCode = ").append(responseCode).append(" , ")
                .append("httpResponseMessage = ").append(responseMessage).append(" , ")
                .append("serverResponseMessage = ").append(serverResponseMessage);
        return sb.toString();
    }
}
