package com.oracle.determinations.util.json;

import com.oracle.determinations.util.json.stream.JSONObjectBuilder;
import com.oracle.determinations.util.json.stream.JSONStreamReader;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for the cursor-style validators. Each instance keeps its parent and the key or index that
 * led to it, so errors can report the full path from the root.
 */
public abstract class JSONValidator {
    /** The JSONValidator instance representing the enclosing object or array */
    protected JSONValidator parent;
    /** The object key or array index that got us to this validator instance */
    protected Object key;

    /**
     * @param parent The JSONValidator instance representing the enclosing object or array
     * @param key The object key or array index that got us to this validator instance, can
     *            be null
     */
    public JSONValidator(JSONValidator parent, Object key) {
        this.parent = parent;
        this.key = key;
    }

    /**
     * Build an array that represents the entry in question. The returned array represents
     * a series of object keys and array indices that the fully describe how we reached the
     * object or array we are currently validating.
     *
     * @param keys A list of optional keys that can be provided to the called that seem
     *             relevant to the exception.
     * @return An array of property keys and array indices
     */
    protected Object[] getPath(Object... keys) {
        List<Object> path = new ArrayList<Object>();
        JSONValidator current = this;
        // Walks up to the root, inserting each key at the front so the result reads root first. A
        // null key, as on top-level validators, adds nothing.
        while (current != null) {
            if (current.key != null) {
                path.add(0, current.key);
            }
            current = current.parent;
        }

        // Extra keys follow the ancestry, e.g. parent key "items", own key 3 and extra "name" give
        // ["items", 3, "name"].
        for (Object key : keys) {
            path.add(key);
        }

        return path.toArray();
    }

    /**
     * Create a JSONObjectValidator that represents the JSON expression starting at the current
     * position of the JSON stream reader. This is a top level entry point into the document being
     * parsed so the path returned by the object validation methods will start at the root of the
     * document.
     *
     * @param reader The reader to use to build the JSONObject instance
     * @return A JSONObjectValidator instance that represents that object
     */
    public static JSONObjectValidator requireObject(JSONStreamReader reader) {
        JSONObject object = JSONObjectBuilder.buildJSONObject(reader);
        // No parent and no key, so paths start at the document root.
        return new JSONObjectValidator(object, null, null);
    }

    /**
     * Create a JSONObjectValidator that represents the JSON expression starting at the current
     * position of the JSON stream reader. This is a nested entry point so the path returned
     * by the object validation methods will start at the supplied key.
     *
     * @param reader The reader to use to build the JSONObject instance
     * @param baseKey An object key or array index that indicates how the JSONObject was reached
     * @return A JSONObjectValidator instance that represents that object
     */
    public static JSONObjectValidator requireObject(JSONStreamReader reader, Object baseKey) {
        JSONObject object = JSONObjectBuilder.buildObjectSubTree(reader);
        // baseKey is the only ancestor, so paths start at baseKey rather than at the document
        // root.
        return new JSONObjectValidator(object, baseKey, null);
    }

    /**
     * Create a JSONArrayValidator that represents the JSON expression starting at the current
     * position of the JSON stream reader. This is a top level entry point into the document being
     * parsed so the path returned by the array validation methods will start at the root of the
     * document.
     *
     * @param reader The reader to use to build the JSONArray instance
     * @return A JSONArrayValidator instance that represents that object
     */
    public static JSONArrayValidator requireArray(JSONStreamReader reader) {
        JSONArray array = JSONObjectBuilder.buildJSONArray(reader);
        // No parent and no key, so element paths start at the document root.
        return new JSONArrayValidator(array, null, null);
    }

    /**
     * Create a JSONArrayValidator that represents the JSON expression starting at the current
     * position of the JSON stream reader. This is a nested entry point so the path returned
     * by the array validation methods will start at the supplied key.
     *
     * @param reader The reader to use to build the JSONArray instance
     * @param baseKey An object key or array index that indicates how the JSONArray was reached
     * @return A JSONArrayValidator instance that represents that array
     */
    public static JSONArrayValidator requireArray(JSONStreamReader reader, Object baseKey) {
        JSONArray array = JSONObjectBuilder.buildArraySubTree(reader);
        // baseKey is the only ancestor, so element paths start at baseKey.
        return new JSONArrayValidator(array, baseKey, null);
    }
}
