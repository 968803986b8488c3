/*
 * Lets the interview engine run with no data source: it reports no checkpoints and no adaptor
 * state, seeds nothing, saves nothing, and returns no external entity instances. The only method
 * with an effect is submitData, which marks the session context and raises the app's submit event.
 * The context given to the constructor is the one whose completeSubmit or rollbackSubmit later
 * ends that pending submit.
 */
package com.oracle.determinations.mobile.platform.controller.local;

import com.oracle.determinations.connector.core.DataAdaptor;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.ExternalEntitySet;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.instrumentation.InterviewSessionInstrumentationDispatchContainer;
import com.oracle.determinations.interview.engine.plugins.data.PersistenceContext;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The data adaptor of an interview on the device. The device has no data source to seed from or
 * save to: seeding and checkpoints do nothing, and a submit is only recorded as pending on the
 * session context, to be uploaded to the hub with the assessment later.
 */
public class NoOpDataAdaptorPlugin implements DataAdaptor
{
  private final AbstractMobileSessionContext sessionContext;

  public NoOpDataAdaptorPlugin(AbstractMobileSessionContext sessionContext)
  {
    this.sessionContext = sessionContext;
  }

  /**
   * False means the adaptor keeps no checkpoints of its own, and saveCheckpoint below stores
   * nothing.
   */
  public boolean hasCheckpoints()
  {
    return false;
  }

  public Map<String, String> getDataAdaptorState(PersistenceContext ctx)
  {
    return Collections.emptyMap();
  }

  public TransactionResult saveCheckpoint(byte[] checkpointData,
                                          InterviewSessionInstrumentationDispatchContainer instrumentationCollectors)
  {
    // A new, empty result is returned each time, and the checkpoint bytes are discarded.
    return new TransactionResult();
  }

  public TransactionResult seedData(InterviewSession session)
  {
    return new TransactionResult();
  }

  public TransactionResult seedDynamicData(InterviewSession session)
  {
    return new TransactionResult();
  }

  /**
   * The submitted data stays in the session: the submit is pending until the assessment has been
   * uploaded (completeSubmit) or its upload failed (rollbackSubmit). The app is told, so it keeps
   * the data to upload.
   */
  public TransactionResult submitData(InterviewSession session, List<InterviewAttachment> attachments)
  {
    // The flag is set before the app is told, so whatever handles the event already finds the
    // submit marked as pending.
    sessionContext.setHasPendingSubmit(true);
    // The engine session and its context are wrapped together in the model's session type, so the
    // app's listeners get both.
    sessionContext.appContext.fireOnInterviewSubmit(
      new com.oracle.determinations.mobile.model.InterviewSession(session, sessionContext));
    return new TransactionResult();
  }

  public List<ExternalEntitySet> getExternalInstances(String entityId, List<EntityInstance> objectsToPopulate, List<Object[]> key)
  {
    return Collections.emptyList();
  }

  public void populateExternalInstances(EntityInstance[] instances)
  {
    // no external entities on the device
  }
}
