package com.oracle.determinations.connector.core;

import com.oracle.determinations.engine.ExternalEntityHandler;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.instrumentation.InterviewSessionInstrumentationDispatchContainer;
import com.oracle.determinations.interview.engine.plugins.data.PersistenceContext;

import java.util.List;
import java.util.Map;

/**
 * The adapter interface implemented by the various data adapter implementations.
 * This interface is called by the interview engine at various stages in the
 * interview flow.
 */
public interface DataAdaptor extends ExternalEntityHandler
{
  /**
   * This method returns if the data adaptor requires to save checkpoint data.
   * 
   * @return <code>true</code> if the data adaptor requires to save checkpoint data.
   */
  public boolean hasCheckpoints();
  
  /**
   * This method returns the current state of the data adapter.
   * 
   * @param ctx The {@link PersistenceContext}
   * @return The saved state of the adapter
   */
  public Map<String,String> getDataAdaptorState(PersistenceContext ctx);
  
  /**
   * This method is called when the interview needs to store its data at a
   * particular moment in time.<br>
   * <br>
   * This is a save operation that does not finalize the state/lifecycle of the
   * data it is saving - it is just storing it in a location and format it can be
   * restored from, and it may be called multiple times in the lifecycle
   * of a session.
   * 
   * @param checkpointData The checkpoint data to save
   * @param instrumentationCollectors Collection of collectors to use for any
   *                                  instrumentation that should be performed 
   *                                  as part of the save
   * @return The result of the save
   */
  public TransactionResult saveCheckpoint(byte[] checkpointData, 
                                          InterviewSessionInstrumentationDispatchContainer instrumentationCollectors);
  
  /**
   * This method is called at the start of the interview to preload any required
   * data into the interview.
   * 
   * @param session The {@link InterviewSession} under which the interview is executing
   * @return The result of the seeding
   */
  public TransactionResult seedData(InterviewSession session);
  
  /**
   * This method is called to preload any dynamic data into the interview.
   * 
   * @param session The {@link InterviewSession} under which the interview is executing
   * @return The result of the seeding
   */
  public TransactionResult seedDynamicData(InterviewSession session);
  
  /**
   * Called to cause data that has been loaded into the interview to be
   * persisted.
   * 
   * @param session The {@link InterviewSession} under which the interview is executing
   * @param attachments The {@link List} of binary attachment elements collected in the interview
   * @return The result of the submission
   */
  public TransactionResult submitData(InterviewSession session, List<InterviewAttachment> attachments);
}
