/*
 * Declares access to an ADF message's header, JSON body and error exception, tests for request,
 * response or error, and lets the body be set from a JSON object or from text.
 */
package oracle.adfmf.framework.message.adf;

import oracle.adfmf.framework.exception.AdfException;
import oracle.adfmf.json.JSONObject;

/**
 * Wrapper for ADF messages.
 *
 */
public interface AdfMessage
{
    public abstract AdfException getException();

    public abstract AdfHeader getHeader();
    
    public abstract JSONObject getBody();

    public abstract boolean isRequestMessage();

    public abstract boolean isResponseMessage();
    
    public abstract boolean isError();

    public abstract void setBody(JSONObject body);
    
    public abstract void setBody(String body);

    public abstract String toString();
}
