/*
 * Unchecked, so callers of the JSON classes need not declare it; the two-argument form keeps an
 * underlying cause, such as the IOException from a failed write.
 */
package com.oracle.determinations.util.json;

/**
 * Thrown when JSON text cannot be read or a JSONObject / JSONArray is asked for a value it does
 * not hold in the requested form.
 */
public class JSONException extends RuntimeException {
    public JSONException(String message) {
        super(message);
    }

    public JSONException(String message, Throwable cause) {
        super(message, cause);
    }
}
