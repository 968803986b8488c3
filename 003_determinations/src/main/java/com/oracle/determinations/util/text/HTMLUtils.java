/*
 * Offers one static routine that escapes text for HTML element content or quoted attribute values;
 * the private constructor keeps the class from being instantiated.
 */
package com.oracle.determinations.util.text;

/**
 * HTML text helpers.
 */
public final class HTMLUtils {

    private HTMLUtils() {
    }

    /**
     * Escapes the characters with a meaning in HTML markup: &amp; &lt; &gt; &quot; and &#39;.
     * Other characters are kept as they are, so "Fish & Chips <b>" gives
     * "Fish &amp; Chips &lt;b&gt;". Null gives null.
     */
    public static String encode(String text) {
        if (text == null) {
            return null;
        }
        // Sixteen spare characters leave room for a few entities before the builder has to grow.
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                // The numeric reference for the single quote covers values placed inside
                // single-quoted attributes as well as double-quoted ones.
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}
