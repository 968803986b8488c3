/*
 * Checked exception holding the list of errors from a data import and reporting them as one
 * comma-joined message.
 */
package com.oracle.determinations.mobile.error;

import java.util.ArrayList;
import java.util.List;

public class SessionDataImportException extends Exception
{
    private List<String> errorMessages;

    public SessionDataImportException(final List<String> errorMessages)
    {
        // Copies the list, so later changes to the caller's list do not alter the stored errors.
        this.errorMessages = new ArrayList<String>(errorMessages);
    }

    public List getErrorMessages()
    {
        return new ArrayList<String>(errorMessages);
    }
    
    /**
     * Builds the message from the stored list rather than a superclass message, so ["x", "y"]
     * gives "x,y".
     */
    public String getMessage()
    {
        return String.join(",", errorMessages);
    }
}
