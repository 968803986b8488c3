/*
 * Removes the newest saved checkpoint object for the current interview from Service Cloud. It
 * first locates the object with a QueryCheckpointIdOperation that shares this operation's
 * TransactionResult, then posts a Batch SOAP request that destroys it. The work runs with the
 * session's instrumentation dispatch container registered. An event built around the same result
 * is logged when execute ends, whether it returns early, succeeds or throws. The request is tried
 * up to three times, and a failure caught on the last try is recorded in the result through
 * SoapUtilities.handleException.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.checkpoint;

import com.oracle.determinations.connector.core.servicecloud.exception.RetryAfterTimeError;
import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.servicecloud.webservice.ConnectionUtils;
import com.oracle.determinations.connector.core.servicecloud.webservice.SoapUtilities;
import com.oracle.determinations.connector.core.servicecloud.webservice.SoapWriterConfig;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.ResponseParser;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.instrumentation.InterviewSessionInstrumentationDispatchContainer;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationContext;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeleteCheckpointOperation extends CheckpointOperation {
	private static final Logger logger = LogManager.getLogger(DeleteCheckpointOperation.class);

	/**
	 * Registered only for the duration of execute and deregistered in its finally block.
	 */
	final InterviewSessionInstrumentationDispatchContainer instContainer;
	/**
	 * Built once in the constructor around this operation's own TransactionResult and logged in
	 * execute's finally block.
	 */
	final B2CSessionDeleteCheckpointIfExistsEvent event;
	
	protected DeleteCheckpointOperation(CheckpointService.ContextSnapshot contextSnapshot, 
			InterviewSessionInstrumentationDispatchContainer instContainer) {
		// Each delete gets a new TransactionResult rather than one supplied by a caller, and the
		// event and the ID query both use it.
		super(contextSnapshot, new TransactionResult());
		this.instContainer = instContainer;
		this.event = new B2CSessionDeleteCheckpointIfExistsEvent(instContainer.getInterviewSession(),result);
	}

	@Override
	public String operationDescription() {
		return "delete checkpoint";
	}

	@Override
	public void execute() {
		InstrumentationContext.registerDispatchContainer(instContainer);
		try {
			// Check the result from the ID query.
			QueryCheckpointIdOperation queryExistingIdOp = new QueryCheckpointIdOperation(this.context, this.result);
			// The query writes its own failures into this.result. A failed query and a missing
			// checkpoint both leave the identifier null.
			queryExistingIdOp.execute();
			
			// Return early, since doing the delete would be a no op.
			CheckpointIdentifier existingCheckpointId = queryExistingIdOp.getParsedCheckpointIdentifier();
			
			// Returning here still runs the finally block, so the event is logged and the
			// container deregistered even when nothing is deleted.
			if (queryExistingIdOp.getParsedCheckpointIdentifier() == null) {
				return;
			}
			
			logger.debug("DeleteCheckpointOperation.execute");			
			final int maxRetries = 2;

			int remainingRetries = maxRetries;
			// remainingRetries takes the values 2, 1 and 0, giving three attempts. The catch
			// blocks choose between sleeping and giving up when it reaches 0.
			while (remainingRetries >= 0) {
				try {
					// The request is built inside the try, so an IOException while writing it is
					// caught and retried like a failed call.
					String soapRequest = writeDeleteCheckpointSoap(this.context, existingCheckpointId);
					try (HttpResponse connection =  ConnectionUtils.executeRequest(this.context.soapConfig, "Batch", soapRequest)) {
						final CheckpointOperation.BatchResponseSoapParser parser= new BatchResponseSoapParser();
						final int responseCode = connection.getResponseCode();
						switch (responseCode) {
						case HttpURLConnection.HTTP_OK :
							parser.parse(connection.getInputStream());
							if(parser.hasError()) {
								final String error = parser.getError();
								// Error text containing INVALID_REQUEST maps to OPA-RN-112, and
								// any other batch error maps to OPA-RN-109.
								if (error.contains("INVALID_REQUEST")) {
									throw new ServiceCloudConnectorError("OPA-RN-112", error);
								}
								throw new ServiceCloudConnectorError("OPA-RN-109", error);
							}
						    // Success leaves both the loop and the method, and the retry counter
						    // is not touched.
						    return;
						case HttpURLConnection.HTTP_UNAVAILABLE:
							retryValueFromHeaders(connection);
							break;
						case HttpURLConnection.HTTP_INTERNAL_ERROR:
							throw new ServiceCloudConnectorError("OPA-RN-109", ResponseParser.parseError(connection.getInputStream()));
						default:
							// Any unhandled status carries its code and message, for example a 404
							// gives "404 " followed by the server's reason text.
							throw new ServiceCloudConnectorError("OPA-RN-110", (responseCode + " " + connection.getResponseMessage()));
						}
					}
				} catch (RetryAfterTimeError e) {
					logger.debug("error DeleteCheckpointOperation.execute", e);
					// On the last attempt the failure is recorded in this.result and the loop ends
					// without sleeping.
					if (remainingRetries == 0) {
						SoapUtilities.handleException("Failed to" + (this.context.asynchronousCheckpoints ? " asynchronously " : " ") + "delete checkpoint from Service Cloud. ", logger, this.context.versionedPolicyModelName, this.result, e);
						break;
					} else {
						SoapUtilities.handleDebugLevelException("Failed to" + (this.context.asynchronousCheckpoints ? " asynchronously " : " ") + "delete checkpoint from Service Cloud but will retry " + remainingRetries + " more times: ", logger, this.context, e);
						logger.debug("sleep DeleteCheckpointOperation.execute");
						// Waits for the time carried by the RetryAfterTimeError, instead of the
						// fixed minimum used for other exceptions.
						sleepForRequestedRetryTime(e);
					}
				} catch (Exception e) {
					logger.debug("error DeleteCheckpointOperation.execute", e);
					if (remainingRetries == 0) {
						SoapUtilities.handleException("Failed to" + (this.context.asynchronousCheckpoints ? " asynchronously " : " ") + "delete existing Service Cloud Checkpoint: ", logger, this.context.versionedPolicyModelName, this.result, e);
						break;
					} else {
						SoapUtilities.handleDebugLevelException("Failed to" + (this.context.asynchronousCheckpoints ? " asynchronously " : " ") + "delete checkpoint from Service Cloud but will retry " + remainingRetries + " more times: ", logger, this.context, e);
						logger.debug("sleep DeleteCheckpointOperation.execute", e);
						sleepForMinimumRetryTime();
					}
				}
				--remainingRetries;
			}
		} finally {
			InstrumentationContext.log(this.event);
			InstrumentationContext.deregisterDispatchContainer(this.instContainer);
		}
	}
	
	/**
	 * Wraps a single destroy message for the checkpoint's object ID in a Batch action. The file ID
	 * in the identifier is not sent.
	 */
	private static String writeDeleteCheckpointSoap(CheckpointService.ContextSnapshot context, CheckpointIdentifier existingCheckpointId) throws IOException {
		final StringBuffer sb = new StringBuffer();
		XMLStringBufferWriter xw = new XMLStringBufferWriter(sb);
		
		SoapWriterConfig soapConfig = context.soapConfig;
		
		// <Batch>
		openSoapAction(soapConfig, xw, "Batch");
			
		writeDestroyCheckpointObjectBatchMsg(soapConfig, existingCheckpointId.objectId, context.isContactContextInterview, xw);

		// </Batch>
		closeSoapAction(xw, "Batch");
		
		return sb.toString();
	}
}
