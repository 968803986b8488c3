/*
 * Formats values as CSV fields: a field is quoted only when it contains the quote character, the
 * separator, CR or LF, and every embedded quote is doubled. The non-string overloads pass through
 * the String version, and formatValues joins the fields with the separator, writing null as an
 * empty field.
 */
package com.oracle.determinations.util.text;

public final class CSVUtil 
{
    public static final char DELIMITER = '"';
    public static final char DEFAULT_SEPARATOR = ',';
    public static final String DEFAULT_LINE_SEPARATOR = "\r\n";


    public static final String formatValue(String value, char separator) 
    {
        if (value == null) {
            return "";
        }

        // The quoting decision is made on the raw value; for a"b the quote forces quoting,
        // doubling gives a""b, and wrapping gives "a""b".
        boolean needsQuotes = value.indexOf(DELIMITER) >= 0
            || value.indexOf(separator) >= 0 || value.indexOf('\r') >= 0
            || value.indexOf('\n') >= 0;

        value = value.replace("" + DELIMITER, "" + DELIMITER + DELIMITER);
        
        if (needsQuotes) {
            value = DELIMITER + value + DELIMITER;
        }
        
        return value;
    }
    
    public static final String formatValue(int value, char separator) 
    {
        return formatValue(String.valueOf(value), separator);
    }
    
    
    public static final String formatValue(boolean value, char separator) 
    {
        return formatValue(String.valueOf(value), separator);
    }
    
    public static final String formatValue(Object value, char separator)
    {
        return value != null ? formatValue(value.toString(), separator) : "";
    }
    
    public static final String formatValues(Object[] values, char separator)
    {
        StringBuilder b = new StringBuilder();
        boolean first = true;
        
        // The separator is written before every field except the first, so three values give two
        // separators and an empty array gives an empty string.
        for (Object nextValue : values)
        {
            if (!first)
                b.append(separator);
            first = false;
            b.append(formatValue(nextValue, separator));
        }
        
        return b.toString();
    }
    
    public static final String formatValues(Object... values) 
    {
        return formatValues(values, DEFAULT_SEPARATOR);
    }
    
}
