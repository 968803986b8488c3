/*
 * Entry point for reading, writing and deleting an interview checkpoint: each call takes a
 * ContextSnapshot of the current connector context and runs a matching operation. Queries and
 * retrievals always run on the calling thread and return their result. Set and delete run inline,
 * or, when the context enables asynchronous checkpoints at construction, through one
 * AsynchronousCheckpointService that keeps only the latest pending operation. Set and delete do
 * nothing for an agent connection without a preseed ID.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.checkpoint;

import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.webservice.SoapWriterConfig;
import com.oracle.determinations.interview.engine.data.DataTransactionInstrumentationEvent;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.instrumentation.InterviewSessionInstrumentationDispatchContainer;

public class CheckpointService
{
  private final InterviewSessionInstrumentationDispatchContainer instContainer;
  private final ConnectorContext context;
  /**
   * Read once at construction, so later changes to the context's setting do not switch this
   * service's mode.
   */
  private final boolean asynchronousCheckpoints;
  /**
   * Created only in asynchronous mode and null otherwise, which hasQueuedOperations relies on.
   */
  private final AsynchronousCheckpointService asyncService;

  public CheckpointService(ConnectorContext context,
                           InterviewSessionInstrumentationDispatchContainer instContainer)
  {
    this.instContainer = instContainer;
    this.context = context;
    asynchronousCheckpoints = context.getAsynchronousCheckpoints();
    asyncService = asynchronousCheckpoints ?
        new AsynchronousCheckpointService() :
        null;
  }

  public boolean hasQueuedOperations()
  {
    // Always false in synchronous mode; in asynchronous mode, true while an operation is running
    // or waiting.
    return (asyncService != null) && (asyncService.hasQueuedOperations());
  }

  /*
   * Checking if there's an existing checkpoint is always a blocking call.
   */
  public boolean hasExistingCheckpoint(TransactionResult result)
  {
    // The query is executed synchronously
    QueryCheckpointIdOperation queryExistingIdOp =
      new QueryCheckpointIdOperation( new ContextSnapshot( this.context,
                                                           asynchronousCheckpoints),
                                      result );
    queryExistingIdOp.execute();

    // Any null identifier, whatever the cause, reads as no existing checkpoint.
    return queryExistingIdOp.getParsedCheckpointIdentifier() != null;
  }

  public byte[] getCheckpoint(TransactionResult result)
  {
    // The retrieval is executed synchronously
    ContextSnapshot contextSnapshot =
      new ContextSnapshot(this.context, asynchronousCheckpoints);

    GetCheckpointOperation getOperation =
      new GetCheckpointOperation(contextSnapshot, result);
    getOperation.execute();

    // The outcome of the retrieval is recorded in the caller's result.
    return getOperation.getRetrievedData();
  }

  public void setCheckpoint(byte[] sessionSnapshot,
                            DataTransactionInstrumentationEvent event)
  {
    // Agent connections without a preseed ID skip checkpointing: the call returns without creating
    // an operation or touching the event.
    if ( this.context.isAgentConnection() &&
         this.context.hasPreseedId() == false )
    {
      return;
    }

    // The snapshot freezes the context now, so a queued operation later uses the values from the
    // time of this call.
    ContextSnapshot contextSnapshot =
      new ContextSnapshot(this.context, asynchronousCheckpoints /* if true, asynchronous checkpoint operations */);

    SetCheckpointOperation setCheckpointOp =
      new SetCheckpointOperation(contextSnapshot,
                                 sessionSnapshot,
                                 instContainer,
                                 event);
    if (asynchronousCheckpoints)
    {
      // Returns at once. Any set or delete still waiting, not yet started, is replaced by this
      // one, while a running operation finishes first.
      asyncService.queueOperation(setCheckpointOp);
    }
    else
    {
      setCheckpointOp.execute();
    }
  }

  public void deleteExistingCheckpoint()
  {
    // Same skip rule as setCheckpoint.
    if ( this.context.isAgentConnection() &&
         this.context.hasPreseedId() == false )
    {
      return;
    }

    ContextSnapshot contextSnapshot =
      new ContextSnapshot(this.context, asynchronousCheckpoints /* if true, asynchronous delete operations */);

    DeleteCheckpointOperation deleteCheckpointOp =
      new DeleteCheckpointOperation(contextSnapshot, instContainer);

    if (asynchronousCheckpoints)
    {
      // A pending set that has not started is discarded in favour of this delete; one already
      // running completes before the delete starts.
      asyncService.queueOperation(deleteCheckpointOp);
    }
    else
    {
      deleteCheckpointOp.execute();
    }
  }

  //--------------------------------------------------------------------------
  public static class ContextSnapshot
  {
    /**
     * Package-private final fields, each set once in the constructor.
     */
    final String policyModelName;
    final String versionedPolicyModelName;
    final String dataSourceName;
    final SoapWriterConfig soapConfig;
    final boolean isAnonymousConnection;
    final boolean isAgentConnection;
    final boolean isContactConnection;
    final boolean isContactContextInterview;
    final Long identityDatabaseId;
    final boolean hasPreseedId;
    /**
     * Null when hasPreseedId is false.
     */
    final Long preseedId;
    /**
     * Null unless this is an agent connection.
     */
    final String agentLoginAsEscapedString;
    final boolean hasInputMapping;
    final boolean verifyAgentLogin;
    final boolean asynchronousCheckpoints;

    /*
     * Copies the values needed by checkpoint operations from the context.
     * The asynchronousCheckpoints setting is passed in by the caller.
     */
    public ContextSnapshot(ConnectorContext context,
                           boolean asynchronousCheckpoints)
    {
      this.policyModelName =  context.getPolicyModelName();
      this.versionedPolicyModelName = context.getVersionedPolicyModelName();
      // Requires the context to have a connector mapping, which is also read for the interview
      // type and the input mapping below.
      this.dataSourceName = context.getConnectorMapping().getDataSourceName();
      this.soapConfig = context.getSoapWriterConfig();

      this.isAnonymousConnection = context.isAnonymousConnection();
      this.isAgentConnection = context.isAgentConnection();
      this.isContactConnection = context.isContactConnection();
      this.isContactContextInterview =
             context.getConnectorMapping().isContactContextInterview();

      this.hasPreseedId = context.hasPreseedId();
      this.preseedId =
        (this.hasPreseedId ? context.getPreseedId() : null);

      this.agentLoginAsEscapedString =
        (this.isAgentConnection ?
           context.getAgentLoginAsEscapedString() : null);

      this.hasInputMapping =
        ( context.getConnectorMapping().getInputMapping() != null );

      this.identityDatabaseId = context.getIdentityDatabaseId();

      // The agent login needs verifying when there is no agent id yet
      verifyAgentLogin =
          context.isAgentConnection() && !context.hasAgentId();

      // true/false, if the checkpoint operation is called asynchronously.
      this.asynchronousCheckpoints = asynchronousCheckpoints;
    }

    /**
     * Builds a one-line summary for log messages, adding parts that each end in ", " and then
     * dropping the last two characters. Example: an agent connection (not a contact connection)
     * with an input mapping and preseed 42 gives "Deployment 'P' via Connection 'C', Agent 'a',
     * Object ID: 42".
     */
    public String getContextSummary()
    {
      StringBuilder sb = new StringBuilder(200);
      sb.append("Deployment '").append( policyModelName );
      sb.append("' via Connection '").append( dataSourceName );
      if (isAnonymousConnection)
      {
        // ...Not very interesting
        sb.append("' for an Anonymous user");
        // The anonymous case returns early, so it is never trimmed.
        return sb.toString();
      }
      sb.append("', ");

      if (isAgentConnection)
      {
        sb.append("Agent '").append(agentLoginAsEscapedString).append("', ");
      }

      // Contact ID is shown for contact connections, or for contact-context interviews without an
      // input mapping. An agent's preseed ID is shown as the contact; otherwise the identity
      // database ID is used.
      if ( isContactConnection ||
           ( isContactContextInterview &&
             (hasInputMapping == false) ) )
      {
        sb.append("Contact ID: ").append( isAgentConnection ?
                                            this.preseedId :
                                            this.identityDatabaseId ).append(", ");
      }
      if ( hasInputMapping )
      {
        if (hasPreseedId)
        {
          sb.append("Object ID: ").append( preseedId ).append(", ");
        }
      }

      // When no optional part is added, this trims the ", " after the connection name, e.g.
      // "Deployment 'P' via Connection 'C'".
      return sb.substring(0, sb.length() - 2);
    }
  }

}
