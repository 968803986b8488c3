package com.oracle.determinations.mobile.platform.controller.local;

import com.oracle.determinations.connector.core.CheckpointUtils;
import com.oracle.determinations.connector.core.DataAdaptor;
import com.oracle.determinations.engine.Formatter;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.RestoredSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.error.DataLoadError;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.interview.engine.screens.CaptchaInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.web.common.ApplicationContext;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.ControlFactory;
import com.oracle.determinations.interview.web.common.exceptions.error.LocaleNotSupportedError;
import com.oracle.determinations.interview.web.common.resources.MessageService;
import com.oracle.determinations.interview.web.common.resources.ResourceManager;
import com.oracle.determinations.interview.web.v2_0.controller.InterviewAuthentication;
import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;
import com.oracle.determinations.interview.web.v2_0.util.SeedDataUtils;
import com.oracle.determinations.mobile.error.SessionDataImportException;
import com.oracle.determinations.mobile.error.SessionResumeException;
import com.oracle.determinations.mobile.platform.app.MobileApplicationContext;
import com.oracle.determinations.mobile.platform.util.FileResourceUtils;
import com.oracle.determinations.mobile.platform.util.Log;
import com.oracle.determinations.mobile.platform.util.MobileSessionImporter;
import com.oracle.determinations.util.URI;
import com.oracle.determinations.util.io.BufferedResource;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.plugins.events.EventDispatcher;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationDispatcher;
import com.oracle.determinations.util.xml.XMLStreamUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * An implementation of the SessionContext interface for use within the native mobile platform.
 * This is an abstract class intended to be extended to connect the Interview Engine to the
 * mobile application's storage mechanism.
 */
public abstract class AbstractMobileSessionContext implements SessionContext
{
  // ==================================================================
  //   Attributes
  // ==================================================================

  /** Manages the creation of UI Controls based on TagStrings */
  protected ControlFactory controlFactory;
  
  /** The current Interview Session.  May be null */
  protected InterviewSession session;
  
  /** The ApplicationContext we're running in to tie the Interview Engine to this app */
  protected MobileApplicationContext appContext;
  
  /** Fence for us to scroll down to if we need to redraw all screens above the post scroll target */
  protected String interviewFence;
  
  /** GoalState of the current interview.  May be null if there is no current interview. */
  protected String currentGoalState;
  
  /** The plain text name of the currently loaded rulebase */
  protected String unencodedRulebaseName;
  
  /** The data adaptor used for submitting collected data */
  protected DataAdaptor adaptor;
  
  /** Seed data that was used when creating/resuming this session, if any */
  protected String seedData;
  
  /** application resources directory path (if using json interview) */
  protected String resourcesDirectoryPath;

  /** 
   * Unique uid for this session context (so we can distinguish between new and resumed sessions 
   * and remove checkpoints individually)
   */
  private String uid;

  /** 
   * The most recently accessed ResourceManager.  Used to resolve ResourceBundles.
   * If we switch languages, this needs to be reset
   */
  protected transient ResourceManager resourceManager = null;
  
  /** Interview fence for the PREVIOUS submit.  Can be used for backtrack on an error. */
  protected String previousInterviewFence;
  
  /** Do we have a pending submit that needs to be flushed.  This is persisted by the checkpoint */
  protected boolean hasPendingSubmit;

  /** Getter for previousInterviewFence */
  public String getPreviousInterviewFence()
  {
    return previousInterviewFence;
  }


  /** Setter for previousInterviewFence */
  public void setPreviousInterviewFence(String previousInterviewFence)
  {
    this.previousInterviewFence = previousInterviewFence;
  }


  /** Getter for hasPendingSubmit */
  public boolean hasPendingSubmit()
  {
    return hasPendingSubmit;
  }


  /** Setter for hasPendingSubmit */
  public void setHasPendingSubmit(boolean hasPendingSubmit)
  {
    this.hasPendingSubmit = hasPendingSubmit;
  }


  // ==================================================================
  //   Construction
  // ==================================================================
  
  /**
   * Default Constructor
   */
  public AbstractMobileSessionContext(MobileApplicationContext appContext)
  {
    controlFactory = new ControlFactory();
    this.appContext = appContext;
    adaptor = new NoOpDataAdaptorPlugin(this);
    // A fresh random id for each context, used to tell this context's checkpoints apart from those
    // of other contexts.
    uid = UUID.randomUUID().toString();
  }


  // ==================================================================
  //   Shared implementation
  // ==================================================================

  /**
   * Import the supplied XDS data into the specified session
   * 
   * @param session The current session
   * @param xdsDataReader The XML Input Reader
   * @throws SessionDataImportException if there are any errors processing the supplied XDS data.
   * @throws XMLStreamException for XDS parsing issues
   */
  public static void importSessionDataXMLIntoSession(InterviewSession session, Reader xdsDataReader)
    throws SessionDataImportException, XMLStreamException
  {
    // A parse failure while creating the reader escapes unwrapped, before any transaction has
    // begun.
    XMLStreamReader xmlStreamReader = XMLStreamUtils.createReader(xdsDataReader);
    
    // The import and the think run in one transaction, so a failure at any step leaves the rule
    // session as it was before the call.
    session.beginTransaction();
    
    try
    {
      MobileSessionImporter.readSessionData(
        xmlStreamReader, session.getRuleSession());
      // Rules are re-evaluated over the imported data before the commit.
      session.getRuleSession().think();

      session.commitTransaction();
    } catch (Exception ex)
    {
      // Every failure is rolled back and rethrown as a SessionDataImportException carrying just
      // that exception's message.
      session.rollbackTransaction();

      List<String> msg = new ArrayList<String>(1);
      msg.add(ex.getMessage());
      throw new SessionDataImportException(msg);
    }
    
  }


  public EventDispatcher getEventDispatcher()
  {
    return null;
  }


  public InstrumentationDispatcher getInstrumentationDispatcher()
  {
    return null;
  }


  public ControlFactory getControlFactory()
  {
    return controlFactory;
  }


  public InterviewSession getInterviewSession()
  {
    return session;
  }

  /**
   * Start a new session with the specified rulebase and locale
   */
  public InterviewSession startNewSession(
    InterviewRulebase rulebase, String requestedLocale)
  {
    if (hasActiveSession())
    {
      // The old session is destroyed before the new one is built, so a failure later in this
      // method leaves no active session.
      destroySession();
    }

    ResourceManager manager = appContext.getResourceManager(rulebase);
    String supportedLocale = getSupportedLocale(requestedLocale, rulebase);
    InterviewSession newSession = new InterviewSession(
      rulebase, supportedLocale, appContext.getPluginRegistry(), null, null, null);

    try
    {
      // Clearing temporary files is best effort. A failure is logged and the new session still
      // starts.
      FileResourceUtils.deleteTemporaryFiles();
    }
    catch (Exception ex)
    {
      Log.severe(this, ex);
    }
    if (newSession.useJSONInterview())
    {
      // Resources are written only for JSON interviews. Otherwise resourcesDirectoryPath keeps
      // whatever value it had before.
      resourcesDirectoryPath = writeResourcesToDisk(rulebase, supportedLocale);
    }
    setInterviewSession(newSession, manager);
    return newSession;
  }
  /** Getter for resourcesDirectoryPath */
  public String getResourcesDirectoryPath()
  {
    return resourcesDirectoryPath;
  }


  protected String writeResourcesToDisk(InterviewRulebase rulebase, 
                                   String locale)
  {
    String rulebaseName = rulebase.getName();
    // The layout is root/rulebaseName/locale/resourceFilePath. For example, rulebase "Benefits",
    // locale "en-US" and file "img/logo.png" give <root>/Benefits/en-US/img/logo.png.
    String resourcesPath = FileResourceUtils.getResourcesPath() + File.separator + rulebaseName + File.separator + locale;
    
    for (String resourceFilePath : rulebase.getResourceFiles())
    {
      BufferedResource resource = rulebase.getResourceFile(resourceFilePath);
      File destFile = new File(resourcesPath + File.separator + resourceFilePath);
      destFile.getParentFile().mkdirs();
      try
      {
        // Without REPLACE_EXISTING this throws if the file already exists. That case, like any
        // other copy failure, is logged, the existing file is left in place and the loop moves on.
        Files.copy(resource.getContent(), destFile.toPath());
      }
      catch (IOException ex)
      {
        Log.severe(this, ex);
      }
    }
    // The directory path is returned even when some copies failed.
    return resourcesPath;
  }

  /**
   * Not yet implemented
   * 
   * @throws UnsupportedOperationException
   */
  public TransactionResult startNewInterview(
    String rulebaseName, String locale, Map<String, String> startParams, InterviewAuthentication auth)
  {
    throw new UnsupportedOperationException();
  }


  /**
   * Start a new session with the specified rulebase, locale, and seed data (xml or json)
   */
  public InterviewSession startNewSession(
    InterviewRulebase rulebase, String locale, String seedData)
    throws SessionDataImportException, XMLStreamException
  {
    InterviewSession session = startNewSession(rulebase, locale);
    if (seedData != null && !seedData.isEmpty())
    {
      // XML data....
      if (seedData.startsWith("<?xml"))
      {
        importSessionDataXMLIntoSession(session, new StringReader(seedData));
      }
      else // Json data....
      {
        SeedDataUtils.setData(session, seedData, false);
      }
      // Only recorded after a successful import. If the import throws, the new session is already
      // current and seedData keeps its previous value.
      this.seedData = seedData;
    }
    return session;
  }

  /**
   * Get an XML byte[] containing the session state
   * Checkpoints the session silently (no calls to plugins) into a byte[] XML checkpoint
   * @param force - force a full checkpoint (don't do differential)
   */
  public abstract byte[] snapshotSession(boolean force);


  /**
   * Extract the common resume behavior for setting fields
   */
  public InterviewSession resumeSession(
    InterviewRulebase rulebase, byte[] sessionSnapshot, 
    String loadAfterSubmitData, String requestedLocale)
    throws SessionResumeException, SessionDataImportException, XMLStreamException
  {
    // The session and the restored fields are installed only when the restore reports no errors.
    // All error messages are then collected into one SessionResumeException.
    RestoredSession restoredSession = restoreFromCheckpoint(
      rulebase, requestedLocale, new ByteArrayInputStream(sessionSnapshot), null, null);
    if (restoredSession.getErrors().size() > 0)
    {
      List<String> errorMessages = new ArrayList<String>();
      for (com.oracle.determinations.interview.engine.data.error.Error err : restoredSession.getErrors())
      {
        errorMessages.add(err.getMessage());
      }
      throw new SessionResumeException(errorMessages);
    }

    InterviewSession session = restoredSession.getSession();

    if (loadAfterSubmitData != null && !loadAfterSubmitData.isEmpty())
    {
      // Post-submit data is always read as XML and is applied on top of the restored checkpoint.
      importSessionDataXMLIntoSession(session, new StringReader(loadAfterSubmitData));
    }

    return session;
  }


  /**
   * Restart the current session
   */
  public TransactionResult restartSession()
  {
    // Requires an active session. The rulebase and locale are carried over, and startNewSession
    // destroys the current session.
    startNewSession(this.session.getRulebase(), this.session.getLocale());

    // re-import seed data if applicable
    TransactionResult tr = new TransactionResult();
    // Seed data saved at creation or resume is re-applied so a restart returns to the seeded
    // state.
    if (seedData != null && !seedData.isEmpty())
    {
      try
      {
        if (seedData.startsWith("<?xml"))
        {
          importSessionDataXMLIntoSession(this.session, new StringReader(seedData));
        }
        else
        {
          SeedDataUtils.setData(this.session, seedData, false);
        }
      }
      catch (SessionDataImportException | XMLStreamException ex)
      {
        // On restart, import failures are reported in the result rather than thrown.
        tr.addError(new DataLoadError(ex));
      }
    }

    // Fired even when re-applying the seed data failed.
    appContext.fireOnRestart();

    return tr;
  }
  
/**
   * Connector version of doSubmit, which passes the current screen so attachments can be read and committed.
   * 
   * @param screen Screen values, for reading the attachments
   * @return TransactionResult
   */
  public TransactionResult doConnectorSubmit(InterviewScreen screen)
  {
    if (!hasActiveSession())
    {
      throw new IllegalArgumentException(
        "Can not restart a session that does not exist.");
    }
  
    // The constructor installs a no-op adaptor, so this is null only if a subclass clears it.
    if (adaptor != null)
    {
      // We won't have files to download as we're going to upload instead
      List<InterviewAttachment> filesToUpload = session.generateScreenSubmitFiles(screen);
      return adaptor.submitData(session, filesToUpload);
    }
    else
    {
      return new TransactionResult();
    }
  }
  /**
   * Changes the session's language to the one specified.
   * This operation copies the current session's data into
   * a new Interview Session in the new language.
   */
  public TransactionResult changeLanguage(String newLocale)
  {
    if (!hasActiveSession())
    {
      throw new IllegalArgumentException(
        "Can not change the language for a session that does not exist.");
    }
    
    TransactionResult result = new TransactionResult();

    // Null, empty or unsupported locales are reported as errors, and the current session stays
    // unchanged.
    if (newLocale == null || 
         newLocale.length() == 0 || 
         !session.getRulebase().supportsLocale(newLocale))
    {
      result.addError(
        new LocaleNotSupportedError(
          session.getRulebase().getName(), 
          newLocale));
      return result;
    }
    
    InterviewUserData data = InterviewUserData.cloneData(session);
    // The rulebase comes from the most recently set ResourceManager, not from the current session.
    InterviewSession newSession = new InterviewSession(
      resourceManager.getRulebase(), newLocale, appContext.getPluginRegistry(),
      null, null, null);
    
    result.copyAllFrom(newSession.submit(data));
    // No errors?  The locale must be supported and our data is valid...
    // we can continue with the locale switch
    if (result.isSuccess())
    {
      // The new session replaces the current one only if submitting the copied data succeeded. The
      // old session is not destroyed here.
      setInterviewSession(newSession, resourceManager);
    }
    return result;
  }
  
  /**
   * Replaces the session reference without destroying the previous session. Callers that need
   * cleanup must call destroySession first.
   */
  public void setInterviewSession(InterviewSession session, ResourceManager manager)
  {
    if (session == null)
    {
      throw new IllegalArgumentException("Expected non-null session.");
    }
    this.session = session;
    this.resourceManager = manager;
  }

  public Formatter getFormatter()
  {
    return hasActiveSession() 
      ? session.getFormatter() 
      : null;
  }


  public DataAdaptor getDataAdaptor()
  {
    return adaptor;
  }


  public boolean hasActiveSession()
  {
    return session != null;
  }


  public HashSet<String> getVisitedScreens()
  {
    // Requires an active session.
    return session.getVisitedScreens();
  }


  public Map<String, String> getCaptchaAnswers()
  {
    return null;
  }


  public Map<String, String> getSessionAttributes()
  {
    return Collections.emptyMap();
  }


  public int getInterviewTimeout()
  {
    return 0;
  }

  public ApplicationContext getApplicationContext()
  {
    return appContext;
  }


  public void destroySession()
  {
    // Safe to call repeatedly. Later calls do nothing once the session is cleared.
    if (this.session != null)
    {
      this.session.destroy();
      this.session = null;
    }
  }


  public ResourceManager getResourceManager()
  {
    return resourceManager;
  }


  public MessageService getMessageService()
  {
    // Once a ResourceManager is set, this needs an active session to read its locale.
    return resourceManager != null
      ? resourceManager.getMessageService(this.session.getLocale())
      : null;
  }


  public boolean isCaptchaComplete(CaptchaInterviewControl captchaCtrl)
  {
    return true;
  }


  public void markCaptchaComplete(CaptchaInterviewControl captchaCtrl)
  {
    // no-op
  }


  public HashSet<String> getCompletedCaptchas()
  {
    return null;
  }


  public void setCompletedCaptchas(HashSet<String> completedCaptchas)
  {
    // no-op
  }


  public String getInterviewFence()
  {
    return interviewFence;
  }

  /** Setter for interviewFence */
  public void setInterviewFence(String screenId)
  {
    interviewFence = screenId;
  }

  /**
   * Determine if the provided screen id has been visited or not
   * Used to determine if component controls should expand or not
   */
  public boolean hasVisitedScreen(String id)
  {
    // Requires an active session.
    return session.hasVisitedScreen(id);
  }


  /**
   * Mark a screen id as having been visited
   * Used to determine if component controls should expand or not
   */
  public void markVisitedScreen(String id)
  {
    session.markScreenVisited(id);
  }

  public String constructDocumentURI(String documentId, String documentType, 
                                     String disposition, String fileName, 
                                     String entityInstanceName)
  {
    return null;
  }

  public String getStaticResourcesRoot()
  {
    return MobileApplicationContext.resourcesPath;
  }


  public String getResourcesRoot(URI currentRequestURI)
  {
    return MobileApplicationContext.appResourcesPath;
  }


  public static String getSupportedLocale(String requestedLocale, 
                                          InterviewRulebase rulebase)
  {
    String locale = null;

    String[] locales = rulebase.getLocales();
    for (int i = 0; i < locales.length; i++)
    {
      // Any exact match wins, wherever it sits in the list, because it returns at once.
      if (locales[i].equals(requestedLocale))
      {
        return requestedLocale;
      }

      // if not an exact match, try substring
      if (locales[i].substring(0,2).equals(requestedLocale.substring(0,2)))
      {
        locale = locales[i];
      }
    }

    // if no exact or substring matches, use default
    if (locale == null)
    {
      // Reached only when no locale shares the first two characters.
      locale = rulebase.getDefaultLocale();
    }

    return locale;
  }


  /** Getter for currentGoalState */
  public String getCurrentGoalState()
  {
    return currentGoalState;
  }


  /** Setter for currentGoalState */
  public void setCurrentGoalState(String currentGoalState)
  {
    this.currentGoalState = currentGoalState;
  }

  /**
   * Generate a byte[] from the supplied goal
   */
  public byte[] generateCheckpoint(String goalState)
  {
    // Requires an active session. The goal is rebuilt from its state string against the current
    // session.
    InterviewGoal goal = InterviewGoal.getGoalFromState(session, goalState);

    JSONObject appData = new JSONObject();
    CheckpointUtils.writeCoreAppData(appData, session.getVisitedScreens(), interviewFence);
    // Null values are written as JSONObject.NULL so the key is always present.
    // restoreFromCheckpoint checks isNull before reading these keys.
    appData.put("PreviousInterviewFence",
      previousInterviewFence == null ? JSONObject.NULL : previousInterviewFence);
    // Always written, because restoreFromCheckpoint reads it with getBoolean and does not check
    // for null first.
    appData.put("HasPendingSubmit", hasPendingSubmit);
    appData.put("SeedData", 
      seedData == null ? JSONObject.NULL : seedData);

    return session.createCheckpoint(goal, appData);
  }

  /** Getter for unencodedRulebaseName */
  public String getUnencodedRulebaseName()
  {
    return unencodedRulebaseName;
  }


  /** Setter for unencodedRulebaseName */
  public void setUnencodedRulebaseName(String unencodedRulebaseName)
  {
    this.unencodedRulebaseName = unencodedRulebaseName;
  }


  /**
   * Get the current authorized user
   */
  public String getAuthorizedUser()
  {
    // since this is running locally, we're always authorized
    return null;
  }

  /**
  * Set the authorized user, i.e., on submit
  */
  public void setAuthorizedUser(String authorizedUser)
  {
  // no-op
  }


  public abstract void rollbackSubmit();

  public RestoredSession restoreFromCheckpoint(
    InterviewRulebase rulebase, String locale, 
    InputStream checkpoint, Map<String, String> resumeParams, InterviewAuthentication auth)
  {
    ResourceManager manager = appContext.getResourceManager(rulebase);
    // The checkpoint is loaded in the nearest supported locale, which may differ from the one
    // requested.
    String supportedLocale = getSupportedLocale(locale, rulebase);
    RestoredSession restoredSession = appContext.loadCheckpoint(
      rulebase, supportedLocale, checkpoint);

    if (restoredSession.getErrors().size() == 0)
    {
      InterviewSession newSession = restoredSession.getSession();
      this.currentGoalState = restoredSession.getGoal().getGoalState();
      JSONObject appData = restoredSession.getAppData();
      // These keys must match those written by generateCheckpoint and
      // CheckpointUtils.writeCoreAppData.
      interviewFence = appData.isNull("InterviewFence") ?
        null : appData.getString("InterviewFence");
      previousInterviewFence = appData.isNull("PreviousInterviewFence") ?
        null : appData.getString("PreviousInterviewFence");
      hasPendingSubmit = appData.getBoolean("HasPendingSubmit");
      seedData = appData.isNull("SeedData") ?
        null : appData.getString("SeedData");
      JSONArray visited = appData.getJSONArray("visited-screens");
      for (int i = 0; i < visited.length(); i++)
      {
        // Visited screens are restored before the session becomes current.
        newSession.markScreenVisited(visited.getString(i));
      }
      setInterviewSession(newSession, manager);
      // Listeners are notified only after the restored session is installed.
      appContext.fireOnResumeInterview();
    }

    return restoredSession;
  }

  /**
   * Connector version of checkpointSession, called by current form
   * @param goal The target goal to checkpoint the session to
   * @param resumeOnNextScreen Indicates whether the resume should be called on the screen after the screen holding the checkpoint
   * @return an empty TransactionResult
   */
  public TransactionResult connectorCheckpointSession(
    InterviewGoal goal, boolean resumeOnNextScreen)
  {
    // Don't do anything in the mobile version for now...
    return new TransactionResult();
  }

  /**
   * Indicates that the most recent submit has been completed
   */
  public abstract void completeSubmit();

  /** Getter for unique id */
  public String getUid()
  {
    return uid;
  }
}
