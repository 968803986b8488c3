/*
 * Holds what every session of a host shares, and builds per-rulebase resource managers and
 * restored sessions from it. The constructor creates the policy model manager from the
 * configuration provider and one templating engine over the application resource loader. Both the
 * default resource manager and every getResourceManager result reuse that engine. Configuration is
 * asked of the provider on every call, so isEnableDebugger and isTimeoutWarningActive follow its
 * current answers. loadCheckpoint turns a checkpoint stream into a RestoredSession, reporting
 * restore failures as errors instead of throwing them.
 */
package com.oracle.determinations.interview.web.common;

import com.oracle.determinations.engine.ExternalEntityHandler;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.LoadedCheckpoint;
import com.oracle.determinations.interview.engine.PolicyModelManager;
import com.oracle.determinations.interview.engine.RestoredSession;
import com.oracle.determinations.interview.engine.data.error.CheckpointRulebaseChangeWarning;
import com.oracle.determinations.interview.engine.data.error.Error;
import com.oracle.determinations.interview.engine.data.error.Warning;
import com.oracle.determinations.interview.engine.exceptions.InterviewEngineException;
import com.oracle.determinations.interview.engine.exceptions.InterviewSessionException;
import com.oracle.determinations.interview.engine.exceptions.SessionRestoreException;
import com.oracle.determinations.interview.web.common.resources.ApplicationResourceLoader;
import com.oracle.determinations.interview.web.common.resources.ResourceManager;
import com.oracle.determinations.interview.web.common.templatingengine.TemplatingEngine;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProperties;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.plugins.PluginRegistry;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * What every session of an interview host shares: the policy models, the application's
 * resources and templates, the plugins and the runtime configuration. Each host subclasses it
 * with its own resource loader. Without a configuration provider the default runtime
 * configuration applies and no policy model can be looked up by name.
 */
public abstract class ApplicationContext
{
    private static final Logger log = LogManager.getLogger(ApplicationContext.class);

    /**
     * May be null; getConfiguration then falls back to default properties, and the same null is
     * still passed on to the policy model manager and to restored sessions.
     */
    private final RuntimeConfigurationProvider configProvider;
    private final ApplicationResourceLoader appResourceLoader;
    private final PluginRegistry pluginRegistry;
    private final String defaultLocale;
    private final PolicyModelManager policyModelManager;
    private final TemplatingEngine templateEngine;
    private final ResourceManager defaultResourceManager;

    protected ApplicationContext(RuntimeConfigurationProvider configProvider, ApplicationResourceLoader appResourceLoader,
            PluginRegistry pluginRegistry, String defaultLocale)
    {
        this.configProvider = configProvider;
        this.appResourceLoader = appResourceLoader;
        this.pluginRegistry = pluginRegistry;
        this.defaultLocale = defaultLocale;
        this.policyModelManager = new PolicyModelManager(configProvider);
        // One template engine serves every resource manager; templates are the application's.
        this.templateEngine = new TemplatingEngine(appResourceLoader);
        // Passing null as the rulebase is what limits this manager to the application's resources.
        this.defaultResourceManager = new ResourceManager(appResourceLoader, null, templateEngine);
    }

    public RuntimeConfigurationProperties getConfiguration()
    {
        // With no provider, each call returns a new default object, so changes made to the
        // returned properties are not kept.
        return configProvider != null ? configProvider.getRuntimeConfiguration() : new RuntimeConfigurationProperties();
    }

    /**
     * True when the runtime runs in debug mode: error payloads carry stack traces and the interview
     * fence is not enforced.
     */
    public boolean isEnableDebugger()
    {
        return getConfiguration().isDebugModeEnabled();
    }

    public boolean isTimeoutWarningActive()
    {
        return getConfiguration().isTimeoutWarningEnabled();
    }

    public String getDefaultLocale()
    {
        return defaultLocale;
    }

    public PolicyModelManager getPolicyModelManager()
    {
        return policyModelManager;
    }

    public PluginRegistry getPluginRegistry()
    {
        return pluginRegistry;
    }

    public ApplicationResourceLoader getAppResourceLoader()
    {
        return appResourceLoader;
    }

    /**
     * The application's resources alone, for requests that have no rulebase.
     */
    public ResourceManager getDefaultResourceManager()
    {
        return defaultResourceManager;
    }

    public ResourceManager getResourceManager(InterviewRulebase rulebase)
    {
        // Each call builds a new manager; only the loader and the template engine are shared with
        // the other managers.
        return new ResourceManager(appResourceLoader, rulebase, templateEngine);
    }

    /**
     * Restores a session from a checkpoint into the rulebase, in a locale the rulebase supports.
     * Data that no longer fits the rulebase is dropped when the rulebase says stale data is ignored,
     * and a changed rulebase gives a warning. A goal state that no longer resolves falls back to
     * the default goal. A checkpoint that can not be restored gives the errors and no session.
     */
    public RestoredSession loadCheckpoint(InterviewRulebase rulebase, String locale, InputStream checkpoint)
    {
        // Delegates with no query handler.
        return loadCheckpoint(rulebase, locale, checkpoint, null);
    }

    /**
     * As {@link #loadCheckpoint(InterviewRulebase, String, InputStream)}, with the handler (a data
     * adaptor) that the restored session's rules ask for the instances of queried entities.
     */
    public RestoredSession loadCheckpoint(InterviewRulebase rulebase, String locale, InputStream checkpoint, ExternalEntityHandler queryHandler)
    {
        // Created before the try so that the error results can still carry warnings gathered
        // before a failure, such as the rulebase-change warning when building the session then
        // fails.
        List<Warning> warnings = new ArrayList<>();
        try
        {
            // The rulebase's own ignore-stale setting is passed, so the rulebase, not the caller,
            // decides whether data that no longer fits is dropped.
            LoadedCheckpoint cp = LoadedCheckpoint.load(checkpoint, rulebase.getRulebase(), rulebase.getIgnoreStaleCheckpointData());
            if (cp.isRulebaseChanged())
            {
                warnings.add(new CheckpointRulebaseChangeWarning());
            }
            // The session gets the checkpoint's session data, the shared plugin registry and
            // provider, and the locale exactly as given.
            InterviewSession session = new InterviewSession(rulebase, locale, pluginRegistry, configProvider, cp.getSessionData(), queryHandler);

            InterviewGoal goal;
            // A goal lookup failure is caught on its own, so a session that was otherwise restored
            // survives it; the stale goal state is logged and the default goal is used.
            try
            {
                goal = InterviewGoal.getGoalFromState(session, cp.getGoalState());
            }
            catch (InterviewEngineException ex)
            {
                log.warn("Checkpoint goal state '" + cp.getGoalState() + "' no longer resolves, starting from the default goal: " + ex.getMessage());
                goal = session.getDefaultGoal();
            }
            // Missing application data becomes an empty JSON object, so a successful restore never
            // hands back null app data.
            return new RestoredSession(session, goal, warnings, cp.getAppData() != null ? cp.getAppData() : new JSONObject());
        }
        catch (SessionRestoreException ex)
        {
            log.error("Error restoring checkpoint for policy model \"" + rulebase.getIdentifier() + "\": " + ex.getMessage());
            // The restore exception is itself the only error reported, together with any warnings
            // gathered so far.
            return new RestoredSession(Collections.<Error>singletonList(ex), warnings);
        }
        catch (InterviewSessionException ex)
        {
            // Errors from building the session are copied from the exception's result into a new
            // list; unlike a restore failure, this case is not logged.
            return new RestoredSession(new ArrayList<Error>(ex.getResult().getErrors()), warnings);
        }
    }
}
