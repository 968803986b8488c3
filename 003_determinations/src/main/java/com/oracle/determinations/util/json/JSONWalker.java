/*
 * Pull-style navigation over JSONStreamReader events for callers that know the shape they expect.
 * Every method starts with peek, which advances the reader at most once and keeps the event
 * pending until a reading method consumes it. Mismatches therefore throw before consume, and the
 * caller may retry another method on the same event. A typical object is read as
 * enterRequiredObject, then enterProperty with a read or skip and leaveProperty for each property,
 * then leaveObject.
 */
package com.oracle.determinations.util.json;

import com.oracle.determinations.util.json.stream.JSONStreamReader;
import com.oracle.determinations.util.json.stream.JSONStreamReader.ParseState;

import java.io.Reader;

/**
 * Cursor over a JSON document read from a stream. The cursor stands before the next item of the
 * current array, before the next property of the current object, or, after
 * {@link #enterProperty()}, before that property's value. The has* methods look at the next item
 * without reading it; getValue, enter* and skip* read it. Structure the caller did not expect
 * throws JSONWalkerException and leaves the cursor where it was; malformed text throws
 * JSONParseException.
 */
public class JSONWalker {
    private final JSONStreamReader reader;
    /** Whether the reader's current event has been looked at but not yet consumed */
    private boolean pending = false;

    public JSONWalker(Reader reader) {
        this.reader = new JSONStreamReader(reader);
    }

    /**
     * pending means the reader already sits on the event the cursor faces. Repeated has* calls
     * therefore never skip events.
     */
    private ParseState peek() {
        if (!this.pending) {
            this.reader.next();
            this.pending = true;
        }
        return this.reader.getParseState();
    }

    private void consume() {
        this.pending = false;
    }

    /**
     * Any state not listed, such as the end of the stream, is described as the end of the
     * document.
     */
    private String describe(ParseState s) {
        switch (s) {
            case START_OBJECT:
                return "object";
            case START_ARRAY:
                return "array";
            case END_OBJECT:
                return "end of object";
            case END_ARRAY:
                return "end of array";
            case PROPERTY:
                return "property '" + this.reader.getPropertyName() + "'";
            case VALUE:
                return "value '" + this.reader.getValue() + "'";
            default:
                return "end of document";
        }
    }

    /**
     * @return true if the next item is a string, number, boolean or null
     */
    public boolean hasValue() {
        return peek() == ParseState.VALUE;
    }

    public boolean hasObject() {
        return peek() == ParseState.START_OBJECT;
    }

    public boolean hasArray() {
        return peek() == ParseState.START_ARRAY;
    }

    /**
     * Reads the next item, which must be a string, number, boolean or null.
     *
     * @return String, Boolean, Integer, Long or Double, or null for JSON null
     */
    public Object getValue() {
        ParseState s = peek();
        if (s != ParseState.VALUE) {
            throw new JSONWalkerException("Expected a value but found " + describe(s));
        }
        consume();
        Object value = this.reader.getValue();
        // JSON null is returned to the caller as Java null rather than as the JSONObject.NULL
        // marker.
        return JSONObject.NULL.equals(value) ? null : value;
    }

    /**
     * Reads the next item, which must be a string.
     */
    public String getStringValue() {
        // The type is checked before getValue consumes the event, so a wrong type leaves the value
        // unread. If the next item is not a value at all, getValue reports that instead.
        if (hasValue() && !(this.reader.getValue() instanceof String)) {
            throw new JSONWalkerException("Expected a string but found " + describe(ParseState.VALUE));
        }
        return (String) getValue();
    }

    /**
     * Reads the next item, which must be true or false.
     */
    public boolean getBooleanValue() {
        if (hasValue() && !(this.reader.getValue() instanceof Boolean)) {
            throw new JSONWalkerException("Expected a boolean but found " + describe(ParseState.VALUE));
        }
        return (Boolean) getValue();
    }

    /**
     * Enters the next item if it is an object.
     *
     * @return false, without reading anything, if the next item is not an object (for example at
     *         the end of an array)
     */
    public boolean enterObject() {
        // hasObject only peeks, so on false the pending event stays for the next call.
        if (!hasObject()) {
            return false;
        }
        consume();
        return true;
    }

    public void enterRequiredObject() {
        ParseState s = peek();
        if (s != ParseState.START_OBJECT) {
            throw new JSONWalkerException("Expected an object but found " + describe(s));
        }
        consume();
    }

    public void enterRequiredArray() {
        ParseState s = peek();
        if (s != ParseState.START_ARRAY) {
            throw new JSONWalkerException("Expected an array but found " + describe(s));
        }
        consume();
    }

    /**
     * Moves to the value of the next property of the current object.
     *
     * @return The property name, or null at the end of the object
     */
    public String enterProperty() {
        ParseState s = peek();
        if (s == ParseState.END_OBJECT) {
            return null;
        }
        // This fires, for example, when a value is still unread because the caller skipped reading
        // it before asking for the next property.
        if (s != ParseState.PROPERTY) {
            throw new JSONWalkerException("Expected a property but found " + describe(s));
        }
        consume();
        return this.reader.getPropertyName();
    }

    /**
     * Moves to the value of the next property only if it has the given name.
     *
     * @return false, without reading anything, if the next property has another name or the
     *         object has no more properties
     */
    public boolean enterProperty(String name) {
        // The name is compared with equals and is case-sensitive. On a mismatch the PROPERTY event
        // stays pending, so a caller can try each expected name in turn.
        if (peek() != ParseState.PROPERTY || !name.equals(this.reader.getPropertyName())) {
            return false;
        }
        consume();
        return true;
    }

    /**
     * Ends a property whose value has been read or skipped.
     */
    public void leaveProperty() {
        // This method only peeks: the PROPERTY or END_OBJECT event stays pending for the following
        // enterProperty or leaveObject. It fails if the value has not been read or skipped.
        ParseState s = peek();
        if (s != ParseState.PROPERTY && s != ParseState.END_OBJECT) {
            throw new JSONWalkerException("Expected the end of a property but found " + describe(s));
        }
    }

    /**
     * Leaves the current object, whose properties must all have been read or skipped.
     */
    public void leaveObject() {
        ParseState s = peek();
        if (s != ParseState.END_OBJECT) {
            throw new JSONWalkerException("Expected the end of an object but found " + describe(s));
        }
        consume();
    }

    /**
     * Leaves the current array, whose items must all have been read or skipped.
     */
    public void leaveArray() {
        ParseState s = peek();
        if (s != ParseState.END_ARRAY) {
            throw new JSONWalkerException("Expected the end of an array but found " + describe(s));
        }
        consume();
    }

    /**
     * Skips the next item (a value, or a whole object or array); does nothing at the end of an
     * object or array.
     */
    public void skipPropertyContent() {
        ParseState s = peek();
        if (s == ParseState.VALUE) {
            consume();
        } else if (s == ParseState.START_OBJECT || s == ParseState.START_ARRAY) {
            // The opening event is consumed, and the loop then pulls events straight from the
            // reader, bypassing pending. For {"x":[1,{}]} the depth runs 1, 2, 3, 2, 1, 0, and the
            // loop ends on the matching end with nothing pending.
            consume();
            int depth = 1;
            while (depth > 0) {
                // PROPERTY and VALUE events inside the skipped structure leave the depth
                // unchanged.
                switch (this.reader.next()) {
                    case START_OBJECT:
                    case START_ARRAY:
                        depth++;
                        break;
                    case END_OBJECT:
                    case END_ARRAY:
                        depth--;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Skips the remaining properties of the current object, stopping before its end so that
     * {@link #leaveObject()} can follow.
     */
    public void skipObjectContent() {
        // Names are consumed and their values skipped until an event appears that is neither. That
        // event, normally END_OBJECT, is left pending for leaveObject.
        while (true) {
            ParseState s = peek();
            if (s == ParseState.PROPERTY) {
                consume();
            } else if (s == ParseState.VALUE || s == ParseState.START_OBJECT || s == ParseState.START_ARRAY) {
                skipPropertyContent();
            } else {
                return;
            }
        }
    }
}
