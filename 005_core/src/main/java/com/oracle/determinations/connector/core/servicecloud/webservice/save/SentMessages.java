package com.oracle.determinations.connector.core.servicecloud.webservice.save;

import com.oracle.determinations.connector.core.servicecloud.webservice.SoapUtilities;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.ROQLQuery;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.SoapWriter.BatchMessageType;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * SentMessages keeps track of the batch request items sent to the Web Services
 * API (CREATE, UPDATE, DESTROY and SUBMIT_QUERY), so that SoapParser can match
 * the responses to them.
 */
public class SentMessages {
	/**
	 * Limits how many messages of one type share a single batch request item.
	 */
	private static final int MAX_BATCH_LIST_SIZE = 1000;
	
	private final List<List<BatchMessageType>> sentBatchMessages = new ArrayList<>();
	private List<BatchMessageType> lastBatchMessageList;
	private BatchMessageType lastBatchMessageType;
	private List<ROQLQuery> submitQueries;
	
	/**
	 * Records a sent message, opening a new batch request item when the message
	 * cannot be added to the current one.
	 * 
	 * @param messageType
	 * @param xw
	 */
	public void addSentMessageAndOpen(BatchMessageType messageType, XMLStringBufferWriter xw) {
		// A new item is opened when none is open, when the current one holds 1000 messages, or
		// when the type changes. DESTROY and SUBMIT_QUERY always get an item of their own. For
		// example, CREATE, CREATE, UPDATE, DESTROY, DESTROY is recorded as [C,C], [U], [D], [D].
		if (lastBatchMessageType == null || lastBatchMessageList.size() == MAX_BATCH_LIST_SIZE 
				|| messageType == BatchMessageType.DESTROY || messageType == BatchMessageType.SUBMIT_QUERY 
				|| lastBatchMessageType != messageType) {
			sentBatchMessages.add(lastBatchMessageList = new ArrayList<>());
			// The previous item is closed only if one is still open.
			if (lastBatchMessageType != null)
				SoapUtilities.closeBatchRequestItem(xw, lastBatchMessageType);
			SoapUtilities.openBatchRequestItem(xw, messageType);
			lastBatchMessageType = messageType;
		}
		
		lastBatchMessageList.add(messageType);
	}
	
	/**
	 * Closes the currently open batch request item.
	 */
	public void closeLastBatchMessage(XMLStringBufferWriter xw) {
		SoapUtilities.closeBatchRequestItem(xw, lastBatchMessageType);
		// Clearing the type makes the next message open a new item.
		lastBatchMessageType = null;
	}
	
	public List<List<BatchMessageType>> getSentMessages() {
		return sentBatchMessages;
	}
	
	public void setSubmitQueriesAndOpen(List<ROQLQuery> submitQueries, XMLStringBufferWriter xw) {
		// Only one query list is kept, so a later call replaces the earlier one.
		this.submitQueries = submitQueries;
		addSentMessageAndOpen(BatchMessageType.SUBMIT_QUERY, xw);
	}
	
	public List<ROQLQuery> getSubmitQueries() {
		return submitQueries;
	}
}
