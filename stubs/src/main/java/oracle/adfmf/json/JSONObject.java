package oracle.adfmf.json;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the mobile framework's JSON object: members in insertion order, parsed from and
 * written as JSON text (RFC 8259). Values are String, Boolean, Number, JSONObject, JSONArray and
 * NULL.
 */
public class JSONObject {
    /**
     * NULL here is a plain object, so NULL.equals(null) is false; in org.json, on which the
     * framework's JSON classes are based, it is true.
     */
    public static final Object NULL = new Object() {
        @Override
        public String toString() {
            return "null";
        }
    };

    private final Map<String, Object> members = new LinkedHashMap<>();

    public JSONObject() {
    }

    public JSONObject(String text) throws JSONException {
        Parser parser = new Parser(text);
        Object value = parser.value();
        parser.skipSpace();
        if (!(value instanceof JSONObject) || parser.pos < text.length()) {
            throw new JSONException("Not a JSON object: " + text);
        }
        this.members.putAll(((JSONObject) value).members);
    }

    public boolean has(String key) {
        return this.members.containsKey(key);
    }

    public JSONArray getJSONArray(String key) throws JSONException {
        Object value = this.members.get(key);
        if (!(value instanceof JSONArray)) {
            throw new JSONException("JSONObject[\"" + key + "\"] is not a JSONArray");
        }
        return (JSONArray) value;
    }

    /**
     * The value is stored as given; org.json throws for a non-finite Double or Float, while this
     * stub keeps it and later writes NaN or Infinity unquoted.
     */
    public JSONObject put(String key, Object value) throws JSONException {
        if (key == null) {
            throw new JSONException("Null key");
        }
        if (value == null) {
            this.members.remove(key);
        } else {
            this.members.put(key, value);
        }
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> member : this.members.entrySet()) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            write(sb, member.getKey());
            sb.append(':');
            write(sb, member.getValue());
        }
        return sb.append('}').toString();
    }

    static void write(StringBuilder sb, Object value) {
        if (value == NULL || value instanceof Boolean || value instanceof Number
            || value instanceof JSONObject || value instanceof JSONArray) {
            // Numbers are written with their own toString, so a Double 1.0 stays 1.0, whereas
            // org.json trims it to 1.
            sb.append(value);
            return;
        }
        String s = value.toString();
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
    }

    private static final class Parser {
        private final String text;
        private int pos;

        Parser(String text) {
            this.text = text;
        }

        void skipSpace() {
            while (this.pos < this.text.length() && Character.isWhitespace(this.text.charAt(this.pos))) {
                this.pos++;
            }
        }

        private JSONException error(String what) {
            return new JSONException(what + " at character " + this.pos);
        }

        private char next() throws JSONException {
            skipSpace();
            if (this.pos >= this.text.length()) {
                throw error("Unexpected end of JSON text");
            }
            return this.text.charAt(this.pos++);
        }

        Object value() throws JSONException {
            char c = next();
            if (c == '{') {
                JSONObject object = new JSONObject();
                if (peek() == '}') {
                    this.pos++;
                    return object;
                }
                do {
                    // Member names must be in double quotes; org.json's parser also accepts
                    // single-quoted and unquoted names.
                    if (next() != '"') {
                        throw error("Expected a member name");
                    }
                    String key = string();
                    if (next() != ':') {
                        throw error("Expected ':'");
                    }
                    // A repeated member name silently replaces the earlier value here, whereas
                    // org.json throws a duplicate key exception.
                    object.members.put(key, value());
                    c = next();
                } while (c == ',');
                if (c != '}') {
                    throw error("Expected ',' or '}'");
                }
                return object;
            }
            if (c == '[') {
                JSONArray array = new JSONArray();
                if (peek() == ']') {
                    this.pos++;
                    return array;
                }
                do {
                    array.values.add(value());
                    c = next();
                } while (c == ',');
                if (c != ']') {
                    throw error("Expected ',' or ']'");
                }
                return array;
            }
            if (c == '"') {
                return string();
            }
            int start = this.pos - 1;
            while (this.pos < this.text.length() && ",:]} \t\r\n".indexOf(this.text.charAt(this.pos)) < 0) {
                this.pos++;
            }
            String word = this.text.substring(start, this.pos);
            switch (word) {
                case "true": return Boolean.TRUE;
                case "false": return Boolean.FALSE;
                case "null": return NULL;
                default:
                    try {
                        if (word.matches("-?\\d+")) {
                            long l = Long.parseLong(word);
                            return l == (int) l ? (Object) Integer.valueOf((int) l) : (Object) Long.valueOf(l);
                        }
                        if (word.matches("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?")) {
                            return Double.valueOf(word);
                        }
                    } catch (NumberFormatException ex) {
                        // falls through to the error below
                    }
                    throw error("Unexpected value '" + word + "'");
            }
        }

        private char peek() throws JSONException {
            skipSpace();
            if (this.pos >= this.text.length()) {
                throw error("Unexpected end of JSON text");
            }
            return this.text.charAt(this.pos);
        }

        private String string() throws JSONException {
            StringBuilder sb = new StringBuilder();
            while (true) {
                if (this.pos >= this.text.length()) {
                    throw error("Unterminated string");
                }
                char c = this.text.charAt(this.pos++);
                if (c == '"') {
                    return sb.toString();
                }
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                if (this.pos >= this.text.length()) {
                    throw error("Unterminated string");
                }
                c = this.text.charAt(this.pos++);
                switch (c) {
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u':
                        if (this.pos + 4 > this.text.length()) {
                            throw error("Bad unicode escape");
                        }
                        try {
                            sb.append((char) Integer.parseInt(this.text.substring(this.pos, this.pos + 4), 16));
                        } catch (NumberFormatException ex) {
                            throw error("Bad unicode escape");
                        }
                        this.pos += 4;
                        break;
                    // An unknown escape keeps the character after the backslash, where org.json
                    // throws an illegal escape error.
                    default: sb.append(c);
                }
            }
        }
    }
}
