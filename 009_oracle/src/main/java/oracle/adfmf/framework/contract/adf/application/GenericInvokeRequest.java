/*
 * Wraps a request that names a class, a method and a JSON array of arguments, stored in the
 * message body under the keys classname, method and params. It is either built fresh from a
 * message id or parsed from a received string. GenericInvokeRequestHandler reads it to make the
 * call, and createResponse builds the reply that is paired with this request.
 */
package oracle.adfmf.framework.contract.adf.application;

import oracle.adfmf.framework.exception.MalformedMessageException;
import oracle.adfmf.framework.message.adf.AdfApplicationRequest;
import oracle.adfmf.framework.message.adf.AdfHeader;
import oracle.adfmf.framework.message.adf.AdfMessageImpl;
import oracle.adfmf.framework.message.adf.AdfRequest;
import oracle.adfmf.framework.message.adf.AdfResponse;
import oracle.adfmf.json.JSONArray;
import oracle.adfmf.json.JSONException;

public class GenericInvokeRequest extends AdfMessageImpl implements AdfRequest,  AdfApplicationRequest {

    private static final long serialVersionUID = 131016838341003L;

    /**
     * Starts with an empty body and a new header carrying messageId; the other header values are
     * fixed here, so classname, method and params come only from the setters.
     */
    public GenericInvokeRequest(int messageId) {
        super(new AdfHeader(messageId ,
                            10000,
                            0,
                            0,
                            0));
    }   

    /**
     * The first AdfHeader.ADF_HEADER_SIZE characters are parsed as the header and the rest becomes
     * the body, so a string shorter than the header makes substring throw.
     */
    public GenericInvokeRequest(String message) {
        super(AdfHeader.parse(message),
              message.substring(AdfHeader.ADF_HEADER_SIZE));
    }

    /**
     * Any failure of the lookup, or a non-String value that fails the cast, is rethrown as
     * MalformedMessageException.
     */
    public String getClassname() throws MalformedMessageException {
        try {
            return (String)get("classname");
        }
        catch (Exception e) {
            throw new MalformedMessageException(e);
        }
    }

    public String getMethod() throws MalformedMessageException {
        try {
            return (String)get("method");
        }
        catch (Exception e) {
            throw new MalformedMessageException(e);
        }
    }

    public void setClassname(String classname) throws MalformedMessageException {
        super.setValue("classname", classname);
    }

    public void setMethod(String method) throws MalformedMessageException {
        super.setValue("method", method);
    }

    /**
     * A JSONException from the lookup surfaces as MalformedMessageException, so callers handle one
     * exception type.
     */
    public JSONArray getParameters() throws MalformedMessageException {
        try {
            return super.getJSONArray("params");
        }
        catch (JSONException e) {
            throw new MalformedMessageException(e);
        }
    }

    public void setParameters(JSONArray parameters) throws MalformedMessageException {
        try {
            super.put("params", parameters);
        }
        catch (JSONException e) {
            throw new MalformedMessageException(e);
        }
    }

    @Override
    public boolean isHandledOnTheContainer() {
        return true;
    }

    @Override
    public boolean isHandledOnTheEmbeddedJVM() {
        return true;
    }

    @Override
    public AdfResponse createResponse() {
        GenericInvokeResponse response = new GenericInvokeResponse(this);
        /*
         * we need to set the response correlationId to the referenceId of the request.
         */
        response.getHeader().setCorrelationId(getHeader().getReferenceId());
        return response;
    }

}
