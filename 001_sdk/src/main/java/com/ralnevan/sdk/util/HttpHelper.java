/*
 * Sends HTTP requests with HttpURLConnection and gathers each reply into a Response. post and get
 * share open, which sets both timeouts and the Accept header. They also share readResponse, which
 * reads the status and body and always disconnects. The contentType argument is a subtype under
 * application/ and is used for both Accept and Content-Type.
 */
package com.ralnevan.sdk.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The SDK's HTTP calls to its servers. Each call returns the status and the body; an error status
 * is returned like any other, and only a failed connection throws.
 */
public final class HttpHelper {

    /**
     * Applied to both connect and read, so a stalled call can block its thread for up to two
     * minutes in each phase.
     */
    private static final int TIMEOUT = 120000;

    private HttpHelper() {
    }

    /**
     * Status code, status text and body of one server reply.
     */
    public static final class Response {
        private final int httpResponseCode;
        private final String httpResponseMessage;
        /**
         * The body text of the reply, read from the error stream for statuses of 400 and up.
         */
        private final String responseMessage;

        Response(int httpResponseCode, String httpResponseMessage, String responseMessage) {
            this.httpResponseCode = httpResponseCode;
            this.httpResponseMessage = httpResponseMessage;
            this.responseMessage = responseMessage;
        }

        public int getHttpResponseCode() {
            return httpResponseCode;
        }

        /** The status text, such as "OK". */
        public String getHttpResponseMessage() {
            return httpResponseMessage;
        }

        /** The body the server sent. */
        public String getResponseMessage() {
            return responseMessage;
        }

        @Override
        public String toString() {
            return "httpResponseCode = " + httpResponseCode + " , httpResponseMessage = " + httpResponseMessage
                    + " , serverResponseMessage = " + responseMessage;
        }
    }

    public static Response postJson(String url, String json) throws IOException {
        return post(url, json, "json");
    }

    /**
     * Posts with no body. The output stream is still opened and closed, so the request goes out as
     * a POST with empty content.
     */
    public static Response post(String url) throws IOException {
        return post(url, null, "json");
    }

    public static Response post(String url, String data, String contentType) throws IOException {
        HttpURLConnection connection = open(url, contentType);
        connection.setDoOutput(true);
        // For example, "json" gives application/json, which matches the Accept header set in open.
        connection.setRequestProperty("Content-Type", "application/" + contentType);
        OutputStream output = connection.getOutputStream();
        try {
            // A null data string sends an empty body instead of failing.
            if (data != null) {
                output.write(data.getBytes("UTF-8"));
            }
        } finally {
            output.close();
        }
        return readResponse(connection);
    }

    public static Response get(String url) throws IOException {
        // No setDoOutput call, so HttpURLConnection sends this request as a GET.
        return readResponse(open(url, "json"));
    }

    private static HttpURLConnection open(String url, String contentType) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setReadTimeout(TIMEOUT);
        connection.setConnectTimeout(TIMEOUT);
        connection.setRequestProperty("Accept", "application/" + contentType);
        return connection;
    }

    private static Response readResponse(HttpURLConnection connection) throws IOException {
        try {
            int code = connection.getResponseCode();
            // Statuses of 400 and up have their body on the error stream. Calling getInputStream
            // for them would throw instead of returning the body.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            StringBuilder body = new StringBuilder();
            // getErrorStream can return null, for example when the reply has no body, and then the
            // body stays empty.
            if (in != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined without separators, so newlines in the reply are dropped.
                    body.append(line);
                }
                reader.close();
            }
            return new Response(code, connection.getResponseMessage(), body.toString());
        } finally {
            // Disconnect runs even when reading fails, so every call releases its connection.
            connection.disconnect();
        }
    }
}
