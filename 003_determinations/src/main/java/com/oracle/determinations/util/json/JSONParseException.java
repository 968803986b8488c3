/*
 * Signals malformed JSON text; JSONTokener appends line, column and offset to the message.
 */
package com.oracle.determinations.util.json;

/**
 * Thrown when JSON text is malformed. The message ends with the position of the fault.
 */
public class JSONParseException extends JSONException {
    public JSONParseException(String message) {
        super(message);
    }
}
