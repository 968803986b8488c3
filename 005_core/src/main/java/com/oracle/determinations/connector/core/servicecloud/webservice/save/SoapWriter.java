package com.oracle.determinations.connector.core.servicecloud.webservice.save;

import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.webservice.SoapUtilities;
import com.oracle.determinations.connector.core.servicecloud.webservice.SoapWriterConfig;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.ROQLBuilder;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.ROQLQuery;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.model.RNObject;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * SoapWriter writes the SOAP batch requests sent to Service Cloud's Web
 * Services interface for a SaveModel.
 */
public class SoapWriter {
	/**
	 * Writes a complete SOAP batch request for the given SaveModel, recording
	 * the sent messages in sentMessages.
	 * @param context
	 * @param model
	 * @param sentMessages
	 * @return
	 */
	public static String writeSoap(ConnectorContext context, SaveModel model, SentMessages sentMessages) throws IOException {
		// The caller's SentMessages is filled while writing, so it must be the same instance given
		// to the SoapParser that reads the response.
		XMLStringBufferWriter xw = new XMLStringBufferWriter();
		SoapUtilities.openSoapBatch(context.getSoapWriterConfig(), xw);
		writeBatchItems(context, model, sentMessages, xw);
		SoapUtilities.closeSoapBatch(xw);
		
		return xw.getContents();
	}
	
	/**
	 * Writes create, update and submit query requests into a single
	 * batch-request document.
	 * @param context
	 * @param model
	 * @param sentMessages
	 * @param xw
	 * @throws IOException
	 */
	public static void writeBatchItems(ConnectorContext context, SaveModel model, SentMessages sentMessages, XMLStringBufferWriter xw) throws IOException {
		// identity objects are written first
		for (RNObject identityObject : model.getIdentityObjectsToWrite()) {
			identityObject.write(context.getSoapWriterConfig(), xw, sentMessages);
		}
		
		RNObject outputRootObj = model.getOutputRootObject();
		if (outputRootObj != null) 
			outputRootObj.write(context.getSoapWriterConfig(), xw, sentMessages);
		
		// Queries are written after all object writes, so their item is the last one in the batch.
		List<ROQLQuery> queries = ROQLBuilder.buildSubmitDataQueries(context, model.getGlobalInstanceIdentifier());
		
		// When there are no queries, no SUBMIT_QUERY item is written. All queries share one Query
		// element.
		if (queries.size() != 0) {
			sentMessages.setSubmitQueriesAndOpen(queries, xw);
			xw.openElement("Query");
			
			for (ROQLQuery query : queries)
				xw.writeString(query.toROQL());
			
			xw.closeElement("Query");
		}
		
		// Closes whichever item is still open; nothing else closes the last one.
		sentMessages.closeLastBatchMessage(xw);
	}
	
	/**
	 * Writes the destroy requests for the deletable objects of the model, at
	 * most 100 objects per batch request.
	 * @param soapConfig
	 * @param model
	 * @param sentMessages
	 * @return
	 * @throws IOException
	 */
	public static List<String> writeDeleteRowsSoapRequests(SoapWriterConfig soapConfig, SaveModel model, SentMessages sentMessages) throws IOException {
		List<String> deleteRequests = new ArrayList<>();
		XMLStringBufferWriter xw = null;
		
		// Objects are split into requests of at most 100. For example, 250 objects produce three
		// requests holding 100, 100 and 50.
		int currentRequestCount = 0;
		
		for (RNObject deletableObject : model.getDeletableObjects()) {
			if (currentRequestCount == 0) {
				// Each request gets its own writer and SOAP envelope.
				xw = new XMLStringBufferWriter();
				SoapUtilities.openSoapBatch(soapConfig, xw);
			}
			
			deletableObject.write(soapConfig, xw, sentMessages);
			
			currentRequestCount++;
			
			if (currentRequestCount == 100) {
				// The open item must be closed before the batch envelope is closed.
				sentMessages.closeLastBatchMessage(xw);
				SoapUtilities.closeSoapBatch(xw);
				deleteRequests.add(xw.getContents());
				currentRequestCount = 0;
			}
		}
		
		// Writes the remainder. An empty deletable list yields an empty request list.
		if (currentRequestCount > 0) {
			sentMessages.closeLastBatchMessage(xw);
			SoapUtilities.closeSoapBatch(xw);
			deleteRequests.add(xw.getContents());
		}
		
		return deleteRequests;
	}
	
	public static enum BatchMessageType {
		CREATE, UPDATE, DESTROY, SUBMIT_QUERY
	}
}
