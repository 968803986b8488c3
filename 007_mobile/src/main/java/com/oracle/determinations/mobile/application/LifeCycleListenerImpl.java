/*
 * Handles application lifecycle events, and does real work only in start, which subscribes to the
 * framework's "OpenURL" event source. When the app is opened through a URL, the listener stores
 * that URL in application scope under schemeUrl and brings the interview feature forward, where
 * FeatureLifeCycleListener.activate reads it. stop, activate and deactivate do nothing.
 */
package com.oracle.determinations.mobile.application;

import java.util.logging.Level;

import oracle.adfmf.application.LifeCycleListener;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.framework.event.Event;
import oracle.adfmf.framework.event.EventListener;
import oracle.adfmf.framework.event.EventSource;
import oracle.adfmf.framework.event.EventSourceFactory;
import oracle.adfmf.framework.exception.AdfException;
import oracle.adfmf.util.Utility;
import oracle.adfmf.util.logging.Trace;

/**
 * This class receives the life cycle events for the
 * application.
 */
public class LifeCycleListenerImpl implements LifeCycleListener
{
  /**
   * Passed to gotoFeature, so it must equal the id the interview feature is configured under.
   */
  private static final String INTERVIEW_FEATURE_ID = "com.oracle.determinations.Interview";

  public LifeCycleListenerImpl()
  {
    super();
  }

  /**
   * Registers a listener for "OpenURL" events that stores the opened URL
   * and switches to the interview feature.
   */
  public void start()
  {
    EventSource eventSource = EventSourceFactory.getEventSource("OpenURL");
    // A listener is added on each call to start, so each start call registers one more handler.
    eventSource.addListener(
      new EventListener() {
        public void onOpen(String msg) {
        }

        public void onMessage(Event event) {
          String url = event.getPayload();
          // The URL is stored before the feature switch so that the feature's activation code
          // finds schemeUrl already set.
          AdfmfJavaUtilities.setELValue("#{applicationScope.schemeUrl}", url);
          AdfmfContainerUtilities.gotoFeature(INTERVIEW_FEATURE_ID);
        }

        public void onError(AdfException adfExc)
        {
          // Errors from the event source are only logged, and no navigation follows.
          Trace.log(Utility.ApplicationLogger, Level.SEVERE, LifeCycleListenerImpl.class, "start:onError", adfExc.getMessage());
        }
      }
    );
    
  }

  public void stop()
  {
  }

  public void activate()
  {
  }

  public void deactivate()
  {
  }
}
