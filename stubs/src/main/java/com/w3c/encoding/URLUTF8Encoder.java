/*
 * Stand-in for the W3C sample class com.w3c.encoding.URLUTF8Encoder, which is not served by any
 * repository. Only the two members the project calls are here, backed by the JDK's
 * URLEncoder/URLDecoder.
 */
package com.w3c.encoding;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * UTF-8 percent coding of URL path segments and query names and values
 * (application/x-www-form-urlencoded rules).
 */
public final class URLUTF8Encoder {

    private URLUTF8Encoder() {
    }

    /**
     * Keeps ASCII letters, digits and "-_.*", writes a space as '+' and every other character as
     * the %XX escapes of its UTF-8 bytes: "a b/é" gives "a+b%2F%C3%A9".
     */
    public static String encode(String s) {
        // The W3C class leaves !~'() as they are; URLEncoder escapes them, so "(a)" gives
        // "%28a%29" here.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /**
     * Reverses encode: '+' gives a space and %XX escapes are read as UTF-8 bytes. A malformed
     * escape such as "%G1" or a trailing "%" throws IllegalArgumentException.
     */
    public static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
