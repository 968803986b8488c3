/*
 * Keeps each property as either a single value or a List of values in a LinkedHashMap. Reading
 * goes through load, parseLine and unescape to addProperty, which splits text with split and
 * merges it with what the key already holds. Writing goes through saveTo and escape, which escapes
 * commas in values so that split rebuilds the same elements when the file is read back. Getters
 * read either shape through first and valuesOf, so callers need not know whether a key holds one
 * value or many.
 */
package com.oracle.determinations.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Properties whose values may be lists and arbitrary objects, kept in insertion order; also used
 * as the context of a template. Loading and {@link #addProperty(String, Object)} follow the usual
 * list-property conventions: a text value is split at each comma into trimmed list elements
 * ("\," is a comma that does not split), a repeated key adds to its list, and a collection adds
 * each of its elements. {@link #put(Object, Object)} stores a value as it is.
 * <p>
 * Files are read and written as UTF-8 in the java.util.Properties line format: "key = value",
 * "key: value" or "key value", '#' or '!' comment lines, a trailing backslash continuing the
 * line, and the escapes \t \n \r \f \\ and \\uXXXX. Comments and layout are not kept on saving.
 */
public class OPAExtendedProperties extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    /**
     * split, unescape and escape all use this constant, so reading and writing agree on what ends
     * a list element.
     */
    private static final char LIST_DELIMITER = ',';

    public OPAExtendedProperties() {
    }

    /**
     * Reads UTF-8 properties text; the stream is not closed. Read failures are rethrown as
     * UncheckedIOException.
     */
    public static OPAExtendedProperties loadFrom(InputStream stream) {
        OPAExtendedProperties props = new OPAExtendedProperties();
        props.load(stream, StandardCharsets.UTF_8.name());
        return props;
    }

    /**
     * Adds the properties read from the stream in the given encoding; the stream is not closed.
     */
    public void load(InputStream stream, String encoding) {
        try {
            // The reader is never closed, so the caller's stream stays open; an unknown encoding
            // name makes Charset.forName throw.
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, Charset.forName(encoding)));
            String line;
            StringBuilder logical = null;
            while ((line = reader.readLine()) != null) {
                // Leading blanks are stripped from every physical line, continuation lines
                // included, so the indentation of a continued line does not reach the value;
                // trailing blanks are kept.
                String trimmed = stripLeading(line);
                if (logical == null) {
                    // Comment and blank checks apply only at the start of a logical line, so a '#'
                    // at the start of a continuation line is data.
                    if (trimmed.isEmpty() || trimmed.charAt(0) == '#' || trimmed.charAt(0) == '!') {
                        continue;
                    }
                    logical = new StringBuilder(trimmed);
                } else {
                    logical.append(trimmed);
                }
                // The continuation backslash is removed before the next line is appended: "a =
                // 1,\" followed by "  2" gives "a = 1,2".
                if (endsWithContinuation(logical)) {
                    logical.setLength(logical.length() - 1);
                } else {
                    parseLine(logical.toString());
                    logical = null;
                }
            }
            // A file that ends on a continuation still yields its last entry.
            if (logical != null) {
                parseLine(logical.toString());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Writes all properties as UTF-8, one "key = value" line per value (a list gives one line
     * per element); the stream is flushed but not closed. Write failures are rethrown as
     * UncheckedIOException.
     */
    public void saveTo(OutputStream stream) {
        try {
            Writer writer = new OutputStreamWriter(stream, StandardCharsets.UTF_8);
            for (Map.Entry<String, Object> entry : entrySet()) {
                // The key is escaped once and repeated for each element.
                String key = escape(entry.getKey(), true);
                // A null value gives no elements and so writes no line; after reading the file
                // back, the key is absent.
                for (Object value : valuesOf(entry.getValue())) {
                    writer.write(key);
                    writer.write(" = ");
                    // Non-text values are written through String.valueOf and come back as strings.
                    writer.write(escape(String.valueOf(value), false));
                    writer.write('\n');
                }
            }
            writer.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Copies every property of the other set into this one, replacing values of the same keys.
     */
    public void combine(OPAExtendedProperties other) {
        for (Map.Entry<String, Object> entry : other.entrySet()) {
            Object value = entry.getValue();
            // Lists are copied so that the two sets never share a list; other values, including
            // other collections, are shared.
            put(entry.getKey(), value instanceof List ? new ArrayList<Object>((List<?>) value) : value);
        }
    }

    /**
     * Adds the value to the key: text is split at unescaped commas, a collection or array adds
     * each element. A key added to more than once holds a list; a collection always gives a list.
     */
    public void addProperty(String key, Object value) {
        List<Object> values = new ArrayList<Object>();
        boolean asList = false;
        // Text is always split, so "a, b" becomes the list [a, b] while "a" stays a single string.
        if (value instanceof String) {
            values.addAll(split((String) value));
        } else if (value instanceof Collection) {
            values.addAll((Collection<?>) value);
            asList = true;
        } else if (value instanceof Object[]) {
            for (Object element : (Object[]) value) {
                values.add(element);
            }
            asList = true;
        } else {
            values.add(value);
        }

        Object existing = get(key);
        // The containsKey check separates a missing key from one mapped to null. A key holding
        // null takes the else branch, where valuesOf(null) is empty, so even one new value is
        // stored as a list.
        if (existing == null && !containsKey(key)) {
            // A single value from text or a plain object is stored bare; a collection or array is
            // always stored as a list, even with one element.
            put(key, asList || values.size() != 1 ? values : values.get(0));
        } else {
            // A bare existing value is turned into a list first: adding "a" and then "b" gives [a,
            // b].
            List<Object> list = new ArrayList<Object>(valuesOf(existing));
            list.addAll(values);
            put(key, list);
        }
    }

    /**
     * Replaces whatever the key held with the value, added as {@link #addProperty} adds it.
     */
    public void setProperty(String key, Object value) {
        // Removing the key first makes addProperty treat it as new, so a single value is stored
        // bare instead of being appended.
        remove(key);
        addProperty(key, value);
    }

    /**
     * The value as text (the first element of a list), or null if there is none.
     */
    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        // first maps an empty list to null, so an empty list also yields the default.
        Object value = first(get(key));
        return value == null ? defaultValue : value.toString();
    }

    /**
     * Every value of the key as text; no values give an empty array.
     */
    public String[] getStringArray(String key) {
        // Null elements become the text "null".
        List<?> values = valuesOf(get(key));
        String[] result = new String[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = String.valueOf(values.get(i));
        }
        return result;
    }

    /**
     * Throws NoSuchElementException when the key has no value.
     */
    public boolean getBoolean(String key) {
        Object value = first(get(key));
        // Also thrown when the key holds null or an empty list.
        if (value == null) {
            throw new NoSuchElementException("Key '" + key + "' does not map to an existing object");
        }
        return toBoolean(key, value);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = first(get(key));
        return value == null ? defaultValue : toBoolean(key, value);
    }

    /**
     * true, yes, on and false, no, off, in any case.
     */
    private static boolean toBoolean(String key, Object value) {
        // A Boolean stored through put is returned as it is.
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Any other text, such as "1", throws IllegalArgumentException.
        String text = value.toString().trim();
        if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("yes") || text.equalsIgnoreCase("on")) {
            return true;
        }
        if (text.equalsIgnoreCase("false") || text.equalsIgnoreCase("no") || text.equalsIgnoreCase("off")) {
            return false;
        }
        throw new IllegalArgumentException("Key '" + key + "' does not map to a boolean value: " + text);
    }

    private static Object first(Object value) {
        if (value instanceof List) {
            List<?> list = (List<?>) value;
            return list.isEmpty() ? null : list.get(0);
        }
        return value;
    }

    /**
     * Always returns a new list, so callers may modify it. A value that is not a collection,
     * including an array stored through put, becomes a single element.
     */
    private static List<?> valuesOf(Object value) {
        if (value == null) {
            return new ArrayList<Object>();
        }
        if (value instanceof Collection) {
            return new ArrayList<Object>((Collection<?>) value);
        }
        List<Object> list = new ArrayList<Object>();
        list.add(value);
        return list;
    }

    /**
     * Splits at commas not preceded by a backslash and trims each element; "\," gives a comma and
     * "\\" a backslash, any other backslash is kept.
     */
    private static List<String> split(String text) {
        List<String> result = new ArrayList<String>();
        StringBuilder token = new StringBuilder();
        boolean escaped = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // An escaped comma or backslash loses its backslash, while any other escaped character
            // keeps it: "a\,b" gives the one element "a,b", but "c\d" stays "c\d".
            if (escaped) {
                if (c != LIST_DELIMITER && c != '\\') {
                    token.append('\\');
                }
                token.append(c);
                escaped = false;
            } else if (c == '\\') {
                escaped = true;
            } else if (c == LIST_DELIMITER) {
                result.add(token.toString().trim());
                token.setLength(0);
            } else {
                token.append(c);
            }
        }
        // A trailing lone backslash is kept as it is.
        if (escaped) {
            token.append('\\');
        }
        // The last token is always added, so "" gives one empty element and "a," gives [a, ""].
        result.add(token.toString().trim());
        return result;
    }

    private static String stripLeading(String line) {
        int i = 0;
        while (i < line.length() && isBlank(line.charAt(i))) {
            i++;
        }
        return line.substring(i);
    }

    private static boolean isBlank(char c) {
        return c == ' ' || c == '\t' || c == '\f';
    }

    private static boolean endsWithContinuation(CharSequence line) {
        int backslashes = 0;
        // Counts backslashes backwards from the end. An even count is made of escaped backslashes,
        // so "a\\" ends in a literal backslash, while "a\\\" continues onto the next line.
        for (int i = line.length() - 1; i >= 0 && line.charAt(i) == '\\'; i--) {
            backslashes++;
        }
        return backslashes % 2 == 1;
    }

    /**
     * Splits one logical line into key and value and adds it. The key ends at the first
     * unescaped '=', ':' or blank.
     */
    private void parseLine(String line) {
        int keyEnd = 0;
        while (keyEnd < line.length()) {
            char c = line.charAt(keyEnd);
            // An escaped character is skipped together with its backslash, so "a\=b=c" has the key
            // "a\=b". When the line ends in a backslash, keyEnd can pass the end by one, which the
            // clamp below corrects.
            if (c == '\\') {
                keyEnd += 2;
                continue;
            }
            if (c == '=' || c == ':' || isBlank(c)) {
                break;
            }
            keyEnd++;
        }
        keyEnd = Math.min(keyEnd, line.length());
        int valueStart = keyEnd;
        // The separator is blanks, then at most one '=' or ':', then blanks: "k = v", "k:v" and "k
        // v" all give v, and "k==v" gives "=v".
        while (valueStart < line.length() && isBlank(line.charAt(valueStart))) {
            valueStart++;
        }
        if (valueStart < line.length() && (line.charAt(valueStart) == '=' || line.charAt(valueStart) == ':')) {
            valueStart++;
            while (valueStart < line.length() && isBlank(line.charAt(valueStart))) {
                valueStart++;
            }
        }
        // The key is fully unescaped; the value keeps "\," and "\\" for split to resolve.
        String key = unescape(line.substring(0, keyEnd), false);
        addProperty(key, unescape(line.substring(valueStart), true));
    }

    /**
     * Resolves the properties escapes. For a value, "\," and "\\" are left escaped, so that
     * {@link #split(String)} can tell them from a delimiter.
     */
    private static String unescape(String text, boolean keepListEscapes) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A backslash that ends the text has nothing to escape and is kept.
            if (c != '\\' || i + 1 >= text.length()) {
                sb.append(c);
                continue;
            }
            char next = text.charAt(++i);
            switch (next) {
                case 't':
                    sb.append('\t');
                    break;
                case 'n':
                    sb.append('\n');
                    break;
                case 'r':
                    sb.append('\r');
                    break;
                case 'f':
                    sb.append('\f');
                    break;
                case 'u':
                    if (i + 4 >= text.length()) {
                        throw new IllegalArgumentException("Malformed \\uXXXX escape in: " + text);
                    }
                    try {
                        sb.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException("Malformed \\uXXXX escape in: " + text, e);
                    }
                    // Moves i to the last digit; the loop's increment then steps past it.
                    i += 4;
                    break;
                case '\\':
                case LIST_DELIMITER:
                    if (keepListEscapes) {
                        sb.append('\\');
                    }
                    sb.append(next);
                    break;
                // Any other escaped character stands for itself, so "\a" gives "a".
                default:
                    sb.append(next);
            }
        }
        return sb.toString();
    }

    /**
     * Escapes text for a properties line; in a value, commas are escaped so they do not split it
     * when it is read back.
     */
    private static String escape(String text, boolean isKey) {
        StringBuilder sb = new StringBuilder(text.length() + 8);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                // Backslashes are doubled so that unescape and split read them back as literal
                // backslashes.
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case LIST_DELIMITER:
                    // A comma in a value is escaped so that split keeps it: a value "a,b" stored
                    // with put is written as "a\,b" and read back as the single string "a,b". Keys
                    // are never split, so their commas are written as they are.
                    sb.append(isKey ? "," : "\\,");
                    break;
                case ' ':
                    // A space would end a key, and at the start of a value it would be stripped
                    // with the separator blanks, so only those spaces are escaped.
                    sb.append(isKey || i == 0 ? "\\ " : " ");
                    break;
                case '=':
                case ':':
                    // '=' and ':' end a key but are plain characters in a value.
                    sb.append(isKey ? "\\" + c : String.valueOf(c));
                    break;
                case '#':
                case '!':
                    // '#' and '!' matter only as the first character of a line, which is always
                    // the key's first character.
                    sb.append(isKey && i == 0 ? "\\" + c : String.valueOf(c));
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}
