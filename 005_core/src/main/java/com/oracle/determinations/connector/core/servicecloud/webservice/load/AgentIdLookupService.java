/*
 * Resolves the numeric account id of the agent on an agent connection. It sends one QueryCSV SOAP
 * query keyed on the agent's escaped login and reads back a single AccountID value. lookupAgentId
 * checks requiresIdLookup, writes the request through writeLookupRequest and buildAgentIdQuery,
 * and parses the reply through parseAgentId and enterCsvTableAndParseAccountId. Transport and
 * parse failures are recorded in the caller's TransactionResult and yield null.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.load;

import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.exception.MissingAgentAuthenticationError;
import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.servicecloud.webservice.ConnectionUtils;
import com.oracle.determinations.connector.core.servicecloud.webservice.SoapUtilities;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.plugins.data.PersistenceContext;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AgentIdLookupService
{


    private static final Logger logger = LogManager.getLogger(AgentIdLookupService.class);


    /**
     * Determines if we have to issue the agent ID lookup query.
     *
     *
     * @return true if the query is needed and false otherwise
     */
    public static boolean requiresIdLookup(PersistenceContext persistType, ConnectorContext context)
    {
        // All three conditions must hold: a checkpoint save, an agent connection, and a mapping
        // that uses agent identity or allows account users.
        return (persistType == PersistenceContext.Checkpoint) &&
                context.isAgentConnection() &&
                (context.getConnectorMapping().isAgentIdentity() || context.getConnectorMapping().isAllowedForAccountUser());
    }

    /**
     * Looks up the account ID of the connected agent.
     *
     * @param context
     *            the connector context
     * @return a string version of the agent id if the lookup was successful and null otherwise
     */
    public static String lookupAgentId(ConnectorContext context, TransactionResult result, PersistenceContext persistType)
    {
        // Null here means no lookup was needed; null is also returned after a failure, and only
        // the result tells the two apart.
        if (!requiresIdLookup(persistType, context))
            return null;

        try
        {
            final String soapRequest = writeLookupRequest(persistType, context);
            // A 500 carries a SOAP fault parsed into OPA-RN-109; any other non-200 status becomes
            // OPA-RN-110 with its code and message; both go to the catch below.
            try (final HttpResponse connection = ConnectionUtils.executeRequest(context.getSoapWriterConfig(), "\"QueryCSV\"", soapRequest))
            {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR)
                    {
                        throw new ServiceCloudConnectorError("OPA-RN-109", ResponseParser.parseError(connection.getInputStream()));
                    }
                    else
                    {
                        throw new ServiceCloudConnectorError("OPA-RN-110", connection.getResponseCode() + " " + connection.getResponseMessage());
                    }
                }

                return parseAgentId(connection.getInputStream());
            }
        }
        catch (Exception e)
        {
            SoapUtilities.handleException("Failed to lookup agent ID from RightNow: ", logger, context.getVersionedPolicyModelName(), result, e);
        }
        return null;
    }

    private static String writeLookupRequest(PersistenceContext persistType, ConnectorContext context)
    {
        StringBuffer buffer = new StringBuffer();
        XMLStringBufferWriter writer = new XMLStringBufferWriter(buffer, false);
        SoapUtilities.openSoapQuery(context.getSoapWriterConfig(), writer);

        writer.writeString(buildAgentIdQuery(context.getAgentLoginAsEscapedString()));

        SoapUtilities.closeSoapQuery(writer);

        return buffer.toString();
    }

    /**
     * Builds the ROQL text and leaves out permanently disabled accounts. The login is inserted
     * between quotes exactly as given, so it must already be escaped. For example, agent1 gives
     * SELECT ID AS AccountID FROM Account WHERE Login = 'agent1' AND
     * Attributes.PermanentlyDisabled = 0;
     */
    public static String buildAgentIdQuery(String escapedAgentLogin)
    {
        final StringBuilder sb = new StringBuilder();
        sb.append("SELECT ID AS AccountID FROM Account WHERE Login = '");
        sb.append(escapedAgentLogin);
        sb.append("' AND Attributes.PermanentlyDisabled = 0;");
        return sb.toString();
    }

    private static String parseAgentId(InputStream response)
    {
        // The walker is closed both on return and on any thrown error.
        try (final XMLWalker walker = new XMLWalker(response))
        {
            QueryCSVResponseParser.enterCSVTables(walker);
            return enterCsvTableAndParseAccountId(walker);
        }
    }

    /**
     * Expects the walker to be positioned just inside the CSV tables, and reads one CSVTable that
     * must be named Account and whose only column must be AccountID. One Row is accepted; any
     * further element inside Rows is rejected, and no Row at all raises
     * MissingAgentAuthenticationError. On success it leaves Rows and CSVTable, so the walker ends
     * after that table.
     */
    public static String enterCsvTableAndParseAccountId(final XMLWalker walker)
    {
        walker.enterRequiredElement("CSVTable");

            walker.enterRequiredElement("Name");
                String tableName = walker.getString();
            walker.leaveElement();
            if (!tableName.equals("Account"))
            {
                throw new ServiceCloudConnectorError("OPA-RN-1", "SOAP response returned " + tableName + " but expected Account.");
            }

            walker.enterRequiredElement("Columns");
                String columnNames = walker.getString(); // column names
                if (!columnNames.equals("AccountID"))
                {
                    throw new ServiceCloudConnectorError("OPA-RN-1", "SOAP response for Account lookup should only contain AccountID");
                }
            walker.leaveElement();

            walker.enterRequiredElement("Rows");
                if(walker.enterElement("Row"))
                {
                    String rowData = walker.getString();
                    walker.leaveElement();
                    // Checks for any sibling after the first Row, not only another Row.
                    if (walker.enterElement() != null)
                    {
                        throw new ServiceCloudConnectorError("OPA-RN-1", "SOAP response returned multiple rows but expected only one");
                    }

                    HashMap<String,String> namesToValues = new HashMap<>(1);
                    CSVParser.parseRowColumnData(columnNames, rowData, namesToValues);
                    final String agentIdString = namesToValues.get("AccountID");

                    // confirm ID is a long
                    try
                    {
                        // A null value also fails here, because parseLong throws
                        // NumberFormatException for null, so a row without an AccountID value is
                        // reported as OPA-RN-114.
                        Long.parseLong(agentIdString);
                    }
                    catch (NumberFormatException e)
                    {
                        throw new ServiceCloudConnectorError("OPA-RN-114", "Unable to parse Agent ID '" + agentIdString + "' as long", e);
                    }

                    // leave Rows and CSVTable
                    walker.leaveElement();
                    walker.leaveElement();
                    return agentIdString;
                }
            throw new MissingAgentAuthenticationError("Account ID missing");
    }
}
