/*
 * Saves a finished interview to Service Cloud in one SOAP batch and returns the query data that
 * comes back. saveData adds the audit report to the attachments and builds a SaveModel, after a
 * primary-email contact lookup where configured. SoapWriter writes the batch and records each
 * request item in a SentMessages, which SoapParser then uses to match responses to requests in
 * order. sendBatchSaveRequest turns status codes and parsed faults into connector errors, sends
 * separate destroy batches and can delete the checkpoint. Failures never escape saveData; they are
 * reported through the TransactionResult.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.save;

import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.audit.AuditReportGenerator;
import com.oracle.determinations.connector.core.servicecloud.exception.ContactSaveError;
import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.servicecloud.webservice.ConnectionUtils;
import com.oracle.determinations.connector.core.servicecloud.webservice.SoapUtilities;
import com.oracle.determinations.connector.core.servicecloud.webservice.SoapWriterConfig;
import com.oracle.determinations.connector.core.servicecloud.webservice.checkpoint.CheckpointService;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.ResponseParser;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.util.http.HttpResponse;

import java.io.IOException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * SaveService builds a SaveModel from an InterviewSession, has SoapWriter
 * convert it to a SOAP batch request, sends that request to Service Cloud and
 * parses the response with SoapParser.
 */
public class SaveService {
	private static Logger logger = LogManager.getLogger(SaveService.class);
	
	private final ConnectorContext context;
	/**
	 * May be null, in which case no checkpoint is deleted after a save.
	 */
	private final CheckpointService checkpointService;
	
	public SaveService(ConnectorContext context, CheckpointService checkpointService) {
		this.context = context;
		this.checkpointService = checkpointService;
	}
	
	/**
	 * Saves the interview data to Service Cloud. Errors are reported through the
	 * given TransactionResult.
	 * 
	 * @param iSession
	 * @param fileAttachments
	 * @param result
	 * @return the data returned by Service Cloud, or empty data if the save failed
	 */
	public InterviewUserData saveData(InterviewSession iSession, List<InterviewAttachment> fileAttachments, TransactionResult result) {
		// generate the audit report, if applicable
		final Session sessionData = iSession.getRuleSession();
		// Runs before the model is built, and the model receives the same attachment list.
		AuditReportGenerator.addAuditReportToAttachments(context, sessionData, fileAttachments, null);
		
		InterviewUserData data = null;
		
		try {
			SaveModel model = checkEmailsAndBuildModel(iSession, fileAttachments);
			
			// The writer fills this, and the parser walks its lists in the same order, one
			// BatchResponseItem per list, so both must share this instance.
			final SentMessages sentMessages = new SentMessages();
			String soapRequest = SoapWriter.writeSoap(context, model, sentMessages);
			
			// SoapParser reads the responses to the messages recorded in sentMessages
			SoapParser parser = new SoapParser(context, sentMessages);
			
			data = sendBatchSaveRequest(model, parser, soapRequest);
		}
		catch (Exception e) {
			// Catches every failure from the try block, including the connector errors thrown by
			// sendBatchSaveRequest; data stays null.
			SoapUtilities.handleException("Failed to save data to Service Cloud: ", logger, iSession.getRulebase().getVersionedName(), result, e);
		}
		 
		// Callers always get a non-null result; empty data means the save failed.
		return data != null ? data : new InterviewUserData();
	}
	
	/**
	 * 
	 * @param iSession
	 * @param fileAttachments
	 * @return
	 * @throws IOException
	 */
	public SaveModel checkEmailsAndBuildModel(InterviewSession iSession, List<InterviewAttachment> fileAttachments) throws IOException {
		// Only anonymous connections set to link to an existing contact look up the contact by
		// primary email. The id is set on the context before the model is built from that context.
		if (context.isAnonymousConnection() && context.getConnectorMapping().isLinkToExistingContact()) {
			String contactId = PrimaryEmailCheckWriter.getContactForPrimaryEmail(context, iSession);
			context.setLinkToExistingContact(contactId);
		}
		
		SaveModel model = new SaveModel(context, iSession, fileAttachments);
		// Runs on the finished model, so duplicates are checked against what the model will write.
		EmailDuplicateWriter.checkForEmailDuplication(model);
		
		return model;
	}
	
	/**
	 * 
	 * @param model
	 * @param parser
	 * @param soapRequest
	 * @return
	 * @throws IOException
	 */
	public InterviewUserData sendBatchSaveRequest(SaveModel model, SoapParser parser, String soapRequest) throws IOException {
		final SoapWriterConfig soapConfig = model.getContext().getSoapWriterConfig();

		// try-with-resources closes the response whether the method returns or throws.
		try (HttpResponse connection = ConnectionUtils.executeRequest(soapConfig, "Batch", soapRequest)) {
			InterviewUserData data = null;
			String resultsPageId = null;
			if (connection.getResponseCode() == 200) {
				data = parser.parse(connection.getInputStream());
				// A 200 status can still carry RequestErrorFault items, which the parser collects
				// instead of throwing.
				if (parser.hasError()) {
					String err = parser.getError();
					// Checked in order: constraint errors become OPA-RN-112. Contact save messages
					// become ContactSaveError only when an email is mapped. Anything else becomes
					// OPA-RN-109.
					if (ServiceCloudConnectorError.isErrorDueToConstraints(err))
						throw new ServiceCloudConnectorError("OPA-RN-112", err);
					else if (model.hasEmailMapped() && (err.contains("Cannot save/create: Contact: (null)") || err.contains("UNKNOWN_EXCEPTION Cannot save/create: Contact: Unknown") || err.contains("Cannot save/update: Contact") || err.contains("Pattern does not match"))) // contact save failures are reported as ContactSaveError when an email is mapped
						throw new ContactSaveError(err);
					else
						throw new ServiceCloudConnectorError("OPA-RN-109", err);
				}
				else if (model.getDeletableObjects() != null) {
					// Runs only after the main batch succeeded. A fresh SentMessages is used
					// because delete responses are checked only by status code. For example, 250
					// deletable objects give three requests of 100, 100 and 50.
					List<String> deleteRequests = SoapWriter.writeDeleteRowsSoapRequests(soapConfig, model, new SentMessages());
					for (String deleteRequest : deleteRequests) {
						try (HttpResponse deleteConn = ConnectionUtils.executeRequest(soapConfig, "Batch", deleteRequest)) {
							// The first non-200 delete throws, so later delete batches are not
							// sent and the checkpoint is kept.
							if (deleteConn.getResponseCode() != 200)
								throw new ServiceCloudConnectorError("OPA-RN-109", ResponseParser.parseError(deleteConn.getInputStream()) + ". Deployment: " +
										context.getVersionedPolicyModelName());
						}
					}
				}
				
				// Reached only when the save and all deletes succeeded.
				if (checkpointService != null && model.getContext().getConnectorMapping().isDeleteCheckpointAfterSubmit())
					checkpointService.deleteExistingCheckpoint();
			}
			else if (connection.getResponseCode() == 500) {
				// A 500 body is parsed as a fault, and its text becomes the OPA-RN-109 message.
				resultsPageId = ResponseParser.parseError(connection.getInputStream());
				throw new ServiceCloudConnectorError("OPA-RN-109", resultsPageId);
			}
			else
				throw new ServiceCloudConnectorError("OPA-RN-110", connection.getResponseCode() + " " + connection.getResponseMessage());
			
			// Only the 200 path reaches here, returning the parsed data.
			return data;
		}
	}
}
