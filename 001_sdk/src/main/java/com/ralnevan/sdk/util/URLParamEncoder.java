/*
 * Form-encodes a value as UTF-8, so spaces become + and reserved characters become percent
 * escapes.
 */
package com.ralnevan.sdk.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Encodes a value for use as a URL query parameter.
 */
public final class URLParamEncoder {

    private URLParamEncoder() {
    }

    public static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every JVM supports UTF-8.
            throw new IllegalStateException(e);
        }
    }
}
