/*
 * Collects the error texts a response parser finds and turns a SOAP fault body into one readable
 * line. An instance gathers errors through addError and reports them through hasError and
 * getError. The static parseError walks Envelope, an optional Header, Body and Fault with an
 * XMLWalker, and hands the fault's detail to readErrorFault for its exception code and message.
 * The walker is closed by try-with-resources when parsing ends, whether it ends normally or by an
 * exception.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.load;

import com.oracle.determinations.util.xml.XMLWalker;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the parsers of Service Cloud responses: collects the errors a response reports, and reads
 * the text of a SOAP fault.
 */
public class ResponseParser
{
    private final List<String> errors = new ArrayList<String>(1);

    public void addError(String error)
    {
        errors.add(error);
    }

    public boolean hasError()
    {
        return !errors.isEmpty();
    }

    /**
     * @return the errors added so far, joined by "; ", or null if there are none
     */
    public String getError()
    {
        // Example: after addError("a") and addError("b"), this returns "a; b"; with no errors it
        // returns null rather than an empty string.
        return errors.isEmpty() ? null : String.join("; ", errors);
    }

    /**
     * Reads a SOAP fault (Envelope, Body, Fault). The text is the fault string, followed by the
     * code and message of a RequestErrorFault in the fault's detail when there is one.
     *
     * @param in the body of the error response
     * @return the fault text, or a note that the response held no fault
     */
    public static String parseError(InputStream in)
    {
        // A missing body gets a fixed note instead of a parse.
        if (in == null)
        {
            return "No response body";
        }
        try (XMLWalker walker = new XMLWalker(in))
        {
            walker.enterRequiredElement("Envelope");
            // A Header, when present, is skipped unread.
            if (walker.enterElement("Header"))
            {
                walker.leaveElement();
            }
            walker.enterRequiredElement("Body");
            walker.enterRequiredElement("Fault");
            String faultCode = null;
            String faultString = null;
            String detail = null;
            String el;
            // Reads the Fault's children in any order; children with other names are entered and
            // left unread.
            while ((el = walker.enterElement()) != null)
            {
                if (el.equals("faultcode"))
                {
                    faultCode = walker.getString().trim();
                }
                else if (el.equals("faultstring"))
                {
                    faultString = walker.getString().trim();
                }
                else if (el.equals("detail") && walker.enterElement() != null)
                {
                    // The detail's first child was entered in the condition above, so its code and
                    // message are read here and that child is left; the leave below then closes
                    // detail.
                    detail = readErrorFault(walker);
                    walker.leaveElement();
                }
                walker.leaveElement();
            }
            StringBuilder sb = new StringBuilder();
            // The fault string is preferred, and the fault code is used only when the string is
            // missing or empty. Example: faultstring "Bad request" with detail "5 Invalid" gives
            // "Bad request (5 Invalid)".
            sb.append(faultString != null && faultString.length() > 0 ? faultString : faultCode);
            if (detail != null)
            {
                sb.append(" (").append(detail).append(')');
            }
            return sb.toString();
        }
    }

    /**
     * Reads the exceptionCode and exceptionMessage children of the current element.
     */
    private static String readErrorFault(XMLWalker walker)
    {
        String code = null;
        String message = null;
        String el;
        while ((el = walker.enterElement()) != null)
        {
            if (el.equals("exceptionCode"))
            {
                code = walker.getString().trim();
            }
            else if (el.equals("exceptionMessage"))
            {
                message = walker.getString().trim();
            }
            walker.leaveElement();
        }
        // Example: exceptionCode "5" and exceptionMessage "Invalid" give "5 Invalid"; with neither
        // element the result is null, so parseError adds no parenthesised part.
        return (code == null && message == null) ? null : code + " " + message;
    }
}
