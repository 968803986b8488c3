/*
 * Builds an unchecked exception whose message is the validation message followed by " at " and a
 * location. The location is either a caller-supplied context string, where an empty one becomes
 * "<root>", or a path of Integer indices and String keys. For example, the path ["items", 0,
 * "first name"] is rendered as items[0]['first name'].
 */
package com.oracle.determinations.util.json;

import java.text.MessageFormat;

public class JSONValidatorException extends RuntimeException {
    public JSONValidatorException(Object[] path, String message) {
        super(MessageFormat.format("{0} at {1}", message, describePath(path)));
    }

    public JSONValidatorException(String context, String message) {
        super(MessageFormat.format(
            "{0} at {1}", message, context.length() > 0 ? context : "<root>"));
    }

    private static String describePath(Object [] path) {
        StringBuilder pathStr = new StringBuilder();
        for (int itemIdx = 0; itemIdx < path.length; itemIdx++) {
            Object item = path[itemIdx];
            
            if (item instanceof Integer) {
                pathStr.append('[');
                pathStr.append(item);
                pathStr.append(']');
            }
            else if (item instanceof String) {
                String itemStr = (String) item;
                boolean validIdent = true;
                for (int i = 0; i < itemStr.length(); i++) {
                    char ch = itemStr.charAt(i);
                    // Letters are allowed anywhere but digits only after the first character, so
                    // "a1" passes while "1a" or "x_y" fall back to bracket form.
                    if (!(Character.isLetter(ch) || (i > 0 && Character.isDigit(ch)))) {
                        validIdent = false;
                        break;
                    }
                }
            
                if (validIdent) {
                    // The dot only separates segments, so a leading key has none.
                    if (itemIdx > 0) {
                        pathStr.append('.');
                    }
                    pathStr.append(itemStr);
                }
                else {
                    pathStr.append("['");
                    pathStr.append(itemStr);
                    pathStr.append("']");
                }
            }
            else {
                // Any other item type, null included, is rejected instead of being printed.
                throw new IllegalArgumentException("Bad JSON path item");
            }
        }
        
        return pathStr.toString();
    }
}
