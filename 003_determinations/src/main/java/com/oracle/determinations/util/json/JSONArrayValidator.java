package com.oracle.determinations.util.json;

/**
 * Reads the array front to back with a cursor. Each opt method advances only when the value at the
 * cursor has the requested type, so a failed opt leaves the cursor in place and another type can
 * be tried.
 */
public class JSONArrayValidator extends JSONValidator {
    private JSONArray array;
    private int currentArrayIndex = 0;

    public JSONArrayValidator(JSONArray array) {
        this(array, null, null);
    }

    public JSONArrayValidator(JSONArray array, Object keyInParent, JSONValidator parent) {
        super(parent, keyInParent);
        this.array = array;
        this.currentArrayIndex = 0;
    }

    /**
     * Optional array value from the current position that should be a string
     *
     * @return The string value from the current position in the array. Null if
     *         the current value is not a string or if we have reached the end
     *         of the array.
     */
    public String optString() {
        Object value = peek();
        if (!(value instanceof String)) {
            return null;
        }
        currentArrayIndex++;
        return (String) value;
    }

    /**
     * Optional array value from the current position that should be an object
     *
     * @return The object from the current position in the array. Null if the current value is not
     *         an object or if we have reached the end of the array
     */
    public JSONObjectValidator optObject() {
        Object value = peek();
        if (!(value instanceof JSONObject)) {
            return null;
        }
        currentArrayIndex++;
        // The child's key is the index just consumed, so errors from the child carry a path ending
        // in that index, e.g. 2 after reading the third element.
        return new JSONObjectValidator((JSONObject) value, currentArrayIndex - 1, this);
    }

    /**
     * Read a required object value from the current position in the array. Throws
     * an exception if we do not find an object at the current location.
     *
     * @return The object from the current position in the array.
     */
    public JSONObjectValidator requireObject() {
        JSONObjectValidator obj = optObject();
        if (obj == null) {
            throw new JSONValidatorException(getPath(key), "missing required object value");
        }
        return obj;
    }

    public JSONArrayValidator optArray() {
        Object value = peek();
        if (!(value instanceof JSONArray)) {
            return null;
        }
        currentArrayIndex++;
        return new JSONArrayValidator((JSONArray) value, currentArrayIndex - 1, this);
    }

    /**
     * Look at the value at the current position of the array. The index is not advanced.
     *
     * @return The value at the current position of the array. Null if we have reached the end of
     *         the array.
     */
    private Object peek() {
        // Past the end this returns null, which every caller treats as a type mismatch, so reading
        // beyond the array returns null here rather than throwing.
        if (currentArrayIndex >= array.length()) {
            return null;
        }
        return array.get(currentArrayIndex);
    }

    /**
     * Read a null entry in the array
     *
     * @return True if the value at the current position in the array is null and advance the
     *         position in the array
     */
    public boolean optNull() {
        Object next = peek();
        // JSON null is held as the JSONObject.NULL sentinel; a Java null from peek means the end
        // of the array.
        if (next != null && next == JSONObject.NULL) {
            currentArrayIndex++;
            return true;
        }
        return false;
    }

    /**
     * Throw an exception for the array entry previous to the current position
     *
     * @param message The error message
     */
    public void errorOnPrevious(String message) {
        // Points at the element most recently consumed; before any read this gives index -1.
        throw new JSONValidatorException(getPath(currentArrayIndex - 1), message);
    }

    /**
     * Throw an exception for the array entry at the current position
     *
     * @param message The error message
     */
    public void errorOnCurrent(String message) {
        throw new JSONValidatorException(getPath(currentArrayIndex), message);
    }

    /**
     * @return The number of elements in the array
     */
    public int length() {
        return array.length();
    }

    /**
     * @return True if there are values left to read in the array
     */
    public boolean hasMore() {
        return currentArrayIndex < array.length();
    }

    /**
     * Signal we are done accessing this array. Throws an exception if all of
     * the values have not been read from the array.
     */
    public JSONArray done() {
        // Any element left unread, whatever its type, fails here and is reported at the first
        // unread index.
        if (currentArrayIndex < array.length()) {
            throw new JSONValidatorException(getPath(currentArrayIndex), "invalid value");
        }
        return array;
    }
}
