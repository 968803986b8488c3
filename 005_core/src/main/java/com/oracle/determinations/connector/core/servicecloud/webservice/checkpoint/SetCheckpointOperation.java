/*
 * Saves an interview checkpoint blob to the remote SOAP service in a single Batch request. execute
 * first runs QueryCheckpointIdOperation against the same context and result to find any existing
 * checkpoint. writeSetCheckpointSoap then builds the batch: it deletes that record, can resolve
 * the agent account by login, and creates a new ContactCheckpoint or AgentCheckpoint object that
 * carries the blob as a file attachment. The request is tried up to three times, and every failure
 * is recorded in the shared TransactionResult rather than thrown. The instrumentation container
 * stays registered for the whole of execute, and the event is logged once on the way out.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.checkpoint;

import com.oracle.determinations.connector.core.servicecloud.exception.RetryAfterTimeError;
import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.servicecloud.webservice.ConnectionUtils;
import com.oracle.determinations.connector.core.servicecloud.webservice.SoapUtilities;
import com.oracle.determinations.connector.core.servicecloud.webservice.SoapWriterConfig;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.ResponseParser;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.SentMessages;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.model.ObjectList;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.model.RNFileObject;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.model.RNObject;
import com.oracle.determinations.interview.InterviewAttachmentType;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.data.DataTransactionInstrumentationEvent;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationContext;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationDispatchContainer;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SetCheckpointOperation extends CheckpointOperation
{
    private static final Logger logger = LogManager.getLogger(SetCheckpointOperation.class);

    /**
     * Serialized session state to store; the constructor rejects null, so writeSetCheckpointSoap
     * always has content to attach.
     */
    final byte[] sessionSnapshot;
    /**
     * Registered with InstrumentationContext for the duration of execute and deregistered in its
     * finally block.
     */
    final InstrumentationDispatchContainer instContainer;
    /**
     * Supplies the TransactionResult handed to the superclass, and is logged when execute
     * finishes, whether it succeeds, fails or returns early.
     */
    final DataTransactionInstrumentationEvent event;

    public SetCheckpointOperation(CheckpointService.ContextSnapshot contextSnapshot, byte[] checkpointBlob, InstrumentationDispatchContainer instContainer,
                                  DataTransactionInstrumentationEvent event)
    {
        // The superclass keeps event.getTransactionResult() as result, which both execute and the
        // nested id query write errors into; a null result is only caught when execute starts.
        super(contextSnapshot, event.getTransactionResult());
        Objects.requireNonNull(checkpointBlob);
        this.sessionSnapshot = checkpointBlob;
        this.instContainer = instContainer;
        this.event = event;
    }

    @Override
    public String operationDescription()
    {
        return "set checkpoint";
    }

    @Override
    public void execute()
    {
        logger.debug("SetCheckpointOperation.execute");

        // Fails fast if the event carried no TransactionResult, before the container is
        // registered.
        Objects.requireNonNull(result);

        // Registered before the try so that the finally block always has a matching
        // deregistration, including on the early return below.
        InstrumentationContext.registerDispatchContainer(instContainer);

        try
        {

            // check whether a checkpoint already exists for the user so it can be replaced
            final QueryCheckpointIdOperation queryExistingIdOp = new QueryCheckpointIdOperation(context, result);
            // The query shares result with this operation, so a failed lookup is already recorded
            // there and execute only needs to stop.
            queryExistingIdOp.execute();
            if (!result.isSuccess())
                return;

            // Built once and reused; each attempt rebuilds the whole SOAP request from it and from
            // the same existing id.
            final InterviewAttachment checkpoint = new InterviewAttachment("checkpoint.dat", sessionSnapshot, null, InterviewAttachmentType.Other);

            // remainingRetries counts 2, 1, 0, giving at most three attempts; its value is how
            // many attempts are left after the current one.
            for (int remainingRetries = 2; remainingRetries >= 0; --remainingRetries)
            {
                try
                {
                    // A null identifier from the earlier query means no destroy item is written
                    // into the batch.
                    final String soapRequest = writeSetCheckpointSoap(context, checkpoint, queryExistingIdOp.getParsedCheckpointIdentifier());
                    // The response is closed by try-with-resources on every path, including the
                    // continue and the throws below.
                    try (final HttpResponse connection = ConnectionUtils.executeRequest(context.soapConfig, "Batch", soapRequest))
                    {
                        switch (connection.getResponseCode())
                        {
                            case HttpURLConnection.HTTP_OK:
                                final BatchResponseSoapParser parser =  new BatchResponseSoapParser();
                                parser.parse(connection.getInputStream());
                                // A 200 can still carry a batch error; constraint failures become
                                // OPA-RN-112 and other errors OPA-RN-109, and both are caught
                                // below and retried like any other exception.
                                if (parser.hasError())
                                {
                                    final String error = parser.getError();
                                    if (ServiceCloudConnectorError.isErrorDueToConstraints(error))
                                    {
                                        throw new ServiceCloudConnectorError("OPA-RN-112", error);
                                    }
                                    throw new ServiceCloudConnectorError("OPA-RN-109", error);
                                }
                                break;
                            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                                throw new ServiceCloudConnectorError("OPA-RN-109", ResponseParser.parseError(connection.getInputStream()));
                            case HttpURLConnection.HTTP_UNAVAILABLE:
                                // If this call returns, continue starts the next attempt at once
                                // without sleeping, and that attempt still counts against
                                // remainingRetries.
                                retryValueFromHeaders(connection);
                                continue;
                            default:
                                // Any other status is reported with its code and message, e.g. 403
                                // Forbidden gives OPA-RN-110 with "403 Forbidden".
                                throw new ServiceCloudConnectorError("OPA-RN-110", connection.getResponseCode() + " " + connection.getResponseMessage());
                        }
                    }

                    // return without error
                    break;
                }
                catch (RetryAfterTimeError e)
                {
                    logger.debug("error SetCheckpointOperation.execute", e);
                    // While attempts remain, this waits for the time carried by the error. On the
                    // last attempt the error reaches handleException.
                    if (remainingRetries > 0)
                    {
                        SoapUtilities.handleDebugLevelException("Failed to" + (context.asynchronousCheckpoints ? " asynchronously " : " ") + "save checkpoint to Service Cloud but will retry " + remainingRetries + " more times: ",
                                logger, context, e);
                        logger.debug("sleep SetCheckpointOperation.execute");
                        // Waits for the retry time carried by the error before the loop decrements
                        // remainingRetries.
                        sleepForRequestedRetryTime(e);
                    }
                    else
                    {
                        // Record the failure in result and move on
                        SoapUtilities.handleException("Failed to" + (context.asynchronousCheckpoints ? " asynchronously " : " ") + "save checkpoint to Service Cloud after 2 attempts", logger,
                                context.versionedPolicyModelName, result, e);
                    }
                }
                catch (Exception e) // not RetryAfterTimeError
                {
                    logger.debug("error SetCheckpointOperation.execute", e);
                    // Only the last attempt records the error in result; earlier failures are
                    // logged at debug level and retried after sleepForMinimumRetryTime.
                    if (remainingRetries == 0)
                    {
                        SoapUtilities.handleException("Failed to" + (context.asynchronousCheckpoints ? " asynchronously " : " ") + "save checkpoint to Service Cloud: ", logger, context.versionedPolicyModelName, result, e);
                    }
                    else
                    {
                        SoapUtilities.handleDebugLevelException("Failed to" + (context.asynchronousCheckpoints ? " asynchronously " : " ") + "save checkpoint to Service Cloud but will retry " + remainingRetries + " more times: ",
                                logger, context, e);
                        logger.debug("sleep SetCheckpointOperation.execute", e);
                        sleepForMinimumRetryTime();
                    }
                }
            }
        }
        finally
        {
            // Runs on every exit from execute, so the event is logged once per call before the
            // container is removed.
            InstrumentationContext.log(event);
            InstrumentationContext.deregisterDispatchContainer(instContainer);
        }


    }



    /**
     * Builds the complete Batch envelope as a string. Items appear in a fixed order: an optional
     * destroy of the existing checkpoint, an optional Account query by agent login, then the
     * create message for the new checkpoint object. Its fields and file attachment are written
     * inside the GenericObject opened by openCheckpointObject. Elements are closed in reverse
     * order at the end, so any new field must be written between openCheckpointObject and
     * RNObject.closeObject.
     */
    private static String writeSetCheckpointSoap(CheckpointService.ContextSnapshot context, InterviewAttachment checkpoint, CheckpointIdentifier existingCheckpointId) throws IOException
    {
        final StringBuffer sb = new StringBuffer();
        final XMLStringBufferWriter xw = new XMLStringBufferWriter(sb);
        final SoapWriterConfig soapConfig = context.soapConfig;

        openSoapAction(soapConfig, xw, "Batch");

        // complication no. 1: if a checkpoint record already exists, delete it in the same batch
        if (existingCheckpointId != null)
        {
            // Deleting the old record and creating the new one in the same batch replaces the
            // checkpoint in a single request.
            writeDestroyCheckpointObjectBatchMsg(soapConfig, existingCheckpointId.objectId, context.isContactContextInterview, xw);
        }

        // complication no. 2: if we want to assign an agent user, we have to look it up because we only have a login name
        if (context.isAgentConnection)
        {
            xw.openElement("BatchRequestItem");
            xw.openElement("QueryCSVMsg");
            xw.openElement("Query");

            // The Account field written below names AccountID with its flag set to true, matching
            // this '@AccountID' alias, so the two names must stay in step.
            xw.writeString("SELECT ID AS '@AccountID' FROM Account WHERE Login = '" + context.agentLoginAsEscapedString + "';");

            xw.closeElement("Query");
            xw.closeElement("QueryCSVMsg");
            xw.closeElement("BatchRequestItem");
        }

        openCheckpointObject(soapConfig, xw, context.isContactContextInterview);

        if (context.isAgentConnection)
        {
            writeGenericField(soapConfig, "NAMED_ID", "Account", "AccountID", true, xw);
        }
        if (context.isContactContextInterview)
        {
            writeGenericField(soapConfig, "NAMED_ID", "Contact", context.identityDatabaseId.toString(), false, xw);
        }
        writeGenericField(soapConfig, "STRING", "PolicyModel", context.policyModelName, false, xw);
        // InitID is written only when there is both an input mapping and a preseed id; otherwise
        // the field is left out.
        final String initID = (context.hasInputMapping && context.hasPreseedId) ? context.preseedId.toString() : null;
        if (initID != null)
        {
            writeGenericField(soapConfig, "INTEGER", "InitID", initID, false, xw);
        }

        ObjectList attachmentsList = new ObjectList(null, null, "FileAttachments", "FileAttachment");
        // The blob travels as a single file attachment named checkpoint.dat inside the
        // FileAttachments list.
        attachmentsList.addObject(new RNFileObject(checkpoint.getFileName(), checkpoint.getContent(), null));
        // A fresh tracker is made for each request and is not kept after the attachment list is
        // written.
        SentMessages sentMsgs = new SentMessages();
        attachmentsList.write(context.soapConfig, xw, sentMsgs);

        // Closes in reverse of openCheckpointObject: the object, then CreateMsg, then
        // BatchRequestItem.
        RNObject.closeObject(xw); // GenericObject
        xw.closeElement("CreateMsg");
        xw.closeElement("BatchRequestItem");

        closeSoapAction(xw, "Batch");
        return sb.toString();
    }

    /**
     * Opens the create item for the checkpoint record and leaves the GenericObject open with q1 as
     * the current prefix, so the caller's fields land inside it. The object type is
     * ContactCheckpoint for contact-context interviews and AgentCheckpoint otherwise.
     */
    private static void openCheckpointObject(final SoapWriterConfig soapConfig, final XMLStringBufferWriter writer,
                                             final boolean isContactCheckpoint)
    {
        writer.openElement("BatchRequestItem");
        writer.openElement("CreateMsg");

        final String[] attrs = { "xsi:type", "xmlns:q1" };
        final String[] vals = { "q1:GenericObject", soapConfig.xmlNsGeneric() };
        writer.openElement("RNObjects", attrs, vals);
        writer.setCurrentPrefix("q1");
        RNObject.writeObjectType("OPA", (isContactCheckpoint ? "ContactCheckpoint" : "AgentCheckpoint"), writer);
    }
}
