/*
 * Downloads the file attached to the interview's newest Service Cloud checkpoint object and keeps
 * its decoded bytes for getRetrievedData. execute first runs a QueryCheckpointIdOperation that
 * shares the caller's TransactionResult, to get the object and file IDs. From those IDs it builds
 * one GetFileData SOAP request and sends it up to three times. A 200 response is walked down to
 * its FileData element, and that element's base64 text is decoded. Other statuses and exceptions
 * are retried, and a failure caught on the last attempt is recorded in the result.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.checkpoint;

import com.oracle.determinations.connector.core.servicecloud.exception.RetryAfterTimeError;
import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.servicecloud.webservice.ConnectionUtils;
import com.oracle.determinations.connector.core.servicecloud.webservice.SoapUtilities;
import com.oracle.determinations.connector.core.servicecloud.webservice.SoapWriterConfig;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.ResponseParser;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.model.RNObject;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.InputStream;
import java.net.HttpURLConnection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GetCheckpointOperation extends CheckpointOperation {
    private static final Logger logger = LogManager.getLogger(GetCheckpointOperation.class);

	/**
	 * Null until a 200 response has been decoded, so callers see null after any failure or early
	 * return.
	 */
	byte[] checkpointData;

	public GetCheckpointOperation(CheckpointService.ContextSnapshot contextSnapshot, TransactionResult result) {
		super(contextSnapshot, result);
	}

	@Override
	public String operationDescription() {
		return "get checkpoint";
	}

	public byte[] getRetrievedData() {
		return this.checkpointData;
	}

	@Override
	public void execute() {
		// Check the result from the ID query.
		QueryCheckpointIdOperation queryExistingIdOp = new QueryCheckpointIdOperation(this.context, this.result);
		queryExistingIdOp.execute();
		
		// Return early if the query didn't return any results.
		CheckpointIdentifier existingCheckpointId = queryExistingIdOp.getParsedCheckpointIdentifier();
	
		// For an agent connection without a preseed ID the query returns without touching the
		// result, so that case also ends in the OPA-RN-117 error below.
		if (existingCheckpointId == null) {
			if (this.result.isSuccess()) {
				// The query succeeded but no checkpoint object exists in Service Cloud.
				throw new ServiceCloudConnectorError("OPA-RN-117", "Failed to get Checkpoint from Service Cloud.");
			} else {
				// something went wrong, just return
				return;
			}
		}

		/* build the request once, it is reused for every retry */
		final String soapRequest = writeGetCheckpointSoap(this.context, existingCheckpointId);

		final int maxRetries = 2;
		int remainingRetries = maxRetries;
		// Three attempts, counted down through 2, 1 and 0.
		while (remainingRetries >= 0) {
			try (HttpResponse connection = ConnectionUtils.executeRequest(this.context.soapConfig, "GetFileData", soapRequest)) {
				final int responseCode = connection.getResponseCode();

				switch (responseCode) {
				case HttpURLConnection.HTTP_OK :
					// Parsing and decoding happen before the return. An exception from either
					// falls into the generic catch, and the same request is sent again.
					String base64data = parseCheckpointBase64(connection.getInputStream());
					checkpointData = Base64.decode(base64data);
					return;
				case HttpURLConnection.HTTP_UNAVAILABLE:
					retryValueFromHeaders(connection);
					break;
				case HttpURLConnection.HTTP_INTERNAL_ERROR:
					throw new ServiceCloudConnectorError("OPA-RN-109", ResponseParser.parseError(connection.getInputStream()));
				default:
					throw new ServiceCloudConnectorError("OPA-RN-110", (responseCode + " " + connection.getResponseMessage()));
				}
			} catch (RetryAfterTimeError e) {
				// On the last attempt the failure goes into the result and execute returns with
				// checkpointData still null.
				if (remainingRetries == 0) {
					SoapUtilities.handleException("Failed to get Checkpoint from Service Cloud: ", logger, this.context.versionedPolicyModelName, this.result, e);
					return;
				}
				logger.debug("Sleeping for get checkpoint");
				sleepForRequestedRetryTime(e);
			} catch (Exception e) {
				logger.debug("get checkpoint failed", e);
				if (remainingRetries == 0) {
					SoapUtilities.handleException("Failed to get Checkpoint from Service Cloud: ", logger, this.context.versionedPolicyModelName, this.result, e);
					return;
				} else {
					SoapUtilities.handleDebugLevelException("Failed to get Checkpoint from Service Cloud but will retry " + remainingRetries + " more times: ", logger, this.context, e);
					logger.debug("Sleeping for retry get checkpoint");
					sleepForMinimumRetryTime();
				}
			}
			--remainingRetries;
		}
	}

	/**
	 * Produces a GetFileData action naming the checkpoint object and its FileAttachments field,
	 * followed by the attachment's FileID and the DisableMTOM flag.
	 */
	private static String writeGetCheckpointSoap(CheckpointService.ContextSnapshot context, CheckpointIdentifier checkpointId) {
		final StringBuffer sb = new StringBuffer();
		XMLStringBufferWriter xw = new XMLStringBufferWriter(sb);
		SoapWriterConfig soapConfig = context.soapConfig;
		
		// <GetFileData>
		openSoapAction(soapConfig, xw, "GetFileData");			
		
		// <RNObject>
		openGetCheckpointObject(soapConfig, xw, checkpointId.objectId, context.isContactContextInterview);
		
			// Selects FileAttachments as the field holding the file. It is written with the q1
			// prefix that openGetCheckpointObject left set.
			writeGenericField(soapConfig, "OBJECT", "FileAttachments", null, false, xw);
				
		// </RNObject>				
		xw.setCurrentPrefix(null);
		xw.closeElement("RNObject");
		
		xw.writeElement("FileID", new String[] { "id" }, new String[] { checkpointId.fileId.toString() });
		// With MTOM disabled, the file data comes back inline in the SOAP body as base64 text,
		// which is what parseCheckpointBase64 reads.
		xw.writeElement("DisableMTOM", "true");
		
		// </GetFileData>
		closeSoapAction(xw, "GetFileData");
		
		return sb.toString();		
	}
	
	/**
	 * Opens an RNObject typed as a GenericObject that declares the q1 namespace, then writes its
	 * ID in the base namespace. It leaves the writer prefixed with q1 for the object type and the
	 * fields that follow. The type is ContactCheckpoint when isContactCheckpoint is true and
	 * AgentCheckpoint otherwise.
	 */
	private static void openGetCheckpointObject(SoapWriterConfig soapConfig, XMLStringBufferWriter writer, Long checkpointObjectId, boolean isContactCheckpoint) {
		String[] attrs = new String[]{"xsi:type", "xmlns:q1"};
		String[] vals = new String[]{"q1:GenericObject", soapConfig.xmlNsGeneric()};
		writer.openElement("RNObject", attrs, vals);
		
		attrs = new String[]{"xmlns", "id"};
		vals = new String[]{soapConfig.xmlNsBase(), checkpointObjectId.toString()};
		writer.writeElement("ID", attrs, vals, null);
		
		writer.setCurrentPrefix("q1");
		RNObject.writeObjectType("OPA", (isContactCheckpoint ? "ContactCheckpoint" : "AgentCheckpoint"), writer);
	}
	
	/**
	 * Follows Envelope, Header, Body, GetFileDataResponse and FileData in that order, skipping
	 * whatever the Header holds, and returns FileData's text. The walker is closed without leaving
	 * the open elements one by one.
	 */
	private static String parseCheckpointBase64(InputStream inStream) {
		final XMLWalker walker = new XMLWalker(inStream);
		walker.enterRequiredElement("Envelope");
		walker.enterRequiredElement("Header");
			walker.skip();
		walker.leaveElement();
		walker.enterRequiredElement("Body");
			walker.enterRequiredElement("GetFileDataResponse");
				walker.enterRequiredElement("FileData");
				String base64data = walker.getString();
			walker.close();
		
		return base64data;
	}
}
