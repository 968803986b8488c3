/*
 * Immutable event that pairs an interview session with a TransactionResult. It exposes the session
 * through getSession and the result through the DataTransactionInstrumentationEvent accessor, and
 * holds no logic beyond those two references.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.checkpoint;

import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.DataTransactionInstrumentationEvent;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.instrumentation.InterviewSessionInstrumentationEvent;

public class B2CSessionDeleteCheckpointIfExistsEvent
  implements InterviewSessionInstrumentationEvent,
             DataTransactionInstrumentationEvent
{
  private final InterviewSession interviewSession;
  private final TransactionResult result;

  public B2CSessionDeleteCheckpointIfExistsEvent(
      InterviewSession interviewSession,
      TransactionResult result)
  {
    this.interviewSession = interviewSession;
    this.result = result;
  }

  public InterviewSession getSession()
  {
    return interviewSession;
  }

  /**
   * Satisfies the data-transaction interface, so code that handles transaction events can read the
   * outcome without knowing this concrete type.
   */
  @Override
  public TransactionResult getTransactionResult()
  {
    return result;
  }
}
