/*
 * Looks up the newest checkpoint object and its checkpoint.dat attachment for the interview. It
 * sends a QueryCSV SOAP request and parses the returned CSV table into a CheckpointIdentifier of
 * object ID and file ID. Flags in the ContextSnapshot shape the query text: they pick the agent or
 * contact table, decide whether to filter by contact, and decide whether InitID must equal the
 * preseed ID or be null. The get and delete operations run this first and read
 * getParsedCheckpointIdentifier. That value stays null when no row matched, the query was skipped
 * or every attempt failed, and failures go into the shared TransactionResult.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.checkpoint;

import com.oracle.determinations.connector.core.servicecloud.exception.RetryAfterTimeError;
import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.servicecloud.webservice.ConnectionUtils;
import com.oracle.determinations.connector.core.servicecloud.webservice.SoapUtilities;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.AgentIdLookupService;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.CSVParser;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.QueryCSVResponseParser;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.ResponseParser;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.sql.DataSourceUtil;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QueryCheckpointIdOperation extends CheckpointOperation {
	private static final Logger logger = LogManager.getLogger(QueryCheckpointIdOperation.class);

	/**
	 * Set only from a 200 response that contained a row, and null in every other case.
	 */
	CheckpointIdentifier existingCheckpoint;

	public QueryCheckpointIdOperation(CheckpointService.ContextSnapshot contextSnapshot, TransactionResult result) {
		super(contextSnapshot, result);
	}

	@Override
	public String operationDescription() {
		return "query existing checkpoint ID";
	}
	
	public CheckpointIdentifier getParsedCheckpointIdentifier() {
		return this.existingCheckpoint;
	}

	@Override
	public void execute() {
		// SoapUtilities.handleException writes failures into result, so result must be present
		// before any request is sent.
		Objects.requireNonNull(this.result);

		// Returning here leaves the identifier null and the result untouched, which callers read
		// as a clean query with no match.
		if (this.context.isAgentConnection && !this.context.hasPreseedId) {
			// We can fail fast because we know this query won't match any rows.
			return;
		}

		/* build the request once, it is reused for every retry */
		final String soapRequest = writeCheckpointObjIdQuery(this.context);

		final int maxRetries = 2;
		// Amount of times we have to retry connecting to RNT
		int remainingRetries = maxRetries;
		// Three attempts, counted down through 2, 1 and 0. Each failure branch either sleeps or,
		// on 0, records the failure and breaks out.
		while (remainingRetries >= 0) {
			try (HttpResponse connection = ConnectionUtils.executeRequest(this.context.soapConfig, "QueryCSV", soapRequest)) {
				final int responseCode = connection.getResponseCode();

				switch (responseCode) {
				case HttpURLConnection.HTTP_OK :
					// Parsing runs inside the try, so an exception thrown while reading a
					// malformed response is caught below and the request is retried.
					this.existingCheckpoint = parseResponse(this.context, connection.getInputStream());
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
				logger.debug("error QueryCheckpointIdOperation.execute", e);
				// If this is our last attempt to retry...
				if (remainingRetries == 0) {
					SoapUtilities.handleException("Failed to get checkpoint ID from Service Cloud. ", logger, this.context.versionedPolicyModelName, this.result, e);
					break;
				} else {
					SoapUtilities.handleDebugLevelException("Failed to get checkpoint ID from Service Cloud but will retry " + remainingRetries + " more times: ", 
							logger, this.context, e);
					logger.debug("sleep QueryCheckpointIdOperation.execute", e);
					sleepForRequestedRetryTime(e);
				}
			} catch (Exception e) {
				logger.debug("error QueryCheckpointIdOperation.execute", e);
				// If this is our last attempt to retry...
				if (remainingRetries == 0) {
					SoapUtilities.handleException("Failed to get checkpoint ID from Service Cloud. ", logger, this.context.versionedPolicyModelName, this.result, e);
					break;
				} else {
					SoapUtilities.handleDebugLevelException("Failed to get checkpoint ID from Service Cloud but will retry " + remainingRetries + " more times: ", logger, this.context, e);
					logger.debug("sleep QueryCheckpointIdOperation.execute", e);
					sleepForMinimumRetryTime();
				}
			}
			--remainingRetries;
		}
	}
	
	/**
	 * These are the column aliases used in the SELECT. parseResponse requires the returned header
	 * to equal "ObjectID,FileID,CreatedTime" exactly, so renaming or reordering a column changes
	 * both the query and that check.
	 */
	private static final String CP_OBJECT_ID = "ObjectID";
	private static final String CP_FILE_ID = "FileID";
	private static final String CP_CREATED_TIME = "CreatedTime";
	private static final String EXPECTED_COLUMN_NAMES = CP_OBJECT_ID + "," + CP_FILE_ID + "," + CP_CREATED_TIME;
	/**
	 * Example: an agent connection in a contact-context interview without input mapping, with
	 * preseed ID 42 and policy model Benefits, gives "SELECT ID AS ObjectID, FileAttachments.ID AS
	 * FileID, CreatedTime AS CreatedTime FROM OPA.ContactCheckpoint WHERE PolicyModel = 'Benefits'
	 * AND FileAttachments.FileName = 'checkpoint.dat' AND Contact = 42 AND InitID IS NULL"
	 * followed by the ordering clause.
	 */
	private static String writeCheckpointObjIdQuery(CheckpointService.ContextSnapshot context) {
		final StringBuffer sb = new StringBuffer();
		final XMLStringBufferWriter xml = new XMLStringBufferWriter(sb);
		SoapUtilities.openSoapQuery(context.soapConfig, xml);
		
		// The agent table is used only for an agent connection outside a contact-context
		// interview, and every other combination queries OPA.ContactCheckpoint.
		final boolean checkAgentTable = context.isAgentConnection && !context.isContactContextInterview;
		// The contact filter applies to contact connections, and to contact-context interviews
		// that have no input mapping.
		final boolean checkContactColumn = context.isContactConnection || (context.isContactContextInterview && !context.hasInputMapping);
		// InitID is compared to the preseed ID only when both an input mapping and a preseed ID
		// exist. Otherwise the query requires InitID to be null.
		final boolean hasInitId = context.hasInputMapping && context.hasPreseedId;
		
		StringBuilder query = new StringBuilder(400);
		// When the agent login is verified, the agent ID query is placed first in the same
		// request. Its table therefore precedes the checkpoint table in the response, and
		// parseResponse skips it in that order.
		if (context.verifyAgentLogin) {
			query.append(AgentIdLookupService.buildAgentIdQuery(context.agentLoginAsEscapedString));
		}
		query.append("SELECT ID AS ").append(CP_OBJECT_ID);
		query.append(", FileAttachments.ID AS ").append(CP_FILE_ID);
		query.append(", ").append(CP_CREATED_TIME).append(" AS ").append(CP_CREATED_TIME);
		query.append(" FROM ").append(checkAgentTable ? "OPA.AgentCheckpoint" : "OPA.ContactCheckpoint");
		query.append(" WHERE ");
		// The policy model name is passed through sqlEscape because it sits inside quotes in the
		// query text.
		query.append("PolicyModel").append(" = '").append(DataSourceUtil.sqlEscape(context.policyModelName));
		query.append("' AND ");
		query.append("FileAttachments").append(".FileName = '").append("checkpoint.dat");
		query.append("' AND ");
		if(checkContactColumn) {
			query.append("Contact").append(" = ");
			// Agent connections use the preseed ID as the contact value, and other connections use
			// the identity's database ID.
			query.append(context.isAgentConnection ? context.preseedId : context.identityDatabaseId);
			query.append(" AND ");
		}
		query.append("InitID");
	
		if(hasInitId) {
			query.append(" = ").append(context.preseedId);
		} else {
			query.append(" IS NULL");
		}
		// Only the newest checkpoint: by its CreatedTime first, then by the attachment's CreatedTime
		query.append(" ORDER BY CreatedTime DESC, FileAttachments.CreatedTime DESC LIMIT 1;");
		
		xml.writeString(query.toString());
		SoapUtilities.closeSoapQuery(xml);
		
		return sb.toString();
	}
	
	
	/**
	 * Returns null when the Rows element holds no Row. It throws OPA-RN-1 when the table name, the
	 * column header or the row count is not what the query asked for.
	 */
	private static CheckpointIdentifier parseResponse(CheckpointService.ContextSnapshot context, InputStream response) {
		try (XMLWalker walker = new XMLWalker(response)) {
			QueryCSVResponseParser.enterCSVTables(walker);

			if (context.verifyAgentLogin) {
				// Consumes the agent ID table, so the next CSVTable is the checkpoint table.
				AgentIdLookupService.enterCsvTableAndParseAccountId(walker);
			}

			/* enter the checkpoint table */
			walker.enterRequiredElement("CSVTable");
			walker.enterRequiredElement("Name");
			String tableName = walker.getString(); 
			walker.leaveElement();
			// Either checkpoint table is accepted here, whichever one the query selected.
			if(!tableName.equals("OPA.ContactCheckpoint") && !tableName.equals("OPA.AgentCheckpoint")) {
				throw new ServiceCloudConnectorError("OPA-RN-1", "SOAP response returned " + tableName + " but expected " + "OPA.ContactCheckpoint" + " or " + "OPA.AgentCheckpoint" + ".");
			}
			
			walker.enterRequiredElement("Columns");
			final String columnNames = walker.getString();
			if(!columnNames.equals(EXPECTED_COLUMN_NAMES)) {
				throw new ServiceCloudConnectorError("OPA-RN-1", "SOAP response should only contain the columns " + CP_OBJECT_ID + ", " + CP_FILE_ID + " and " + CP_CREATED_TIME);
			}
			walker.leaveElement();
			walker.enterRequiredElement("Rows");
			
			// No row means no matching checkpoint exists
			if(walker.enterElement("Row")) {
				final String rowData = walker.getString();
				walker.leaveElement();
					
				// LIMIT 1 allows at most one row, so any further element under Rows is treated as
				// an error.
				if(walker.enterElement() != null) {
					throw new ServiceCloudConnectorError("OPA-RN-1", "SOAP response returned multiple rows but expected only one");
				}
								
				HashMap<String, String> namesToValues = new HashMap<String, String>(3);
				// Splits the row using the header, mapping ObjectID, FileID and CreatedTime to
				// their text values.
				CSVParser.parseRowColumnData(columnNames, rowData, namesToValues);
				
				// CreatedTime is parsed into the map, but only the two IDs are kept. A missing or
				// non-numeric ID makes parseLong throw, and execute's catch treats that as a
				// failed attempt.
				final Long objectId = Long.parseLong(namesToValues.get(CP_OBJECT_ID));
				final Long fileId = Long.parseLong(namesToValues.get(CP_FILE_ID));
				
				return new CheckpointIdentifier(objectId, fileId);
			}
			
			return null;
		}
	}	
}
