/*
 * Shared groundwork for checkpoint operations that talk to a SOAP web service. Subclasses
 * implement execute and operationDescription, and this base holds an immutable context snapshot
 * and the TransactionResult they report into. It has helpers that build SOAP request bodies:
 * wrapping an action element, writing typed generic fields, and a batch destroy message for a
 * checkpoint object. It also turns a 503 response into either a retryable or a fatal error, and
 * sleeps between retries. A nested parser walks a batch response and records request faults as
 * errors, and a small value class pairs a checkpoint object ID with its file ID.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.checkpoint;

import com.oracle.determinations.connector.core.servicecloud.exception.RetryAfterTimeError;
import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.RNFieldType;
import com.oracle.determinations.connector.core.servicecloud.webservice.SoapUtilities;
import com.oracle.determinations.connector.core.servicecloud.webservice.SoapWriterConfig;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.ResponseParser;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.model.GenericField;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.model.RNObject;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * Base for interview session checkpoint operations performed against
 * Oracle Service Cloud, using the ContactCheckpoint or AgentCheckpoint
 * custom objects.
 */
public abstract class CheckpointOperation
{
  private static final Logger logger = LogManager.getLogger(CheckpointOperation.class);

  /**
   * The namespace and short table names are written separately into SOAP object types, as in
   * writeDestroyCheckpointObjectBatchMsg; the full names join the two with a dot.
   */
  protected static final String OPA_CUSTOM_OBJECT_NAMESPACE = "OPA";
  protected static final String CHECKPOINTS_TABLE_NAME = "ContactCheckpoint";
  protected static final String CHECKPOINTS_FULL_TABLE_NAME = "OPA.ContactCheckpoint";

  protected static final String AGENT_CHECKPOINTS_TABLE_NAME = "AgentCheckpoint";
  protected static final String AGENT_CHECKPOINTS_FULL_TABLE_NAME = "OPA.AgentCheckpoint";

  /**
   * Field and object names of the checkpoint custom objects as they appear in SOAP requests and
   * responses.
   */
  protected static final String CP_FIELD_ID = "ID";
  protected static final String CP_FIELD_LOOKUPNAME = "LookupName";
  protected static final String CP_FIELD_CREATED_TIME = "CreatedTime";
  protected static final String CP_FIELD_UPDATEDTIME = "UpdatedTime";
  protected static final String CP_FIELD_POLICY_MODEL = "PolicyModel";
  protected static final String CP_FIELD_INIT_ID = "InitID";
  protected static final String CP_FIELD_CONTACT = "Contact";
  protected static final String CP_FIELD_ACCOUNT = "Account";
  protected static final String CP_OBJECT_FILEATTACHMENTS = "FileAttachments";
  protected static final String CP_OBJECT_FILEATTACHMENT_TYPENAME = "FileAttachment";
  protected static final String CHECKPOINT_FILENAME = "checkpoint.dat";

  /**
   * Bounds that sleepForRequestedRetryTime clamps a server-requested retry delay into, in seconds.
   */
  private static final int MIN_WAIT_SECS = 1;
  private static final int MAX_WAIT_SECS = 8;
  /**
   * Fixed pause in milliseconds used by sleepForMinimumRetryTime when no delay is requested.
   */
  private static final int RETRY_SLEEP_MS = 2000;
  protected static final int MAX_RETRIES = 2;

  /*
   * Snapshot of the connector context taken when the operation is created,
   * so that later changes to the context do not affect an operation that
   * may be performed asynchronously.
   */
  protected final CheckpointService.ContextSnapshot context;

  /*
   * Records the outcome of the checkpoint operation.
   */
  protected final TransactionResult result;

  /**
   * Both arguments are required: a null snapshot or result fails at once with
   * NullPointerException, so subclasses can use context and result without null checks.
   */
  protected CheckpointOperation(
    CheckpointService.ContextSnapshot contextSnapshot,
    TransactionResult result)
  {
    Objects.requireNonNull(contextSnapshot);
    Objects.requireNonNull(result);

    this.context = contextSnapshot;
    this.result = result;
  }

  /**
   * Performs the operation and records its outcome in result; the asynchronous service reads
   * result.isSuccess() in a finally block, so result must be meaningful even when execute throws.
   */
  public abstract void execute();

  public TransactionResult getTransactionResult()
  {
    return result;
  }

  /**
   * Short verb phrase placed after "to" in the queue, supersede and completion log messages.
   */
  public abstract String operationDescription();

  /*
   * Gets retry information from a 503 response.
   */
  protected static void retryValueFromHeaders(HttpResponse connection)
    throws RetryAfterTimeError,
           ServiceCloudConnectorError,
           IOException
  {

    // This method never returns normally. A delay of 0 or more seconds yields a
    // RetryAfterTimeError carrying that delay; a negative value, meaning no retry hint was found,
    // yields the non-retryable OPA-RN-110 error.
    int retryAfterSecs = SoapUtilities.findRetryValueFromHeaders( connection );

    if ( retryAfterSecs >= 0 )
    {
      // The message is "503" followed by the HTTP response message.
      throw new RetryAfterTimeError( "503" +
                                     " " + connection.getResponseMessage(),
                                     retryAfterSecs);
    }
    else
    {
      throw new ServiceCloudConnectorError( "OPA-RN-110",
                                            "503" +
                                            " " + connection.getResponseMessage() );
    }
  }

  /* Force minimum wait of 1sec, maximum of 8secs */
  protected void sleepForRequestedRetryTime(RetryAfterTimeError e)
  {
    // Example: a requested 3 s sleeps 3000 ms, 0 or a negative value sleeps 1000 ms, and 20 sleeps
    // 8000 ms.
    try
    {
      // Retry after sleeping for the requested time up to a maximum of 8 seconds
      Thread.sleep( Math.min( Math.max( MIN_WAIT_SECS, e.getTryAfterSeconds() ),
                              MAX_WAIT_SECS ) * 1000 );
    }
    catch (InterruptedException ex)
    {
      // An interrupt only cuts the wait short; it is logged at debug level and the method returns
      // normally, so the caller carries on with its retry.
      logger.debug( "Sleep interrupted for operation '" +
                    operationDescription() + "': " + ex.getMessage() );
    }
  }

  protected void sleepForMinimumRetryTime()
  {
    try
    {
      // just sleep for 2 seconds...
      Thread.sleep( RETRY_SLEEP_MS);
    }
    catch (InterruptedException ex)
    {
      // As above, an interrupt ends the pause early and the method returns normally.
      logger.debug( "Sleep interrupted for operation '" +
                    operationDescription() + "': " + ex.getMessage() );
    }
  }

  /**
   * Opens the SOAP body and then an action element in the messages namespace. It must be paired
   * with closeSoapAction on the same writer, which closes the two in reverse order.
   */
  protected static void openSoapAction(SoapWriterConfig soapConfig,
                                       XMLStringBufferWriter xw,
                                       String soapAction)
  {
    SoapUtilities.openSoapBody(soapConfig, xw);

    // Clears the writer prefix so the action element is written unprefixed and takes its namespace
    // from the xmlns attribute.
    xw.setCurrentPrefix(null);

    String[] attrs = {"xmlns"};
    String[] vals = {soapConfig.xmlNsMessages()};
    xw.openElement(soapAction, attrs, vals);
  }

  protected static void closeSoapAction(XMLStringBufferWriter xw,
                                        String soapAction)
  {
    xw.closeElement(soapAction);

    SoapUtilities.closeSoapBody(xw);
  }

  /**
   * Writes one GenericFields element whose DataValue content depends on dataType, compared
   * case-insensitively. named_id writes a NamedID, object writes an empty ObjectValue and ignores
   * value, and any other type writes value inside an element named by RNFieldType.
   */
  protected static void writeGenericField(SoapWriterConfig soapConfig,
                                          String dataType,
                                          String name,
                                          String value,
                                          boolean isChainedValue,
                                          XMLStringBufferWriter writer)
  {
    // Opens the GenericFields element that the last line of this method closes.
    GenericField.openGenericFields(dataType, name, writer);

    writer.openElement("DataValue");
    if ( dataType.equalsIgnoreCase("named_id") )
    {
      // A chained value refers to the ID of an object created earlier in the batch
      if ( isChainedValue )
      {
        // For a chained value, value becomes the variableName attribute rather than element text.
        String[] attrs =
            {
              "xmlns",
              "xsi:type",
              "variableName"
            };
          String[] vals =
            {
              soapConfig.xmlNsBase(),
              "ChainDestinationID",
              value
            };
          GenericField.writeNamedID(attrs, vals, writer);
      }
      else
      {
        GenericField.writeNamedID(soapConfig, value, writer);
      }
    }
    else if ( dataType.equalsIgnoreCase("object") )
    {
      // Object fields are written without a value
      writer.writeElement("ObjectValue");
    }
    else
    {
      // For example, a dataType of "String" is lower-cased to "string" before RNFieldType maps it
      // to its SOAP element name.
      writer.writeElement(new RNFieldType(dataType.toLowerCase()).getTypeNameForSOAP(), value);
    }
    writer.closeElement("DataValue");
    writer.closeElement("GenericFields");
  }

  /**
   * Appends one BatchRequestItem that destroys the checkpoint object with the given ID.
   * isContactCheckpoint picks the ContactCheckpoint type, otherwise AgentCheckpoint.
   * checkpointObjectId must not be null, since its toString is called.
   */
  protected static void
  writeDestroyCheckpointObjectBatchMsg(SoapWriterConfig soapConfig,
                                       Long checkpointObjectId,
                                       boolean isContactCheckpoint,
                                       XMLStringBufferWriter writer)
  {
    //BatchRequestItem>DestroyMsg>RNObjects
    writer.openElement("BatchRequestItem");
    writer.openElement("DestroyMsg");
    {
      String[] attrs =
        {
          "xsi:type",
          "xmlns:q1"
        };
      String[] vals =
        {
          "q1:GenericObject",
          soapConfig.xmlNsGeneric()
        };
      // RNObjects is typed as a generic object through the q1 prefix declared on this same
      // element.
      writer.openElement("RNObjects", attrs, vals);
      {
        attrs = new String[] { "xmlns", "id" };
        vals = new String[] { soapConfig.xmlNsBase(), checkpointObjectId.toString() };
        writer.writeElement(CP_FIELD_ID, attrs, vals, null);

        // The object type is written under the q1 prefix, and the prefix is cleared afterwards so
        // that later elements are not prefixed.
        writer.setCurrentPrefix("q1");
        {
          RNObject.writeObjectType(
            OPA_CUSTOM_OBJECT_NAMESPACE,
            isContactCheckpoint ? CHECKPOINTS_TABLE_NAME :
              AGENT_CHECKPOINTS_TABLE_NAME,
            writer);
        }
        writer.setCurrentPrefix(null);
      }
      writer.closeElement("RNObjects");
    }
    writer.closeElement("DestroyMsg");
    writer.closeElement("BatchRequestItem");
  }

  /**
   * Inner parser tied to an operation instance; errors from RequestErrorFault items are collected
   * through addError inherited from ResponseParser.
   */
  protected class BatchResponseSoapParser extends ResponseParser
  {
    public BatchResponseSoapParser()
    {
      super();
    }

    public void parse(InputStream inStream)
    {
      // Elements are expected in the order Envelope, Header, Body, BatchResponse, and the header
      // content is skipped.
      XMLWalker walker = new XMLWalker(inStream);

      walker.enterRequiredElement("Envelope");
      {
        walker.enterRequiredElement("Header");
        {
          // Skip the header contents
          walker.skip();
        }
        walker.leaveElement();

        walker.enterRequiredElement("Body");
        {
          walker.enterRequiredElement("BatchResponse");
          {
            // Each BatchResponseItem is handled in document order; an empty BatchResponse
            // processes no items.
            while (walker.enterElement("BatchResponseItem"))
            {
              parseBatchResponseItem(walker);
              walker.leaveElement();
            }
          }
        }
      }

      // The walker is closed without leaving BatchResponse, Body or Envelope, since nothing after
      // the last item is read.
      walker.close();
    }

    private void parseBatchResponseItem(XMLWalker walker)
    {
      // Enters whichever child element comes first and returns its name, which selects the branch
      // below.
      String elementName = walker.enterElement();

      /*
       * The fact that we created or destroyed an object is all we need to
       * know, we aren't interested in the checkpointId or displayName
       */
      if (elementName.equals("CreateResponseMsg"))
      {//Batch response item parsing
        // Only the shape is checked: ID is entered and left without reading its value, and the
        // rest of the RNObjects content is skipped.
        walker.enterRequiredElement("RNObjectsResult");
        {
          walker.enterRequiredElement("RNObjects");
          {
            walker.enterRequiredElement("ID");
            walker.leaveElement();

            walker.skip();

          }
          walker.leaveElement();

        }
        // Leaves RNObjectsResult. Each branch must leave the element it entered so that the
        // caller's leaveElement closes BatchResponseItem.
        walker.leaveElement();
        walker.leaveElement(); //Leave CreateResponseMsg
      }
      else if (elementName.equals("DestroyResponseMsg"))
      {//Batch response item parsing
        // The content of DestroyResponseMsg is not examined; leaving it is enough.
        walker.leaveElement();
      }
      else if ( elementName.equals("QueryCSVResponseMsg") )
      {
        // This result is not needed by the checkpoint operations
        walker.skip();
        walker.leaveElement();
      }
      else if (elementName.equals("RequestErrorFault"))
      {
        parseRequestErrorFault(walker);
      }
    }

    /**
     * Reads exceptionCode and then exceptionMessage, in that order, and records them as one error
     * string such as "CODE message". The final leaveElement leaves the RequestErrorFault element
     * the caller entered.
     */
    private void parseRequestErrorFault(XMLWalker walker)
    {
      String exceptionCode = null;
      String exceptionMessage = null;

      walker.enterRequiredElement("exceptionCode");
      exceptionCode = walker.getString();
      walker.leaveElement();
      walker.enterRequiredElement("exceptionMessage");
      exceptionMessage = walker.getString();
      walker.leaveElement();

      addError(exceptionCode + " " + exceptionMessage);

      walker.leaveElement();
    }
  }

  /*
   * Identifies a checkpoint object (ContactCheckpoint or AgentCheckpoint)
   * and its attached file.
   */
  public static class CheckpointIdentifier
  {
    public final Long objectId;

    public final Long fileId;

    /**
     * Plain holder; neither ID is checked, so either may be null.
     */
    public CheckpointIdentifier(Long objectId, Long fileId)
    {
      this.objectId = objectId;
      this.fileId = fileId;
    }
  }
}
