/*
 * Turns JSON text into Java values one character at a time. next is the single source of
 * characters: it tracks the position and replays one stepped-back character. nextClean, nextString
 * and nextValue build on next, and nextValue hands objects and arrays to the JSONObject and
 * JSONArray constructors with this same tokener. Positions always refer to the last character
 * read, so any error message built by syntaxError points at the character that failed.
 */
package com.oracle.determinations.util.json;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads JSON text character by character for the JSONObject and JSONArray parsers and the
 * streaming readers. Keeps the position of the last character read so syntax errors can say
 * where the fault is. Streams are read as UTF-8.
 */
public class JSONTokener {
    /**
     * Strict JSON number with no plus sign, leading zero or bare dot. Group 1 is the fraction and
     * group 2 the exponent; literal uses them to tell whole numbers apart.
     */
    private static final Pattern NUMBER = Pattern.compile("-?(?:0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?");

    private final Reader reader;
    /** Offset, line and column (1-based) of the next character to be read */
    private int index = 0;
    private int line = 1;
    private int column = 1;
    /** The same for the last character read, which is where a fault is reported */
    private int lastIndex = 0;
    private int lastLine = 1;
    private int lastColumn = 1;
    private char previous;
    private boolean usePrevious = false;
    private boolean atEnd = false;

    public JSONTokener(Reader reader) {
        // Every read takes one character, so a reader with no buffer of its own is wrapped in one.
        this.reader = reader instanceof BufferedReader || reader instanceof StringReader
                ? reader : new BufferedReader(reader);
    }

    public JSONTokener(InputStream stream) {
        this(new InputStreamReader(stream, StandardCharsets.UTF_8));
    }

    public JSONTokener(String source) {
        this(new StringReader(source));
    }

    /**
     * Steps back one character so the next call to {@link #next()} returns it again. Only one
     * step back is possible.
     */
    public void back() {
        if (this.usePrevious) {
            throw new JSONException("Stepping back two characters is not supported");
        }
        this.usePrevious = true;
        // At the end nothing was advanced, so the last position stays at the end and later errors
        // still report the end of input.
        if (!this.atEnd) {
            this.index = this.lastIndex;
            this.line = this.lastLine;
            this.column = this.lastColumn;
        }
    }

    /**
     * @return The next character, or 0 at the end of the input
     */
    private char next() {
        // A replayed character passes through the same position update below, so a step back
        // followed by a read leaves index, line and column as they were before the step back.
        if (this.usePrevious) {
            this.usePrevious = false;
            if (this.atEnd) {
                return 0;
            }
        } else {
            int c;
            try {
                c = this.reader.read();
            } catch (IOException ex) {
                throw new JSONException("Error reading JSON text: " + ex.getMessage(), ex);
            }
            // On end of input the last position is set to the end position without advancing. A
            // later back() then next() returns 0 again, so the end of input can be seen
            // repeatedly.
            if (c < 0) {
                this.atEnd = true;
                this.lastIndex = this.index;
                this.lastLine = this.line;
                this.lastColumn = this.column;
                this.previous = 0;
                return 0;
            }
            this.previous = (char) c;
        }
        this.lastIndex = this.index;
        this.lastLine = this.line;
        this.lastColumn = this.column;
        this.index++;
        if (this.previous == '\n') {
            this.line++;
            this.column = 1;
        } else {
            this.column++;
        }
        return this.previous;
    }

    /**
     * @return The next character that is not white space, or 0 at the end of the input
     */
    public char nextClean() {
        while (true) {
            char c = next();
            // Every character up to and including the space is skipped, control characters too. 0
            // stops the loop because end of input returns 0.
            if (c == 0 || c > ' ') {
                return c;
            }
        }
    }

    /**
     * Reads the rest of a string whose opening quote has already been read, up to and including
     * the closing quote, and resolves the escapes.
     */
    public String nextString(char quote) {
        StringBuilder sb = new StringBuilder();
        while (true) {
            char c = next();
            if (c == quote) {
                return sb.toString();
            }
            // The end of input or a raw line break means the closing quote is missing. A NUL
            // character in the text is not the end, because atEnd is false, and falls to the
            // control-character check below.
            if (c == 0 && this.atEnd || c == '\n' || c == '\r') {
                throw syntaxError("Unterminated string");
            }
            if (c < ' ') {
                throw syntaxError("Unescaped control character in string");
            }
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            c = next();
            switch (c) {
                case 'b':
                    sb.append('\b');
                    break;
                case 't':
                    sb.append('\t');
                    break;
                case 'n':
                    sb.append('\n');
                    break;
                case 'f':
                    sb.append('\f');
                    break;
                case 'r':
                    sb.append('\r');
                    break;
                case 'u':
                    int code = 0;
                    for (int i = 0; i < 4; i++) {
                        int digit = Character.digit(next(), 16);
                        if (digit < 0) {
                            throw syntaxError("Illegal \\u escape");
                        }
                        code = code * 16 + digit;
                    }
                    sb.append((char) code);
                    break;
                case '"':
                case '\\':
                case '/':
                    sb.append(c);
                    break;
                default:
                    // This also covers the end of input right after a backslash, because next
                    // returns 0 there.
                    throw syntaxError("Illegal escape");
            }
        }
    }

    /**
     * Reads the next value: a string, number, true, false, null (as {@link JSONObject#NULL}), or
     * a whole object or array.
     */
    public Object nextValue() {
        char c = nextClean();
        switch (c) {
            case '"':
                return nextString('"');
            case '{':
                // The tokener steps back so that the bracket is the next character the JSONObject
                // or JSONArray constructor reads from this tokener.
                back();
                return new JSONObject(this);
            case '[':
                back();
                return new JSONArray(this);
            case 0:
                throw syntaxError("Unexpected end of JSON text");
            default:
                break;
        }
        // The position is taken before the loop so that an error points at the first character of
        // the bad token, not at the one after it.
        String at = position();
        StringBuilder sb = new StringBuilder();
        // Gathers a bare token up to white space, a structural character, a quote or the end of
        // input. The character that stopped the loop is stepped back so the caller reads it next.
        while (c > ' ' && ",:]}[{\"".indexOf(c) < 0) {
            sb.append(c);
            c = next();
        }
        back();
        String text = sb.toString();
        // The token is empty when the value starts with a delimiter, as in "[,]", which reports
        // the unexpected ','.
        if (text.isEmpty()) {
            throw new JSONParseException("Unexpected character '" + c + "'" + at);
        }
        Object value = literal(text);
        if (value == null) {
            throw new JSONParseException("Unexpected value '" + text + "'" + at);
        }
        return value;
    }

    /**
     * @return true, false, null or a number from its JSON text, or null if the text is none of
     *         these. Whole numbers give Integer or Long when they fit, other numbers Double.
     */
    private static Object literal(String text) {
        switch (text) {
            case "true":
                return Boolean.TRUE;
            case "false":
                return Boolean.FALSE;
            case "null":
                return JSONObject.NULL;
            default:
                break;
        }
        Matcher m = NUMBER.matcher(text);
        if (!m.matches()) {
            return null;
        }
        // Whole numbers only. For example, "42" gives Integer 42, "3000000000" gives Long, and
        // "-0" gives Integer 0, which loses the sign.
        if (m.group(1) == null && m.group(2) == null) {
            try {
                long l = Long.parseLong(text);
                if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
                    return (int) l;
                }
                return l;
            } catch (NumberFormatException ex) {
                // Too long for a long, read below as a double
            }
        }
        // Fractions, exponents and whole numbers beyond long reach this line. For example,
        // "99999999999999999999" becomes Double 1.0E20 and "1.0" becomes Double 1.0.
        return Double.valueOf(text);
    }

    /**
     * @return A JSONParseException whose message ends with the position of the last character
     *         read
     */
    public JSONParseException syntaxError(String message) {
        // The exception is returned, not thrown, so callers write throw syntaxError(...) and the
        // compiler sees the exit.
        return new JSONParseException(message + position());
    }

    private String position() {
        return " at line " + this.lastLine + ", column " + this.lastColumn + " (offset " + this.lastIndex + ")";
    }
}
