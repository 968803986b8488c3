package com.oracle.determinations.util.text;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class StringUtils provides utility methods to perform String operations.
 */
public final class StringUtils
{
    // Empty string used by this utility class
    private static final String EMPTY_STRING = "";

    /**
     * Creates a new StringUtils instance.
     */
    private StringUtils() 
    {
    }

    /**
     * Splits a string on a delimiter, returning the set of the results otherwise the {@code null} if {@code str}
     * is {@code null}. This is in contrast to {@link String#split(String)} which takes a regular expression and would
     * split a string on pipe characters required the expression to be escaped as {@code \\|}. This utility method takes the
     * pipe character without the escape characters.
     * 
     * @param str The string to split
     * @param delimiter The character to use as the delimiter
     * @return The results of the splitting operation.
     */
    public static String[] split(String str, String delimiter) {
        // The delimiter is matched literally, not as a regular expression. Unlike String.split,
        // empty fields are kept, trailing ones too: "a||b|" split on "|" gives [a, , b, ]. An
        // empty str gives one empty field; a null str gives null.
        if (delimiter.length() == 0) {
            throw new IllegalArgumentException("delimited must be non-blank");
        }
        
        String[] valueArray = null;
        
        if (str != null) {
            List<String> values = new ArrayList<String>();

            int pos = 0;
            int nextPos = str.indexOf(delimiter, pos);
        
            while (nextPos >= 0) {
                values.add(str.substring(pos, nextPos));
                pos = nextPos + delimiter.length();
                nextPos = str.indexOf(delimiter, pos);
            }
            
            values.add(str.substring(pos));
            
            valueArray = new String[values.size()];
            values.toArray(valueArray);
        }
        
        return valueArray;
    }

    /**
     * Splits a string on a delimiter, returning up to {@code limit} items in the resulting array.
     * 
     * @param str The string to split
     * @param delimiter The character to use as the delimiter
     * @param limit The maximum number of items in the resulting array.
     * @return The results of the splitting operation.
     */
    public static String[] split(String str, String delimiter, int limit) {
        if (delimiter.length() == 0) {
            throw new IllegalArgumentException("delimited must be non-blank");
        }
        
        String[] valueArray = null;
        
        if (str != null) {
            List<String> values = new ArrayList<String>();

            int pos = 0;
            int lim = 1;
            int nextPos = str.indexOf(delimiter, pos);
        
            // The last field keeps the rest of str, delimiters included: "a|b|c" with limit 2
            // gives [a, b|c]. A limit below 1 yields an empty array.
            while (nextPos >= 0 && lim < limit) {
                values.add(str.substring(pos, nextPos));
                pos = nextPos + delimiter.length();
                nextPos = str.indexOf(delimiter, pos);
                lim++;
            }
            
            // remaining items in str
            if (lim <= limit) {
                values.add(str.substring(pos));
            }
            valueArray = new String[values.size()];
            values.toArray(valueArray);
        }
        
        return valueArray;
    }

    /**
     * Tests whether 'str' contains 'search'.
     * 
     * @param str The string to search in.
     * @param search The string to search for.
     * @return {@code true} if and only if 'str' contains 'search' and 'str' is not null, {@code false} otherwise.
     */
    public static boolean contains(String str, String search) {
        return str != null && str.indexOf(search) >= 0;
    }

    /**
     * Tests whether the specified string is blank (null or all whitespace)
     * 
     * @param str The string to test
     * @return {@code true} if and only if 'str' is {@code null} or all whitespace.
     */
    public static boolean isEmpty(String str) {
        // Whitespace-only counts as empty here, whereas isBlank accepts only null or length 0.
        return str == null || EMPTY_STRING.equals(str.trim());
    }

    /**
     * Replaces occurrences of a string with another in a source string.
     * 
     * @param str The string in which to replace values.
     * @param find The string to find
     * @param replace The string to use as a replacement
     * @return A string with 'replace' substituted for any occurrences of 'find' in 'str'.
     */
    public static String replace(String str, String find, String replace) {
        int pos = str == null ? -1 : str.indexOf(find);
        if (pos < 0 || find.length() == 0) {
            // value not found or empty - NOP
            return str;
        }
        
        // need to replace value
        int lastPos = 0;
        StringBuilder result = new StringBuilder();
        
        // Matches are found left to right and do not overlap, and the search resumes after each
        // match: replace("aaa", "aa", "b") gives "ba".
        while (pos >= 0) {
            result.append(str.substring(lastPos, pos)).append(replace);
            lastPos = pos + find.length();
            pos = str.indexOf(find, lastPos);
        }
        
        result.append(str.substring(lastPos));
        
        return result.toString();
    }

    /**
     * Retrieves the substring in 'str' starting at index 'beginIdx' and continuing to the end.
     * 
     * @param str The source string
     * @param beginIdx The index to start the substring
     * @return The substring from beginIdx to the end of str.
     */
    public static String substring(String str, int beginIdx) {
        int len = str == null ? 0 : str.length();
        if (len > 0) {
            // The index is clamped to [0, length], so out-of-range values give the whole string or
            // an empty one instead of throwing. Null and empty strings come back unchanged.
            return str.substring(Math.max(0, Math.min(beginIdx, len)));
        } else {
            return str;
        }
    }

    /**
     * Retrieves the substring in 'str' starting at index 'beginIdx' and ending at 'endIdx'.
     * 
     * @param str The source string
     * @param beginIdx The index to start the substring
     * @param endIdx The index to end the substring.
     * @return The substring from startIdx to endIdx
     */
    public static String substring(String str, int beginIdx, int endIdx) {
        int len = str == null ? 0 : str.length();
        if (len > 0) {
            // Both indexes are clamped to [0, length]: substring("abc", -5, 10) gives "abc". A
            // begin still past the end after clamping throws StringIndexOutOfBoundsException.
            return str.substring(Math.max(0, Math.min(beginIdx, len)), Math.max(0, Math.min(endIdx, len)));
        } else {
            return str;
        }
    }
    
    /**
     * Joins the string representation of array elements from 'source' with 'separator' as the delimiter.
     * 
     * @param source array to join into a single string
     * @param separator to separate each value
     * @return null if {@code source} is null otherwise a single string of array elements
     */
    public static <T extends CharSequence> String join(T[]source, String separator) {
        if (source == null) {
            return null;
        } else if (source.length == 0) {
            return "";
        }
        
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < source.length; i++) {
            final CharSequence value = source[i];   
            if (i > 0) {
                builder.append(separator);
            }
            
            // Null elements are appended by StringBuilder as the text "null".
            builder.append(value);
        }
        
        return builder.toString();
    }

    public static String join(Iterable<? extends CharSequence> source, String separator) {
        if (source == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        boolean first = true;
        // Produces the same text as the array form; an empty iterable gives an empty string.
        for (final CharSequence value : source) { 
            if (!first) {
                builder.append(separator);
            } else {
                first = false;
            }
            
            builder.append(value);
        }
        
        return builder.toString();
    }    

    /**
     * HTML-encodes a string. This method transforms the characters '&gt;', '&lt;', '&amp;', one of the ''' characters (ASCII Code 39), or the
     * '"' character (ASCII Code 34) into the HTML-safe entity reference. All other characters are added directly to the output.
     * Additionally, any character less than ASCII code 32 or greater than ASCII code 127 will be emitted as a numeric character
     * entity reference, eg '&#xx;' where 'xx' is the numeric character code.
     * 
     * @param v the String to HTML-encode.
     * 
     * @return the resulting string, or null if v is null.
     */
    public static String htmlEncode(String v) {
        if (v == null) {
            return null;
        }
        
        StringBuilder builder = new StringBuilder();
        
        for (int idx = 0; idx < v.length(); ++idx) {
            final char ch = v.charAt(idx);
            switch (ch) {
                case '<':
                    builder.append("&lt;");
                    break;

                case '>':
                    builder.append("&gt;");
                    break;

                case '&':
                    builder.append("&amp;");
                    break;

                case '"':
                    builder.append("&quot;");
                    break;
                    
                case '\'':
                    builder.append("&apos;");
                    break;
                
                default: 
                    // Other characters below space or above 0x7F become decimal numeric
                    // references: é (233) gives "&#233;". 0x7F itself is passed through.
                    if (ch < 0x20 || ch > 0x7F) {
                        builder.append("&#").append((int)ch).append(';');
                    } else {
                        builder.append(ch);
                    }
            }
        }
        
        return builder.toString();
    }
    
    /**
     * Splits a string based on transitions between different 
     * character types similar to title case text.
     * 
     * @param str is a string to tokenize
     * 
     * @return split tokens   
     */
    public static String[] splitTitleCase(String str) {
        String[] result = null;
        
        // Null input gives null; an empty string gives an empty array.
        if (str != null) {
            List<String> resultList = new ArrayList<String>();
            int lastType = 0;
            int rIndex = 0;
            int rStart = 0;
            int uppercaseCount = 0;
            
            while (rIndex < str.length()) {
                final char c = str.charAt(rIndex);

                final int cType = Character.getType(c);
                // A chunk ends wherever the Unicode category changes, except upper followed by
                // lower, which keeps a capital with the word it starts. A run of capitals gives
                // its last letter to the next word: "XMLParser" gives [XML, Parser], "helloWorld"
                // gives [hello, World], "abc123" gives [abc, 123].
                if ( lastType != 0 && lastType != cType) {
                    // form a chunk
                    final boolean isTitleCase = lastType == Character.UPPERCASE_LETTER
                                                && cType == Character.LOWERCASE_LETTER;
                    if (!isTitleCase) {
                        resultList.add(str.substring(rStart, rIndex));
                        rStart = rIndex;
                    } else if (isTitleCase && uppercaseCount > 1) {
                        resultList.add(str.substring(rStart, rIndex - 1));
                        rStart = rIndex-1;
                    }
                }
                lastType = cType;
                
                // Counts consecutive capitals up to and including the current character, so a
                // single capital before a lowercase letter is not split off.
                uppercaseCount = cType == Character.UPPERCASE_LETTER ? uppercaseCount+1 : 0;
                
                ++rIndex;
            }
            
            if (rStart < rIndex) {
                // last chunk
                resultList.add(str.substring(rStart));
            }
            
            result = resultList.toArray(new String[0]);
        }
        
        return result;
    }
    
    /**
     * Sets the first character to title case
     * 
     * @param s is a string
     * 
     * @return string with first character be a title-case character 
     */
    public static String toTitleCase(final String s) {
        String text = s;
        
        // Null, empty and whitespace-only strings are returned unchanged; otherwise only the first
        // char is changed.
        if (!isEmpty(s)) {
            final char c = text.charAt(0);
            text = Character.toTitleCase(c) + text.substring(1);
        }
        
        return text;
    }
    
    /**
     * Trims whitespace from both ends of a string.
     * 
     * @param str String to trim.
     * 
     * @return trimmed <code>str</code> or null
     */
    public static String trim(String str) {
        if (str == null) {
            return str;
        }
        
        return str.trim();
    }
    
    /**
     * Null-safe equal string comparison
     * 
     * @param source the first string 
     * @param target the second string
     * 
     * @return <code>true</code> if both strings represent the same character sequence and <code>false</code> otherwise.
     */
    public static boolean equals(String source, String target) {
        if (source == null && target == null) {
            return true;
        } else if (source != null && target == null) {
            return false;
        } else if (source == null && target != null) {
            return false;
        }
        
        return source.equals(target);
    }
    
    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Returns a string containing the hex string representation of data.
     * 
     * @param data The binary data to convert to a hex string (two characters per byte)
     * 
     * @return hex string
     */
    public static String toHexString(byte[] data) {
        if (data == null) {
            return null;
        }
        
        char[] response = new char[data.length * 2];
        
        int pos=0;
        for (int idx = 0; idx < data.length; ++idx) {
            final byte v = data[idx];
            
            // Masking after the shift handles negative bytes: -1 (0xFF) shifts to -1, and & 0x0F
            // gives 15, so the output is "FF".
            response[pos++] = hexArray[(v >> 4) & 0x0F];
            response[pos++] = hexArray[v & 0x0F];
        }

        return new String(response);
    }
    
    // compiled pattern for grouping format strings
    private final static Pattern FORMAT_PATTERN = Pattern.compile("\\{([0-9][0-9]?[0-9]?)\\}");
    
    /**
     * Returns a formatted string using the pattern pattern with any format specifiers replaced
     * by elements from args.
     * 
     * @param pattern a pattern with format specifiers of the form "{0}", "{1}", ...
     * @param args the values to be substituted into the result
     * 
     * @return a formatted string
     */
    public static String format(String pattern, Object... args) {
        
        if (pattern == null || args == null 
                || args.length == 0 || pattern.indexOf('{') < 0) {
            return pattern;
        }
        
        final Matcher matcher = FORMAT_PATTERN.matcher(pattern);
        
        final StringBuilder builder = new StringBuilder(pattern.length());
        
        int current = 0;
        
        // Only {0} to {999} are recognised, since the pattern allows one to three digits. Example:
        // format("{0} of {1}", 3, 7) gives "3 of 7".
        while (matcher.find()) {
            // e.g. {2}
            final int idx = Integer.parseInt(matcher.group(1));
            
            // A placeholder with no matching argument is left in the text as written:
            // format("{0}{5}", "a") gives "a{5}".
            if (idx >= 0 && idx < args.length) {
                final int curr = matcher.start();
                
                // add the patterns that aren't formats
                if (current < curr) {
                    builder.append(pattern.substring(current, curr));
                }
                
                // add format value
                builder.append(args[idx]);
                
                current = matcher.end();
            }
        }
        
        // add the last portion of non tokens
        if (current == 0) {
            return pattern;
        } else if (current < pattern.length()) {
            builder.append(pattern.substring(current));
        }
        
        return builder.toString();
    }
    
    /**
     * Returns true if <code>v</code> is null or is a zero-length string.
     * 
     * @param v The string to test
     * 
     * @return <code>true</code> if v is null or 0-length, else <code>false</code>.
     */
    public static boolean isBlank(String v) {
        return v == null || v.length() == 0; 
    }
    
    public static List<String> toStringList(List<?> values) {
        List<String> result = null;
        
        if (values != null) {
            result = new ArrayList<String>(values.size());
            for (final Object value : values) {
                // Null elements become the string "null" rather than null; a null list gives null.
                result.add(String.valueOf(value));
            }
        }
        
        return result;
    }
    
    public static String toUpperInvariant(String str) {
        // Locale.ROOT keeps the result independent of the default locale; a Turkish default
        // locale, for example, maps 'i' to a dotted capital.
        return str == null ? null : str.toUpperCase(Locale.ROOT);
    }

    public static String toLowerInvariant(String str) {
        return str == null ? null : str.toLowerCase(Locale.ROOT);
    }    
}
