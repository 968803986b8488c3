package com.oracle.determinations.util.json;

import java.util.HashSet;
import java.util.Set;

/**
 * Records which properties a caller has read with a matching type. done() rejects every key not
 * recorded, so all accepted properties must be read before done() is called.
 */
public class JSONObjectValidator extends JSONValidator {
    private JSONObject object;
    /** Set of all of the fields that have been vetted */
    private Set<String> validProperties;

    public JSONObjectValidator(JSONObject object) {
        this(object, null, null);
    }

    public JSONObjectValidator(JSONObject object, Object key, JSONValidator parent) {
        super(parent, key);
        this.object = object;
        this.validProperties = new HashSet<String>();
    }

    public JSONObject getObject() {
        return object;
    }

    /**
     * Read an optional string field from the object
     *
     * @param key The property key
     * @return The value associated with the property. Returns null if the key is
     *         not specified or the value is not a string.
     */
    public String optString(String key) {
        // A property counts as read only when its value has the requested type. A wrong-typed
        // value returns null and stays unrecorded, so done() later reports it as an invalid
        // property.
        Object value = object.opt(key);
        if (value == null || !(value instanceof String)) {
            return null;
        }
        validProperties.add(key);
        return (String) value;
    }

    /**
     * Read a required string field from the object. Throws an exception if
     * the property is missing or not a string.
     *
     * @param key The property key
     * @return The value associated with the property.
     */
    public String requireString(String key) {
        String value = optString(key);
        if (value == null) {
            throw new JSONValidatorException(getPath(key), "string value required");
        }
        validProperties.add(key);
        return value;
    }

    /**
     * Read an optional long field from the object
     *
     * @param key The property key
     * @return The value associated with the property. Returns null if the key is
     *         not specified or the value is not an Integer or Long.
     */
    public Long optInteger(String key) {
        Object value = object.opt(key);
        // Only Integer and Long are accepted, so a fractional number returns null and stays
        // unrecorded.
        if (value == null || !(value instanceof Long || value instanceof Integer) ) {
            return null;
        }
        validProperties.add(key);
        // Both branches unbox and widen to long before boxing back to Long, so an Integer 5 comes
        // back as Long 5.
        return value instanceof Long ? (Long) value : (Integer) value;
    }

    public long requireInteger(String key) {
        Long v = optInteger(key);
        if (v == null) {
            throw new JSONValidatorException(getPath(key), "missing integer value");
        }
        return v;
    }

    /**
     * Read an optional boolean field from the object
     *
     * @param key The property key
     * @return The value associated with the property. Returns null if the value
     *         is not a boolean.
     */
    public Boolean optBoolean(String key) {
        Object value = object.opt(key);
        if (!(value instanceof Boolean)) {
            return null;
        }
        validProperties.add(key);
        return (Boolean) value;
    }

    /**
     * Read a boolean field from the object. Produces an error if the property does not
     * exist in the object.
     *
     * @param key The property key
     * @return The value associated with the property. Will throw an exception if
     *         the value is not a boolean item in the object.
     */
    public boolean requireBoolean(String key) {
        Boolean v = optBoolean(key);
        if (v == null) {
            throw new JSONValidatorException(getPath(key), "missing boolean value");
        }
        return v;
    }

    /**
     * Read a field from the object and confirm that it matches one of the provided options
     *
     * @param key The property key
     * @param options The list of possible choices
     * @return The index of the matching value in the list. Produces an error if the field does
     *         not exist in the object or if it does not match one if the items in the list.
     */
    public int requireOneOf(String key, Object... options) {
        // Options may only be null or strings. A null option matches when opt gives null for the
        // key. The result is the position of the first matching option, e.g. options "a", "b" with
        // value "b" give 1. An unsupported option type throws only if no earlier option matched.
        Object value = object.opt(key);
        for (int i = 0; i < options.length; i++) {
            Object option = options[i];
            boolean match = false;
            if (option == null) {
                match = value == null;
            } else if (option instanceof String) {
                match = option.equals(value);
            } else {
                throw new IllegalArgumentException("unsupported value type");
            }

            if (match) {
                validProperties.add(key);
                return i;
            }
        }
        throw new JSONValidatorException(getPath(key), "invalid value");
    }

    /**
     * Read an optional object field from the object
     *
     * @param key The property key
     * @return The value associated with the property. Returns null if the key is
     *         not specified or the value is not an object.
     */
    public JSONObjectValidator optObject(String key) {
        Object value = object.opt(key);
        if (value == null || !(value instanceof JSONObject)) {
            return null;
        }
        validProperties.add(key);
        return new JSONObjectValidator((JSONObject) value, key, this);
    }

    /**
     * Read a required object field from the object. Throws an exception if
     * the property is missing or not an object.
     *
     * @param key The property key
     * @return The value associated with the property. Will throw an exception if
     *         the value is not an object.
     */
    public JSONObjectValidator requireObject(String key) {
        JSONObjectValidator v = optObject(key);
        if (v == null) {
            // The key goes into the message rather than the path, so the reported path ends at
            // this object.
            throw new JSONValidatorException(getPath(), "missing required object value '" + key + "'");
        }
        return v;
    }

    /**
     * Read an optional array field from the object
     *
     * @param key The property key
     * @return The value associated with the property. Returns null if the key is
     *         not specified or the value is not an array.
     */
    public JSONArrayValidator optArray(String key) {
        Object value = object.opt(key);
        if (value == null || !(value instanceof JSONArray)) {
            return null;
        }
        validProperties.add(key);
        return new JSONArrayValidator((JSONArray) value, key, this);
    }

    /**
     * Read a required array field from the object. Throws an exception if
     * the property is missing or not an array.
     *
     * @param key The property key
     * @return The value associated with the property. Will throw an exception if
     *         the value is not an array.
     */
    public JSONArrayValidator requireArray(String key) {
        JSONArrayValidator array = optArray(key);
        if (array == null) {
            throw new JSONValidatorException(getPath(key), "missing array value");
        }
        return array;
    }

    /**
     * Throws an exception for the given key
     *
     * @param key
     * @param message
     */
    public void errorOnKey(String key, String message) {
        throw new JSONValidatorException(getPath(key), message);
    }

    /**
     * Signal we are done accessing this object. Throws an exception if all of
     * the fields have not been read from the object.
     */
    public JSONObject done() {
        // Keys never requested, or requested with the wrong type, fail here; the first such key in
        // keySet order is reported.
        for (String key : object.keySet()) {
            if (!validProperties.contains(key)) {
                throw new JSONValidatorException(getPath(key), "invalid property");
            }
        }
        return object;
    }
}
