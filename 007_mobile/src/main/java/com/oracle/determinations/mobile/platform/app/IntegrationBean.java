/*
 * Links the mobile app to a remote Hub and keeps that link's state in three places: app flags in a
 * properties file, the username and refresh token in the local database, and the Hub URL and
 * version in preference scope. The constructor restores the Hub connection from those stored
 * values, loads the flags and schedules a periodic background sync. Login takes two steps:
 * launchExternalLogin checks connectivity and the Hub version, installs a fresh HubUpdateService
 * and opens the external login page, and the login callback then calls processSuccessfulLogin to
 * store the tokens and start the first sync. Every sync goes through executeHubSync, which runs
 * one HubSyncRunner thread at a time, and setters fire property change events on the framework
 * executor so bound pages pick up changes.
 */
package com.oracle.determinations.mobile.platform.app;

import com.oracle.determinations.mobile.DatabasePersistenceService;
import com.oracle.determinations.mobile.HubUpdateService;
import com.oracle.determinations.mobile.InterviewRuntime;
import com.oracle.determinations.mobile.error.HubPermissionException;
import com.oracle.determinations.mobile.error.HubVersionException;
import com.oracle.determinations.mobile.error.InvalidAccessTokenException;
import com.oracle.determinations.mobile.error.InvalidRefreshTokenException;
import com.oracle.determinations.mobile.event.SyncProgressListener;
import com.oracle.determinations.mobile.model.Assessment;
import com.oracle.determinations.mobile.model.AssessmentSubmissionFailure;
import com.oracle.determinations.mobile.model.HubUpdate;
import com.oracle.determinations.mobile.model.InterviewSession;
import com.oracle.determinations.mobile.pages.AssessmentsPage;
import com.oracle.determinations.mobile.pages.DownloadProgressPage;
import com.oracle.determinations.mobile.pages.LogsPage;
import com.oracle.determinations.mobile.platform.util.BeanUtils;
import com.oracle.determinations.mobile.platform.util.Log;
import com.oracle.determinations.util.StaticExecutor;
import com.oracle.determinations.util.VersionUtils;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.text.StringUtils;

import java.net.URI;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import oracle.adfmf.framework.FeatureContext;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.framework.api.MafExecutorService;
import oracle.adfmf.framework.exception.AdfException;
import oracle.adfmf.java.beans.PropertyChangeListener;
import oracle.adfmf.java.beans.PropertyChangeSupport;
import oracle.adfmf.java.beans.ProviderChangeListener;
import oracle.adfmf.java.beans.ProviderChangeSupport;
import oracle.adfmf.util.BundleFactory;
import oracle.maf.api.amx.MessageUtils;

/**
 * Bean whose getters and setters are read and written through EL expressions and bound pages, with
 * property change events for the values that pages observe.
 */
public class IntegrationBean {

    /**
     * Keys under which the refresh token and username are kept in the persistence service's
     * key-value store.
     */
    private static final String REFRESH_TOKEN_KEY = "refreshToken";
    private static final String USERNAME_KEY = "username";

    /**
     * Field names read from the login response JSON in processSuccessfulLogin.
     */
    public static final String LOGIN_SUCCESS_ACCESS_TOKEN =
            "OPA-Mobile-AccessToken";
    public static final String LOGIN_SUCCESS_ACCESS_TOKEN_EXPIRY =
            "OPA-Mobile-AccessToken-Expiry";
    public static final String LOGIN_SUCCESS_REFRESH_TOKEN =
            "OPA-Mobile-RefreshToken";
    public static final String LOGIN_SUCCESS_USERNAME =
            "OPA-Mobile-Username";

    /**
     * Source of every user-facing error text and log message produced here.
     */
    private final ResourceBundle bundle =
        BundleFactory.getBundle("com.oracle.determinations.mobile.ViewControllerBundle");

    /**
     * Loaded once in the constructor; each setter that changes a flag writes the whole set back
     * through PropertiesUtils, and flags are stored as "true" or "false" strings.
     */
    private Properties appSettings;

    private DatabasePersistenceService persistenceService;
    /**
     * Replaced by a new instance in launchExternalLogin; HubSyncRunner reads it through
     * getUpdateService when a run starts.
     */
    private HubUpdateService updateService;
    /**
     * Held only in memory, unlike the settings-backed flags, so it starts as false on each new
     * bean.
     */
    private boolean hubUpdatesAvailable;
    private boolean loggedIntoHub;

    /** Thread for executing sync of mobile database with Hub. */
    private Thread syncThread = null;
    /**
     * Makes the no-connectivity message appear once per outage; a timer tick that finds
     * connectivity again resets it.
     */
    private boolean loggedFailedAutoSyncDueToNoConnectivity = false;

    /**
     * Builds the services first because restoring the session, reading settings and the first
     * auto-sync tick all depend on them.
     */
    public IntegrationBean() {

        this.persistenceService = new DatabasePersistenceService();
        this.updateService = new HubUpdateService(this.persistenceService);
        this.loggedIntoHub = false;

        // Restore the previous session state, if any.
        try {
            // Restoring needs both the Hub URL and Hub version in preference scope; if reading the
            // refresh token throws SQLException, the service keeps the URL but gets no token, and
            // the error is only logged.
            String hubVersion = this.getHubVersion();
            String hubUrl = this.getHubURL();
            if(!StringUtils.isEmpty(hubUrl) && !StringUtils.isEmpty(hubVersion)) {
                this.updateService = new HubUpdateService(this.persistenceService);
                this.updateService.setHubUrl(this.getHubURL());

                String storedRefreshToken = this.getRefreshToken();
                if (!StringUtils.isEmpty(storedRefreshToken)) {
                    this.updateService.setRefreshToken(storedRefreshToken);
                }
            }
        } catch (SQLException ex) {
            Log.severe(this, ex);
        }

        // Settings must be loaded before startAutoSync, because the first tick runs with zero
        // delay and reads hubInitialized from appSettings.
        this.appSettings = PropertiesUtils.loadApplicationProperties();

        startAutoSync();
    }

    /**
     * Expects a URL whose authority equals VERSION_TOKEN and whose path is /assessments/A/B; for
     * example the path "/assessments/p1/42" splits into ["", "assessments", "p1", "42"], length 4,
     * giving the assessment id "p1|42".
     */
    public void handleSchemeUrl() {

        final String VERSION_TOKEN = "12.2.14";
        final String ASSESSMENTS_TOKEN = "assessments";

        final String schemeURL =
            (String) BeanUtils.getVal("#{applicationScope.schemeUrl}");
        // Cleared before parsing, so each scheme URL is handled once even if it turns out to be
        // invalid.
        BeanUtils.setVal("#{applicationScope.schemeUrl}", null);

        try {
            URI uri = new URI(schemeURL);

            if (!uri.getAuthority().equals(VERSION_TOKEN)) {
                MessageUtils.sendMessage(MessageUtils.Severity.SEVERE,
                                         bundle.getString("MsgSchemeURLInvalid"));
                return;
            }
            // split drops trailing empty strings, so "/assessments/p1/42/" also yields four parts,
            // while any extra or missing segment fails the length check.
            String[] pathParts = uri.getPath().split("/");
            if (pathParts.length != 4) {
                MessageUtils.sendMessage(MessageUtils.Severity.SEVERE,
                                         bundle.getString("MsgSchemeURLInvalid"));
                return;
            }
            if (!pathParts[1].equals(ASSESSMENTS_TOKEN)) {
                MessageUtils.sendMessage(MessageUtils.Severity.SEVERE,
                                         bundle.getString("MsgSchemeURLInvalid"));
                return;
            }

            String assessmentId = pathParts[2] + "|" + pathParts[3];
            // The assessment must already exist in the local database; the URL cannot create one.
            if (!persistenceService.getAssessmentIds().contains(assessmentId)) {
                MessageUtils.sendMessage(MessageUtils.Severity.SEVERE,
                                         bundle.getString("MsgSchemeURLInvalidAssessmentId"));
                return;
            }

            Assessment assessmentToLaunch =
                this.persistenceService.getAssessmentById(assessmentId);

            // launchInterview may change the assessment's stored status before the page receives
            // the session.
            InterviewSession session = this.launchInterview(assessmentToLaunch);

            AssessmentsPage assessmentsPage =
                (AssessmentsPage) AdfmfJavaUtilities.getELValue("#{applicationScope.assessmentsPage}");
            assessmentsPage.setActiveInterviewSession(session);
            assessmentsPage.setSelectedAssessment(assessmentToLaunch);
        } catch (Exception ex) {
            Log.severe(this, ex);
        }

    }

    /**
     * Chooses between starting and resuming an interview from the assessment's status and
     * snapshot; the policy model bytes are loaded from the database for every branch, so a missing
     * policy model fails before any status change.
     */
    public InterviewSession launchInterview(Assessment assessmentToLaunch) throws Exception {

        byte[] policyModelData =
            persistenceService.getPolicyModelById(assessmentToLaunch.getPolicyModelId()).getData();

        InterviewSession session;
        // A new assessment starts from its seed data and is stored as IN_PROGRESS, so a later
        // launch falls through to the snapshot branch.
        if (assessmentToLaunch.getStatus() == Assessment.Status.NOT_STARTED) {
            session = InterviewRuntime.startInterview(assessmentToLaunch.getPolicyModelId(),
                                                                    policyModelData,
                                                                    assessmentToLaunch.getSeedData());
            persistenceService.updateAssessmentStatus(assessmentToLaunch.getId(),
                                                      Assessment.Status.IN_PROGRESS);
        } else if (assessmentToLaunch.getStatus() == Assessment.Status.SUBMITTED) {
            // A submitted assessment resumes with its load-after-submit data, and any submit left
            // pending is completed; its stored status is not changed.
            session = InterviewRuntime.resumeInterview(assessmentToLaunch.getPolicyModelId(),
                                                                     policyModelData,
                                                                     assessmentToLaunch.getInterviewSnapshot(),
                                                                     assessmentToLaunch.getLoadAfterSubmitData());
            if (session.hasPendingSubmit()) {
                session.completeSubmit();
            }
        } else if (assessmentToLaunch.getStatus() == Assessment.Status.SUBMISSION_FAILED) {
            // A failed submission is rolled back in the resumed session and the assessment is
            // stored as IN_PROGRESS again.
            session = InterviewRuntime.resumeInterview(assessmentToLaunch.getPolicyModelId(),
                                                                     policyModelData,
                                                                     assessmentToLaunch.getInterviewSnapshot());
            session.rollbackSubmit();
            persistenceService.updateAssessmentStatus(assessmentToLaunch.getId(),
                                                      Assessment.Status.IN_PROGRESS);
        } else if (assessmentToLaunch.getInterviewSnapshot() != null) {
            // Any other status resumes from the snapshot when one exists; otherwise the interview
            // starts afresh from seed data, without a status update.
            session = InterviewRuntime.resumeInterview(assessmentToLaunch.getPolicyModelId(),
                                                                     policyModelData,
                                                                     assessmentToLaunch.getInterviewSnapshot());
        } else {
            session = InterviewRuntime.startInterview(assessmentToLaunch.getPolicyModelId(),
                                                                    policyModelData,
                                                                    assessmentToLaunch.getSeedData());
        }
        return session;

    }

    /**
     * The interval comes from the deployment properties in seconds; a missing or non-numeric value
     * makes parseLong throw NumberFormatException and no timer is scheduled.
     */
    public synchronized void startAutoSync() {

        long syncWaitInterval = Long.parseLong(PropertiesUtils.loadDeploymentProperties().getProperty("app.deployment.update.interval"));

        // Periodically sync with the Hub in the background.
        StaticExecutor.getScheduledExecutor().scheduleAtFixedRate(() -> {
            // Ticks do nothing until a sync has succeeded once and set hubInitialized.
            if (isHubInitialized()) {
                if (Utils.isNetworkConnectivityAvailable()) {
                    loggedFailedAutoSyncDueToNoConnectivity = false;
                    // A null listener and no forced login mean an auth failure on a timer sync
                    // only raises hubUpdatesAvailable.
                    executeHubSync(null, false);

                // Log an error if network connectivity is unavailable when the auto-sync timer fires.
                } else if (!loggedFailedAutoSyncDueToNoConnectivity) {
                    // If the logs page is not available yet, the flag stays false and the next
                    // offline tick tries to log again.
                    LogsPage logsPage =
                        (LogsPage) AdfmfJavaUtilities.getELValue("#{applicationScope.logs}");
                    if (logsPage != null) {
                        String logMessage = bundle.getString("MsgAutoSyncNoConnectivity");
                        logsPage.logUpdateException(logMessage);
                        loggedFailedAutoSyncDueToNoConnectivity = true;
                    }
                }
            }
        }, 0, syncWaitInterval, TimeUnit.SECONDS);
    }

    /**
     * Shuts down the static executor that startAutoSync scheduled on, which stops the periodic
     * sync task.
     */
    public synchronized void stopAutoSync() {
        StaticExecutor.shutdownExecutor();
    }

    /**
     * Written to the properties file at once, so the choice survives a restart.
     */
    public void setEulaAccepted(boolean accepted) {
        this.appSettings.setProperty("eulaAccepted", Boolean.toString(accepted));
        PropertiesUtils.writeApplicationProperties(this.appSettings);
    }

    public boolean isEulaAccepted() {
        // Any value except the exact string "true", including an absent key, reads as false; the
        // other flag getters follow the same rule.
        boolean isEulaAccepted = "true".equals(this.appSettings.getProperty("eulaAccepted"));
        return isEulaAccepted;
    }

    /**
     * Synchronized because the timer task, sync thread and login handling all read this flag.
     */
    public synchronized boolean isHubInitialized() {
        boolean isHubInitialized =
            "true".equals(this.appSettings.getProperty("hubInitialized"));
            return isHubInitialized;
    }

    public synchronized void setHubInitialized(boolean hubInitialized) {
        // The old value is read before the change so the event carries both values.
        final boolean oldValue = isHubInitialized();
        this.appSettings.setProperty("hubInitialized", Boolean.toString(hubInitialized));
        PropertiesUtils.writeApplicationProperties(this.appSettings);

        // The event is fired later on the framework executor, and flushDataChangeEvent pushes the
        // change to bound UI components.
        MafExecutorService.execute(() -> {
            propertyChangeSupport.firePropertyChange("hubInitialized",
                                                     oldValue, hubInitialized);
            AdfmfJavaUtilities.flushDataChangeEvent();
        });
    }

    public boolean isAutoMarkForUploadOnSubmit() {

        boolean isAutoMark =
            "true".equals(this.appSettings.getProperty("autoMarkForUploadOnSubmit"));
        return isAutoMark;
    }

    public void setAutoMarkForUploadOnSubmit(boolean autoMark) {
        this.appSettings.setProperty("autoMarkForUploadOnSubmit", Boolean.toString(autoMark));
        PropertiesUtils.writeApplicationProperties(this.appSettings);
    }

    /**
     * Returns -1 when no sync has been recorded; otherwise the epoch milliseconds that
     * HubSyncRunner stored after its last successful sync.
     */
    public long getHubLastSynced() {

        long hubLastSynced;
        String strHubLastSynced = this.appSettings.getProperty("hubLastSynced");
        if (strHubLastSynced == null || strHubLastSynced.isEmpty()) {
            hubLastSynced = -1;
        } else {
            hubLastSynced =
                Long.parseLong(strHubLastSynced);
        }
        return hubLastSynced;
    }

    public void setHubLastSynced(long hubLastSynced) {

        this.appSettings.setProperty("hubLastSynced",
                                                   Long.toString(hubLastSynced));
        PropertiesUtils.writeApplicationProperties(this.appSettings);
    }

    /**
     * The Hub URL lives in preference scope, not in appSettings, so it is edited and stored
     * separately from the flags.
     */
    public String getHubURL() {
        String baseURL =
            (String) AdfmfJavaUtilities.getELValue("#{preferenceScope.application.hub.url}");
        return baseURL;
    }

    public void setHubURL(String url) {
        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.hub.url}",
                                      url);
    }
    
    public String getHubVersion() {
        String baseURL =
            (String) AdfmfJavaUtilities.getELValue("#{preferenceScope.application.hub.version}");
        return baseURL;
    }
    
    /**
     * Static, unlike getHubVersion, because it writes only to preference scope and uses no bean
     * state.
     */
    public static void setHubVersion(String url) {
        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.hub.version}",
                                      url);
    }

    /**
     * Unlike the other setters, the event reads the field when it runs rather than a captured
     * value, and no data change flush follows.
     */
    public void setHubUpdatesAvailable(boolean hubUpdatesAvailable) {
        final boolean oldValue = this.hubUpdatesAvailable;
        this.hubUpdatesAvailable = hubUpdatesAvailable;
        MafExecutorService.execute(() -> propertyChangeSupport.firePropertyChange("hubUpdatesAvailable", oldValue, this.hubUpdatesAvailable));
    }

    public boolean isHubUpdatesAvailable() {
        return hubUpdatesAvailable;
    }

    public boolean isLoginPromptedFirstLaunch() {

        boolean promptedForLogin =
            "true".equals(this.appSettings.getProperty("loginPromptedFirstLaunch"));
        return promptedForLogin;
    }

    /**
     * Persisted before the event is queued, so listeners that read the getter see the new value.
     */
    public void setLoginPromptedFirstLaunch(boolean promptedForLogin) {
        final boolean oldValue = isLoginPromptedFirstLaunch();
        this.appSettings.setProperty("loginPromptedFirstLaunch",
                                                   Boolean.toString(promptedForLogin));
        PropertiesUtils.writeApplicationProperties(this.appSettings);

        MafExecutorService.execute(() -> {
            propertyChangeSupport.firePropertyChange("loginPromptedFirstLaunch",
                                                     oldValue, promptedForLogin);
            AdfmfJavaUtilities.flushDataChangeEvent();
        });
    }

    /**
     * Passing null clears the stored token, as logoutFromHub does.
     */
    public void setRefreshToken(String refreshToken) throws SQLException {
        persistenceService.setKeyValue(REFRESH_TOKEN_KEY, refreshToken);
    }

    public String getUsername() throws SQLException {
        return persistenceService.getKeyValue(USERNAME_KEY);
    }

    /**
     * The old username is read from the database first so the change event carries it; a read
     * failure aborts the update.
     */
    public void setUsername(String username) throws SQLException {
        final String oldValue = getUsername();
        persistenceService.setKeyValue(USERNAME_KEY, username);

        MafExecutorService.execute(() -> {
            propertyChangeSupport.firePropertyChange("username",
                                                     oldValue, username);
            AdfmfJavaUtilities.flushDataChangeEvent();
        });
    }

    public String getRefreshToken() throws SQLException {
        return persistenceService.getKeyValue(REFRESH_TOKEN_KEY);
    }

    /**
     * Formats the bundle's version template with the fixed application version string.
     */
    public String getAppVersionAsString() {
        String template = bundle.getString("VersionAsString");
        return MessageFormat.format(template, "12.2.27.347");
    }

    public DatabasePersistenceService getPersistenceService() {
        return this.persistenceService;
    }

    public HubUpdateService getUpdateService() {
        return this.updateService;
    }

    public boolean isLoggedIntoHub() {
        return loggedIntoHub;
    }

    /**
     * Set true by HubSyncRunner after a successful sync and false by logoutFromHub.
     */
    public void setLoggedIntoHub(boolean loggedIntoHub) {
        final boolean oldValue = this.loggedIntoHub;
        this.loggedIntoHub = loggedIntoHub;
        MafExecutorService.execute(() -> {
            propertyChangeSupport.firePropertyChange("loggedIntoHub",
                                                     oldValue, this.loggedIntoHub);
            AdfmfJavaUtilities.flushDataChangeEvent();
        });
    }

    /**
     * Clears the stored refresh token and both in-memory tokens but keeps the username, Hub URL
     * and database, so a later login by the same user on the same Hub keeps local data.
     */
    public void logoutFromHub() {
        try {
            setRefreshToken(null);
            updateService.setAccessToken(null, -1);
            updateService.setRefreshToken(null);
            setLoggedIntoHub(false);
        } catch (SQLException ex) {
            Log.severe(this, ex);
        }
    }

    /**
     * Failures reach the caller as AdfException with a localized message; only after every check
     * passes is the updateService replaced and the login page opened.
     */
    public void launchExternalLogin(String hubUrl, String elCallbackFunction) {

        // A null callback falls back to the assessments page's handleLoginSuccess.
        if (elCallbackFunction == null) {
            elCallbackFunction = "#{applicationScope.assessmentsPage.handleLoginSuccess}";
        }

        // Validate the hub URL
        if (StringUtils.isEmpty(hubUrl)) {
            throw new AdfException(bundle.getString("MsgMissingHubCredentials"),
                                   "ERROR");
        }

        // Ensure that the device has network connectivity.
        try {
            // The AdfException is rethrown unchanged so the no-network message is not replaced by
            // the generic network-error one.
            if (!Utils.isNetworkConnectivityAvailable()) {
                throw new AdfException(bundle.getString("MsgNetworkUnavailable"),
                                       "ERROR");
            }
        } catch (AdfException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.severe(this, ex);
            throw new AdfException(bundle.getString("MsgNetworkError"), "ERROR");
        }

        // Now try to launch the hub's login page. When login is successful, a success callback
        // will trigger a redirect to DownloadProgress.amx to sync with the hub.
        String mobileLandingUrl =
            new StringBuilder().append(hubUrl).append("/authenticate/mobile").append("?ui=min").toString();

        // The Hub version is fetched with a temporary service so the live updateService is not
        // replaced unless the Hub passes the version check.
        try {
            // Try to get the hub version of a newly configured hub URL
            HubUpdateService tempUpdateService = new HubUpdateService(this.persistenceService);
            tempUpdateService.setHubUrl(hubUrl);
            String hubReleaseVersion = tempUpdateService.getHubVersion();
            
            //Create an exception for any version of the Hub whose compatibility with this version of the mobile application is not guaranteed..
            if (!this.isHubReleaseVersionCompatible(hubReleaseVersion)){
                // The exception carries the Hub's release version for the message built in the
                // catch below.
                throw new HubVersionException(hubReleaseVersion);
            }
            
            // Now store the new hub version in the application-scoped preference
            this.setHubVersion(hubReleaseVersion);
            
            // Now update the global HubUpdateService instance with the new hub URL
            HubUpdateService currentUpdateService = new HubUpdateService(this.persistenceService);
            // The new service carries only the URL. Its tokens are set by the login callback
            // (the assessments page's handleLoginSuccess by default), which acts on this instance.
            currentUpdateService.setHubUrl(hubUrl);
            // The new service has a URL but no tokens, so a sync that runs before the login
            // callback sees no tokens and follows the not-logged-in path.
            this.updateService = currentUpdateService;

            // After setting the hub URL, also try to launch the login webpage.
            AdfmfJavaUtilities.getFeatureContext();
            // The container JavaScript function "externalLogin" receives the landing URL, which
            // ends in "/authenticate/mobile?ui=min", and the EL callback to run on success.
            final String featureId = FeatureContext.getCurrentFeatureId();
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(featureId,
                                                                      "externalLogin",
                                                                      new Object[] { mobileLandingUrl, elCallbackFunction });

        } catch (HubVersionException ex) {
            // The message reports the Hub's version together with the app version "12.2.27".
            Log.severe(this, ex);
            String hubVersion = ex.getReleaseVersion();
            throw new AdfException(MessageFormat.format(bundle.getString("MsgHubFutureVersion"), hubVersion, "12.2.27"),
                                   "ERROR");
        } catch (Exception ex) {
            // Every other failure, including a failed version fetch, is reported to the user as a
            // connection or certificate problem.
            Log.severe(this, ex);
            throw new AdfException(bundle.getString("MsgFailConnectionCheckCert"),
                                   "ERROR");
        }
    }
    
    /**
     * Accepts a Hub at exactly 12.2.26, exactly 12.2.27, or any version VersionUtils ranks higher
     * than 12.2.27; for example 12.2.25 returns false and 12.2.30 returns true.
     */
    private boolean isHubReleaseVersionCompatible(String hubVersion) {
        
        // check if the Hub version is precisely the first compatible Hub version.
        if(VersionUtils.isVersion(hubVersion, "12.2.26")) {
            return true;
        }
        
        // check if the Hub version is exactly the current version of the mobile application package
        if(VersionUtils.isVersion(hubVersion, "12.2.27")) {
            return true;
        }
        
        // check if the Hub version is higher than the current mobile application version
        if(VersionUtils.isHigherVersion(hubVersion, "12.2.27")) {
            return true;
        }
        
        
        // if we've reached this point, the HUB is below minimum allowed version
        return false;
    }
    
    /**
     * Handles the login callback's data: decides whether local data must be cleared, installs the
     * tokens, persists the session and starts the first sync.
     */
    public void processSuccessfulLogin(String hubUrl, JSONObject loginResponseValues) {
        try {
            final String username =
                loginResponseValues.getString(IntegrationBean.LOGIN_SUCCESS_USERNAME);
            
            //Remember old Hub URL and username
            final String oldHubUrl = this.getHubURL();
            // The old URL and username must be read before setUsername and setHubURL below
            // overwrite them, or the comparison would always match.
            final String oldUsername = this.getUsername();

            //If a new user is logging in or the new user is using a different hub, clear the existing mobile tables.
            if (this.isHubInitialized() != true || !username.equals(oldUsername) || !hubUrl.equals(oldHubUrl)) {
                this.persistenceService.clearDatabase();
            }

            final String accessToken =
                loginResponseValues.getString(IntegrationBean.LOGIN_SUCCESS_ACCESS_TOKEN);
            final long accessTokenExpiry =
                loginResponseValues.getLong(IntegrationBean.LOGIN_SUCCESS_ACCESS_TOKEN_EXPIRY);
            final String refreshToken =
                loginResponseValues.getString(IntegrationBean.LOGIN_SUCCESS_REFRESH_TOKEN);

            //Update persisted username/refreshToken.
            this.updateService.setHubUrl(hubUrl);
            
            // The access token and its expiry are kept only in the service; the refresh token is
            // also persisted so the constructor can restore the session.
            this.updateService.setAccessToken(accessToken, accessTokenExpiry);
            this.updateService.setRefreshToken(refreshToken);
            this.setRefreshToken(refreshToken);
            this.setUsername(username);
            this.setHubURL(hubUrl);

            //After successful login, do initial hub sync          
            DownloadProgressPage progressPage =
                (DownloadProgressPage) AdfmfJavaUtilities.getELValue("#{applicationScope.downloadProgressPage}");
            // The sync starts before navigation, so the download page is already running when it
            // is shown.
            progressPage.doSync();

            //Navigate to next page, which is download progress page.
            AdfmfJavaUtilities.getFeatureContext();
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(FeatureContext.getCurrentFeatureId(),
                                                                      "adf.mf.api.amx.doNavigation",
                                                                      new Object[] { "download" });
        } catch (SQLException ex) {
            Log.severe(this, ex);
        }
                
    }


    //
    // Property change support
    // -----------------------
    protected transient PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
    /**
     * Listeners can register here, but this class fires no provider change events itself.
     */
    protected transient ProviderChangeSupport providerChangeSupport = new ProviderChangeSupport(this);

    /**
     * Pages register here to receive the events that the setters queue on the framework executor.
     */
    public void addPropertyChangeListener(PropertyChangeListener l) {
        propertyChangeSupport.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        propertyChangeSupport.removePropertyChangeListener(l);
    }

    public void addProviderChangeListener(ProviderChangeListener l) {
        providerChangeSupport.addProviderChangeListener(l);
    }

    public void removeProviderChangeListener(ProviderChangeListener l) {
        providerChangeSupport.removeProviderChangeListener(l);
    }


    /**
     * Synchronize this mobile application with the current Intelligent Advisor Hub. Optionally
     * notify the given {@code progressListener} about the progress of the Hub sync.
     * The parameter {@code forceNewLoginOnAuthFailure} specifies whether in case the person
     * is not logged in, or their session is expired the mobile application should force
     * a new login flow. If {@code forceNewLoginOnAuthFailure} is {@code true}, then in case
     * the person is not logged in the mobile application will launch the external login.
     *
     * @param progressListener - the sync progress listener to notify about sync operations,
     *                         <tt>null</tt> if not provided.
     * @param forceNewLoginOnAuthFailure - should a new login flow be forced on if the person
     *                                   is not logged in, or has an expired session?
     */
    public synchronized void executeHubSync(final SyncProgressListener progressListener,
                                            final boolean forceNewLoginOnAuthFailure) {

        try {
            // A new thread starts only when none is running; a call made during a running sync
            // returns without syncing, and its listener is never notified.
            if (syncThread == null || !syncThread.isAlive()) {
                if (syncThread != null) {
                    // The previous thread has already finished, so this join returns at once.
                    syncThread.join();
                }

                // The thread is named after the runner class, which makes it easy to spot in
                // thread dumps and logs.
                syncThread =
                        new Thread(new HubSyncRunner(progressListener, forceNewLoginOnAuthFailure),
                            HubSyncRunner.class.getCanonicalName());
                syncThread.start();
            }
        } catch (InterruptedException ex) {
            Log.info(this, ex.getMessage());
        }
    }

    /**
     * Body of one sync run: it checks for tokens, then syncs, logs and updates flags, or handles
     * permission, token and other failures, and finally refreshes the logs page.
     */
    private class HubSyncRunner implements Runnable {

        private SyncProgressListener progressListener;
        private boolean forceNewLoginOnAuthFailure;

        public HubSyncRunner(SyncProgressListener progressListener,
                             boolean forceNewLoginOnAuthFailure) {
            this.progressListener = progressListener;
            this.forceNewLoginOnAuthFailure = forceNewLoginOnAuthFailure;
        }

        @Override
        public void run() {
            Log.info(this, "Start hub sync");

            // The service is read once when the run starts, so a replacement made by
            // launchExternalLogin during the run does not affect it.
            final HubUpdateService updateService = getUpdateService();
            final AssessmentsPage assessmentsPage =
                (AssessmentsPage) AdfmfJavaUtilities.getELValue("#{applicationScope.assessmentsPage}");
            final LogsPage logsPage =
                (LogsPage) AdfmfJavaUtilities.getELValue("#{applicationScope.logs}");

            // Check if we are logged into the Hub. If not - either
            // force a new login flow or let's give the UI a chance
            // to prompt the person to login.
            if (updateService.getAccessToken() == null &&
                updateService.getRefreshToken() == null) {
                
                // A forced login reopens the external login page for the stored Hub URL with the
                // assessments page callback.
                if (forceNewLoginOnAuthFailure) {
                    launchExternalLogin(getHubURL(),
                                        "#{applicationScope.assessmentsPage.handleLoginSuccess}");
                } else {
                    // Without a forced login only the flag is raised, and nothing is synced.
                    setHubUpdatesAvailable(true);
                }

            } else {
                try {
                    List<AssessmentSubmissionFailure> submissionFailures = new ArrayList<>();
                    // synchronizeWithHub fills submissionFailures as an output list alongside the
                    // updates it returns.
                    List<HubUpdate> updatesList = updateService.synchronizeWithHub(progressListener, submissionFailures);
                    if (!updatesList.isEmpty()) {
                        logsPage.logLibraryChanges(updatesList.toArray(new HubUpdate[updatesList.size()]));
                    }
                    if (!submissionFailures.isEmpty()) {
                        logsPage.logAssessmentSubmissionFailures(submissionFailures);
                    }

                    // hubInitialized enables the timer's sync work, and the timestamp feeds
                    // getHubLastSynced; all four flags are set only on success.
                    setHubInitialized(true);
                    setHubLastSynced(System.currentTimeMillis());
                    setHubUpdatesAvailable(false);
                    setLoggedIntoHub(true);

                    // Refresh the assessment page
                    MafExecutorService.execute(() -> assessmentsPage.refreshAll());

                } catch (HubPermissionException ex) {
                    // Mobile permission error
                    String errorMessage =
                        bundle.getString("MsgNoHubMobilePermissions");
                    if (progressListener != null) {
                        progressListener.error(errorMessage);
                    }
                    Log.severe(this, ex);

                    // Log the error
                    logsPage.logUpdateException("Error during sync with Intelligent Advisor Hub: " +
                                                errorMessage);

                } catch (InvalidAccessTokenException | InvalidRefreshTokenException ex) {
                    // Token issues: refresh or access.
                    getUpdateService().setAccessToken(null, -1);
                    // Both tokens are cleared so the next run takes the not-logged-in path until a
                    // new login supplies tokens.
                    getUpdateService().setRefreshToken(null);

                    // If there was a problem refreshing tokens, force a new Hub login.
                    if (forceNewLoginOnAuthFailure) {
                        // Same handling as the no-token case above, now applied after the Hub
                        // rejected the tokens.
                        launchExternalLogin(getHubURL(),
                                            "#{applicationScope.assessmentsPage.handleLoginSuccess}");
                    } else {
                        setHubUpdatesAvailable(true);
                    }

                } catch (Exception ex) {
                    // Other error....
                    String errorMessage = bundle.getString("MsgGenericSyncError");
                    // Errors other than permission and token ones get the generic message, both on
                    // the listener and in the log page.
                    if (progressListener != null) {
                        progressListener.error(errorMessage);
                    }
                    Log.severe(this, ex);

                    // Log the error
                    logsPage.logUpdateException(errorMessage);
                }
            }

            // Refresh the logs page
            MafExecutorService.execute(() -> logsPage.refreshLog());

            // Reached on every path through the run, including failures, except when an exception
            // escapes run.
            Log.info(this, "End hub sync");
        }
    }

}
