package com.oracle.determinations.mobile.platform.app;

import com.oracle.determinations.mobile.DatabasePersistenceService;
import com.oracle.determinations.mobile.model.Assessment;
import com.oracle.determinations.mobile.model.InterviewSession;
import com.oracle.determinations.mobile.pages.AssessmentsPage;
import com.oracle.determinations.mobile.platform.util.BeanUtils;
import com.oracle.determinations.mobile.platform.util.Log;
import com.oracle.determinations.util.text.StringUtils;

import java.util.Properties;

import oracle.adfmf.feature.LifeCycleListener;
import oracle.adfmf.framework.FeatureContext;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;

/**
 * The implementation of oracle.adfmf.feature.LifeCycleListener is 
 * required for an AMF feature in order for logic to be executed 
 * on activation or deactivation of the feature.
 */
public class FeatureLifeCycleListener implements LifeCycleListener {
  private DatabasePersistenceService persistenceService = new DatabasePersistenceService();
  
  public FeatureLifeCycleListener() {
  }

  /**
   * Runs on every activation. It compares the recorded version with the built-in release string,
   * seeds or upgrades data, handles a pending scheme URL, then starts auto sync.
   */
  public void activate() {
    // Retrieve version from properties file - determine when it is
    // an upgrade and set flags appropriately
    Properties appProperties = PropertiesUtils.loadApplicationProperties();
    String recordedReleaseVersion = appProperties.getProperty("version");
    // Only the exact string "true" counts. A missing property means the hub is not initialized.
    boolean isHubInitialized = "true".equals(appProperties.getProperty("hubInitialized"));
    String currentReleaseVersion = "12.2.27.347";
    
    // A fresh service is created on each activation, and deactivate uses the same instance.
    persistenceService = new DatabasePersistenceService();
    
    // First run means no recorded version, no initialized hub and no policy models in the
    // database. Any other mismatch, including an older or unreadable version, follows the upgrade
    // path.
    if (!currentReleaseVersion.equals(recordedReleaseVersion)) {
      // If the current release version does not match the recorded release version retrieved from the 
      // properties file, then potentially the app was upgraded so perform post-upgrade operations.
      
      if (StringUtils.isEmpty(recordedReleaseVersion) && !isHubInitialized && persistenceService.getAllPolicyModels().isEmpty()) {
        // This is the first run -- load sample data into the db and record
        // the current release version.

        Utils.loadSamplePolicyModelsFromClasspath(persistenceService);

        Utils.createSampleAssessments(persistenceService);
        
        // The version is recorded after seeding, so later activations skip the first-run branch.
        appProperties.setProperty("version", currentReleaseVersion);
        PropertiesUtils.writeApplicationProperties(appProperties);
      } else {
        Log.info(this, "Application upgraded - EULA must be shown");
        // An upgrade resets EULA acceptance so the EULA is shown again.
        appProperties.setProperty("eulaAccepted", "false");
        appProperties.setProperty("version", currentReleaseVersion);
        PropertiesUtils.writeApplicationProperties(appProperties);

        // This is not the first run -- reload the sample models,
        // but only if the hub has not been initialized yet
        if (!isHubInitialized) {
          // Once a hub is initialized, sample models are left untouched.
          Log.info(this, "Upgrading sample policy models");
          Utils.loadSamplePolicyModelsFromClasspath(persistenceService);
        }
        
      }
    }

    // Start auto-integration work.

    IntegrationBean integrationBean =
      (IntegrationBean)AdfmfJavaUtilities.getELValue("#{applicationScope.integrationBean}");

    if (integrationBean != null) {  
      // Set by the app-level OpenURL listener. When present, it is handled and the interview page
      // is opened.
      String schemeURL = (String)BeanUtils.getVal("#{applicationScope.schemeUrl}");

      if (!StringUtils.isEmpty(schemeURL)) {
        integrationBean.handleSchemeUrl();

        AdfmfJavaUtilities.getFeatureContext();
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(FeatureContext.getCurrentFeatureId(), "adf.mf.api.amx.doNavigation", new Object[] { "interview" });
      }

      // Auto sync starts whether or not a scheme URL was handled. Deactivate stops it.
      integrationBean.startAutoSync();
    }
  }

  public void deactivate() {
    // Save session
    Log.info(this, "Saving session");
    AssessmentsPage assessmentsPage =
      (AssessmentsPage)AdfmfJavaUtilities.getELValue("#{applicationScope.assessmentsPage}");
      
      InterviewSession activeSession = assessmentsPage.getActiveInterviewSession();
      Assessment activeAssessment = assessmentsPage.getSelectedAssessment();
    // A snapshot is written only when both a session and a selected assessment exist. Last
    // modified is set to the current time in milliseconds.
    if (activeSession != null && activeAssessment != null) {
      persistenceService.updateAssessmentInterviewSnapshot(activeAssessment.getId(), activeSession.generateSnapshot(false));
      persistenceService.updateAssessmentInterviewLastModified(activeAssessment.getId(), System.currentTimeMillis());
    }
    Log.info(this, "Finished saving session");

    // After the session has been saved, stop the auto sync task
    IntegrationBean integrationBean =
      (IntegrationBean)AdfmfJavaUtilities.getELValue("#{applicationScope.integrationBean}");
      
    // Auto sync is stopped only after the session has been saved.
    integrationBean.stopAutoSync();
  }
}
