package com.oracle.determinations.mobile.pages;

import com.oracle.determinations.mobile.DatabasePersistenceService;
import com.oracle.determinations.mobile.HubUpdateService;
import com.oracle.determinations.mobile.InterviewRuntime;
import com.oracle.determinations.mobile.error.SessionResumeException;
import com.oracle.determinations.mobile.event.InterviewEventListener;
import com.oracle.determinations.mobile.event.SyncProgressListener;
import com.oracle.determinations.mobile.model.Assessment;
import com.oracle.determinations.mobile.model.InterviewScreen;
import com.oracle.determinations.mobile.model.InterviewSession;
import com.oracle.determinations.mobile.model.PolicyModel;
import com.oracle.determinations.mobile.platform.app.IntegrationBean;
import com.oracle.determinations.mobile.platform.app.MobileApplicationContext;
import com.oracle.determinations.mobile.platform.app.Utils;
import com.oracle.determinations.mobile.platform.util.BeanUtils;
import com.oracle.determinations.mobile.platform.util.Log;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.text.StringUtils;

import java.net.URI;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;

import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.framework.FeatureContext;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.framework.api.MafExecutorService;
import oracle.adfmf.framework.exception.AdfException;
import oracle.adfmf.java.beans.PropertyChangeListener;
import oracle.adfmf.java.beans.PropertyChangeSupport;
import oracle.adfmf.java.beans.ProviderChangeListener;
import oracle.adfmf.java.beans.ProviderChangeSupport;
import oracle.adfmf.javax.faces.model.SelectItem;
import oracle.adfmf.util.BundleFactory;
import oracle.maf.api.amx.MessageUtils;

/**
 Backing bean for the assessments page.
 <p>
 This page shows the list of assessments currently stored locally on the
 device.  It also handles hub login, allows the user to sync with the hub,
 and provides action methods for launching the interview screens for
 assessments.
 <p>
 Notice that this page registers itself as an implementation of the
 InterviewEventListener interface with the active MobileApplicationContext,
 in order to receive notifications of events occurring during an active
 interview.
 */
public class AssessmentsPage implements InterviewEventListener, SyncProgressListener
{
  private final ResourceBundle bundle = BundleFactory.getBundle("com.oracle.determinations.mobile.ViewControllerBundle");

  /////////////////////////
  // Transient Variables //
  /////////////////////////

  private Assessment selectedAssessment;
  private List<Assessment> assessments;
  private DatabasePersistenceService persistenceService;
  private IntegrationBean integrationBean;
  private String syncStatus;
  private String lastSyncedMessage;
  private int filterSelection;

  // Interview screen related
  private InterviewSession activeInterviewSession;

  // New assessment creation
  private String selectedPolicyModelName;
  private SelectItem[] policyModelsForNewAssessment;
  private String newAssessmentName;
  private int numberOfAssessments;
  private JSONObject newUserLoginResponseValues;

  /**
   * integrationBean must be fetched first, because persistenceService comes from it.
   * filterSelection must be set before updateAssessments reads it. Registering as a listener makes
   * the interview callbacks below reach this page. Those callbacks expect selectedAssessment to be
   * set.
   */
  public AssessmentsPage()
  {
    // Get application scope bean and store reference to it
    integrationBean = (IntegrationBean)
      AdfmfJavaUtilities.getELValue("#{applicationScope.integrationBean}");

    // The EL lookup above must yield a bean, or this line throws NullPointerException.
    this.persistenceService = integrationBean.getPersistenceService();

    // Register ourselves as a listener for interview events for this device as a whole
    MobileApplicationContext.INSTANCE.addInterviewEventListener(this);

    // 1 => hide queued, submitted and complete assessments
    this.filterSelection = 1;

    // Populate list of policy models that can be used for a new assessment
    updatePolicyModelsForNewAssessment();

    // Load all assessments
    updateAssessments();

    // Update the last synced message on initial page load only
    updateLastSyncedMessage();
  }

  ////////////////////////////
  // Action Event Listeners //
  ////////////////////////////

  /**
   Synchronize with hub.
   */
  public void handleSync(ActionEvent event)
  {
    Log.info(this, "handling sync");
    if (integrationBean.isHubInitialized()) {
      if (Utils.isNetworkConnectivityAvailable()) {
        HubUpdateService updateService = integrationBean.getUpdateService();
        if (StringUtils.isEmpty(updateService.getRefreshToken())) {
          Log.info(this, "No auth token - forcing login");
          // The refresh value changes before the external login opens, so the page rebinds.
          updateRefreshCompleteValue();
          // The callback expression resolves to applicationScope.assessmentsPage, so this bean
          // must be registered under that name for handleLoginSuccess to run.
          integrationBean.launchExternalLogin(integrationBean.getHubURL(), elHandleLoginSuccess);
        } else {
          this.doHubSync();
        }
      } else {
        final String msg = bundle.getString("MsgNetworkUnavailable");
        throw new AdfException(msg, "ERROR");
      }
    } else {
      Log.info(this, "No hub set - forcing hub config/login");
      // The page refresh is queued before the exception aborts the action.
      updateRefreshCompleteValue();
      final String msg = bundle.getString("MsgNotConnectedToHub");
      throw new AdfException(msg, "ERROR");
    }
  }

  /**
   Handles the click event on the Login button. The hub URL is cleaned,
   stored, and an external login is launched against it.

   @param event passed in action event.
   */
  public void handleLogin(ActionEvent event)
  {
    if (Utils.isNetworkConnectivityAvailable()) {
      final String hubUrl = integrationBean.getHubURL();
      final String cleanedUrl = Utils.cleanHubUrl(hubUrl);

      integrationBean.setHubURL(cleanedUrl);
      integrationBean.launchExternalLogin(cleanedUrl, elHandleLoginSuccess);
    } else {
      final String msg = bundle.getString("MsgNetworkUnavailable");
      throw new AdfException(msg, "ERROR");
    }
  }

  // EL reference to the handleLoginSuccess() method
  private static String elHandleLoginSuccess = "#{applicationScope.assessmentsPage.handleLoginSuccess}";

  /**
   Handles a successful login.

   @param jsonResponseValues JSON string representation of authe server response values received
          during login process.
   */
  public void handleLoginSuccess(final String jsonResponseValues)
  {
    JSONObject jsonObjectResponseValues = new JSONObject(jsonResponseValues);
    if (integrationBean.isHubInitialized()) {
      try {
        // We have a hub configured - check previous username
        String loggedInUsername = jsonObjectResponseValues.getString("OPA-Mobile-Username");
        String savedUsername = integrationBean.getUsername();
        // A null saved username means no user is recorded yet, so the login proceeds. The
        // comparison is case-sensitive. When the names differ, the response is stashed and the
        // confirmation popup is tapped open. handleNewUserLoginConfirmation or
        // handleNewUserLoginCancel consumes the stashed response.
        if ((null != savedUsername) && !loggedInUsername.equals(savedUsername)) {
          // We're currently logged in as a different username - prompt user for confirmation
          newUserLoginResponseValues = jsonObjectResponseValues;
          final FeatureContext featureContext = AdfmfJavaUtilities.getFeatureContext();
          AdfmfContainerUtilities.invokeContainerJavaScriptFunction(featureContext.getCurrentFeatureId(),
                                                                    "application.tapElement",
                                                                    new Object[]{"confirm_new_user_login_popup_launcher"});
        } else {
          // Either same username or no username saved yet - process the login directly
          integrationBean.processSuccessfulLogin(integrationBean.getHubURL(), jsonObjectResponseValues);
        }
      } catch (SQLException ex) {
        // A SQLException here is only logged, and the login is not processed.
        Log.severe(this, ex);
      }
    } else {
      // No hub configured
      integrationBean.processSuccessfulLogin(integrationBean.getHubURL(), jsonObjectResponseValues);
    }
  }

  /**
   Handle user confirmation of new user login.

   @param evt passed in ActionEvent from UI.
   */
  public void handleNewUserLoginConfirmation(ActionEvent evt)
  {
    // The stash is cleared after use, so each stashed response is processed at most once.
    integrationBean.processSuccessfulLogin(integrationBean.getHubURL(), newUserLoginResponseValues);
    newUserLoginResponseValues = null;
  }

  /**
   Handle user cancellation of new user login.

   @param evt passed in ActionEvent form UI
   */
  public void handleNewUserLoginCancel(ActionEvent evt)
  {
    // Cancel refreshes the page and drops the stashed response without processing it.
    updateRefreshCompleteValue();
    newUserLoginResponseValues = null;
  }

  /**
   * Launch the synchronization with the hub.
   */
  private void doHubSync()
  {
    setSyncStatus("");
    // This page receives the progress callbacks: status, finished and error.
    this.integrationBean.executeHubSync(this, true);
  }

  /////////////
  // Getters //
  /////////////

  public List getAssessments()
  {
    return assessments;
  }

  /**
   * This counts every stored assessment, before the filter is applied, so it can exceed the
   * visible list. For example, with 5 stored and 2 COMPLETE under filter 1, the list holds 3 but
   * this returns 5.
   */
  public int getNumberOfAssessments()
  {
    return this.numberOfAssessments;
  }

  /**
   * The scheme URL is read and cleared before it is validated, so each URL is handled once even
   * when it is rejected. A null URL or a URL with no authority raises an exception that the catch
   * below only logs, so no message is shown to the user.
   */
  public void handleSchemeUrl()
  {
    final String schemeURL = (String)BeanUtils.getVal("#{applicationScope.schemeUrl}");
    BeanUtils.setVal("#{applicationScope.schemeUrl}", null);

    try {
      URI uri = new URI(schemeURL);
      // The authority must equal this literal exactly, and the comparison is case-sensitive.
      if (!uri.getAuthority().equals("12.2.14")) {
        MessageUtils.sendMessage(MessageUtils.Severity.SEVERE, bundle.getString("MsgSchemeURLInvalid"));
        return;
      }
      // The path must look like "/assessments/<a>/<b>". Splitting on "/" yields a leading empty
      // string, so a valid path gives four parts. For example, "/assessments/X/7" becomes ["",
      // "assessments", "X", "7"]. String.split drops trailing empty strings, so
      // "/assessments/X/7/" is accepted as well.
      String[] pathParts = uri.getPath().split("/");
      if (pathParts.length != 4) {
        MessageUtils.sendMessage(MessageUtils.Severity.SEVERE, bundle.getString("MsgSchemeURLInvalid"));
        return;
      }
      if (!pathParts[1].equals("assessments")) {
        MessageUtils.sendMessage(MessageUtils.Severity.SEVERE, bundle.getString("MsgSchemeURLInvalid"));
        return;
      }
      // Stored assessment ids join the last two path segments with "|". For example, parts "X" and
      // "7" give the id "X|7".
      String assessmentId = pathParts[2] + "|" + pathParts[3];
      if (!persistenceService.getAssessmentIds().contains(assessmentId)) {
        MessageUtils.sendMessage(MessageUtils.Severity.SEVERE, bundle.getString("MsgSchemeURLInvalidAssessmentId"));
        return;
      }

      // The full assessment is loaded and selected before launching, because handleLaunchInterview
      // reads selectedAssessment's id.
      selectedAssessment = persistenceService.getAssessmentById(assessmentId);
      // Any exception from the launch ends in the catch below and is only logged. This includes
      // the AdfException that handleLaunchInterview throws with its user message.
      handleLaunchInterview(null);

    } catch (Exception ex) {
      Log.severe(this, ex);
    }
  }

  /**
   Launch the interview screens for the selected assessment.
   */
  public void handleLaunchInterview(ActionEvent event)
  {
    // The full record is reloaded by id, because list entries come from
    // getAllAssessmentsMetadataOnly. A null selection ends in the generic catch and surfaces as an
    // AdfException.
    try {
      final Assessment assessmentToLaunch =
        persistenceService.getAssessmentById(selectedAssessment.getId());
      this.activeInterviewSession = this.integrationBean.launchInterview(assessmentToLaunch);

      final FeatureContext featureContext = AdfmfJavaUtilities.getFeatureContext();
      AdfmfContainerUtilities.invokeContainerJavaScriptFunction(featureContext.getCurrentFeatureId(), "adf.mf.api.amx.doNavigation", new Object[] {"interview"});
    } catch (SessionResumeException ex) {
      // On a resume failure the selection is kept, because the popup's restart action,
      // handleRestartInterviewAfterResumeFailure, reads selectedAssessment again.
      Log.severe(this, ex);
      final FeatureContext featureContext = AdfmfJavaUtilities.getFeatureContext();
      AdfmfContainerUtilities.invokeContainerJavaScriptFunction(featureContext.getCurrentFeatureId(),
                                                                "application.tapElement",
                                                                new Object[]{"resume_failed_popup_launcher"});
    } catch (Exception ex) {
      Log.severe(this, ex);
      final String msgTemplate = bundle.getString("MsgFatalErrorLaunchingInterview");
      // MessageFormat renders a null exception message as the text "null".
      final String msg = MessageFormat.format(msgTemplate, ex.getMessage());
      throw new AdfException(msg, "WARNING");
    }
  }

  /**
   Restart an interview from its seed data after a resume failure.
   <p>
   This method is intended to be invoked by the user after launching an assessment
   that has previously been interviewed gives a resume failed error.  It allows
   the user to restart the assessment from its seed data instead of the saved snapshot.
   @param evt
   */
  public void handleRestartInterviewAfterResumeFailure(final ActionEvent evt)
  {
    // Both lookups sit outside the try, so their exceptions propagate unchanged rather than as an
    // AdfException. The interview is started from seed data directly through InterviewRuntime, not
    // through integrationBean.launchInterview.
    final Assessment assessmentToLaunch =
      persistenceService.getAssessmentById(selectedAssessment.getId());
    final byte[] policyModelData =
      persistenceService.getPolicyModelById(assessmentToLaunch.getPolicyModelId()).
        getData();

    try {
      this.activeInterviewSession = InterviewRuntime.startInterview(assessmentToLaunch.getPolicyModelId(),
                                                                    policyModelData,
                                                                    assessmentToLaunch.getSeedData());

      final FeatureContext featureContext = AdfmfJavaUtilities.getFeatureContext();
      AdfmfContainerUtilities.invokeContainerJavaScriptFunction(featureContext.getCurrentFeatureId(),
                                                                "adf.mf.api.amx.doNavigation",
                                                                new Object[]{"interview"});
    } catch (Exception ex) {
      Log.severe(this, ex);
      final String msgTemplate = bundle.getString("MsgFatalErrorLaunchingInterview");
      final String msg = MessageFormat.format(msgTemplate, ex.getMessage());
      throw new AdfException(msg, "ERROR");
    }
  }

  /**
   Set currently selected assessment.

   @param selectedAssessment
   */
  public void setSelectedAssessment(Assessment selectedAssessment)
  {
    this.selectedAssessment = selectedAssessment;
  }

  /**
   Get currently selected assessment

   @return selected assessment
   */
  public Assessment getSelectedAssessment()
  {
    return selectedAssessment;
  }

  /**
   Retrieve an up-to-date list of assessments and ensure that any
   configured listeners are notified of the change.
   */
  private void updateAssessments()
  {
    List<Assessment> oldAssessments = assessments;

    Set<Assessment> assessmentsSet = persistenceService.getAllAssessmentsMetadataOnly();
    assessments = new ArrayList<Assessment>(assessmentsSet);

    // Restore selected assessment if necessary
    if (null != selectedAssessment) {
      boolean selectedAssessmentFoundInNewSet = false;
      for (Assessment a : assessments) {
        if (a.getId().equals(selectedAssessment.getId())) {
          selectedAssessment = a;
          selectedAssessmentFoundInNewSet = true;
          break;
        }
      }

      // If the selected assessment was not found in the new assessment set,
      // undo the selection
      if (!selectedAssessmentFoundInNewSet) {
        selectedAssessment = null;
      }
    }

    // Sort assessments by interview lastModified timestamp (newest first)
    assessments.sort(new Comparator<Assessment>() {
        public int compare(Assessment a1, Assessment a2)
        {
          // Long.compare gives newest first and avoids the overflow that subtracting timestamps
          // could cause.
          return Long.compare(a2.getInterviewLastModified(), a1.getInterviewLastModified());
        }
      });

    // Remove items from assessments list based upon filter selection
    Set<Assessment> assessmentsToRemove = new HashSet<Assessment>();
    // Filter 1 hides QUEUED_FOR_SUBMISSION, SUBMITTED and COMPLETE. Filter 2 shows only those
    // three. Any other value shows everything.
    if (filterSelection == 1) {
      // If user has selected to show not-synced assessments,
      // add all assessments that have a sync status to the list of
      // assessments to be removed
      for (Assessment a : assessments) {
        if ((a.getStatus() == Assessment.Status.QUEUED_FOR_SUBMISSION) ||
            (a.getStatus() == Assessment.Status.SUBMITTED) ||
            (a.getStatus() == Assessment.Status.COMPLETE)) {
          assessmentsToRemove.add(a);
        }
      }
    } else if (filterSelection == 2) {
      // If user has selected to show synced assessments only,
      // add all assessments that do not have a sync status to the list of
      // assessments to be removed
      for (Assessment a : assessments) {
        if ((a.getStatus() != Assessment.Status.QUEUED_FOR_SUBMISSION) &&
            (a.getStatus() != Assessment.Status.SUBMITTED) &&
            (a.getStatus() != Assessment.Status.COMPLETE)) {
          assessmentsToRemove.add(a);
        }
      }
    }
    // The set holds the list's own elements, so removeAll finds them even under identity equality.
    assessments.removeAll(assessmentsToRemove);

    final int oldCount = this.numberOfAssessments;
    this.numberOfAssessments = assessmentsSet.size();

    // Notify any listeners on the "assessments" property that its value
    // has changed, asynchronously via MafExecutorService.
    MafExecutorService.execute(() -> {
        propertyChangeSupport.firePropertyChange("assessments", oldAssessments, assessments);
        propertyChangeSupport.firePropertyChange("numberOfAssessments", oldCount, numberOfAssessments);
        AdfmfJavaUtilities.flushDataChangeEvent();
    });
  }

  /**
   Retrieve an up-to-date list of policy models that can be used when creating
   a new (non-data-connected) assessment offline.
   */
  private void updatePolicyModelsForNewAssessment()
  {
    SelectItem[] oldPolicyModels = this.policyModelsForNewAssessment;

    // The names are PolicyModel ids. The set gives no order, so the sort below fixes it.
    List<String> nonDataConnectedPolicyModelNames = fetchNonDataConnectedPolicyModelNames();

    // Sort the policy model names alphabetically
    Collections.sort(nonDataConnectedPolicyModelNames);

    this.policyModelsForNewAssessment = new SelectItem[nonDataConnectedPolicyModelNames.size()];

    for (int i = 0; i < nonDataConnectedPolicyModelNames.size(); i++) {
      String pmName = nonDataConnectedPolicyModelNames.get(i);
      SelectItem selectItem = new SelectItem(pmName, pmName, pmName);
      this.policyModelsForNewAssessment[i] = selectItem;
    }

    int oldCount = (oldPolicyModels != null) ? oldPolicyModels.length : 0;
    int newCount = this.policyModelsForNewAssessment.length;

    // If some policy models are now available, select the first one in the list
    if (nonDataConnectedPolicyModelNames.size() != 0) {
      setSelectedPolicyModelName(nonDataConnectedPolicyModelNames.get(0));
    }

    // Notify any listeners on the "policyModelsForNewAssessment" property
    // that its value has changed, asynchronously via MafExecutorService.
    MafExecutorService.execute(() -> {
        // The count property is also fired, so bindings to getNumberPolicyModelsForNewAssessment
        // refresh. These counts are fixed locals captured at call time.
        propertyChangeSupport.firePropertyChange("numberPolicyModelsForNewAssessment", oldCount, newCount);
        propertyChangeSupport.firePropertyChange("policyModelsForNewAssessment", oldPolicyModels, policyModelsForNewAssessment);
        AdfmfJavaUtilities.flushDataChangeEvent();
    });
  }

  ////////////////////////////////////////////
  // Shared state when launching interviews //
  ////////////////////////////////////////////

  /**
   Handle return to assessment list from interview screens.*/
  public void handleReturnFromInterview(final ActionEvent event)
  {
    if (selectedAssessment != null) {
      // If the user was in the middle of an interview, save off the interview's snapshot
      if (selectedAssessment.getStatus() != Assessment.Status.PENDING_SUBMIT) {
        this.persistenceService.
          updateAssessmentInterviewSnapshot(selectedAssessment.getId(),
                                            this.activeInterviewSession.generateSnapshot(true));
        this.persistenceService.
          updateAssessmentInterviewLastModified(selectedAssessment.getId(),
                                                System.currentTimeMillis());
      }

      // Both fields are cleared before the list reloads, so no stale selection is restored.
      selectedAssessment = null;
      this.activeInterviewSession = null;
      updateAssessments();
    }
  }

  /**
   Get the value from the filterSelect dropdown on the page.

   @return value from the filterSelect dropdown
   */
  public int getFilterSelection()
  {
    return filterSelection;
  }

  /**
   Set the value from the filterSelect dropdown on the page.

   @param filterSelection value from the filterSelect dropdown
   */
  public void setFilterSelection(int filterSelection)
  {
    // Any change reapplies the filter immediately.
    this.filterSelection = filterSelection;
    updateAssessments();
  }

  /**
   Get the policy model name corresponding to the currently selected item
   in the selectPolicyModel field on the page.

   @return policy model name for currently selected item in selectPolicyModel
   dropdown.
   */
  public String getSelectedPolicyModelName()
  {
    return selectedPolicyModelName;
  }

  /**
   Set the currently selected policy model name.

   @param selectedPolicyModelName
   */
  public void setSelectedPolicyModelName(String selectedPolicyModelName)
  {
    String oldValue = this.selectedPolicyModelName;
    this.selectedPolicyModelName = selectedPolicyModelName;

    // Notify any listeners on the "selectedPolicyModelName" property
    // that its value has changed, asynchronously via MafExecutorService.
    MafExecutorService.execute(() -> {
        propertyChangeSupport.
          firePropertyChange("selectedPolicyModelName",
                             oldValue,
                             this.selectedPolicyModelName);
        AdfmfJavaUtilities.flushDataChangeEvent();
    });
  }

  /**
   Retrieve a list of (non-data-connected) policy models that can be used
   for a new assessment.

   @return array of policy model names that can be used for a new assessment.
   It is possible for this to return an empty list, meaning that no policy
   model which supports non-data-connected assessments is currently stored
   locally on the device.
   */
  public SelectItem[] getPolicyModelsForNewAssessment()
  {
    return policyModelsForNewAssessment;
  }

  /**
   Retrieve number of policy models available for new (non-data-connected)
   assessments.

   @return number of policy models available for new assessments.
   */
  public int getNumberPolicyModelsForNewAssessment()
  {
    // The array is null only before the constructor's update has run.
    if (policyModelsForNewAssessment == null) {
      return 0;
    } else {
      return policyModelsForNewAssessment.length;
    }
  }

  /**
   Gets the active interview session
   @return the active interview session
   */
  public InterviewSession getActiveInterviewSession()
  {
    return activeInterviewSession;
  }

  /**
   Sets the active interview session
   @param session active interview session
   */
  public void setActiveInterviewSession(InterviewSession session)
  {
    this.activeInterviewSession = session;
  }

  //////////////
  // Setters //
  //////////////

  /**
   Setter for policyModelsForNewAssessment.

   @param policyModelsForNewAssessment - this parameter is ignored.

   @deprecated Attempting to invoke this method will cause a runtime
   exception.
   */
  public void setPolicyModelsForNewAssessment(SelectItem[] policyModelsForNewAssessment)
  {
    // This always throws; the list changes only through updatePolicyModelsForNewAssessment.
    throw new UnsupportedOperationException();
  }

  /////////////////////////
  // Utility methods //
  /////////////////////////

  /**
   * Fetch all policy models which do not allow data-connected assessments.
   *
   * @return List of names for all policy models in the database which do not
   * allow data-connected assessments.
   */
  private List<String> fetchNonDataConnectedPolicyModelNames()
  {
    final Set<PolicyModel> allPolicyModels = this.persistenceService.getAllPolicyModels();
    List<PolicyModel> filteredList = new ArrayList<>();

    for (PolicyModel pm : allPolicyModels) {
      if (!pm.isDataConnected()) {
        filteredList.add(pm);
      }
    }

    List<String> namesList = new ArrayList<>();
    for(PolicyModel pm : filteredList) {
      namesList.add(pm.getId());
    }

    return namesList;
  }

  ////////////////////////////////////
  // New non-data-connected methods //
  ////////////////////////////////////

  /**
   Get the name of a new assessment to be created.

   @return name of a new assessment to be created.
   */
  public String getNewAssessmentName()
  {
    return newAssessmentName;
  }

  /**
   Set the name of a new assessment which is about to be created.

   @param newAssessmentName
   */
  public void setNewAssessmentName(String newAssessmentName)
  {
    this.newAssessmentName = newAssessmentName;
  }

  /**
   Launch a new assessment.
   */
  public void handleLaunchNewAssessment(ActionEvent event)
  {
    // A missing name is rejected before anything is stored.
    if (StringUtils.isEmpty(this.newAssessmentName)) {
      final String msg = bundle.getString("NewAssessmentNameMissing");
      throw new AdfException(msg, "ERROR");
    }

    // The assessment record is created before the interview starts. If starting fails, the record
    // stays stored and selectedAssessment is left unchanged.
    try {
      final Assessment newAssessment =
        this.persistenceService.createAssessment(UUID.randomUUID().toString(),
                                                 this.newAssessmentName,
                                                 this.selectedPolicyModelName,
                                                 null,
                                                 System.currentTimeMillis(),
                                                 Assessment.Status.IN_PROGRESS,
                                                 null,
                                                 null,
                                                 null,
                                                 null);

      final byte[] policyModelData =
        this.persistenceService.getPolicyModelById(this.selectedPolicyModelName).getData();
      this.activeInterviewSession =
        InterviewRuntime.startInterview(this.selectedPolicyModelName, policyModelData);
      // The selection is set only after the interview starts, so the interview callbacks then act
      // on this assessment.
      this.selectedAssessment = newAssessment;
      return;
    } catch (Exception ex) {
      Log.severe(this, ex);
      final String msgTemplate = bundle.getString("MsgErrorLaunchingNewAssessment");
      final String msg = MessageFormat.format(msgTemplate, ex.getMessage());
      throw new AdfException(msg, "ERROR");
    }
  }

  /**
   Mark selected assessment for upload to server.
   */
  public void handleMarkAssessmentForUpload(ActionEvent event)
  {
    // A selection is required. Under filter 1 the assessment then leaves the visible list.
    this.persistenceService.updateAssessmentStatus(selectedAssessment.getId(),
                                                   Assessment.Status.QUEUED_FOR_SUBMISSION);
    updateAssessments();
  }

  /**
   Remove selected assessment from local storage.
   */
  public void handleDeleteAssessment(ActionEvent event)
  {
    // The refresh also clears the selection, because its id is gone.
    this.persistenceService.deleteAssessment(selectedAssessment.getId());
    updateAssessments();
  }

  /****************************************************************************
   *************************** First Launch Support ***************************
   ****************************************************************************/

  /**
   * Record the fact that a login has been prompted on first launch.
   * <p>
   * This method is invoked from the script returned by
   * getLoginPopupTriggerCode().
   */
  public void handleFirstLaunchLoginPrompt()
  {
      this.integrationBean.setLoginPromptedFirstLaunch(true);
  }

  /**
   * Retrieve the script code which triggers the login prompt popup on first
   * launch.
   * <p>
   * This method returns inline JavaScript which is intended for inclusion
   * on the assessments page via a script include.
   *
   * @return inline JavaScript code which triggers the login prompt on first
   * launch.
   */
  public String getLoginPopupTriggerCode()
  {
    // After 250 ms the hidden popup launcher is tapped. At the same time,
    // handleFirstLaunchLoginPrompt is invoked through EL with empty callbacks. Both rely on the
    // applicationScope.assessmentsPage binding.
    return "<script>       setTimeout(function() { application.tapElement('login_popup_launcher'); }, 250); \n       adf.mf.el.invoke(\"#{applicationScope.assessmentsPage.handleFirstLaunchLoginPrompt}\", [], \"\", [], function(){}, function(){}); \n</script>";
  }

  /****************************************************************************
   ************************* Property Change support **************************
   ****************************************************************************/

  // Shared PropertyChangeSupport object
  protected transient PropertyChangeSupport propertyChangeSupport =
    new PropertyChangeSupport(this);
  /**
   * Although declared late, these initializers run before the constructor body, so the updates
   * fired from the constructor can already use them.
   */
  protected transient ProviderChangeSupport providerChangeSupport =
    new ProviderChangeSupport(this);

  public void addPropertyChangeListener(PropertyChangeListener l)
  {
    this.propertyChangeSupport.addPropertyChangeListener(l);
  }

  public void removePropertyChangeListener(PropertyChangeListener l)
  {
    this.propertyChangeSupport.removePropertyChangeListener(l);
  }

  public void addProviderChangeListener(final ProviderChangeListener l)
  {
    this.providerChangeSupport.addProviderChangeListener(l);
  }

  public void removeProviderChangeListener(final ProviderChangeListener l)
  {
    this.providerChangeSupport.removeProviderChangeListener(l);
  }

  /****************************************************************************
   *********************** InterviewEventListener support *********************
   ****************************************************************************/

  public void onStartInterview(InterviewSession session) throws Exception
  {
    return;
  }

  public void onResumeInterview(InterviewSession session) throws Exception
  {
    return;
  }

  /**
   * The screen action is tested first, so selectedAssessment is dereferenced only on STOP screens.
   * There it must be non-null.
   */
  public void beforeRenderScreen(InterviewScreen intrScreen) throws Exception
  {
    // On a STOP screen, update the status of non-data-connected assessments
    // to COMPLETE
    if (intrScreen.getScreenAction() == InterviewScreen.ScreenAction.STOP &&
        (!selectedAssessment.isDataConnected())) {
      this.persistenceService.
        updateAssessmentStatus(selectedAssessment.getId(),
                               Assessment.Status.COMPLETE);
      updateAssessments();
    }
  }

  public void onDataChange(InterviewScreen intrScreen) throws Exception
  {
    return;
  }

  public void onInterviewSubmit(InterviewSession session) throws Exception
  {
    // Only data-connected assessments store submit data. Their snapshot comes from
    // activeInterviewSession, not from the session argument, so that field must be set.
    if (selectedAssessment.isDataConnected())
    {
      // Save decision model data
      final String submitData = session.exportData(true, true);
      this.persistenceService.updateAssessmentSubmitData(selectedAssessment.getId(),
                                                         submitData);

      // Save interview session snapshot
      this.persistenceService.
        updateAssessmentInterviewSnapshot(selectedAssessment.getId(),
                                          this.activeInterviewSession.generateSnapshot(false));
      this.persistenceService.
        updateAssessmentInterviewLastModified(selectedAssessment.getId(),
                                              System.currentTimeMillis());

      // Auto-mark skips the PENDING_SUBMIT stage and queues the assessment at once, then navigates
      // back asynchronously.
      if (integrationBean.isAutoMarkForUploadOnSubmit()) {
        this.persistenceService.
          updateAssessmentStatus(selectedAssessment.getId(),
                                 Assessment.Status.QUEUED_FOR_SUBMISSION);
        updateAssessments();
        MafExecutorService.execute
        (() -> {
            final FeatureContext featureContext =
              AdfmfJavaUtilities.getFeatureContext();
            AdfmfContainerUtilities.
              invokeContainerJavaScriptFunction(featureContext.getCurrentFeatureId(),
                                                "adf.mf.api.amx.doNavigation",
                                                new Object[] { "__back" });
        });
      } else {
        // PENDING_SUBMIT is what onExit later promotes to QUEUED_FOR_SUBMISSION and what
        // handleReturnFromInterview uses to skip the snapshot.
        this.persistenceService.
          updateAssessmentStatus(selectedAssessment.getId(),
                                 Assessment.Status.PENDING_SUBMIT);

        // Display popup for user to confirm if submission should be
        // marked for upload
        BeanUtils.getInterviewPage().setSubmitPopupToDisplay("mark_upload_popup_launcher");
        // The popup is set on both interview page beans, since either one may be the screen in
        // use.
        BeanUtils.getAugust2016InterviewPage().setSubmitPopupToDisplay("mark_upload_popup_launcher");
      }
    }
    else
    {
      // Display popup for user as to why UPLOAD not available
      BeanUtils.getInterviewPage().setSubmitPopupToDisplay("non_data_connected_submit_popup_launcher");
      BeanUtils.getAugust2016InterviewPage().setSubmitPopupToDisplay("non_data_connected_submit_popup_launcher");
    }
  }

  public void onCheckpoint(byte[] checkpointData) throws Exception
  {
    return;
  }

  /**
   * Only the persisted status is reset; the displayed list is not refreshed here.
   */
  public void onRestart() throws Exception
  {
    this.persistenceService.
      updateAssessmentStatus(selectedAssessment.getId(),
                             Assessment.Status.IN_PROGRESS);
  }

  /**
   * Handle interview exit event.
   * <p>
   * The navigation calls are scheduled asynchronously through
   * MafExecutorService.execute().
   *
   * @param url the url to redirect to after the interview exits.
   * @throws Exception if updating the assessment fails
   */
  public void onExit(String url) throws Exception
  {
    // This branch decides on the persisted status, not on the in-memory selection. PENDING_SUBMIT
    // is promoted to QUEUED_FOR_SUBMISSION. Any other status except QUEUED_FOR_SUBMISSION saves a
    // snapshot. QUEUED_FOR_SUBMISSION saves nothing.
    if (this.persistenceService.getAssessmentById(selectedAssessment.getId()).getStatus() == Assessment.Status.PENDING_SUBMIT)
    {
      // Update status and navigate back to assessments page
      this.persistenceService.
        updateAssessmentStatus(selectedAssessment.getId(),
                               Assessment.Status.QUEUED_FOR_SUBMISSION);
      updateAssessments();
      MafExecutorService.execute
        (() -> {
          final FeatureContext featureContext =
            AdfmfJavaUtilities.getFeatureContext();
          AdfmfContainerUtilities.
            invokeContainerJavaScriptFunction(featureContext.getCurrentFeatureId(),
                                              "adf.mf.api.amx.doNavigation",
                                              new Object[] { "assessments" });
      });
    }
    else if (this.persistenceService.getAssessmentById(selectedAssessment.getId()).getStatus() != Assessment.Status.QUEUED_FOR_SUBMISSION)
    {
        // Only update the snapshot, etc... if the status is not QUEUED
        this.persistenceService.updateAssessmentInterviewSnapshot(selectedAssessment.getId(),
                                                                  this.activeInterviewSession.generateSnapshot(true));
        this.persistenceService.updateAssessmentInterviewLastModified(selectedAssessment.getId(),
                                                                      System.currentTimeMillis());
        updateAssessments();
        MafExecutorService.execute
          (() -> {
            final FeatureContext featureContext =
              AdfmfJavaUtilities.getFeatureContext();
            AdfmfContainerUtilities.
              invokeContainerJavaScriptFunction(featureContext.getCurrentFeatureId(),
                                                "adf.mf.api.amx.doNavigation",
                                                new Object[] { "assessments" });
        });
    }

    // The snapshot has already been generated synchronously above, and the queued lambdas read
    // neither field, so clearing them here is fine.
    selectedAssessment = null;
    this.activeInterviewSession = null;

    // Now navigate to external URL
    MafExecutorService.execute
      (() -> {
        final FeatureContext featureContext =
          AdfmfJavaUtilities.getFeatureContext();
        // The url parameter is captured by the lambda, so the redirect uses the value passed to
        // onExit.
        AdfmfContainerUtilities.
          invokeContainerJavaScriptFunction(featureContext.getCurrentFeatureId(),
                                            "redirectToUrl",
                                            new Object[] { url });
    });
  }

  /****************************************************************************
   ********************** SyncProgressListener support *********************
   ****************************************************************************/

  /**
   * Update the synchronization status.
   *
   * @param syncStatus the new sync status string
   */
  private void setSyncStatus(final String syncStatus)
  {
    String oldProgress = this.syncStatus;
    this.syncStatus = syncStatus;

    // Notify any listeners on the "syncStatus" property that its value
    // has changed, asynchronously via MafExecutorService.
    MafExecutorService.execute(() -> {
        // The old value is fixed now, but the new value is read when the lambda runs. Quick
        // successive calls can therefore report the latest status more than once.
        propertyChangeSupport.firePropertyChange("syncStatus", oldProgress, this.syncStatus);
        AdfmfJavaUtilities.flushDataChangeEvent();
    });
  }

  /**
   * Get the current synchronization status.
   *
   * @return the current synchronization status
   */
  public String getSyncStatus()
  {
    return this.syncStatus;
  }

  /**
   * Get the last synchronized message
   *
   * @return message indicating latest sync occurred.
   */
  public String getLastSyncedMessage()
  {
    return this.lastSyncedMessage;
  }

  /**
   * Update the local last synchronized message to reflect the most recent
   * synchronization occurred.
   */
  private void updateLastSyncedMessage()
  {
    final long timestampHubLastUpdated = this.integrationBean.getHubLastSynced();
    // A timestamp of zero or less means no sync has happened, so the message is left unchanged. It
    // is null until the first sync.
    if (timestampHubLastUpdated > 0) {
      // A fresh SimpleDateFormat is built on each call because the class is not thread-safe. It
      // formats in the device's default time zone.
      final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      final String lastUpdatedTemplate = bundle.getString("LastUpdated");
      final String lastUpdatedMessage = MessageFormat.format(lastUpdatedTemplate, df.format(new Date(timestampHubLastUpdated)));
      setLastSyncedMessage(lastUpdatedMessage);
    }
  }

  /**
   * Update the local last synchronized message to reflect a successful
   * synchronization action having occurred.
   *
   * @param lastSyncedMessage the message indicating latest synchronization
   * completed successfully.
   */
  private void setLastSyncedMessage(final String lastSyncedMessage)
  {
    final String oldValue = this.lastSyncedMessage;
    this.lastSyncedMessage = lastSyncedMessage;

    // Notify any listeners on the "lastSyncedMessage" property that its
    // value has changed, asynchronously via MafExecutorService.
    MafExecutorService.execute(() -> {
        propertyChangeSupport.
          firePropertyChange("lastSyncedMessage", oldValue,
                             this.lastSyncedMessage);
        AdfmfJavaUtilities.flushDataChangeEvent();
    });
  }

  /**
   * Value which is changed to trigger a data refresh of the page.
   */
  private String refreshCompleteValue;

  /**
   * Updates the refresh complete value which is used to trigger a
   * refresh of the page.
   */
  private void updateRefreshCompleteValue()
  {
    String oldRefreshCompleteValue = this.refreshCompleteValue;

    // The current millisecond count gives a new value on each call, which is what triggers the
    // refresh.
    this.refreshCompleteValue = Long.toString(System.currentTimeMillis());

    // Notify any listeners on the "refreshCompleteValue" property that its
    // value has changed, asynchronously via MafExecutorService.
    MafExecutorService.execute(() -> {
        propertyChangeSupport.
          firePropertyChange("refreshCompleteValue", oldRefreshCompleteValue,
                             this.refreshCompleteValue);
        AdfmfJavaUtilities.flushDataChangeEvent();
    });
  }

  /**
   * Get the value used as a trigger to refresh the page.
   *
   * @return the refresh complete value used as a trigger to refresh the page
   */
  public String getRefreshCompleteValue()
  {
    return this.refreshCompleteValue;
  }

  /**
   * @see SyncProgressListener#progress(int)
   */
  @Override
  public void progress(int percent) {}

  /**
   * @see SyncProgressListener#status(String)
   */
  @Override
  public void status(String message)
  {
    final String displayMessage;

    // The sync service sends English text, which is mapped to localized strings. Unknown text is
    // shown as it is. A null message throws NullPointerException in a String switch.
    switch (message) {
      case "Retrieving status of policy models": {
        displayMessage = bundle.getString("StatusRetrievePolicyModelsStatus");
        break;
      }

      case "Retrieving status of assessments": {
        displayMessage = bundle.getString("StatusRetrieveAssessmentsStatus");
        break;
      }

      case "Downloading new and updated policy models": {
        displayMessage = bundle.getString("StatusDownloadPolicyModels");
        break;
      }

      case "Downloading new and updated assessments": {
        displayMessage = bundle.getString("StatusDownloadAssessments");
        break;
      }

      case "Uploading submitted assessments": {
        displayMessage = bundle.getString("StatusUploadAssessments");
        break;
      }

      default: {
        displayMessage = message;
      }
    }

    this.setSyncStatus(displayMessage);
  }

  /**
   * @see SyncProgressListener#started()
   */
  @Override
  public void started() {}

  /**
   * @see SyncProgressListener#finished()
   */
  @Override
  public void finished()
  {
    // An empty status hides the progress text once the sync ends.
    this.setSyncStatus("");
  }

  /**
   * @see SyncProgressListener#error(String)
   */
  @Override
  public void error(String errorMessage)
  {
    // Errors appear as a page message. The sync status is not cleared here.
    AdfmfContainerUtilities.
      invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                        "adf.mf.api.amx.addMessage",
                                        new Object[] { "ERROR", errorMessage});
  }

  /**
   * Refresh all data and update properties to trigger UI refresh.
   */
  public void refreshAll()
  {
    // This refreshes the message, then the page trigger, then the assessment list, then the model
    // list. Each one queues its own notifications.
    updateLastSyncedMessage();
    updateRefreshCompleteValue();
    updateAssessments();
    updatePolicyModelsForNewAssessment();
  }
}
