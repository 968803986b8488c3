/*
 * Emits JSON text incrementally while a small state machine checks the call order. mode records
 * what may come next, comma records whether a separator is due, and stack holds the open
 * containers so that closing one restores the mode of its parent. All text passes through append,
 * key or close, and each of them checks the order before writing. For example,
 * object().key("a").value(1).endObject() moves the mode from i to o, k, o and finally d.
 */
package com.oracle.determinations.util.json;

import java.io.IOException;

/**
 * Writes compact JSON text to an Appendable, one call per element:
 * {@code w.object().key("a").value(1).key("b").array().value("x").endArray().endObject()}.
 * Calls out of order (a value where a key is due, a key inside an array, an end that does not
 * match) throw JSONException.
 */
public class JSONWriter {
    /** Nesting deeper than this is refused */
    private static final int MAX_DEPTH = 200;

    private final Appendable writer;
    /**
     * 'i' before the first value, 'o' in an object waiting for a key, 'k' after a key, 'a' in an
     * array, 'd' when the outermost value is complete.
     */
    private char mode = 'i';
    /** Whether a comma must precede the next key or array element */
    private boolean comma = false;
    /** Open containers: 'o' object, 'a' array */
    private final char[] stack = new char[MAX_DEPTH];
    private int top = 0;

    public JSONWriter(Appendable writer) {
        this.writer = writer;
    }

    /**
     * This is the shared path for every value and for the opening bracket of each container. Its
     * rule is that a value is allowed first, after a key, or inside an array.
     */
    private JSONWriter append(String text) {
        if (this.mode == 'o') {
            throw new JSONException("Value out of sequence: a key is expected");
        }
        if (this.mode == 'd') {
            throw new JSONException("Value out of sequence: the JSON text is complete");
        }
        try {
            // Inside an object the comma goes before the key and is written by key(), so only
            // array elements get it here.
            if (this.comma && this.mode == 'a') {
                this.writer.append(',');
            }
            this.writer.append(text);
        } catch (IOException ex) {
            throw new JSONException("Error writing JSON text: " + ex.getMessage(), ex);
        }
        // A completed value after a key returns the object to waiting for a key. A top-level value
        // completes the document.
        if (this.mode == 'k') {
            this.mode = 'o';
        } else if (this.mode == 'i') {
            this.mode = 'd';
        }
        this.comma = true;
        return this;
    }

    private JSONWriter open(char kind, String text) {
        // Depth is checked before anything is written, so a refusal leaves the output unchanged.
        if (this.top == MAX_DEPTH) {
            throw new JSONException("Nesting too deep");
        }
        // append handles the comma and the order check as for any value. The mode it sets is then
        // replaced by the new container's mode.
        append(text);
        this.stack[this.top++] = kind;
        this.mode = kind;
        this.comma = false;
        return this;
    }

    private JSONWriter close(char kind, String text) {
        // The mode must equal kind, so endObject just after a key whose value has not been written
        // fails, as does any mismatched close.
        if (this.mode != kind) {
            throw new JSONException(kind == 'o' ? "Misplaced endObject" : "Misplaced endArray");
        }
        this.top--;
        try {
            this.writer.append(text);
        } catch (IOException ex) {
            throw new JSONException("Error writing JSON text: " + ex.getMessage(), ex);
        }
        // The parent's mode comes from the stack. Once the outermost container is closed, further
        // values are refused.
        this.mode = this.top == 0 ? 'd' : this.stack[this.top - 1];
        this.comma = true;
        return this;
    }

    public JSONWriter object() {
        return open('o', "{");
    }

    public JSONWriter endObject() {
        return close('o', "}");
    }

    public JSONWriter array() {
        return open('a', "[");
    }

    public JSONWriter endArray() {
        return close('a', "]");
    }

    public JSONWriter key(String key) {
        if (key == null) {
            throw new JSONException("Null key");
        }
        if (this.mode != 'o') {
            throw new JSONException("Misplaced key");
        }
        try {
            // In an object, comma is true after any finished value, so every key but the first
            // gets a separating comma.
            if (this.comma) {
                this.writer.append(',');
            }
            this.writer.append(JSONObject.quote(key)).append(':');
        } catch (IOException ex) {
            throw new JSONException("Error writing JSON text: " + ex.getMessage(), ex);
        }
        this.comma = false;
        this.mode = 'k';
        return this;
    }

    /**
     * Writes a value: null as null, numbers and booleans as themselves, JSONObject, JSONArray,
     * collections, maps and arrays as JSON structures, anything else as its quoted toString.
     */
    public JSONWriter value(Object value) {
        // The whole value is rendered first, so append can check the order and write the comma
        // before any of it reaches the writer.
        StringBuilder sb = new StringBuilder();
        JSONObject.write(sb, value, 0, 0);
        return append(sb.toString());
    }

    public JSONWriter nullValue() {
        return append("null");
    }
}
