/*
 * Turns JSON text into a sequence of events, one per call to next(), reading characters from a
 * JSONTokener only as they are needed. A stack of open objects and arrays, together with the state
 * of the last event, decides what may come next: a key, a value, a comma or a closing bracket.
 * readValue serves the first call, object values after their key and array elements; it pushes a
 * container for '{' or '[' and reads anything else as a single value. A zero character from the
 * tokener is taken as the end of the text.
 */
package com.oracle.determinations.util.json.stream;

import com.oracle.determinations.util.json.JSONTokener;

import java.io.Reader;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Pull reader over JSON text: each call to {@link #next()} reads one event. Values of objects
 * and arrays are reported as they are reached, so documents of any size can be read without
 * holding them in memory. Malformed text throws JSONParseException with the position.
 */
public class JSONStreamReader {
    public enum ParseState {
        /** No event has been read yet */
        START_DOCUMENT,
        START_OBJECT,
        END_OBJECT,
        START_ARRAY,
        END_ARRAY,
        /** A property name; {@link #getPropertyName()} gives it and the next event is its value */
        PROPERTY,
        /** A string, number, boolean or null; {@link #getValue()} gives it */
        VALUE,
        /** The top-level value is complete */
        END_DOCUMENT
    }

    /** An open object or array, and whether an entry has been read in it */
    private static final class Container {
        /**
         * Chooses '}' or ']' as the closing character and whether entries are key-value pairs.
         */
        final boolean object;
        /**
         * Once true, every further entry must be preceded by a comma.
         */
        boolean hasEntries = false;

        Container(boolean object) {
            this.object = object;
        }
    }

    private final JSONTokener tokener;
    /**
     * Innermost open container at the head; it is empty again once the top-level value has closed.
     */
    private final Deque<Container> containers = new ArrayDeque<Container>();
    private ParseState state = ParseState.START_DOCUMENT;
    private String propertyName;
    private Object value;

    public JSONStreamReader(Reader reader) {
        this.tokener = new JSONTokener(reader);
    }

    public ParseState getParseState() {
        return this.state;
    }

    /**
     * @return The name read by the last PROPERTY event
     */
    public String getPropertyName() {
        return this.propertyName;
    }

    /**
     * @return The value read by the last VALUE event; JSON null is JSONObject.NULL
     */
    public Object getValue() {
        return this.value;
    }

    /**
     * Reads the next event. After END_DOCUMENT every call returns END_DOCUMENT again.
     */
    public ParseState next() {
        // Cleared on every call so getValue reports only the value of the latest event.
        this.value = null;
        if (this.state == ParseState.END_DOCUMENT) {
            return this.state;
        }
        if (this.state == ParseState.START_DOCUMENT) {
            // For the text 42 this gives VALUE, and the next call, finding no container, gives
            // END_DOCUMENT.
            return readValue();
        }
        Container top = this.containers.peek();
        if (top == null) {
            // Only whitespace may follow the top-level value.
            if (this.tokener.nextClean() != 0) {
                throw this.tokener.syntaxError("Unexpected text after the end of the JSON document");
            }
            return this.state = ParseState.END_DOCUMENT;
        }
        // The colon was consumed with the key, so the value comes next without a comma.
        if (top.object && this.state == ParseState.PROPERTY) {
            return readValue();
        }
        char c = this.tokener.nextClean();
        // Tested before the comma so that an empty {} or [] closes at once.
        if (c == (top.object ? '}' : ']')) {
            this.containers.pop();
            return this.state = top.object ? ParseState.END_OBJECT : ParseState.END_ARRAY;
        }
        if (top.hasEntries) {
            if (c != ',') {
                throw this.tokener.syntaxError(top.object ? "Expected ',' or '}'" : "Expected ',' or ']'");
            }
            // Skips the comma; a closing bracket after it is then an error, so [1,] and {"a":1,}
            // are rejected.
            c = this.tokener.nextClean();
        }
        top.hasEntries = true;
        if (!top.object) {
            if (c == ']') {
                throw this.tokener.syntaxError("Expected a value after ','");
            }
            // Steps back so readValue sees the element's first character.
            this.tokener.back();
            return readValue();
        }
        if (c != '"') {
            // A zero here means the text ended inside the object.
            throw this.tokener.syntaxError(c == 0 ? "A JSON object must end with '}'" : "Expected a quoted key");
        }
        // The opening quote is already consumed; this reads the key up to the closing quote.
        this.propertyName = this.tokener.nextString('"');
        if (this.tokener.nextClean() != ':') {
            throw this.tokener.syntaxError("Expected ':' after the key \"" + this.propertyName + "\"");
        }
        return this.state = ParseState.PROPERTY;
    }

    private ParseState readValue() {
        char c = this.tokener.nextClean();
        if (c == '{' || c == '[') {
            // Pushed before the START event is returned, so the following next() reads this
            // container's entries.
            this.containers.push(new Container(c == '{'));
            return this.state = c == '{' ? ParseState.START_OBJECT : ParseState.START_ARRAY;
        }
        if (c == 0) {
            throw this.tokener.syntaxError("Unexpected end of JSON text");
        }
        this.tokener.back();
        this.value = this.tokener.nextValue();
        return this.state = ParseState.VALUE;
    }
}
