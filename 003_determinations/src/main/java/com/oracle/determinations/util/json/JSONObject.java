/*
 * Implements a small JSON object model with parsing and printing. parse reads text from a
 * JSONTokener into a LinkedHashMap, and parseDocument also requires the input to end after the
 * closing brace. JSONArray shares the package-private wrap, testValidity and write, so both types
 * convert Java values and print them the same way. Reads go through opt: get adds a missing-key
 * error, the typed getters convert or reject the value, and the opt variants return a default
 * instead. write recurses through nested values, with quote and numberToString producing the text
 * of strings and numbers.
 */
package com.oracle.determinations.util.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Name/value pairs, kept and written in insertion order. Values are String, Boolean, Number,
 * JSONObject, JSONArray or {@link #NULL}. Collections, maps and arrays given to put are stored as
 * JSONArray and JSONObject.
 */
public class JSONObject {
    /**
     * The JSON null value. It equals Java null as well as itself, so
     * {@code JSONObject.NULL.equals(json.opt(key))} is true for a missing key too.
     */
    public static final Object NULL = new Null();

    /**
     * Private, so NULL is the only instance and can be tested with equals or ==.
     */
    private static final class Null {
        @Override
        public boolean equals(Object o) {
            // isNull, optString and write rely on this to treat an absent value and a JSON null
            // alike.
            return o == null || o == this;
        }

        @Override
        public int hashCode() {
            return 0;
        }

        @Override
        public String toString() {
            return "null";
        }
    }

    /**
     * A LinkedHashMap keeps keys in insertion order, which is also the order write prints them;
     * putting an existing key again keeps its original place.
     */
    private final Map<String, Object> map;

    public JSONObject() {
        this.map = new LinkedHashMap<String, Object>();
    }

    /**
     * Reads an object from its JSON text. Content after the closing brace is an error.
     */
    public JSONObject(String source) {
        this();
        parseDocument(new JSONTokener(source));
    }

    public JSONObject(Reader reader) {
        this();
        parseDocument(new JSONTokener(reader));
    }

    /**
     * Reads an object from UTF-8 JSON text. The stream is not closed.
     */
    public JSONObject(InputStream stream) {
        this();
        parseDocument(new JSONTokener(stream));
    }

    /**
     * Reads the next object from the tokener and leaves the tokener after its closing brace.
     */
    public JSONObject(JSONTokener x) {
        this();
        // Unlike the other parsing constructors, this one does not require the input to end after
        // '}', so several values can be read in turn from one tokener.
        parse(x);
    }

    /**
     * Copies the entries of a map; null values are left out and nested collections, maps and
     * arrays are converted.
     */
    public JSONObject(Map<?, ?> map) {
        this();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            // Keys become strings through String.valueOf, so an Integer key 1 gives "1" and a null
            // key gives "null"; when two keys have the same text, the one iterated last wins.
            if (e.getValue() != null) {
                this.map.put(String.valueOf(e.getKey()), wrap(e.getValue()));
            }
        }
    }

    /**
     * Builds an object from the public getters of a bean: {@code getName()} and {@code isName()}
     * give the key "name"; a name whose second letter is upper case too is kept, so
     * {@code getURL()} gives "URL". Getters returning null or failing are left out.
     */
    public JSONObject(Object bean) {
        this();
        // getMethods lists public methods including inherited ones, so getters declared in
        // superclasses and interfaces are read too.
        for (Method method : bean.getClass().getMethods()) {
            // Static methods, methods with parameters, bridge methods, void methods and Object's
            // own methods such as getClass are skipped, so only instance getters remain.
            if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0
                    || method.isBridge() || method.getReturnType() == Void.TYPE
                    || method.getDeclaringClass() == Object.class) {
                continue;
            }
            String key = keyFromGetter(method.getName());
            if (key == null) {
                continue;
            }
            // invoke wraps any exception the getter throws in an InvocationTargetException, which
            // is a ReflectiveOperationException, so a throwing getter is skipped just like one
            // that cannot be accessed.
            try {
                // Each getter is actually called, so any side effects it has take place while the
                // object is built.
                Object result = method.invoke(bean);
                if (result != null) {
                    this.map.put(key, wrap(result));
                }
            } catch (ReflectiveOperationException ex) {
                // A getter that cannot be called is left out
            }
        }
    }

    /**
     * Copies the named keys of another object; a null array copies every key.
     */
    public JSONObject(JSONObject jo, String[] names) {
        this();
        if (names == null) {
            // With a null array the values are copied by reference, so nested objects and arrays
            // are shared between the two objects.
            this.map.putAll(jo.map);
        } else {
            for (String name : names) {
                Object value = jo.opt(name);
                if (value != null) {
                    this.map.put(name, value);
                }
            }
        }
    }

    public static JSONObject fromString(String source) {
        return new JSONObject(source);
    }

    private static String keyFromGetter(String name) {
        String key;
        if (name.startsWith("get") && name.length() > 3) {
            key = name.substring(3);
        } else if (name.startsWith("is") && name.length() > 2) {
            key = name.substring(2);
        } else {
            return null;
        }
        // The character after the prefix must be upper case, so getaway and island give no key.
        if (!Character.isUpperCase(key.charAt(0))) {
            return null;
        }
        // Only the first letter is lowered, and only when the second is not upper case: getFooBar
        // gives fooBar, getURL stays URL and getX gives x.
        if (key.length() == 1 || !Character.isUpperCase(key.charAt(1))) {
            key = Character.toLowerCase(key.charAt(0)) + key.substring(1);
        }
        return key;
    }

    private void parseDocument(JSONTokener x) {
        parse(x);
        // A 0 from nextClean marks the end of input; any other character after the closing brace
        // is rejected.
        if (x.nextClean() != 0) {
            throw x.syntaxError("Unexpected text after the end of the JSON object");
        }
    }

    private void parse(JSONTokener x) {
        if (x.nextClean() != '{') {
            throw x.syntaxError("A JSON object must begin with '{'");
        }
        char c = x.nextClean();
        if (c == '}') {
            return;
        }
        while (true) {
            // Keys must be double-quoted, and a 0 here means the input ended before the object was
            // closed.
            if (c != '"') {
                throw x.syntaxError(c == 0 ? "A JSON object must end with '}'" : "Expected a quoted key");
            }
            // nextClean has already consumed the opening quote, so nextString is given the quote
            // character that ends the key.
            String key = x.nextString('"');
            if (x.nextClean() != ':') {
                throw x.syntaxError("Expected ':' after the key \"" + key + "\"");
            }
            // A key repeated in the text overwrites the earlier value but keeps the key's first
            // position.
            this.map.put(key, x.nextValue());
            c = x.nextClean();
            if (c == '}') {
                return;
            }
            if (c != ',') {
                throw x.syntaxError("Expected ',' or '}'");
            }
            // Reads the character that must start the next key, so a trailing comma before '}'
            // fails the quoted-key check at the top of the loop.
            c = x.nextClean();
        }
    }

    /**
     * Converts collections, maps and arrays to JSONArray and JSONObject; other values are kept.
     */
    static Object wrap(Object value) {
        // Java null becomes NULL, so a null element of a collection or array is kept as a JSON
        // null.
        if (value == null) {
            return NULL;
        }
        // Values already in the model, plus Character and Enum, are returned unchanged; write
        // later prints a Character or Enum as the quoted text of its toString.
        if (value instanceof JSONObject || value instanceof JSONArray || value == NULL
                || value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Character || value instanceof Enum) {
            return value;
        }
        if (value instanceof Collection) {
            return new JSONArray((Collection<?>) value);
        }
        if (value instanceof Map) {
            return new JSONObject((Map<?, ?>) value);
        }
        // Array elements go through put, which rejects NaN and infinite values and wraps nested
        // arrays; an int[] holding 1 and 2 becomes [1,2] with Integer elements.
        if (value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                array.put(Array.get(value, i));
            }
            return array;
        }
        // Other JDK types, such as java.util.Date, are stored as their toString text instead of
        // being read as beans.
        Package p = value.getClass().getPackage();
        if (p != null && (p.getName().startsWith("java.") || p.getName().startsWith("javax."))) {
            return value.toString();
        }
        // Any other object is read as a bean through its public getters, and the values they
        // return are wrapped in turn.
        return new JSONObject(value);
    }

    static void testValidity(Object value) {
        // JSON has no way to write NaN or infinity, so such values are rejected when stored and
        // again when numberToString prints them.
        if (value instanceof Double && (((Double) value).isNaN() || ((Double) value).isInfinite())
                || value instanceof Float && (((Float) value).isNaN() || ((Float) value).isInfinite())) {
            throw new JSONException("JSON does not allow non-finite numbers");
        }
    }

    public Object get(String key) {
        // A key holding NULL is present, so get returns NULL; only a missing key throws.
        Object value = opt(key);
        if (value == null) {
            throw new JSONException("JSONObject[" + quote(key) + "] not found");
        }
        return value;
    }

    public String getString(String key) {
        Object value = get(key);
        // No conversion takes place: a number stored under the key is rejected rather than turned
        // into text.
        if (value instanceof String) {
            return (String) value;
        }
        throw wrongType(key, "a string");
    }

    /**
     * Accepts a boolean or the strings "true" and "false" in any case.
     */
    public boolean getBoolean(String key) {
        Object value = get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            if (((String) value).equalsIgnoreCase("true")) {
                return true;
            }
            if (((String) value).equalsIgnoreCase("false")) {
                return false;
            }
        }
        throw wrongType(key, "a boolean");
    }

    public int getInt(String key) {
        // intValue drops any fraction, so a stored 2.9 gives 2, and the string "42" gives 42
        // through toNumber.
        return toNumber(key, get(key)).intValue();
    }

    public long getLong(String key) {
        return toNumber(key, get(key)).longValue();
    }

    public JSONObject getJSONObject(String key) {
        Object value = get(key);
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        throw wrongType(key, "a JSONObject");
    }

    public JSONArray getJSONArray(String key) {
        Object value = get(key);
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        throw wrongType(key, "a JSONArray");
    }

    /**
     * Numbers, and strings holding a number, give a Number.
     */
    private Number toNumber(String key, Object value) {
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof String) {
            try {
                // Integers are tried first so that a string such as "12345678901234567" keeps
                // every digit instead of being rounded through a double.
                return Long.valueOf(((String) value).trim());
            } catch (NumberFormatException ex) {
                // Not an integer; read as a decimal below
            }
            try {
                // Double.valueOf accepts forms such as "1e3" and "2.5"; a string like "abc" fails
                // both parses and reaches the error below.
                return Double.valueOf(((String) value).trim());
            } catch (NumberFormatException ex) {
                // Reported below
            }
        }
        throw wrongType(key, "a number");
    }

    private JSONException wrongType(String key, String type) {
        return new JSONException("JSONObject[" + quote(key) + "] is not " + type);
    }

    public boolean has(String key) {
        return this.map.containsKey(key);
    }

    /**
     * @return true if the key is missing or holds {@link #NULL}
     */
    public boolean isNull(String key) {
        return NULL.equals(opt(key));
    }

    /**
     * @return The value, or null if the key is missing
     */
    public Object opt(String key) {
        // A null key gives null without touching the map, so every method built on opt treats it
        // as missing.
        return key == null ? null : this.map.get(key);
    }

    public String optString(String key) {
        return optString(key, "");
    }

    /**
     * @return The value as text, or the default if the key is missing or holds null
     */
    public String optString(String key, String defaultValue) {
        Object value = opt(key);
        // A missing key also gives the default because NULL equals null; a present value that is
        // not a string is returned through toString, so 5 gives "5" and a nested object gives its
        // JSON text.
        return NULL.equals(value) ? defaultValue : value.toString();
    }

    public boolean optBoolean(String key) {
        return optBoolean(key, false);
    }

    public boolean optBoolean(String key, boolean defaultValue) {
        try {
            // Checking has first gives the default for a missing key without creating an
            // exception; a present but unusable value, such as the string "yes", also gives the
            // default.
            return has(key) ? getBoolean(key) : defaultValue;
        } catch (JSONException ex) {
            return defaultValue;
        }
    }

    public int optInt(String key) {
        return optInt(key, 0);
    }

    public int optInt(String key, int defaultValue) {
        try {
            // A key holding NULL or a non-numeric string makes getInt throw, and the default is
            // returned instead.
            return has(key) ? getInt(key) : defaultValue;
        } catch (JSONException ex) {
            return defaultValue;
        }
    }

    public JSONArray optJSONArray(String key) {
        Object value = opt(key);
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    /**
     * Sets a value; a null value removes the key. Collections, maps and arrays are converted.
     *
     * @return This object
     */
    public JSONObject put(String key, Object value) {
        if (key == null) {
            throw new NullPointerException("Null key");
        }
        if (value == null) {
            // Putting null removes the key, so has then returns false; to keep the key with a JSON
            // null, put NULL instead.
            this.map.remove(key);
        } else {
            testValidity(value);
            // Containers are converted into new JSONArray or JSONObject copies, so later changes
            // to the original collection or map do not appear here.
            this.map.put(key, value instanceof Collection || value instanceof Map || value.getClass().isArray()
                    ? wrap(value) : value);
        }
        return this;
    }

    /**
     * Adds a value to the array under the key, creating the array if the key is missing.
     *
     * @return This object
     */
    public JSONObject append(String key, Object value) {
        testValidity(value);
        Object existing = opt(key);
        if (existing == null) {
            // Only a missing key starts a new array; a key holding NULL is not a JSONArray and
            // gets the exception below.
            put(key, new JSONArray().put(value));
        } else if (existing instanceof JSONArray) {
            ((JSONArray) existing).put(value);
        } else {
            throw new JSONException("JSONObject[" + quote(key) + "] is not a JSONArray");
        }
        return this;
    }

    public Set<String> keySet() {
        // The returned set is a live view of the map, so removing a key from it removes the entry.
        return this.map.keySet();
    }

    public Iterator<String> keys() {
        return this.map.keySet().iterator();
    }

    public int length() {
        return this.map.size();
    }

    /**
     * @return Compact JSON text
     */
    @Override
    public String toString() {
        return toString(0);
    }

    /**
     * @param indentFactor Spaces per level; 0 gives compact text
     */
    public String toString(int indentFactor) {
        StringBuilder sb = new StringBuilder();
        write(sb, this, indentFactor, 0);
        return sb.toString();
    }

    /**
     * Recursive writer shared with JSONArray: indentFactor is the number of spaces added per level
     * and indent is the current depth in spaces, so each nested value is written with indent +
     * indentFactor.
     */
    static void write(Appendable out, Object value, int indentFactor, int indent) {
        try {
            // Java null and NULL both print as null.
            if (value == null || NULL.equals(value)) {
                out.append("null");
            } else if (value instanceof JSONObject) {
                Map<String, Object> map = ((JSONObject) value).map;
                out.append('{');
                boolean first = true;
                for (Map.Entry<String, Object> e : map.entrySet()) {
                    if (!first) {
                        out.append(',');
                    }
                    first = false;
                    // With indentFactor 2 at depth 0, each key starts on a new line after two
                    // spaces and the closing brace returns to column 0; with 0, nothing is added.
                    newline(out, indentFactor, indent + indentFactor);
                    out.append(quote(e.getKey())).append(':');
                    if (indentFactor > 0) {
                        out.append(' ');
                    }
                    write(out, e.getValue(), indentFactor, indent + indentFactor);
                }
                // An empty object skips the closing newline, so it prints as {} even when
                // indenting; arrays below follow the same rule.
                if (!first) {
                    newline(out, indentFactor, indent);
                }
                out.append('}');
            } else if (value instanceof JSONArray) {
                out.append('[');
                boolean first = true;
                for (Object item : (JSONArray) value) {
                    if (!first) {
                        out.append(',');
                    }
                    first = false;
                    newline(out, indentFactor, indent + indentFactor);
                    write(out, item, indentFactor, indent + indentFactor);
                }
                if (!first) {
                    newline(out, indentFactor, indent);
                }
                out.append(']');
            } else if (value instanceof Number) {
                out.append(numberToString((Number) value));
            } else if (value instanceof Boolean) {
                out.append(value.toString());
            } else if (value instanceof Collection || value instanceof Map || value.getClass().isArray()) {
                write(out, wrap(value), indentFactor, indent);
            } else {
                // Everything else, including Character and Enum values, is written as the quoted
                // text of its toString.
                out.append(quote(value.toString()));
            }
        } catch (IOException ex) {
            // An IOException can only come from the Appendable; a StringBuilder never throws one.
            throw new JSONException("Error writing JSON text: " + ex.getMessage(), ex);
        }
    }

    private static void newline(Appendable out, int indentFactor, int indent) throws IOException {
        if (indentFactor > 0) {
            out.append('\n');
            for (int i = 0; i < indent; i++) {
                out.append(' ');
            }
        }
    }

    /**
     * Whole-valued decimals lose their fraction digits, so 2.0 is written as 2 and 2.50 as 2.5.
     */
    static String numberToString(Number number) {
        // Throws on NaN or infinity, so write never produces those tokens.
        testValidity(number);
        String s = number.toString();
        // Trimming applies only to plain decimals. An integer such as 100 has no dot and keeps its
        // zeros, and the exponent check stops 1.0E10 from losing the zero of its exponent and
        // turning into 1.0E1.
        if (s.indexOf('.') > 0 && s.indexOf('e') < 0 && s.indexOf('E') < 0) {
            while (s.endsWith("0")) {
                s = s.substring(0, s.length() - 1);
            }
            if (s.endsWith(".")) {
                s = s.substring(0, s.length() - 1);
            }
        }
        return s;
    }

    /**
     * @return The string as a quoted JSON string. Besides the required escapes, "&lt;/" is written
     *         as "&lt;\/" and U+2028 / U+2029 are escaped, so the text can sit inside an HTML script.
     */
    static String quote(String string) {
        StringBuilder sb = new StringBuilder(string.length() + 2);
        sb.append('"');
        // Tracks the previous character so that only a slash directly after '<' is escaped; in a/b
        // the slash stays plain.
        char previous = 0;
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            switch (c) {
                case '"':
                case '\\':
                    sb.append('\\').append(c);
                    break;
                case '/':
                    if (previous == '<') {
                        sb.append('\\');
                    }
                    sb.append(c);
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                default:
                    // Any other character below a space is written as a backslash-u escape with
                    // four lower-case hex digits, so character 31 ends in 001f.
                    if (c < ' ' || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
            previous = c;
        }
        sb.append('"');
        return sb.toString();
    }
}
