/*
 * Splits the whole text once, in the constructor, and stores the resulting token array, which
 * getTokenList hands out as copies. tokenise scans character by character with a quoted flag,
 * collecting into one builder. trimToken then trims each finished token but keeps any blanks that
 * came from inside quotes.
 */
package com.oracle.determinations.util.text;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits text at a separator character, where a token may be quoted to hold the separator:
 * with ',' and '"', {@code a, "b, c",d} gives the three tokens "a", "b, c" and "d".
 * Blanks around a token are dropped, blanks inside quotes are kept, and a doubled quote inside
 * quotes stands for one quote. Empty text gives no tokens.
 */
public class StrTokeniser {

    private final String[] tokens;

    public StrTokeniser(String text, char separator, char quote) {
        // Null is treated as empty text and so gives no tokens.
        this.tokens = tokenise(text == null ? "" : text, separator, quote);
    }

    public String[] getTokenList() {
        // Returns a copy, so a caller changing the array does not change later results.
        return this.tokens.clone();
    }

    private static String[] tokenise(String text, char separator, char quote) {
        List<String> result = new ArrayList<String>();
        // Blank text gives no tokens, while a trailing separator, as in "a,", gives a final empty
        // token.
        if (text.trim().isEmpty()) {
            return new String[0];
        }
        StringBuilder token = new StringBuilder();
        // Length of the token up to the end of its last quoted part, which trimming must keep.
        int keep = 0;
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted) {
                if (c == quote) {
                    // Inside quotes, a doubled quote appends one quote and skips its partner, so
                    // quoted x""y gives x"y.
                    if (i + 1 < text.length() && text.charAt(i + 1) == quote) {
                        token.append(quote);
                        i++;
                    } else {
                        quoted = false;
                        // keep marks where the quoted part ends, so trailing blanks inside the
                        // quotes survive trimming. An unclosed quote runs to the end of the text,
                        // taking any later separators into the token.
                        keep = token.length();
                    }
                } else {
                    token.append(c);
                }
            } else if (c == quote) {
                // Blanks before an opening quote are not part of the token.
                if (token.toString().trim().isEmpty()) {
                    token.setLength(0);
                }
                quoted = true;
            } else if (c == separator) {
                result.add(trimToken(token, keep));
                token.setLength(0);
                keep = 0;
            } else {
                token.append(c);
            }
        }
        result.add(trimToken(token, keep));
        return result.toArray(new String[0]);
    }

    private static String trimToken(StringBuilder token, int keep) {
        int start = 0;
        int end = token.length();
        // Leading blanks are trimmed only when the token has no quoted part; blanks before an
        // opening quote were already cleared when that quote was read.
        if (keep == 0) {
            while (start < end && Character.isWhitespace(token.charAt(start))) {
                start++;
            }
        }
        // Trailing blanks are cut only back to keep. For quoted " b " the token is " b " with keep
        // 3, so nothing is removed.
        while (end > Math.max(start, keep) && Character.isWhitespace(token.charAt(end - 1))) {
            end--;
        }
        return token.substring(start, end);
    }
}
