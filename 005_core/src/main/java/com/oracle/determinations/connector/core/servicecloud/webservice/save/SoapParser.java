package com.oracle.determinations.connector.core.servicecloud.webservice.save;

import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.ResponseParser;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.SoapWriter.BatchMessageType;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.InputStream;
import java.util.List;

/**
 * SoapParser reads the response of a batch save request to the Web Services
 * API, collecting returned query data and any errors.
 */
public class SoapParser extends ResponseParser {
	private final ConnectorContext context;
	private final SentMessages sentMessages;
	
	/**
	 * 
	 * @param context some calls need access to certain fields of ConnectorContext
	 */
	public SoapParser(ConnectorContext context, SentMessages sentMessages) {
		this.context = context;
		this.sentMessages = sentMessages;
	}
	
	/**
	 * Parses the batch response; errors are added to this parser.
	 * @param inStream
	 * @return
	 */
	public InterviewUserData parse(InputStream inStream) {
		// Data is returned even when errors were found, so the caller must check hasError.
		InterviewUserData data = new InterviewUserData();
		
		XMLWalker walker = null;
		try {
			walker = new XMLWalker(inStream);
			
			enterBatchResponse(walker);
			
			parseBatchResponseItems(walker, data);
		}
		finally {
			if (walker != null)
				try { walker.close(); } catch (Exception e) {} // exceptions on close are ignored
		}
		
		return data;
	}
	
	private void parseBatchResponseItems(XMLWalker walker, InterviewUserData data) {
		String messageElement = null;
		// One BatchResponseItem is read for each list recorded in SentMessages, in the same order.
		// The responses must therefore line up with the recorded messages.
		for (List<BatchMessageType> list : sentMessages.getSentMessages()) {
			walker.enterRequiredElement("BatchResponseItem");
			messageElement = walker.enterElement();
			if (messageElement.equals("CreateResponseMsg"))
				walker.enterRequiredElement("RNObjectsResult");
		
			messages:
			for (BatchMessageType msg : list) {
				switch (messageElement) {
					case "CreateResponseMsg":
						walker.enterRequiredElement("RNObjects");
						// Only the position of ID is used; the rest of the RNObjects content is
						// skipped.
						walker.enterRequiredElement("ID"); 
						walker.leaveElement();
						walker.skip();
						walker.leaveElement();
						break;
					case "DestroyResponseMsg":
						break;
					case "UpdateResponseMsg":
						break;
					case "QueryCSVResponseMsg":
						// SUBMIT_QUERY always has its own item, so the CSV is parsed once.
						parseCSVResponse(walker, data);
						break;
					case "RequestErrorFault":
						// a fault answers the whole batch request item
						parseRequestErrorFault(walker, msg);
						// Later messages in the item are not read, because the fault is read only
						// once.
						break messages;
					default:
						// Parsing continues after this, and the error is added once for every
						// message in the item.
						addError(String.format("Unexpected element '%s' encountered.", messageElement));
						break;
				}
			}
			
			if (messageElement.equals("CreateResponseMsg"))
				walker.leaveElement(); // exit RNObjectsResult
			
			walker.leaveElement(); // exit object or fault
			walker.leaveElement(); // exit BatchResponseItem
		}
	}
	
	/**
	 * @param walker
	 * @param data
	 */
	private void parseCSVResponse(XMLWalker walker, InterviewUserData data) {
		walker.enterRequiredElement("CSVTableSet");
		walker.enterRequiredElement("CSVTables");
		
		com.oracle.determinations.connector.core.servicecloud.webservice.load.SoapParser.extractQueryData(context, data, walker, sentMessages.getSubmitQueries());
		
		walker.leaveElement();
		walker.leaveElement();
	}
	
	/**
	 * Adds any error that occurs during batch save to the list of errors,
	 * unless it can be ignored.
	 * 
	 * @param walker
	 * @param sentMessage
	 */
	private void parseRequestErrorFault(XMLWalker walker, BatchMessageType sentMessage) {
		String exceptionCode = null, exceptionMessage = null;
		walker.enterRequiredElement("exceptionCode");
		exceptionCode = walker.getString();
		walker.leaveElement();
		walker.enterRequiredElement("exceptionMessage");
		exceptionMessage = walker.getString();
		walker.leaveElement();
		
		// Ignored faults leave hasError false, so the save still counts as successful.
		if (!ignoreError(exceptionCode, exceptionMessage, sentMessage))
			addError(exceptionCode + " " + exceptionMessage);
	}
	
	private static boolean ignoreError(String code, String message, BatchMessageType sentMessage) {
		// Destroying a row that no longer exists is not treated as an error.
		if (sentMessage == BatchMessageType.DESTROY && code.equals("BAD_ID") && message.contains("does not exist"))
			return true;
		else 
			return false;
	}
	
	/**
	 * Moves the walker into the BatchResponse element.
	 * @param walker
	 */
	private static void enterBatchResponse(XMLWalker walker) {
		walker.enterRequiredElement("Envelope");
		walker.enterRequiredElement("Header");
		// The header contents are not used.
		walker.skip();
		walker.leaveElement();
		walker.enterRequiredElement("Body");
		walker.enterRequiredElement("BatchResponse");
	}

}
