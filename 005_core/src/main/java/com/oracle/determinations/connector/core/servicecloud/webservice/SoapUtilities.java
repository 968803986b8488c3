/*
 * Writes SOAP envelopes into an XMLStringBufferWriter and turns failures into connector errors.
 * Each opener must be paired with its closer in nesting order: the query and batch openers wrap
 * openSoapBody, a batch holds any number of request items between its open and close, and each
 * closer undoes its opener in reverse. The writer's current prefix is state shared across these
 * calls, so each method sets it before writing and the header helpers restore the caller's prefix
 * afterwards. The two exception handlers map an exception to an error code and differ only in
 * where they log, and the Retry-After reader gives a delay for retries.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice;

import com.oracle.determinations.connector.core.servicecloud.exception.RNLoggingUtil;
import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.servicecloud.webservice.checkpoint.CheckpointService;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.SoapWriter;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.model.RNObject;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalkerException;

import java.io.IOException;

import javax.net.ssl.SSLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Contains static methods associated with creating a SOAP message to send to the RightNow web service
 */
public class SoapUtilities
{
    /**
     * Sent as the AppID in the ClientInfoHeader of every envelope written by writeSoapHeader.
     */
    private static final String APPLICATION_NAME = "OPA Service Cloud data adapter";
    /**
     * Receives an error only when handleException is given a null result or one that still reports
     * success.
     */
    private static final Logger viewableLogs = LogManager.getLogger("DataAdapterErrorLogger");

    public static void openSoapBody(SoapWriterConfig soapConfig, XMLStringBufferWriter writer)
    {
    	// The envelope namespace is bound to the s prefix here, and the prefix is set before
    	// opening so the element is written as s:Envelope.
    	String[] attrs = new String[] {"xmlns:s"};
    	String[] vals = new String[] {"http://schemas.xmlsoap.org/soap/envelope/"};
        writer.setCurrentPrefix("s");
        writer.openElement("Envelope", attrs, vals);
        // The Header must be written after Envelope opens and before Body, so this call sits
        // between them.
        writeSoapHeader(soapConfig, writer);
    	attrs = new String[] { "xmlns:xsi", "xmlns:xsd" };
    	vals = new String[] { "http://www.w3.org/2001/XMLSchema-instance",
									"http://www.w3.org/2001/XMLSchema" };
        // Body is left open; the query or batch opener, or the caller, writes the payload before
        // closeSoapBody.
        writer.openElement("Body", attrs, vals);
    }

    public static void writeSoapHeader(SoapWriterConfig soapConfig, XMLStringBufferWriter writer)
    {
        writer.openElement("Header");
    	// The messages namespace is bound both to h and as the default namespace, so prefixed and
    	// unprefixed children of ClientInfoHeader resolve to it.
    	String[] attrs = new String[] { "xmlns:h", "xmlns", "xmlns:xsi", "xmlns:xsd" };
    	String[] vals = new String[] {
				soapConfig.xmlNsMessages(),
				soapConfig.xmlNsMessages(),
				"http://www.w3.org/2001/XMLSchema-instance",
				"http://www.w3.org/2001/XMLSchema" };
        // The prefix in effect before this call (s from openSoapBody) is saved so that Header can
        // be closed under the same prefix it was opened with.
        String parentPrefix = writer.getCurrentPrefix();
        writer.setCurrentPrefix("h");
        writer.openElement("ClientInfoHeader", attrs, vals);
        writer.writeElement("AppID", APPLICATION_NAME);
        writer.closeElement("ClientInfoHeader");
        
        // Security goes after ClientInfoHeader, still inside Header.
        writeSecurity(soapConfig, writer);
        
        writer.setCurrentPrefix(parentPrefix);
        writer.closeElement("Header");
    }
    
    /**
     * Writes the Security section of the SOAP header to sign a request
     * @param writer
     */
    private static void writeSecurity(SoapWriterConfig soapConfig, XMLStringBufferWriter writer)
    {
        String parentPrefix = writer.getCurrentPrefix();
        writer.setCurrentPrefix("o");
    	// mustUnderstand uses the s prefix, which depends on Envelope having declared it.
    	String[] attrs = new String[] { "s:mustUnderstand", "xmlns:o" };
    	String[] vals = new String[] {  "1",
				"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd"};
        writer.openElement("Security", attrs, vals);
        	writer.openElement("UsernameToken");
        		// Username and Password are fetched from the config at each call rather than kept
        		// here; if the password cannot be decoded, the config throws OPA-RN-101.
        		writer.writeElement("Username", soapConfig.getServiceUser());
        		writer.writeElement("Password", soapConfig.getDecodedServicePassword());
        	writer.closeElement("UsernameToken");
        writer.closeElement("Security");
        // Restores the prefix saved on entry so writeSoapHeader resumes with h.
        writer.setCurrentPrefix(parentPrefix);
    }
    
    public static void openSoapQuery(SoapWriterConfig soapConfig, XMLStringBufferWriter writer)
    {
        openSoapBody(soapConfig, writer);
        // A null prefix writes QueryCSV and Query unprefixed, so they fall in the default
        // namespace declared by the xmlns attribute.
        writer.setCurrentPrefix(null);
    	String[] attrs = new String[] { "xmlns" };
    	String[] vals = new String[] {  soapConfig.xmlNsMessages() };
        writer.openElement("QueryCSV", attrs, vals);
        // Query is left open for the caller to write the query text before closeSoapQuery.
        writer.openElement("Query");
    }
    
    public static void closeSoapQuery(XMLStringBufferWriter writer)
    {
        writer.closeElement("Query");
        writer.closeElement("QueryCSV");
        closeSoapBody(writer);
    }

    public static void closeSoapBody(XMLStringBufferWriter writer)
    {
        // The query and batch openers leave the prefix null, so it is set back to s before closing
        // Body and Envelope.
        writer.setCurrentPrefix("s");
        writer.closeElement("Body");
        writer.closeElement("Envelope");
    }

    /**
     * Open a Batch message
     * @param writer the XMLStringBufferWriter to use
     * @param soapConfig the SOAP Writer configuration
     */
    public static void openSoapBatch(SoapWriterConfig soapConfig, XMLStringBufferWriter writer)
    {
        openSoapBody(soapConfig, writer);
        // As in openSoapQuery, Batch is written unprefixed in the messages namespace declared as
        // default.
        writer.setCurrentPrefix(null);
    	String[] attrs = new String[] { "xmlns" };
    	String[] vals = new String[] {  soapConfig.xmlNsMessages() };
        writer.openElement("Batch", attrs, vals);
    }
    
    /**
     * Close a Batch message
     * @param writer the XMLStringBufferWriter to use
     */
    public static void closeSoapBatch(XMLStringBufferWriter writer)
    {
        writer.closeElement("Batch");
        closeSoapBody(writer);
    }
    
    /**
     * Open a BatchRequest element to show an sub-message is to follow
     * @param writer the XMLStringBufferWriter to use
     * @param saveType the batch message type being opened
     */
    public static void openBatchRequestItem(XMLStringBufferWriter writer, SoapWriter.BatchMessageType saveType)
    {
        writer.openElement("BatchRequestItem");
        // The element name comes from RNObject for the given batch type and stays open for the
        // caller to write the object.
        writer.openElement(RNObject.getMessageForBatchType(saveType));
    }
    
    /**
     * Close a BatchRequest element to show the sub-message has ended
     * @param writer the XMLStringBufferWriter to use
     * @param messageType the batch message type being closed
     */
    public static void closeBatchRequestItem(XMLStringBufferWriter writer, SoapWriter.BatchMessageType messageType)
    {
        writer.closeElement(RNObject.getMessageForBatchType(messageType));
        // Only DESTROY items get CommitAfter set to true, placed after the message element but
        // still inside BatchRequestItem.
        if(messageType == SoapWriter.BatchMessageType.DESTROY) {
            writer.writeElement("CommitAfter","true");
    	}
    		
        writer.closeElement("BatchRequestItem");
    }
    
    /**
     * Classifies the exception: a connector error is kept as is, SSLException becomes OPA-RN-111
     * with its message, XMLWalkerException becomes OPA-RN-108 with fixed text, and anything else
     * becomes OPA-RN-108 with its message.
     */
    public static void handleException(String operationFailureMessage, Logger classLogger, String rulebaseIdentifier, TransactionResult result, Exception e)
    {
    	ServiceCloudConnectorError err;
		if(e instanceof ServiceCloudConnectorError) {
    	    err = (ServiceCloudConnectorError)e;
		} else if(e instanceof SSLException) {
			err = new ServiceCloudConnectorError("OPA-RN-111", e.getMessage(), e);
		} else if(e instanceof XMLWalkerException) {
			err = new ServiceCloudConnectorError("OPA-RN-108", "XML Error parsing response from Service Cloud", e);
		} else {
			err = new ServiceCloudConnectorError("OPA-RN-108", e.getMessage(), e);
		}
		// operationFailureMessage is joined to the error message with no separator, so callers
		// supply their own trailing space or punctuation.
		String msg = RNLoggingUtil.getLoggableErrorMessage(err.getErrorCode(),operationFailureMessage + err.getMessage(), rulebaseIdentifier);
		classLogger.error(msg);
		// The class logger always gets the message, but the viewable log and the result only do so
		// while the result is null or still successful; with a null result the message is logged
		// and nothing is added.
		if(result == null || result.isSuccess()) {
			viewableLogs.error(msg);
			if(result != null)
				result.addError(err);
		}
    }
    
    /**
     * Uses the same classification as handleException but only logs at debug level, appends the
     * context summary, and never touches a result.
     */
    public static void handleDebugLevelException(String operationFailureMessage, Logger classLogger, CheckpointService.ContextSnapshot context, Exception e)
    {
    	ServiceCloudConnectorError err;
		if(e instanceof ServiceCloudConnectorError) {
    	    err = (ServiceCloudConnectorError)e;
		} else if(e instanceof SSLException) {
			err = new ServiceCloudConnectorError("OPA-RN-111", e.getMessage(), e);
		} else if(e instanceof XMLWalkerException) {
			err = new ServiceCloudConnectorError("OPA-RN-108", "XML Error parsing response from Service Cloud", e);
		} else {
			err = new ServiceCloudConnectorError("OPA-RN-108", e.getMessage(), e);
		}
		// The error code is prefixed with a colon here, instead of going through RNLoggingUtil.
		String msg = err.getErrorCode() + ":" + operationFailureMessage + err.getMessage() + ". " + context.getContextSummary();
		classLogger.debug(msg);
    }
    
    /**
     * Get a retry value in seconds from the Http response headers
     * @param connection
     * @return -1 if no time is found
     * @throws IOException
     */
    public static int findRetryValueFromHeaders(HttpResponse connection) throws IOException
    {
    	// Each Retry-After value is tried in order and the first that starts with a digit and
    	// parses as an int is returned: "120" gives 120, a value starting with a letter is
    	// skipped, and "5s" starts with a digit but fails to parse, so the loop moves on.
    	for(String retryStr : connection.getHeaders("Retry-After")) {
    		if(retryStr.length() > 0 && Character.isDigit(retryStr.charAt(0))) {
    			try {
    				return Integer.parseInt(retryStr);
    			} catch(NumberFormatException e) {
    				continue;
    			}
    		}
    	}
    	// Reached when there are no Retry-After headers or none yields an integer.
    	return -1;
    }
    
    /**
     * Private so the class cannot be instantiated; all its methods are static.
     */
    private SoapUtilities()
    {
    	// Do nothing
    }
}
