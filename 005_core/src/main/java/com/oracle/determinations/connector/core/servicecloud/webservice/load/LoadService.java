/*
 * Loads seed data for an interview. It combines every ROQL query from
 * ROQLBuilder.buildSeedDataQueries into one QueryCSV SOAP request and turns the CSV reply into
 * InterviewUserData through SoapParser. loadData returns an empty InterviewUserData without
 * sending any request when there are no queries, and returns null after recording a failure in the
 * TransactionResult.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.load;

import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.servicecloud.webservice.ConnectionUtils;
import com.oracle.determinations.connector.core.servicecloud.webservice.SoapUtilities;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

import java.net.HttpURLConnection;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoadService
{
    // constants
    public static final String CONTACT_ID = "ContactID";

    private static final Logger logger = LogManager.getLogger(LoadService.class);


    // interaction context
    private final ConnectorContext context;


    // -------------------------------------------------------------------------------------------------------------------------------------------------
    // constructor

    public LoadService(ConnectorContext context)
    {
        this.context = context;
    }


    // -------------------------------------------------------------------------------------------------------------------------------------------------
    // entrypoint


    public InterviewUserData loadData(TransactionResult result)
    {
        try
        {
            final List<ROQLQuery> roqlQueries = ROQLBuilder.buildSeedDataQueries(context);
            if (roqlQueries.size() == 0)
            {
                // No request is sent; callers get an empty object rather than null, since null is
                // kept for failures.
                return new InterviewUserData();
            }

            final XMLStringBufferWriter xw = new XMLStringBufferWriter();
            SoapUtilities.openSoapQuery(context.getSoapWriterConfig(), xw);

            for (ROQLQuery q : roqlQueries)
            {
                // All queries go into one request in list order, and the same list is passed to
                // the parser along with the reply.
                xw.writeString(q.toROQL());
            }
            SoapUtilities.closeSoapQuery(xw);

            final String soapBatch = xw.getContents();

            try (final HttpResponse connection = ConnectionUtils.executeRequest(context.getSoapWriterConfig(), "QueryCSV", soapBatch))
            {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    // A 500 carries a SOAP fault parsed into OPA-RN-109; any other non-200 code
                    // becomes OPA-RN-110 with its code and message.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR)
                    {
                        throw new ServiceCloudConnectorError("OPA-RN-109", ResponseParser.parseError(connection.getInputStream()));
                    }
                    else
                    {
                        throw new ServiceCloudConnectorError("OPA-RN-110", connection.getResponseCode() + " " + connection.getResponseMessage());
                    }
                }

                return SoapParser.parseQueryCSVResponse(context, connection.getInputStream(), roqlQueries);
            }
        }
        catch (Exception e)
        {
            // Any failure, including one from building the queries, is recorded in result, and the
            // method then returns null.
            SoapUtilities.handleException("Failed to load data from Service Cloud: ", logger, context.getVersionedPolicyModelName(), result, e);
        }
        return null;
    }
}
