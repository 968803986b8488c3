/*
 * Holds a JSON array as a list of values that follow JSONObject's value model. An array is parsed
 * from a JSONTokener, built from a Java collection or array through JSONObject.wrap, or filled
 * with put. The typed getters go through get and opt, which check the index against the list's
 * bounds. Printing is delegated to JSONObject.write, so arrays and objects are written the same
 * way.
 */
package com.oracle.determinations.util.json;

import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An ordered sequence of values, as held by {@link JSONObject}.
 */
public class JSONArray implements Iterable<Object> {
    private final List<Object> list;

    public JSONArray() {
        this.list = new ArrayList<Object>();
    }

    /**
     * Reads the next array from the tokener and leaves the tokener after its closing bracket.
     */
    JSONArray(JSONTokener x) {
        this();
        if (x.nextClean() != '[') {
            throw x.syntaxError("A JSON array must begin with '['");
        }
        char c = x.nextClean();
        if (c == ']') {
            return;
        }
        // The character just read began the first value, so it is pushed back for nextValue to
        // read in full.
        x.back();
        while (true) {
            this.list.add(x.nextValue());
            c = x.nextClean();
            if (c == ']') {
                return;
            }
            if (c != ',') {
                // A 0 from nextClean is taken as the end of input, so text that stops inside the
                // array gets the "must end" message and any other character gets the general one.
                throw x.syntaxError(c == 0 ? "A JSON array must end with ']'" : "Expected ',' or ']'");
            }
        }
    }

    /**
     * Reads an array from UTF-8 JSON text. Content after the closing bracket is an error. The
     * stream is not closed.
     */
    public JSONArray(InputStream stream) {
        this(new JSONTokener(stream), true);
    }

    private JSONArray(JSONTokener x, boolean document) {
        this(x);
        // Only this document path checks for trailing text; the tokener constructor stops after
        // ']' so a caller can read further values from the same tokener.
        if (document && x.nextClean() != 0) {
            throw x.syntaxError("Unexpected text after the end of the JSON array");
        }
    }

    /**
     * Copies the values; nested collections, maps and arrays are converted and nulls become
     * {@link JSONObject#NULL}.
     */
    public JSONArray(Collection<?> collection) {
        this();
        for (Object value : collection) {
            this.list.add(JSONObject.wrap(value));
        }
    }

    /**
     * Copies the elements of a Java array of any component type.
     */
    public JSONArray(Object array) {
        this();
        if (!array.getClass().isArray()) {
            throw new JSONException("JSONArray initial value should be an array");
        }
        // Array.get boxes primitive elements, so an int[] gives Integer values.
        for (int i = 0; i < Array.getLength(array); i++) {
            this.list.add(JSONObject.wrap(Array.get(array, i)));
        }
    }

    public int length() {
        return this.list.size();
    }

    public Object get(int index) {
        // An element holding JSONObject.NULL is a real object and is returned; the exception comes
        // from an index outside 0 to length() - 1.
        Object value = opt(index);
        if (value == null) {
            throw new JSONException("JSONArray[" + index + "] not found");
        }
        return value;
    }

    /**
     * @return The value, or null if the index is out of range
     */
    private Object opt(int index) {
        return index < 0 || index >= this.list.size() ? null : this.list.get(index);
    }

    public String getString(int index) {
        Object value = get(index);
        if (value instanceof String) {
            return (String) value;
        }
        throw new JSONException("JSONArray[" + index + "] is not a string");
    }

    public JSONObject getJSONObject(int index) {
        Object value = get(index);
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        throw new JSONException("JSONArray[" + index + "] is not a JSONObject");
    }

    public JSONObject optJSONObject(int index) {
        Object value = opt(index);
        // Returns null both for an index out of range and for an element of another type.
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    /**
     * Appends a value; null is stored as {@link JSONObject#NULL} and collections, maps and arrays
     * are converted.
     *
     * @return This array
     */
    public JSONArray put(Object value) {
        // Rejects a NaN or infinite Double or Float with a JSONException before anything is added.
        JSONObject.testValidity(value);
        // Strings, numbers, booleans and other objects are stored as given; only null and
        // containers go through wrap.
        this.list.add(value == null || value instanceof Collection || value instanceof Map || value.getClass().isArray()
                ? JSONObject.wrap(value) : value);
        return this;
    }

    /**
     * @return The position of the first element equal to the value, or -1
     */
    public int indexOf(Object value) {
        // Matching uses equals, so an Integer 1 does not match a Long 1 element.
        return this.list.indexOf(value);
    }

    @Override
    public Iterator<Object> iterator() {
        return this.list.iterator();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // indentFactor 0 gives compact text with no line breaks or padding.
        JSONObject.write(sb, this, 0, 0);
        return sb.toString();
    }
}
