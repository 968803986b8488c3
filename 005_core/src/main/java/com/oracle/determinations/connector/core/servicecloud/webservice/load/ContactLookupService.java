/*
 * Finds the contact id behind a contact-context interview started on an agent connection. It
 * queries the input relationship's target table for the preseed record and reads that record's
 * foreign key back as a ContactID column. lookupContactId sends the QueryCSV request built by
 * writeLookupRequest and writeLookupQuery, parses the reply with parseReverseLookupId, and stores
 * the id in the shared ConnectorContext. requiresIdLookup checks that no contact id has been
 * stored yet, so a successful lookup is not repeated on the same context.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.load;

import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.exception.NoAssociatedContactError;
import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.ConnectorMapping;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubRelationship;
import com.oracle.determinations.connector.core.servicecloud.utilities.MappingUtilities;
import com.oracle.determinations.connector.core.servicecloud.webservice.ConnectionUtils;
import com.oracle.determinations.connector.core.servicecloud.webservice.SoapUtilities;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.InputStream;
import java.net.HttpURLConnection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ContactLookupService
{
    private static final Logger logger = LogManager.getLogger(ContactLookupService.class);
    private final ConnectorContext context;
    private final AdapterMapping inputMapping;

    public ContactLookupService(ConnectorContext context)
    {
        this.context = context;
        // Captured once at construction and used only to fill in NoAssociatedContactError details.
        inputMapping = context.getConnectorMapping().getInputMapping();
    }

    /**
     * Determines if we have to issue the reverse lookup query.
     *
     *
     * @return true if the query is needed and false otherwise
     */
    private boolean requiresIdLookup()
    {
        // Every condition must hold; the last one turns the lookup into a no-op once
        // setParsedContactId has stored a value.
        return context.isAgentConnection() &&
                context.getConnectorMapping().isContactContextInterview() &&
                context.getConnectorMapping().getInputMapping() != null &&
                context.getConnectorMapping().getGlobalInputRelationship() != null &&
                context.getParsedContactId() == null;
    }

    /**
     * Performs a reverse data lookup of the contact ID and stores it in the context.
     *
     * @param result
     *            the transaction result that receives any error
     */
    public void lookupContactId(TransactionResult result)
    {
        if (!requiresIdLookup())
            return; // connector is not configured for agent mode or contact mode

        try
        {
            final String soapRequest = writeLookupRequest();
            // Status handling matches the other lookups: a 500 gives OPA-RN-109 from the SOAP
            // fault, and any other non-200 code gives OPA-RN-110.
            try (final HttpResponse connection = ConnectionUtils.executeRequest(context.getSoapWriterConfig(), "QueryCSV", soapRequest))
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

                final String contactId = parseReverseLookupId(connection.getInputStream());
                // Only reached on a successful parse; on any failure the context keeps its
                // previous id and the error goes into result.
                context.setParsedContactId(contactId);
            }
        }
        catch (Exception e)
        {
            SoapUtilities.handleException("Failed to reverse lookup contact data from RightNow: ", logger, context.getVersionedPolicyModelName(), result, e);
        }
    }

    public String writeLookupRequest()
    {
        // Returns null when no lookup is needed, so callers of this public method must check for
        // it.
        if (!requiresIdLookup())
        {
            return null;
        }
        StringBuffer buffer = new StringBuffer();
        XMLStringBufferWriter writer = new XMLStringBufferWriter(buffer, false);
        SoapUtilities.openSoapQuery(context.getSoapWriterConfig(), writer);

        writeLookupQuery(context, writer);

        SoapUtilities.closeSoapQuery(writer);

        return buffer.toString();
    }

    /**
     * Writes one ROQL statement that aliases the relationship's foreign key as ContactID. For
     * example, with foreign key field Contact, target table Incident, primary key ID and preseed
     * id 42, it writes SELECT Contact AS ContactID FROM Incident WHERE ID = 42;
     */
    public static void writeLookupQuery(ConnectorContext context, XMLStringBufferWriter writer)
    {
        ConnectorMapping connectorMapping = context.getConnectorMapping();
        HubRelationship inputRel = connectorMapping.getGlobalInputRelationship();

        // alias the foreign key column so the response carries a known column name
        writer.writeString(String.format("SELECT %s AS %s FROM %s WHERE %s = %s;",
                inputRel.getForeignKeyField(), "ContactID", inputRel.getTargetTable(), MappingUtilities.getPK(connectorMapping, inputRel.getTargetTable()), context.getPreseedId()
        ));
    }

    public String parseReverseLookupId(InputStream response)
    {
        String contactId = null;

        try (final XMLWalker walker = new XMLWalker(response))
        {
            QueryCSVResponseParser.enterCSVTables(walker);
            // The single column must be the ContactID alias written by writeLookupQuery; anything
            // else means the reply does not belong to that query.
            String columnData = QueryCSVResponseParser.enterTableAndGetColumnNames(walker);

            if(!columnData.equals("ContactID"))
            {
                throw new ServiceCloudConnectorError("OPA-RN-108", "Reverse lookup query not written properly");
            }

            int rows = 0;
            while(walker.enterElement("Row"))
            {
                String rowData = walker.getString();

                // The second Row is read before this check fires, so two or more rows raise
                // OPA-RN-108.
                if(rows > 0)
                {
                    throw new ServiceCloudConnectorError("OPA-RN-108", "Multiple Contact instances found for chosen input relationship");
                }

                if(rowData == null || rowData.isEmpty())
                {
                    // There was no data parsed for this table. This is ok.
                    break;
                }

                // A comma means the row came back with more than one column value.
                if(rowData.contains(","))
                {
                    throw new ServiceCloudConnectorError("OPA-RN-108", "Reverse lookup query not written properly");
                }

                contactId = rowData;

                walker.leaveElement();

                ++rows;
            }

            // Reached when there is no Row, or when the first Row is empty, since the break above
            // leaves rows at 0.
            if(rows == 0)
            {
                // This would imply that there is no instance of the Contact obj associated with the Contact Context object.
                String rootTableId = inputMapping.getRootTableId();
                String rootRelationToIdentity = inputMapping.getRelToIdentity();
                throw new NoAssociatedContactError(rootTableId, rootRelationToIdentity);
            }
        }

        return contactId;
    }
}
