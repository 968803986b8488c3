/*
 * Pairs an AdfHeader with a JSON body held as an AdfType, and converts messages to and from the
 * wire form: header text followed directly by the body's JSON text. Each message works on its own
 * copy of the given header, fills a zero reference id from a VM-wide counter, and rewrites the
 * header's body size whenever it is serialized. An error is marked by the ADFERR tag, with the
 * exception stored in the body.
 */
package oracle.adfmf.framework.message.adf;

import oracle.adfmf.framework.api.JSONBeanSerializationHelper;
import oracle.adfmf.framework.exception.AdfException;
import oracle.adfmf.framework.exception.MalformedMessageException;
import oracle.adfmf.framework.message.AdfType;
import oracle.adfmf.json.JSONArray;
import oracle.adfmf.json.JSONException;
import oracle.adfmf.json.JSONObject;
import oracle.adfmf.util.Utility;

/**
 * Wrapper for ADF messages.
 *
 * Please note that the message header contains the Size of the message body
 * so it is up to the caller to ensure that the header size matches the contents
 * of the message body. Other utility methods should be available to facilitate that automatically.
 */
public class AdfMessageImpl implements AdfMessage
{
    private static final int MAX_SEQUENCE_ID = 99999;
    private static final Object sSequenceIdLock = new Object();
    private static int sLastMessageSequenceId = -1;

    protected AdfHeader adfHeader = null;

    protected AdfType adfBody = new AdfType();
    
    protected boolean responseReadyFlag = false; // Initially false
    
    public AdfMessageImpl(AdfHeader header){

        // Working on a copy keeps later reference-id and body-size updates out of the caller's
        // header.
        this.adfHeader = header.copy();

        //
        // If no reference id has been assigned, obtain the next sequence id from the current VM.
        //
        if (adfHeader.getReferenceId() == 0) {
            adfHeader.setReferenceId(this.getNextVMSequenceId());
        }
    }

    public AdfMessageImpl(AdfHeader header, String aBody){

        this(header);
        this.setBody(aBody);
    }

    public static AdfMessageImpl parse(String msgString){

        // The first 42 characters form the header and the rest is the body. The parsed body size
        // is dropped by the header copy and recomputed when toString runs.
        return new AdfMessageImpl(AdfHeader.parse(msgString),
                                  msgString.substring(AdfHeader.ADF_HEADER_SIZE));
    }

    public AdfException getException() {
        return isError() ? Utility.getException(getBody()) : null;
    }
    
    public AdfHeader getHeader() {
        return adfHeader;
    }

    public JSONObject getBody() {
        return adfBody;
    }

    public boolean isResponseReady()
    {
        return responseReadyFlag;
    } 

    public void setResponseReady(boolean responseFlag)
    {
        this.responseReadyFlag = responseFlag;
    } 
    
    public boolean isRequestMessage()
    {
        return adfHeader.isAdfRequestMessage();
    } 
    
    public boolean isResponseMessage()
    {
        return adfHeader.isAdfResponseMessage();
    } 

    public boolean isError() {
        return "ADFERR".equalsIgnoreCase(adfHeader.headerTag);
    }

    private void setError() {
        adfHeader.headerTag = "ADFERR";
    }

    public void setBody(JSONObject json)
    {
        this.adfBody = new AdfType(json);
        adfHeader.setBodySize(json.toString().length());
    }

    public void setBody(String jsonString)
    {
        try {
            // Unlike the JSONObject overload, this leaves the header's body size unchanged. A JSON
            // parse error is rethrown as an unchecked AdfException.
            this.adfBody = new AdfType(jsonString);
        } catch (JSONException e) {
            throw new AdfException(e);
        }
    }
    
    public void setException(AdfException adfException)
    {
        if (adfException == null)
        {
            throw new IllegalArgumentException(Utility.getResourceString("oracle.adfmf.resource.SharedErrorBundle", "ADF-MF-10012"));
        }
        
        // The tag is set to ADFERR before serialization, so if serialization fails the message is
        // already marked as an error when the AdfException carrying the original message is
        // thrown.
        setError();
        try
        {
            setValue("exception",JSONBeanSerializationHelper.toJSON(adfException));
        }
        catch (Exception e)
        {
            throw new AdfException(e.getMessage(),"ERROR");
        }
        
        this.responseReadyFlag = true;
    }


    public String toString(){

        String str = (adfBody == null) ? "" : adfBody.toString();

        // The size is taken from the serialized body just before the header is formatted, so
        // header and body agree in the output. A null body gives size 0.
        adfHeader.setBodySize(str.length());

        return adfHeader.toString() + str;
    }

    private int getNextVMSequenceId() {

        synchronized (sSequenceIdLock) {
            sLastMessageSequenceId++;

            // The counter starts at -1, so the first call moves to 0 and is reset to 1. Ids then
            // run from 1 to 98 thousand ninety-eight before the next reset, and zero is never
            // returned.
            if (sLastMessageSequenceId % MAX_SEQUENCE_ID == 0) {
                sLastMessageSequenceId = 1;
            }

            return sLastMessageSequenceId;
        }
    }
    
    public Object get(String key) throws JSONException
    {
        return this.adfBody.get(key);
    }

    
    public JSONObject put(String key, Object v) throws JSONException 
    {
        return this.adfBody.put(key,v);
    }

    public void setValue(String key, Object v) throws MalformedMessageException
    {
        this.adfBody.setValue(key,v);
    }
    
    public JSONArray getJSONArray(String key) throws JSONException
    {
        return this.adfBody.getJSONArray(key);
    }
}
