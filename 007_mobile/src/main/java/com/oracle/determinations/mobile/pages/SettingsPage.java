/*
 * Backs a settings page that logs in to a hub, possibly a new one, through the application-scoped
 * IntegrationBean. Login actions launch an external login whose result comes back to
 * handleReLoginSuccess. If the hub is initialized and either the user or the hub URL differs, the
 * response is held and a confirmation popup opens. Otherwise the login is committed at once. The
 * popup's confirm handler commits the held response and its cancel handler drops it, while
 * newHubUrl is cleaned on set and broadcast as a property change.
 */
package com.oracle.determinations.mobile.pages;

import com.oracle.determinations.mobile.platform.app.IntegrationBean;
import com.oracle.determinations.mobile.platform.app.Utils;
import com.oracle.determinations.mobile.platform.util.Log;
import com.oracle.determinations.util.json.JSONObject;

import java.sql.SQLException;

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

public class SettingsPage {

  /**
   * Fetched once in the constructor, so this page must be created after the bean is in application
   * scope.
   */
  private IntegrationBean integrationBean;

  /**
   * Holds the login response from the moment the confirmation popup opens until the user confirms
   * or cancels; it is null otherwise.
   */
  private JSONObject newUserLoginResponseValues;
  
  /**
   * Holds the hub URL entered on the page, already passed through Utils.cleanHubUrl; null means
   * the saved hub URL is used.
   */
  private String newHubUrl;

  public SettingsPage() {
    integrationBean = (IntegrationBean)AdfmfJavaUtilities.getELValue("#{applicationScope.integrationBean}");
  }

  public void handleSettingsEdit(ActionEvent event) {
    // Only the edit action checks connectivity. Without it, an AdfException with severity ERROR is
    // thrown to the caller.
    if (Utils.isNetworkConnectivityAvailable()) {
      // The EL expression names this page's handleReLoginSuccess, in application scope, as the
      // callback for the login result.
      integrationBean.launchExternalLogin(newHubUrl, "#{applicationScope.settingsPage.handleReLoginSuccess}");
    } else {
      throw new AdfException("Please connect to mobile data or wifi to log in.", "ERROR");
    }
  }

  public void handleLogin(ActionEvent event) {
    // Logs in to the saved hub URL, but a non-null newHubUrl that differs from it still triggers
    // the confirmation popup in handleReLoginSuccess.
    integrationBean.launchExternalLogin(integrationBean.getHubURL(), "#{applicationScope.settingsPage.handleReLoginSuccess}");
  }

  public void handleLogout(ActionEvent event) {
    integrationBean.logoutFromHub();
  }

  public void handleReLoginSuccess(String jsonResponseValues) {
    JSONObject jsonObjectResponseValues = new JSONObject(jsonResponseValues);

    String savedHubUrl = integrationBean.getHubURL();
    
    if (integrationBean.isHubInitialized()) {
      try {
        String savedUsername = integrationBean.getUsername();
        String loggedInUsername = jsonObjectResponseValues.getString("OPA-Mobile-Username");
        
        // For example, saved user A and response user B opens the popup, and so does a newHubUrl
        // that differs from the saved URL. A null saved username never triggers on the user test.
        if ((savedUsername != null && !loggedInUsername.equals(savedUsername)) ||
            (newHubUrl != null && !newHubUrl.equals(savedHubUrl))) {
          // A different user or hub: ask for confirmation in a pop up first
          
          newUserLoginResponseValues = jsonObjectResponseValues;
          
          // The popup is opened by tapping its launcher element through container JavaScript,
          // queued on the executor.
          MafExecutorService.execute(new Runnable() {
            public void run() {
              AdfmfJavaUtilities.getFeatureContext();
              AdfmfContainerUtilities.invokeContainerJavaScriptFunction(FeatureContext.getCurrentFeatureId(), "application.tapElement", new Object[] { "confirm_new_user_relogin_popup_launcher" });
            }
          });
          
        } else {
          
          // Same user and same hub: commit to newHubUrl if it is set, otherwise to the saved URL.
          if (newHubUrl == null) {
            integrationBean.processSuccessfulLogin(savedHubUrl, jsonObjectResponseValues);          
          } else {
            integrationBean.processSuccessfulLogin(newHubUrl, jsonObjectResponseValues);          
          }
          
        }
      } catch (SQLException ex) {
        // A SQLException in this branch is only logged; no popup or retry follows.
        Log.severe(this, ex);
      }
    } else {
      // Hub not initialized: the login is committed directly with newHubUrl as given, which stays
      // null if nothing was entered.
      integrationBean.processSuccessfulLogin(newHubUrl, jsonObjectResponseValues);          
    }
  }

  public void handleNewUserReLoginConfirmation(ActionEvent evt) {
    // Uses the same fallback as the direct path: newHubUrl if set, otherwise the saved URL.
    String hubUrl = newHubUrl == null ? integrationBean.getHubURL() : newHubUrl;
    integrationBean.processSuccessfulLogin(hubUrl, newUserLoginResponseValues);    
    // Cleared after committing so a later confirm cannot reuse a stale response.
    newUserLoginResponseValues = null;
  }
  
  public void handleNewUserReLoginCancel(ActionEvent evt) {
    newUserLoginResponseValues = null;
  }
  
  public String getNewHubUrl() {
    return newHubUrl;
  }

  public void setNewHubUrl(String newHubUrl) {
    final String oldValue = this.newHubUrl;
    // Stored in cleaned form, so the getter and the event's new value return the cleaned URL, not
    // the raw input.
    this.newHubUrl = Utils.cleanHubUrl(newHubUrl);
    
    MafExecutorService.execute(new Runnable() {
      public void run() {
        SettingsPage.this.propertyChangeSupport.firePropertyChange("newHubUrl", oldValue, SettingsPage.this.newHubUrl);
        AdfmfJavaUtilities.flushDataChangeEvent();
      }
    });
  }

  public boolean isAutoMarkForUploadOnSubmit() {
    // The flag is read through to the bean on each call; the page keeps no copy, and the setter
    // fires no change event.
    return integrationBean.isAutoMarkForUploadOnSubmit();
  }

  public void setAutoMarkForUploadOnSubmit(boolean autoMarkForUploadOnSubmit) {
    integrationBean.setAutoMarkForUploadOnSubmit(autoMarkForUploadOnSubmit);
  }
  
  // Data Change Event Support
  protected transient PropertyChangeSupport propertyChangeSupport =
    new PropertyChangeSupport(this);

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
