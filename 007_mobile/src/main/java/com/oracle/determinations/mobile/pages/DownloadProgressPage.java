/*
 * Runs a hub sync from a page and reports its progress. doSync resets progress to zero and passes
 * this object as the SyncProgressListener to the application-scoped IntegrationBean. Each progress
 * callback updates syncProgress and fires a property change on the framework executor, so bound UI
 * can refresh. finished and error both navigate to the "assessments" outcome, and error also adds
 * an ERROR message. status and started are ignored.
 */
package com.oracle.determinations.mobile.pages;

import com.oracle.determinations.mobile.event.SyncProgressListener;
import com.oracle.determinations.mobile.platform.app.IntegrationBean;
import com.oracle.determinations.mobile.platform.util.Log;

import oracle.adfmf.framework.FeatureContext;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.framework.api.MafExecutorService;
import oracle.adfmf.java.beans.PropertyChangeListener;
import oracle.adfmf.java.beans.PropertyChangeSupport;
import oracle.adfmf.java.beans.ProviderChangeListener;
import oracle.adfmf.java.beans.ProviderChangeSupport;

/**
 * Page controller that runs a hub sync, exposes its progress and navigates
 * to the assessments page once the sync finishes or fails.
 */
public class DownloadProgressPage implements SyncProgressListener {
  /**
   * Holds the last percent reported by the sync, and is reset to 0 at the start of each doSync.
   */
  private int syncProgress;

  public void doSync() {
    // Short pause before starting the sync.
    try {
      // Blocks the calling thread for half a second; an interrupt is only logged, and the sync
      // still starts.
      Thread.sleep(500);
    } catch (InterruptedException ex) {
      Log.severe(this, ex);
    }

    setSyncProgress(0);

    
    // The bean is looked up on every call. If no bean is in application scope, this yields null
    // and the next line throws NullPointerException.
    IntegrationBean integrationBean =
      (IntegrationBean)AdfmfJavaUtilities.getELValue("#{applicationScope.integrationBean}");
    
    integrationBean.executeHubSync(this, false);
    
    
  }

  public void setSyncProgress(int syncProgress) {
    // The old value is captured before the write so the event carries both values. The new value
    // is read only when the queued task runs, so if a later update lands first, the event reports
    // that later value.
    final int oldProgress = this.syncProgress;
    this.syncProgress = syncProgress;
    // Firing the event and flushing data changes are queued on the executor instead of running
    // inline, so the sync's progress callback returns without waiting on UI work.
    MafExecutorService.execute(
      new Runnable() {
        public void run() {
          DownloadProgressPage.this.propertyChangeSupport.firePropertyChange("syncProgress", oldProgress, DownloadProgressPage.this.syncProgress);
          AdfmfJavaUtilities.flushDataChangeEvent();
        }
      }
    );
  }

  public int getSyncProgress() {
    return syncProgress;
  }

  public void progress(int percent) {
    // The sync's percent is passed through unchanged, for example progress(40) makes
    // getSyncProgress return 40.
    setSyncProgress(percent);
  }

  public void status(String message) {
  }

  public void started() {
  }

  public void finished() {
    // Navigation calls the container's doNavigation JavaScript with the "assessments" outcome, on
    // the feature current when the task runs.
    MafExecutorService.execute(
      new Runnable() {
        public void run() {
          AdfmfJavaUtilities.getFeatureContext();
          AdfmfContainerUtilities.invokeContainerJavaScriptFunction(FeatureContext.getCurrentFeatureId(), "adf.mf.api.amx.doNavigation", new Object[] { "assessments" });
        }
      }
    );
  }

  @Override
  public void error(String errorMessage) {
    MafExecutorService.execute(
      new Runnable() {
        public void run() {
          AdfmfJavaUtilities.getFeatureContext();
          AdfmfContainerUtilities.invokeContainerJavaScriptFunction(FeatureContext.getCurrentFeatureId(), "adf.mf.api.amx.doNavigation", new Object[] { "assessments" });
          // The message is added after the navigation call, addressed to the feature id read
          // inside the task.
          String featureId = AdfmfJavaUtilities.getFeatureId();
          AdfmfContainerUtilities.invokeContainerJavaScriptFunction(featureId, "adf.mf.api.amx.addMessage", new Object[] { "ERROR", errorMessage });
        }
      }
    );
  }

  // Data Change Event Support
  protected transient PropertyChangeSupport propertyChangeSupport =
    new PropertyChangeSupport(this);

  /**
   * Listeners registered here receive the "syncProgress" events fired by setSyncProgress.
   */
  public void addPropertyChangeListener(PropertyChangeListener l)
  {
    propertyChangeSupport.addPropertyChangeListener(l);
  }

  public void removePropertyChangeListener(PropertyChangeListener l)
  {
    propertyChangeSupport.removePropertyChangeListener(l);
  }

  // Remote Data Change Event Support
  protected transient ProviderChangeSupport providerChangeSupport =
    new ProviderChangeSupport(this);

  public void addProviderChangeListener(ProviderChangeListener l)
  {
    providerChangeSupport.addProviderChangeListener(l);
  }

  public void removeProviderChangeListener(ProviderChangeListener l)
  {
    providerChangeSupport.removeProviderChangeListener(l);
  }

}
