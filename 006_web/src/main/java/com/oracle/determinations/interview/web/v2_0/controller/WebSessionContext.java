/*
 * Holds the interview state of one HTTP session. The servlet keeps one instance in each HTTP
 * session, sets the request URI on it before routing and calls it under the instance's own lock.
 * Starting, restoring and restarting destroy the current interview session first, then reset the
 * captcha, fence and attribute state to match the new session. connectorCheckpointSession writes
 * visited screens, fence, answered captchas, seed data and data adaptor state into a checkpoint's
 * application data, and restoreFromCheckpoint reads them back. When the HTTP session drops the
 * context, valueUnbound destroys the interview session.
 */
package com.oracle.determinations.interview.web.v2_0.controller;

import com.oracle.determinations.connector.core.CheckpointUtils;
import com.oracle.determinations.connector.core.DataAdaptor;
import com.oracle.determinations.connector.core.servicecloud.ServiceCloudDataAdaptor;
import com.oracle.determinations.engine.Formatter;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.RestoredSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.interview.engine.plugins.data.PersistenceContext;
import com.oracle.determinations.interview.engine.screens.CaptchaInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.web.common.ApplicationContext;
import com.oracle.determinations.interview.web.common.WebApplicationContext;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.ControlFactory;
import com.oracle.determinations.interview.web.common.exceptions.error.LocaleNotSupportedError;
import com.oracle.determinations.interview.web.common.resources.MessageService;
import com.oracle.determinations.interview.web.common.resources.ResourceManager;
import com.oracle.determinations.interview.web.v2_0.util.SeedDataUtils;
import com.oracle.determinations.interview.web.v2_0.util.URIUtils;
import com.oracle.determinations.util.URI;
import com.oracle.determinations.util.configuration.DeploymentService;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.plugins.events.EventDispatcher;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationDispatcher;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * The session context of the web interview server, one per HTTP session: the interview session
 * of its current policy model, the screens visited, the interview fence, the captcha answers and
 * the last checkpoint saved. The interview session is destroyed with the HTTP session.
 */
public class WebSessionContext implements SessionContext, HttpSessionBindingListener
{
    private final WebApplicationContext appContext;
    private final ControlFactory controlFactory = new ControlFactory();
    /**
     * A random id, fixed for the life of the context.
     */
    private final String uid = UUID.randomUUID().toString();
    /**
     * In seconds, taken from the HTTP session's idle timeout.
     */
    private final int interviewTimeout;

    /**
     * These three are set by setRequestURI on every request and stay empty until the first one.
     */
    private String contextPath = "";
    private String virtualContextPath = "";
    private String namespace = "";

    private InterviewSession session;
    private ResourceManager resourceManager;
    private ServiceCloudDataAdaptor adaptor;
    private String seedData;
    /**
     * Empty and immutable until a start or a restore supplies attributes.
     */
    private Map<String, String> sessionAttributes = Collections.emptyMap();
    private String authorizedUser;
    private String interviewFence;
    /**
     * Challenge answers keyed by control id, written by CaptchaGenerator and read by the captcha
     * route.
     */
    private Map<String, String> captchaAnswers = new HashMap<>();
    /**
     * Ids of the captcha controls answered correctly. They are saved in checkpoints and keep those
     * challenges from being asked again.
     */
    private HashSet<String> completedCaptchas = new HashSet<>();

    // the last checkpoint saved, with the namespace and name of its policy model
    private byte[] checkpoint;
    private String checkpointNamespace;
    private String checkpointRulebase;

    /**
     * @param interviewTimeout the seconds an idle HTTP session lives
     */
    public WebSessionContext(WebApplicationContext appContext, int interviewTimeout)
    {
        this.appContext = appContext;
        this.interviewTimeout = interviewTimeout;
    }

    /**
     * Takes the context path and the namespace and secure segments of the request being served,
     * so the URLs written into screens lead back through the same path.
     */
    public void setRequestURI(String contextPath, URI uri)
    {
        this.contextPath = contextPath;
        this.namespace = uri.getNamespace();
        // For example, context path /wd with no secure parameter and an empty namespace gives /wd.
        // Otherwise the secure segment comes first, then the namespace's encoded path.
        StringBuilder path = new StringBuilder(contextPath);
        if (uri.hasSecureParam())
        {
            path.append('/').append(URI.SECURE_URL_PARAM);
        }
        if (this.namespace.length() > 0)
        {
            path.append(URI.getEncodedURIPath(this.namespace));
        }
        this.virtualContextPath = path.toString();
    }

    @Override
    public EventDispatcher getEventDispatcher()
    {
        return null;
    }

    @Override
    public InstrumentationDispatcher getInstrumentationDispatcher()
    {
        return null;
    }

    @Override
    public ControlFactory getControlFactory()
    {
        return controlFactory;
    }

    @Override
    public InterviewSession getInterviewSession()
    {
        return session;
    }

    /**
     * Starts an interview on the policy model in the request's namespace, in the locale asked
     * for (the policy model's default when none is given), seeds it through the data adaptor and
     * from the seedData attribute, and keeps the attributes as the session attributes.
     */
    @Override
    public TransactionResult startNewInterview(String rulebaseUri, String locale, Map<String, String> attributes, InterviewAuthentication iAuth)
    {
        // Destroyed first, so a failed start, for instance an unsupported locale, leaves no
        // session behind rather than the old one.
        destroySession();
        InterviewRulebase rulebase = appContext.getPolicyModelManager().getPolicyModel(namespace, rulebaseUri, DeploymentService.INTERVIEW, true);
        // A null or empty locale means the model's default locale.
        String loc = locale == null || locale.length() == 0 ? rulebase.getDefaultLocale() : locale;
        if (!rulebase.supportsLocale(loc))
        {
            throw new LocaleNotSupportedError(rulebase.getName(), loc);
        }

        // Copied, so later changes to the caller's map do not reach the session.
        this.sessionAttributes = attributes != null ? new HashMap<>(attributes) : Collections.<String, String>emptyMap();
        // Seed data arrives in the attributes under the seed data parameter.
        this.seedData = attributes != null ? attributes.get(SeedDataUtils.QUERY_PARAM_SEED_DATA) : null;
        this.authorizedUser = iAuth != null ? iAuth.getUserId() : null;
        this.adaptor = createDataAdaptor(rulebase, attributes, iAuth);
        // The fence and the captcha state start empty for the new interview.
        this.interviewFence = null;
        this.captchaAnswers = new HashMap<>();
        this.completedCaptchas = new HashSet<>();

        return startSession(rulebase, loc);
    }

    private TransactionResult startSession(InterviewRulebase rulebase, String locale)
    {
        // The session is built with the adaptor already chosen, so later submits and checkpoints
        // go through it.
        this.session = new InterviewSession(rulebase, locale, appContext.getPluginRegistry(), appContext.getConfigProvider(), null, adaptor);
        this.resourceManager = appContext.getResourceManager(rulebase);

        TransactionResult result = new TransactionResult();
        // The adaptor seeds first. The seed data parameter is applied afterwards, and only when
        // adaptor seeding succeeded; for example, an adaptor error skips the seed data and is
        // returned in the result.
        if (adaptor != null)
        {
            result.copyAllFrom(adaptor.seedData(session));
        }
        if (result.isSuccess() && seedData != null && seedData.length() > 0)
        {
            result.copyAllFrom(SeedDataUtils.setData(session, seedData, false));
        }
        return result;
    }

    /**
     * The data adaptor that the policy model's mapping names, signed in as the start parameters
     * and the authentication say; none for a policy model without one.
     */
    private ServiceCloudDataAdaptor createDataAdaptor(InterviewRulebase rulebase, Map<String, String> params, InterviewAuthentication iAuth)
    {
        // The user id goes to the adaptor only for an agent interview; every other interview
        // passes null.
        return ServiceCloudDataAdaptor.forPolicyModel(rulebase, appContext.getConfigProvider(), params,
                iAuth != null && iAuth.isAgentInterview() ? iAuth.getUserId() : null, this);
    }

    /**
     * Moves the session's data into a new session in the new locale. The current session stays
     * when the locale is not supported or the data does not fit.
     */
    @Override
    public TransactionResult changeLanguage(String locale)
    {
        if (!hasActiveSession())
        {
            throw new IllegalArgumentException("Can not change the language for a session that does not exist.");
        }

        TransactionResult result = new TransactionResult();
        // A missing or unsupported locale is reported in the result rather than thrown, and the
        // session is left as it is.
        if (locale == null || locale.length() == 0 || !session.getRulebase().supportsLocale(locale))
        {
            result.addError(new LocaleNotSupportedError(session.getRulebase().getName(), locale));
            return result;
        }

        // The data is cloned out of the old session and submitted into a new one in the new
        // locale, which shares the same adaptor.
        InterviewUserData data = InterviewUserData.cloneData(session);
        InterviewSession newSession = new InterviewSession(session.getRulebase(), locale, appContext.getPluginRegistry(), appContext.getConfigProvider(), null, adaptor);
        result.copyAllFrom(newSession.submit(data));
        // Only on success are the visited screens carried over and the old session destroyed. On
        // failure the new session is destroyed and the old one stays.
        if (result.isSuccess())
        {
            for (String screenId : session.getVisitedScreens())
            {
                newSession.markScreenVisited(screenId);
            }
            session.destroy();
            session = newSession;
        }
        else
        {
            newSession.destroy();
        }
        return result;
    }

    /**
     * Starts the policy model again in the same locale, seeded as at the start.
     */
    @Override
    public TransactionResult restartSession()
    {
        if (!hasActiveSession())
        {
            throw new IllegalArgumentException("Can not restart a session that does not exist.");
        }
        // Model and locale are read before destroySession clears the session.
        InterviewRulebase rulebase = session.getRulebase();
        String locale = session.getLocale();
        destroySession();
        // Attributes, seed data and adaptor are kept, so startSession seeds as at the first start.
        // The fence and the answered captchas are cleared.
        this.interviewFence = null;
        this.completedCaptchas = new HashSet<>();
        return startSession(rulebase, locale);
    }

    @Override
    public TransactionResult doConnectorSubmit(InterviewScreen screen)
    {
        // Without an adaptor there is nowhere to submit, and an empty result is returned.
        if (adaptor == null)
        {
            return new TransactionResult();
        }
        return adaptor.submitData(session, session.generateScreenSubmitFiles(screen));
    }

    /**
     * Restores the checkpoint into a new session on the policy model; on success the session
     * takes the visited screens, interview fence, answered captchas and seed data the checkpoint
     * holds, and the attributes become the session attributes.
     */
    @Override
    public RestoredSession restoreFromCheckpoint(InterviewRulebase rb, String rulebaseStamp, InputStream in, Map<String, String> attributes, InterviewAuthentication iAuth)
    {
        // The current session is destroyed first, so if the load fails no session is left.
        destroySession();
        // The adaptor is built before loading, so the restored session is created with it.
        ServiceCloudDataAdaptor restoredAdaptor = createDataAdaptor(rb, attributes, iAuth);
        RestoredSession restored = appContext.loadCheckpoint(rb, rulebaseStamp, in, restoredAdaptor);
        // State is replaced only when the load has no errors. Otherwise the errors are returned
        // and every field except the destroyed session stays as it was.
        if (restored.getErrors().size() == 0)
        {
            this.session = restored.getSession();
            this.resourceManager = appContext.getResourceManager(rb);
            this.adaptor = restoredAdaptor;
            this.sessionAttributes = attributes != null ? new HashMap<>(attributes) : Collections.<String, String>emptyMap();
            this.authorizedUser = iAuth != null ? iAuth.getUserId() : null;
            this.captchaAnswers = new HashMap<>();
            this.completedCaptchas = new HashSet<>();

            JSONObject appData = CheckpointUtils.upgradeApplicationData(restored.getAppData());
            // A null value means no fence or no seed data. These keys match what
            // connectorCheckpointSession writes.
            this.interviewFence = appData.isNull("InterviewFence") ? null : appData.getString("InterviewFence");
            this.seedData = appData.isNull("SeedData") ? null : appData.getString("SeedData");
            JSONArray visited = appData.optJSONArray("visited-screens");
            for (int i = 0; visited != null && i < visited.length(); i++)
            {
                session.markScreenVisited(visited.getString(i));
            }
            JSONArray captchas = appData.optJSONArray("answered-captchas");
            for (int i = 0; captchas != null && i < captchas.length(); i++)
            {
                completedCaptchas.add(captchas.getString(i));
            }
            // adaptor is now restoredAdaptor. Its saved state is copied into a string map and
            // handed back to it as checkpoint state.
            if (adaptor != null && appData.has("data-adaptor-state"))
            {
                Map<String, String> state = new HashMap<>();
                JSONObject json = appData.getJSONObject("data-adaptor-state");
                for (String key : json.keySet())
                {
                    state.put(key, json.getString(key));
                }
                adaptor.restoreState(state, PersistenceContext.Checkpoint);
            }
        }
        return restored;
    }

    /**
     * Saves a checkpoint of the session at the goal, or at the screen after it when returnGoal is
     * set. A data adaptor that keeps checkpoints saves it; otherwise it is held here for the
     * policy model until the next one.
     */
    @Override
    public TransactionResult connectorCheckpointSession(InterviewGoal fenceGoal, boolean returnGoal)
    {
        // With returnGoal, the checkpoint points at the screen after fenceGoal, so a resume
        // continues past it.
        InterviewGoal goal = returnGoal ? session.next(fenceGoal) : fenceGoal;

        JSONObject appData = new JSONObject();
        // The keys written here are the ones restoreFromCheckpoint reads back. Seed data is
        // written as JSON null when it is unset.
        CheckpointUtils.writeCoreAppData(appData, session.getVisitedScreens(), interviewFence);
        appData.put("answered-captchas", new JSONArray(completedCaptchas));
        appData.put("SeedData", seedData == null ? JSONObject.NULL : seedData);
        if (adaptor != null)
        {
            appData.put("data-adaptor-state", new JSONObject(adaptor.getDataAdaptorState(PersistenceContext.Checkpoint)));
        }
        byte[] data = session.createCheckpoint(goal, appData);

        // An adaptor that keeps checkpoints takes the data, and nothing is held in this context.
        if (adaptor != null && adaptor.hasCheckpoints())
        {
            return adaptor.saveCheckpoint(data, this);
        }

        // One checkpoint is held per context and replaces any earlier one, whatever its model.
        // Namespace and model name are kept with it so getCheckpoint can match them.
        this.checkpoint = data;
        this.checkpointNamespace = namespace;
        this.checkpointRulebase = session.getRulebase().getName();
        TransactionResult result = new TransactionResult();
        result.markDataSaved();
        return result;
    }

    /**
     * The checkpoint last saved for the policy model, or else the newest one that its data
     * adaptor keeps for the user the start parameters sign in, or null.
     */
    public byte[] getCheckpoint(String namespace, String rulebaseName, Map<String, String> params)
    {
        // checkpointNamespace and checkpointRulebase are always set together with checkpoint. The
        // held checkpoint counts only for the exact same namespace and the same model name,
        // ignoring case.
        if (checkpoint != null && checkpointNamespace.equals(namespace) && checkpointRulebase.equalsIgnoreCase(rulebaseName))
        {
            return checkpoint;
        }
        // Otherwise an adaptor is built for the model, with no agent user, and asked for its
        // newest checkpoint; the errors of the result object passed to it are not read.
        ServiceCloudDataAdaptor keeper = createDataAdaptor(appContext.getPolicyModelManager().getPolicyModel(namespace, rulebaseName, DeploymentService.INTERVIEW, true), params, null);
        return keeper != null && keeper.hasCheckpoints() ? keeper.getCheckpoint(new TransactionResult()) : null;
    }

    @Override
    public Formatter getFormatter()
    {
        // null while no interview runs.
        return hasActiveSession() ? session.getFormatter() : null;
    }

    @Override
    public DataAdaptor getDataAdaptor()
    {
        return adaptor;
    }

    @Override
    public boolean hasActiveSession()
    {
        return session != null;
    }

    @Override
    public HashSet<String> getVisitedScreens()
    {
        // Needs an active session, because it reads the session's own set.
        return session.getVisitedScreens();
    }

    @Override
    public Map<String, String> getCaptchaAnswers()
    {
        // Returns the live map, so the answers CaptchaGenerator puts in are seen by the captcha
        // route.
        return captchaAnswers;
    }

    @Override
    public Map<String, String> getSessionAttributes()
    {
        return sessionAttributes;
    }

    @Override
    public void setAuthorizedUser(String username)
    {
        this.authorizedUser = username;
    }

    @Override
    public String getAuthorizedUser()
    {
        return authorizedUser;
    }

    @Override
    public int getInterviewTimeout()
    {
        return interviewTimeout;
    }

    @Override
    public ApplicationContext getApplicationContext()
    {
        return appContext;
    }

    @Override
    public void destroySession()
    {
        // A second call finds no session and does nothing.
        if (session != null)
        {
            session.destroy();
            session = null;
        }
    }

    @Override
    public ResourceManager getResourceManager()
    {
        return resourceManager;
    }

    @Override
    public MessageService getMessageService()
    {
        // null until both a resource manager and a session exist. Messages follow the session's
        // locale.
        return resourceManager != null && session != null ? resourceManager.getMessageService(session.getLocale()) : null;
    }

    @Override
    public boolean isCaptchaComplete(CaptchaInterviewControl captchaCtl)
    {
        return completedCaptchas.contains(captchaCtl.getId());
    }

    @Override
    public void markCaptchaComplete(CaptchaInterviewControl captchaCtl)
    {
        completedCaptchas.add(captchaCtl.getId());
    }

    @Override
    public HashSet<String> getCompletedCaptchas()
    {
        return completedCaptchas;
    }

    @Override
    public void setCompletedCaptchas(HashSet<String> completed)
    {
        // The set is taken as it is, not copied.
        this.completedCaptchas = completed;
    }

    @Override
    public String getInterviewFence()
    {
        return interviewFence;
    }

    @Override
    public void setInterviewFence(String dataFence)
    {
        this.interviewFence = dataFence;
    }

    @Override
    public boolean hasVisitedScreen(String name)
    {
        // Like markVisitedScreen, this needs an active session.
        return session.hasVisitedScreen(name);
    }

    @Override
    public void markVisitedScreen(String name)
    {
        session.markScreenVisited(name);
    }

    @Override
    public String constructDocumentURI(String pageName, String refType, String refID, String refName, String refResponse)
    {
        return URIUtils.generateDocumentUri(this, pageName, refType, refID, refName, refResponse);
    }

    @Override
    public String getStaticResourcesRoot()
    {
        // Static resources sit under the plain context path, while getResourcesRoot uses the
        // virtual path with its secure and namespace segments.
        return URIUtils.generateStaticResourceBaseUri(contextPath);
    }

    @Override
    public String getResourcesRoot(URI uri)
    {
        return URIUtils.generateResourceBaseUri(virtualContextPath, uri.getRulebase(), uri.getLocale());
    }

    @Override
    public String getVirtualContextPath()
    {
        return virtualContextPath;
    }

    @Override
    public String getContextPath()
    {
        return contextPath;
    }

    @Override
    public String getUid()
    {
        return uid;
    }

    @Override
    public void valueBound(HttpSessionBindingEvent event)
    {
    }

    @Override
    public void valueUnbound(HttpSessionBindingEvent event)
    {
        // Called when the HTTP session drops the attribute, which includes invalidation, so the
        // interview session ends together with the HTTP session.
        destroySession();
    }
}
