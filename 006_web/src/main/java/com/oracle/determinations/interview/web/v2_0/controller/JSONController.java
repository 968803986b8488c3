/*
 * Turns the state of a running web interview into the JSON the browser client renders, and applies
 * the client's screen data back to the rule session. The entry points (start, resume, restart,
 * language change, submit, navigate, what-if) each change the session first. For submits,
 * partialSubmit writes the posted data inside a session transaction and commits it only on
 * success. The entry point then picks the goal to show by walking the screen order, and
 * getScreenData serialises that goal with its config and any transaction result. Per-user state is
 * read from and written to the SessionContext passed in: visited screens, the interview fence,
 * CAPTCHA answers and checkpoints. Finally generateHTMLScreen wraps a finished page JSON in an
 * HTML template.
 */
package com.oracle.determinations.interview.web.v2_0.controller;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.UploadFile;
import com.oracle.determinations.engine.UploadGroup;
import com.oracle.determinations.interview.engine.DataContractOptions;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.RestoredSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.error.DataLoadError;
import com.oracle.determinations.interview.engine.data.error.Error;
import com.oracle.determinations.interview.engine.data.error.RuleEventError;
import com.oracle.determinations.interview.engine.data.error.RuleEventWarning;
import com.oracle.determinations.interview.engine.data.error.SessionResumeError;
import com.oracle.determinations.interview.engine.data.error.Warning;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.interview.engine.exceptions.RulebaseNotFoundException;
import com.oracle.determinations.interview.engine.exceptions.SessionRestoreException;
import com.oracle.determinations.interview.engine.screenflow.screenorder.local.ScreenOrderItemInstance;
import com.oracle.determinations.interview.engine.screenflow.screenorder.local.ScreenOrderScreenInstance;
import com.oracle.determinations.interview.engine.screens.AttachmentInterviewControl;
import com.oracle.determinations.interview.engine.screens.CaptchaInterviewControl;
import com.oracle.determinations.interview.engine.screens.EntityCollectInterviewControl;
import com.oracle.determinations.interview.engine.screens.EntityInstanceInterviewControl;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.ReferenceRelationshipInterviewControl;
import com.oracle.determinations.interview.engine.screens.ScreenAction;
import com.oracle.determinations.interview.engine.screens.ShowScreenState;
import com.oracle.determinations.interview.engine.screens.SignatureInterviewControl;
import com.oracle.determinations.interview.engine.screens.template.WhatIfType;
import com.oracle.determinations.interview.web.common.ApplicationContext;
import com.oracle.determinations.interview.web.common.exceptions.error.CaptchaValidationError;
import com.oracle.determinations.interview.web.common.exceptions.error.LocaleNotSupportedError;
import com.oracle.determinations.interview.web.common.exceptions.error.TransactionError;
import com.oracle.determinations.interview.web.common.instrumentation.DataAdaptorSessionDynamicDataSeededEvent;
import com.oracle.determinations.interview.web.common.instrumentation.SessionContextRenderScreenEvent;
import com.oracle.determinations.interview.web.common.instrumentation.SessionContextScreenDataAppliedEvent;
import com.oracle.determinations.interview.web.common.instrumentation.SessionContextSubmitScreenEvent;
import com.oracle.determinations.interview.web.common.resources.ResourceManager;
import com.oracle.determinations.interview.web.v2_0.captcha.CaptchaGenerator;
import com.oracle.determinations.interview.web.v2_0.controller.responses.DisplayScreenResponse;
import com.oracle.determinations.interview.web.v2_0.controller.responses.Response;
import com.oracle.determinations.interview.web.v2_0.error.InterviewNotCompleteError;
import com.oracle.determinations.interview.web.v2_0.error.NoProgressLinearInterviewError;
import com.oracle.determinations.interview.web.v2_0.exceptions.JSONDateTimeNotExistError;
import com.oracle.determinations.interview.web.v2_0.exceptions.WebInterviewException;
import com.oracle.determinations.interview.web.v2_0.json.JSONConfigWriter;
import com.oracle.determinations.interview.web.v2_0.json.JSONDataWriter;
import com.oracle.determinations.interview.web.v2_0.json.JSONScreenWriter;
import com.oracle.determinations.interview.web.v2_0.json.JSONSessionData;
import com.oracle.determinations.interview.web.v2_0.util.SeedDataUtils;
import com.oracle.determinations.interview.web.v2_0.util.URIUtils;
import com.oracle.determinations.util.OPAExtendedProperties;
import com.oracle.determinations.util.configuration.DeploymentService;
import com.oracle.determinations.util.io.BufferedResource;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONException;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationContext;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds no state of its own beyond the two loggers; every method is static and works only on the
 * SessionContext, goals and rulebases it is given.
 */
public final class JSONController {

    /** Action query param. */
    public static final String CP_ACTION_PARAM = "__CHECKPOINT_ACTION";
    /** Check action. */
    public static final String CP_ACTION_CHECK = "check";
    /** Ignore action. */
    public static final String CP_ACTION_IGNORE = "ignore";
    /** Resume action. */
    public static final String CP_ACTION_RESUME = "resume";

    private static final Logger logger = LogManager.getLogger(JSONController.class);
    /**
     * Named logger that receives the rule-event errors raised while seeding a new session or
     * restoring a checkpoint, kept apart from the class logger, which records every error.
     */
    private static final Logger HUB_LOGGER = LogManager.getLogger("OPAHubLogger");

    /**
     * Builds the payload for one screen: goal data, total upload size, the screen JSON and its
     * URIs, then (when writeAll is set) locale-dependent config and custom resource URLs,
     * first-visit what-if values and the merged transaction result. The screen is marked visited
     * only at the end, so a second call for the same screen omits the what-if block. Callers pass
     * writeAll true when the client needs the full config (start, resume, language change) and
     * false for plain navigation and submits.
     */
    public static JSONObject getScreenData(final SessionContext context, final InterviewGoal goal, boolean writeAll, TransactionResult result) {
        InterviewSession session = context.getInterviewSession();

        JSONObject json = new JSONObject();

        JSONDataWriter.write(json, goal);

        // Adds up the byte length of every uploaded file on every instance of every entity, per
        // upload group; for example files of 1000 and 250 bytes give 1250, and a null upload list
        // adds nothing.
        long attachmentSizeTotal = 0;
        Session s = session.getRuleSession();
        for (Entity ent : s.getRulebase().getEntities()) {
            for (UploadGroup group : ent.getUploadGroups()) {
                for (EntityInstance ei : ent.getEntityInstances(s)) {
                    List<UploadFile> files = ei.getUploads(group);
                    if (files != null) {
                        for (UploadFile f : files) {
                            attachmentSizeTotal += f.getData().length;
                        }
                    }
                }
            }
        }

        json.put("sessionAttachmentSize", attachmentSizeTotal);

        // The fence flag is computed for this goal now and handed to the screen writer together
        // with the screen itself.
        json.put("screen",  JSONScreenWriter.buildJSONScreen(goal, context, isBeforeInterviewFence(context, goal)))
            .put("goalState", goal.getGoalState())
            .put("jsonInvestigateUri", URIUtils.generateJSONInvestigateUri(context, goal))
            .put("screenUri", URIUtils.generateScreenHtmlUri(context, goal))
            .put("jsonFetchUri", URIUtils.generateFetchUri(context))
            .put("sessionAttributes", JSONConfigWriter.writeSessionAttributes(context))
            .put("sessionAttachmentSize", attachmentSizeTotal);

        if (writeAll) {


            // The locale is read from the session here, so after changeLanguage the message,
            // formatter and enumeration blocks come out in the new language.
            String locale = context.getInterviewSession().getLocale();

            InterviewRulebase rulebase = session.getRulebase();

            json.put("messageProperties", JSONConfigWriter.getMessageProps(context.getResourceManager(), locale))
                .put("interviewProperties", JSONConfigWriter.getInterviewProps(context.getApplicationContext(), context, rulebase))
                .put("formatterProperties", JSONConfigWriter.writeFormatterProps(rulebase.getRulebase().getFormatterConfig(), locale))
                .put("enumerations", JSONConfigWriter.writeEnumerations(context, rulebase.getRulebase(), locale))
                .put("interviewStyle", JSONConfigWriter.writeStyles(context.getApplicationContext(), rulebase))
                .put("extensionMetadata", JSONConfigWriter.writeExtensionMetadata(rulebase));

            // The root URI depends on context path, rulebase and locale; findCustomisationFiles
            // then fills the property bag, whose two lists are copied into the customCSS and
            // customJS arrays.
            String customResourcesRoot = URIUtils.generateResourceBaseUri(context.getContextPath(),
                                                                          session.getRulebase(),
                                                                          session.getLocale());
            OPAExtendedProperties props = new OPAExtendedProperties();
            findCustomisationFiles(props, rulebase, customResourcesRoot);
            json.put("customCSS", new JSONArray(props.getStringArray("extra-css-files")))
                .put("customJS", new JSONArray(props.getStringArray("extra-js-files")));
        }

        // CAPTCHA setup runs on the goal's screen before the screen is looked up again by id from
        // the screen service; that looked-up screen is what the visit check and the result writer
        // use.
        CaptchaGenerator.initialiseScreen(goal.getScreen(), context);
        InterviewScreen screen = session.getScreenService().getScreen(goal.getScreen().getId());

        // The what-if block is sent only when the screen has not been visited before;
        // markVisitedScreen below must run after this check, or a first render would never see it.
        if (!context.hasVisitedScreen(screen.getId())) {
            JSONObject whatIf = getInitialWhatIfData(goal);
            if (whatIf != null) {
                json.put("whatIf", whatIf);
            }
        }

        // Every top-level key of the written transaction result is copied into the payload,
        // replacing any key of the same name already written above.
        if (result != null) {
            JSONObject jsonResult = JSONDataWriter.writeTransactionResult(context, result, screen);
            for (String key : jsonResult.keySet()) {
                json.put(key, jsonResult.get(key));
            }
        }

        // Marks the screen visited only after the what-if and result steps, and then logs the
        // render event for instrumentation.
        context.markVisitedScreen(goal.getScreen().getId());
        InstrumentationUtils.log(context, new SessionContextRenderScreenEvent(context, goal.getScreen()));

        return json;
    }

    /*
     * Runs up to ten throwaway what-if evaluations, filling editable unknown inputs with their
     * defaults, so that the values that depend on them can be shown on the first render of a screen.
     * All changes are rolled back afterwards.
     */
    private static JSONObject getInitialWhatIfData(InterviewGoal goal) {
        InterviewSession session = goal.getSession();
        int count = 0;
        JSONObject whatIfData = null;
        try {
            // Every change made below is undone by the rollback in the finally block, including
            // when the loop returns null or an exception is caught.
            session.beginTransaction();
            InterviewGoal whatIfGoal = goal;
            // count is 1 on the first pass; breaking there leaves it at 1, so no data is produced.
            // One evaluation followed by a break leaves it at 2. Running out after ten passes
            // leaves it at 11, since the failing test still increments it.
            while (count++ < 10) {
                boolean needsWhatIf = false;
                InterviewScreen screen = whatIfGoal.getScreen();
                InterviewUserData screenData = new InterviewUserData();
                // On a screen with a non-global context, that context's instance is created in the
                // screen data under its parent first, so controls on the screen have an instance
                // to attach values to.
                if (!screen.getContext().equals(InterviewInstanceIdentifier.GLOBAL_IDENTIFIER)) {
                    EntityInstance inst = screen.getContext().getEntityInstance(session);
                    screenData.getOrCreateInstance(screen.getContext(), new InterviewInstanceIdentifier(inst.getParent()));
                }

                // Only visible entity collects take part. needsWhatIf is assigned here rather than
                // OR-ed, so among several visible collects the last one's test is what the input
                // loop below starts from.
                for (EntityCollectInterviewControl entCollectCtrl : screen.getEntityCollects().values()) {
                    if (entCollectCtrl.isVisible()) {
                        int defaultInstances = entCollectCtrl.generateDefaultBlankInstances();
                        // A collect needs a what-if when default blank instances would be
                        // generated, it currently lists none and its what-if use is not NONE.
                        needsWhatIf = defaultInstances > 0 && entCollectCtrl.getInstances().size() == 0 && entCollectCtrl.getControlWhatIfUse() != WhatIfType.NONE;
                        for (EntityInstanceInterviewControl instCtrl : entCollectCtrl.getInstances()) {
                            screenData.createInstance(instCtrl.getContext(), entCollectCtrl.getContext(), (byte) 3);
                        }
                        // The containment for the relationship's target entity is marked complete
                        // on the collect's context in the screen data.
                        screenData.setContainmentComplete(entCollectCtrl.getContext(), entCollectCtrl.getRelationship().getTargetEntity().getName(), true);
                    }
                }

                // Each control needs an instance in the screen data for its context; when none
                // exists yet, one is created under the parent of the matching session instance.
                for (InterviewControl ctrl : screen.getAllControls()) {
                    InterviewEntityInstance interviewInst = screenData.findInstance(ctrl.getContext());
                    if (interviewInst == null) {
                        EntityInstance inst = ctrl.getContext().findEntityInstance(session).getParent();
                        interviewInst = screenData.createInstance(ctrl.getContext(), new InterviewInstanceIdentifier(inst), null, (byte) 1);
                    }
                    if (ctrl instanceof InputInterviewControl) {
                        InputInterviewControl inCtrl = (InputInterviewControl) ctrl;

                        Attribute attr = inCtrl.getAttribute();
                        // Only editable inputs whose attribute has no proving rule or script and
                        // cannot be loaded externally receive a value; the rest are left out of
                        // the screen data.
                        if (inCtrl.isEditable() &&
                            attr.getProvingRule() == null &&
                            attr.getProvingScript() == null &&
                            !attr.canLoadExternally()) {

                            Object currentVal = inCtrl.getValue();
                            Object newVal;
                            // A value that is already known and non-empty is sent back unchanged
                            // and does not by itself set needsWhatIf.
                            if (currentVal != null && currentVal != Uncertain.INSTANCE && currentVal != "") {
                                newVal = currentVal;
                            } else {
                                // Fallback order is the control's default, then an empty string
                                // for a non-list text input, then uncertain. For example, a text
                                // box with no default and a null value gets "", which differs from
                                // null, so needsWhatIf turns on unless the control's what-if use
                                // is NONE.
                                if (inCtrl.getDefaultValue() != null) {
                                    newVal = inCtrl.getDefaultValue();
                                } else if (!inCtrl.isListInputType() && inCtrl.getAttribute().getValueType() == AttributeType.TEXT) {
                                    newVal = "";
                                } else {
                                    newVal = Uncertain.INSTANCE;
                                }
                                needsWhatIf |= !newVal.equals(currentVal) && inCtrl.getControlWhatIfUse() != WhatIfType.NONE;
                            }
                            interviewInst.setAttribute(inCtrl.getAttribute().getName(), newVal);
                        }
                    } else if (ctrl instanceof ReferenceRelationshipInterviewControl) {
                        ReferenceRelationshipInterviewControl refRelCtrl = (ReferenceRelationshipInterviewControl)ctrl;

                        EntityInstance srcInst = refRelCtrl.getContext().findEntityInstance(goal.getSession());

                        if (refRelCtrl.isEditable()) {
                            // An editable reference relationship that is unknown, or whose source
                            // instance cannot be found, is filled with the control's full set and
                            // asks for a what-if when its what-if use is not NONE.
                            if (srcInst == null || !refRelCtrl.getRelationship().isKnown(srcInst)) {
                                needsWhatIf |= refRelCtrl.getControlWhatIfUse() != WhatIfType.NONE;
                                interviewInst.setRelationship(refRelCtrl.getRelationship().getName(), refRelCtrl.getAllSet());
                            }
                        }
                    }
                }
                // Stops as soon as a pass finds nothing to fill, which is the normal way out
                // before the limit of ten.
                if (!needsWhatIf) {
                    break;
                }
                // Mandatory events are ignored so the defaults can be evaluated; a failed
                // evaluation abandons the whole what-if and returns null.
                TransactionResult evalResult = session.setDynamicScreenData(screen, screenData, DataContractOptions.IGNORE_MANDATORY_EVENTS);
                if (!evalResult.isSuccess()) {
                    return null;
                }
                // The goal is rebuilt from the original goal state so the next pass sees controls
                // as they stand after the values just applied.
                whatIfGoal = InterviewGoal.getGoalFromState(session, goal.getGoalState());
            }
            // count above 1 means at least one evaluation ran, so the goal values are written from
            // the last rebuilt goal before the rollback discards them.
            if (count > 1) {
                whatIfData = new JSONObject();
                JSONDataWriter.write(whatIfData, whatIfGoal);
            }
        } catch (Exception ex) {
            // Any failure only drops the what-if block; the screen still renders without it.
            logger.error("Error doing initial what if, skipping...", ex);
            whatIfData = null;
        } finally {
            session.rollbackTransaction();
        }

        return whatIfData;
    }

    public static JSONObject changeLanguage(SessionContext context, InterviewGoal goal, String locale) {
        // The language change runs first and the goal is rebuilt from the same goal state, so the
        // user stays on the same screen in the new locale.
        TransactionResult result = context.changeLanguage(locale);
        InterviewGoal newGoal = InterviewGoal.getGoalFromState(context.getInterviewSession(), goal.getGoalState());

        if (result.isSuccess()) {
            // Success returns the full payload, since messages, formatters and enumerations depend
            // on the locale; failure returns only the written result with no screen.
            return getScreenData(context, newGoal, true, result);
        }
        return JSONDataWriter.writeTransactionResult(context, result, null);
    }

    public static JSONObject startSession(SessionContext context, String rbName, String locale, Map<String, String> startParams, InterviewAuthentication authentication) {
        logger.debug("Starting new session");
        // Seeding happens inside startNewInterview, so seed-data problems show up as errors on
        // this result.
        TransactionResult result = context.startNewInterview(rbName, locale, startParams, authentication);

        if (!result.isSuccess()) {
            // Error here is the imported interview error type, not the platform's Error class;
            // rule-event errors are also sent to the hub logger before the session is destroyed
            // and the failure is thrown.
            for (Error err : result.getErrors()) {
                logger.error("Seed Data transaction error: " + err.getMessage());
                if(err instanceof RuleEventError) {
                    HUB_LOGGER.error(String.format("OPA-VAL-002:Seed Data transaction error for request:\nRule error thrown by preseed data.\nMessage: %s", err.getMessage()));
                }
            }
            context.destroySession();
            throw new TransactionError("Cannot start session due to errors seeding data", result);
        }

        // The modern-interview check runs after the session has been created and seeded, and
        // throws for rulebases that use the legacy interview.
        if (!context.getInterviewSession().useJSONInterview()) {
            throw new IllegalArgumentException("Cannot start a modern interview on a legacy interview rulebase: " + rbName);
        }

        InterviewGoal goal = context.getInterviewSession().getDefaultGoal();

        // The new session opens on its default goal with the full config, and the seeding result
        // is merged in so its warnings reach the client.
        return getScreenData(context, goal, true, result);
    }

    public static JSONObject restart(SessionContext context) {
        TransactionResult result = context.restartSession();
        if (result.isSuccess()) {
            // A restarted session keeps the client's config, so writeAll is false.
            return getScreenData(context, context.getInterviewSession().getDefaultGoal(), false, result);
        }
        return JSONDataWriter.writeTransactionResult(context, result, null);
    }

    public static JSONObject resumeSession(SessionContext context, InterviewRulebase rb, String deploymentNamespace, String locale, InputStream checkpointStream, String seedData, Map<String, String> restoreParams, InterviewAuthentication authentication) {
        logger.debug("Resuming session");

        // Any session already held by the context is destroyed before the checkpoint is restored
        // into it.
        if (context.hasActiveSession()) {
            context.destroySession();
        }

        if (!rb.useJSONInterview()) {
            throw new IllegalArgumentException("Cannot start a modern interview on a legacy interview rulebase: " + rb.getName());
        }

        String loc = locale;
        // A null or empty locale falls back to the rulebase default, which must then pass the
        // supported-locale check like an explicit one.
        if (locale == null || locale.length() == 0) {
            loc = rb.getDefaultLocale();
        }

        if (!rb.supportsLocale(loc)) {
            throw new LocaleNotSupportedError(rb.getName(), loc);
        }

        TransactionResult result = new TransactionResult();
        try {

            RestoredSession restoredSession = context.restoreFromCheckpoint(rb, loc, checkpointStream, restoreParams, authentication);
            // Seed data is applied over the restored session only when the restore produced no
            // errors; its errors and warnings join the same result.
            if (restoredSession.getErrors().size() == 0 && seedData != null) {
                result.copyAllFrom(SeedDataUtils.setData(context.getInterviewSession(), seedData, true));
            }

            for (Error e : restoredSession.getErrors()) {
                logger.error("Error resuming session: " + e.getMessage());
                if(e instanceof RuleEventError) {
                    HUB_LOGGER.error(String.format("OPA-VAL-006:Error attempting to resume session for policy model \"%s\". Checkpoint data caused the following event to be raised: %s", rb.getIdentifier(), e.getMessage()));
                }
                // Restore exceptions are wrapped as resume errors; other restore errors are added
                // as they are.
                if (e instanceof SessionRestoreException) {
                    result.addError(new SessionResumeError((SessionRestoreException)e));
                } else {
                    result.addError(e);
                }
            }

            for (Warning w : restoredSession.getWarnings()) {
                logger.warn("Warning resuming session: " + w.getMessage());
                result.addWarning(w);
            }

            // On success the goal is rebuilt from the restored goal state and rendered with a null
            // result, so the warnings gathered above are logged but not sent to the client.
            if (result.isSuccess()) {
                InterviewGoal goal = InterviewGoal.getGoalFromState(context.getInterviewSession(), restoredSession.getGoal().getGoalState());
                return getScreenData(context, goal, true, null);
            }
        } catch (Exception ex) {
            // An exception that is also an interview Error is added directly; any other becomes a
            // DataLoadError with its message. Both, like a result with errors, end in the
            // TransactionError below.
            if (ex instanceof Error) {
                result.addError((Error)ex);
            } else {
                result.addError(new DataLoadError(ex.getMessage()));
            }
        }

        throw new TransactionError("Can not resume session", result);
    }

    /**
     * Builds the data for the dialog shown when a checkpoint exists, without starting a session.
     * startSessionParams gives the client what it needs to call start again, with two copies of
     * the request parameters: one as given for resuming and one with the ignore action added.
     */
    public static JSONObject getCheckpointOptions(SessionContext context, String reqUrl, String opaUniqueUser, String rbName, String deploymentNamespace, String locale, Map<String, String> requestParams, JSONObject seedData, boolean disableEnforcedStyling, boolean useCookies, boolean wasFailedResume) {
        JSONObject checkpointScreenData = new JSONObject();

        InterviewRulebase rulebase = context.getApplicationContext()
                                            .getPolicyModelManager()
                                            .getPolicyModel(deploymentNamespace, rbName, DeploymentService.INTERVIEW, true);

        checkpointScreenData.put("isCheckpointDialog", true);
        checkpointScreenData.put("wasFailedResume", wasFailedResume);
        checkpointScreenData.put("messageProperties", JSONConfigWriter.getMessageProps(context.getApplicationContext()
                                                                                              .getResourceManager(rulebase), locale))
                            .put("interviewStyle", JSONConfigWriter.writeStyles(context.getApplicationContext(), rulebase))
                            .put("interviewProperties", JSONConfigWriter.getInterviewProps(context.getApplicationContext(), context, rulebase, locale));
        JSONObject resumeCpParams = new JSONObject();
        JSONObject ignoreParams = new JSONObject();

        // Both parameter sets start as identical copies of every request parameter; only the
        // ignore set then has CP_ACTION_PARAM set.
        for (Map.Entry<String, String> entry : requestParams.entrySet()) {
            resumeCpParams.put(entry.getKey(), entry.getValue());
            ignoreParams.put(entry.getKey(), entry.getValue());
        }

        ignoreParams.put(CP_ACTION_PARAM, CP_ACTION_IGNORE);

        JSONObject startSessionParams = new JSONObject().put("rulebase", rbName)
            .put("locale", locale)
            .put("reqUrl", reqUrl)
            .put("useCookies", useCookies)
            .put("opaUniqueUser", opaUniqueUser)
            .put("seedData", seedData)
            .put("ignoreCpParams", ignoreParams)
            .put("resumeCpParams", resumeCpParams);

        checkpointScreenData.put("startSessionParams", startSessionParams);

        // The flag is written only when true; the client sees no key at all otherwise.
        if (disableEnforcedStyling) {
            checkpointScreenData.put("disableEnforcedStyling", true);
        }

        return checkpointScreenData;
    }

    /**
     * Returns true when the goal's screen is the fence screen or comes before it in the screen
     * order. It always returns false when the rulebase disables the fence, no fence is set or the
     * debugger is enabled. For order A, B, C with fence B: A matches first and gives true, B
     * matches the direct check, and for C the loop reaches B first and stops with false. A fence
     * screen that is missing from the order makes every listed screen count as before it.
     */
    public static boolean isBeforeInterviewFence(SessionContext context, InterviewGoal goal) {
        boolean beforeInterviewFence = false;
        if (!context.getInterviewSession().getRulebase().isDisableInterviewFence() &&  context.getInterviewFence() != null && !context.getApplicationContext().isEnableDebugger()) {
            String screenId = goal.getScreen().getId();
            if (screenId.equals(context.getInterviewFence())) {
                beforeInterviewFence = true;
            } else {

                for (ScreenOrderItemInstance item : goal.getScreenOrderInstance().getAllItems()) {
                    if (item instanceof ScreenOrderScreenInstance) {
                        String id = ((ScreenOrderScreenInstance)item).getScreen().getId();
                        if (id.equals(screenId)) {
                            beforeInterviewFence = true;
                            break;
                        }
                        if (id.equals(context.getInterviewFence())) {
                            break;
                        }
                    }
                }
            }
        }
        return beforeInterviewFence;
    }

    public static boolean isScreenComplete(SessionContext context, ScreenOrderScreenInstance sos) {
        // A screen that should not show counts as complete, unless its show state is RELEVANT and
        // the user has already visited it; such a screen is checked like a shown one.
        if (!sos.shouldShow() && (sos.getScreen().getShowScreenState() != ShowScreenState.RELEVANT || !context.hasVisitedScreen(sos.getScreen().getId()))) {
            return true;
         }

        // Uncollected mandatory data or an editable, unknown, relevant value makes the screen
        // incomplete before any control is checked.
        if (sos.isHasUncollectedMandatory() || sos.hasEditableUnknownRelevant()) {
            return false;
        }

        // Each control can also block completion: a visible CAPTCHA not yet passed, a mandatory
        // signature that is null, or a mandatory attachment control with zero attachments.
        for (InterviewControl ctrl : sos.getScreen().getAllControls()) {
            if (ctrl instanceof CaptchaInterviewControl && ctrl.isVisible()) {
                if (!context.isCaptchaComplete((CaptchaInterviewControl)ctrl)) {
                    return false;
                }
            }
            if (ctrl instanceof SignatureInterviewControl && ((SignatureInterviewControl) ctrl).isMandatory() && ((SignatureInterviewControl) ctrl).getSignature() == null) {
                return false;
            }
            if (ctrl instanceof AttachmentInterviewControl && ((AttachmentInterviewControl) ctrl).isMandatory() && ((AttachmentInterviewControl) ctrl).totalAttachments() == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Applies posted screen data to the session and returns the result, committing only when the
     * data is accepted. A screen at or before the interview fence returns an empty result without
     * reading the data. A date-time that does not exist becomes an error on the result, and any
     * other runtime failure during the write is rolled back and rethrown.
     */
    private static TransactionResult partialSubmit(SessionContext context, InterviewGoal goal, JSONObject jsonSubmitData, DataContractOptions opts) {
        TransactionResult result = new TransactionResult();

        InterviewSession session = context.getInterviewSession();
        InterviewScreen screen = goal.getScreen();
        try {
            if (isBeforeInterviewFence(context, goal)) {
                return result;
            }

            JSONSessionData sessionData = JSONSessionData.load(jsonSubmitData, session, screen.getTemplate());

            try {
                // The write runs inside its own transaction, so a rejected submit leaves the
                // session as it was.
                session.beginTransaction();

                result = session.setDynamicScreenData(screen, sessionData.getUserData(), opts);

            } catch (RuntimeException ex) {
                session.rollbackTransaction();
                logger.error("Error submitting data: " + ex.getMessage(), ex);
                throw ex;
            }

            // Commit and rollback are decided only by the data result; the CAPTCHA checks below
            // run after the commit, so a wrong answer adds an error but the screen data stays
            // saved.
            if (result.isSuccess()) {
                session.commitTransaction();
            } else {
                session.rollbackTransaction();
            }

            // CAPTCHA answers are only checked once the screen data itself has been accepted
            if (result.isSuccess()) {
                // The screen is fetched again by id so CAPTCHA visibility reflects the data just
                // committed.
                screen = session.getScreenService().getScreen(screen.getId());
                for (final InterviewControl ctrl : screen.getAllControls()) {
                    if (ctrl instanceof CaptchaInterviewControl && ctrl.isVisible() && !context.isCaptchaComplete((CaptchaInterviewControl) ctrl)) {
                        // A visible, unpassed CAPTCHA with no expected answer stored in the
                        // context stops the submit with an exception rather than an error entry.
                        if (!context.getCaptchaAnswers().containsKey(ctrl.getId())) {
                            throw new WebInterviewException("Missing CAPTCHA answer!");
                        }
                        final String expected = context.getCaptchaAnswers().get(ctrl.getId());
                        final String actual = sessionData.getCaptchaAnswers().get(ctrl.getId());
                        // A missing posted answer is null, so it never equals the expected string
                        // and is recorded as a validation error.
                        if (expected.equals(actual)) {
                            context.markCaptchaComplete((CaptchaInterviewControl) ctrl);
                        } else {
                            result.addError(new CaptchaValidationError(ctrl.getId()));
                        }
                    }
                }
            }
        } catch (JSONDateTimeNotExistError ex) {
            result.addError(ex);
        }

        return result;
    }

    /**
     * Moves to the screen of nextState, first applying any posted "data" with mandatory checks
     * ignored. The response always has displayNextScreen true, with any submit errors or warnings
     * rendered on the screen it lands on. A checkpoint is taken when the screen asks for one after
     * submit, or when the client asks and the rulebase supports checkpoints.
     */
    public static JSONObject submitAndNavigate(SessionContext context, InterviewGoal goal, InterviewGoal nextState, JSONObject jsonSubmitData) {
        TransactionResult result = null;

        if (jsonSubmitData.has("data")) {
            result = partialSubmit(context, goal, jsonSubmitData, DataContractOptions.IGNORE_MANDATORY);

            // The goal is rebuilt only on success, since a failed submit was rolled back and the
            // old goal is still accurate.
            InterviewGoal currentGoal = result.isSuccess() ? InterviewGoal.getGoalFromState(goal.getSession(), goal.getGoalState()) : goal;
            InstrumentationUtils.log(context, new SessionContextScreenDataAppliedEvent(context, currentGoal.getScreen(), result));

            if (result.isSuccess() && !isBeforeInterviewFence(context, goal)) {
                if ( goal.getScreen().getCheckpointAfterSubmit() || (jsonSubmitData.optBoolean("createCheckpoint") && context.getInterviewSession().getRulebase().isSupportsCheckpoints())) {
                    // The next screen is started only when the client did not ask to resume on the
                    // current screen, the operation is not exit and the screen has no submit
                    // redirect; operation is read with getString, unlike the optional flags.
                    boolean startNextScreen = !jsonSubmitData.optBoolean("resumeOnCurrentScreen") && !jsonSubmitData.getString("operation").equals("exit") && goal.getScreen().getRawSubmitRedirectURL() == null;
                    TransactionResult cpResult = context.connectorCheckpointSession(goal, startNextScreen);
                    // Data saved by the checkpoint is carried onto the submit result, and its
                    // errors and warnings are merged too.
                    if (cpResult.isDataSaved()) {
                        result.markDataSaved();
                    }
                    result.copyAllFrom(cpResult);
                }

                // The submit event is logged only when the current screen is in the screen order
                // and passes isScreenComplete.
                ScreenOrderScreenInstance soi = currentGoal.getScreenOrderInstance().getScreenItemInstance(currentGoal.getScreen().getId());
                if (soi != null && isScreenComplete(context, soi)) {
                    InstrumentationUtils.log(context, new SessionContextSubmitScreenEvent(context, currentGoal.getScreen()));
                }
            }
        }

        InterviewGoal nextGoal;
        String nextScreenId = nextState.getScreen().getId();
        // Navigating to the screen already shown is treated as a refresh of it.
        boolean isRefreshSameScreen = goal.getScreen().getId().equals(nextScreenId);

        // Seed data is refreshed when moving to a different screen that asks for it, or when the
        // client asks and the rulebase has the fence disabled.
        boolean seedDataRefresh = (!isRefreshSameScreen && nextState.getScreen().refreshSeedData())
                                   || (jsonSubmitData.optBoolean("refreshSeedData") && context.getInterviewSession().getRulebase().isDisableInterviewFence());
        if (seedDataRefresh) {
            nextGoal = refreshData(context, nextState);
        } else {
            // Without a refresh the default goal is used and moved to the target only if the
            // target should show, or has RELEVANT show state and was visited. A hidden, unvisited
            // target leaves the user on the default goal's screen.
            nextGoal = context.getInterviewSession().getDefaultGoal();

            ScreenOrderScreenInstance soi = nextGoal.getScreenOrderInstance().getScreenItemInstance(nextScreenId);
            
            if ((soi != null && soi.shouldShow()) || 
                 (nextState.getScreen().getShowScreenState() == ShowScreenState.RELEVANT && context.hasVisitedScreen(nextScreenId))) {
                nextGoal = nextGoal.investigateFrom(nextScreenId);
            }
        }

        // When refreshing the same screen, but the goal chosen above points elsewhere, the goal is
        // rebuilt from nextState as long as that screen still exists, so the user stays put.
        if (isRefreshSameScreen && !nextGoal.getScreen().getId().equals(nextScreenId) && nextState.getSession().getScreenService().screenExists(nextScreenId)) {
            nextGoal = InterviewGoal.getGoalFromState(nextState.getSession(), nextState.getGoalState());
        }

        JSONObject jsonNextScreen = getScreenData(context, nextGoal, false, result);
        jsonNextScreen.put("displayNextScreen", true);
        return jsonNextScreen;
    }

    /**
     * Reseeds dynamic data through the data adaptor, when there is one, then chooses the goal for
     * the proposed screen the same way submitAndNavigate does. The instrumentation dispatch
     * container is registered only for the seeding call and deregistered even when it throws; a
     * failed seed is thrown as a TransactionError.
     */
    private static InterviewGoal refreshData(SessionContext context, InterviewGoal proposedNextGoal) {
        InterviewScreen screen = proposedNextGoal.getScreen();
        if (context.getDataAdaptor() != null) {
            InstrumentationContext.registerDispatchContainer(context);
            try {
            TransactionResult result = context.getDataAdaptor().seedDynamicData(context.getInterviewSession());
            InstrumentationContext.log(new DataAdaptorSessionDynamicDataSeededEvent(context, result));
                if (!result.isSuccess()) {
                    throw new TransactionError("Error refreshing seed data", result);
                }
            } finally {
                InstrumentationContext.deregisterDispatchContainer(context);
            }
        }

        InterviewGoal newGoalState = context.getInterviewSession().getDefaultGoal();

        ScreenOrderScreenInstance soi = newGoalState.getScreenOrderInstance().getScreenItemInstance(proposedNextGoal.getScreen().getId());
        
        if ((soi != null && soi.shouldShow()) ||
             (screen.getShowScreenState() == ShowScreenState.RELEVANT && context.hasVisitedScreen(screen.getId()))) {
            newGoalState = newGoalState.investigateFrom(screen.getId());
        }
        return newGoalState;
    }

    /**
     * Submits the screen with every data rule enforced, checks that the interview up to this
     * screen is complete, runs the connector submit and checkpoint where configured, and moves to
     * the next screen when no errors or warnings remain. Otherwise it stays on the current screen
     * with displayNextScreen false and the errors shown.
     */
    public static JSONObject submitAndNext(SessionContext context, InterviewGoal goal, JSONObject jsonSubmitData) {
        InterviewSession session = context.getInterviewSession();

        InterviewGoal currentGoal = goal;
        InterviewScreen screen = goal.getScreen();

        TransactionResult submitResult = partialSubmit(context, currentGoal, jsonSubmitData, DataContractOptions.ENFORCE_ALL);

        // The goal is rebuilt from its state after the submit, whether or not it was committed, so
        // the order walk below sees current values.
        currentGoal = InterviewGoal.getGoalFromState(session, currentGoal.getGoalState());
        InstrumentationUtils.log(context, new SessionContextScreenDataAppliedEvent(context, currentGoal.getScreen(), submitResult));
        TransactionResult postSubmitResult = new TransactionResult();

        if (submitResult.isSuccess()) {
            screen = currentGoal.getScreen();

            // previous stays true until the current screen has been checked, so complete covers
            // every screen up to and including it, and isFurthest turns false if any later screen
            // was visited. For order A, B (current), C: an incomplete A makes complete false, and
            // a visited C makes isFurthest false.
            boolean isFurthest = true;
            boolean complete = true;
            boolean previous = true;
            for (ScreenOrderItemInstance soi : currentGoal.getScreenOrderInstance().getAllItems()) {
                if (soi instanceof ScreenOrderScreenInstance) {
                    ScreenOrderScreenInstance screenInst = (ScreenOrderScreenInstance)soi;
 
                    if (previous && !isScreenComplete(context, screenInst)) {
                        complete = false;
                    }

                    if (!previous && context.hasVisitedScreen(screenInst.getScreen().getId())) {
                        isFurthest = false;
                    }

                    if (screenInst.getScreen().getId().equals(screen.getId())) {
                        previous = false;
                    }
                }
            }

            boolean doDataAction = !isBeforeInterviewFence(context, currentGoal);

            // An incomplete interview blocks a SUBMIT screen. On a linear interview it also blocks
            // the furthest screen reached; otherwise the user may move on.
            if (!complete){
                if (screen.getScreenAction() ==  ScreenAction.SUBMIT) {
                    postSubmitResult.addError(new InterviewNotCompleteError());
                } else if (!session.isRandomAccessInterview() && isFurthest) {
                    postSubmitResult.addError(new NoProgressLinearInterviewError());
                }
            } else {
                // After a successful connector submit the fence moves to this screen, unless the
                // rulebase disables it; from then on this screen and earlier ones count as before
                // the fence, and partialSubmit ignores their data.
                if (submitResult.isSuccess() && screen.getScreenAction() == ScreenAction.SUBMIT && doDataAction) {
                    TransactionResult connectorResult = context.doConnectorSubmit(screen);
                    if (connectorResult.isSuccess() && !session.getRulebase().isDisableInterviewFence()) {
                        context.setInterviewFence(screen.getId());
                    }
                    postSubmitResult.copyAllFrom(connectorResult);
                }
            }

            // A checkpoint is taken when the screen asks for one, or on a SUBMIT screen whose
            // rulebase checkpoints on submit; the next screen is started only when there is no
            // submit redirect. Success marks the submit result as data saved.
            if (doDataAction && (screen.getCheckpointAfterSubmit() || (screen.getScreenAction() == ScreenAction.SUBMIT && session.getRulebase().getCheckpointOnInterviewSubmit()))) {
                TransactionResult checkpointResult = context.connectorCheckpointSession(goal, screen.getRawSubmitRedirectURL() == null);
                if (checkpointResult.isSuccess() ) {
                    submitResult.markDataSaved();
                }
                postSubmitResult.copyAllFrom(checkpointResult);
            }
        }

        submitResult.copyAllFrom(postSubmitResult);
        // Warnings stop navigation as well as errors: the user only moves on when both counts are
        // zero.
        if (submitResult.getErrors().size() + submitResult.getWarnings().size() == 0) {

            InstrumentationUtils.log(context, new SessionContextSubmitScreenEvent(context, currentGoal.getScreen()));

            // A configured redirect replaces the next screen: the client gets the location,
            // target, saved flag and warnings, and no screen data.
            if (screen.getRawSubmitRedirectURL() != null) {

                return new JSONObject().put("displayNextScreen", true)
                                       .put("location", screen.getSubmitRedirectURL())
                                       .put("target", screen.getSubmitRedirectURLTarget())
                                       .put("dataSaved", submitResult.isDataSaved())
                                       .put("warnings", JSONDataWriter.writeWarnings(context, submitResult.getWarnings(), null));
            }

            // session.next proposes a goal; the walk keeps it if its screen is reached before any
            // other candidate. Otherwise it takes the first screen after the current one that
            // should show, or is RELEVANT and visited. For order A (current), B hidden and
            // unvisited, C shown, with next at D, B is skipped, C is chosen, and the goal is moved
            // there.
            InterviewGoal nextGoal = session.next(goal);
            boolean beforeCurrent = true;

            String nextScreenId = null;
            for (ScreenOrderItemInstance item : nextGoal.getScreenOrderInstance().getAllItems()) {
                if (!(item instanceof ScreenOrderScreenInstance)) {
                    continue;
                }

                ScreenOrderScreenInstance orderScreen = (ScreenOrderScreenInstance)item;

                InterviewScreen s = orderScreen.getScreen();
                if (s.getId().equals(nextGoal.getScreen().getId())) {
                    nextScreenId = nextGoal.getScreen().getId();
                    break;
                }
                if (beforeCurrent && s.getId().equals(goal.getScreen().getId())) {
                    beforeCurrent = false;
                    continue;
                }
                if (!beforeCurrent) {
                    if (orderScreen.shouldShow() || (s.getShowScreenState() == ShowScreenState.RELEVANT && context.hasVisitedScreen(s.getId()))) {
                        nextScreenId = s.getId();
                        break;
                    }
                }

            }

            if (!nextGoal.getScreen().getId().equals(nextScreenId)) {
                nextGoal = nextGoal.investigateFrom(nextScreenId);
            }

            // Seed data is refreshed only after the destination is settled, and refreshData may
            // move the goal again.
            if (nextGoal.getScreen().refreshSeedData()) {
                nextGoal = refreshData(context, nextGoal);
            }

            return getScreenData(context, nextGoal, false, submitResult).put("displayNextScreen", true);
        }

        // On the failure path the posted data is written again with every rule enforced, in a
        // transaction that is always rolled back. This gathers the screen's full error list
        // without changing the session; screens before the fence skip it.
        TransactionResult fullResult = new TransactionResult();
        if(!isBeforeInterviewFence(context, goal)) {
            try {
                InterviewScreen submitScreen = goal.getScreen();
                JSONSessionData sessionData = JSONSessionData.load(jsonSubmitData, session, submitScreen.getTemplate());

                if (fullResult.isSuccess()) {
                    try {
                        session.beginTransaction();
                        fullResult = session.setDynamicScreenData(submitScreen, sessionData.getUserData(), DataContractOptions.ENFORCE_ALL);
                    } finally {
                        session.rollbackTransaction();
                    }
                }
            } catch (JSONDateTimeNotExistError ex) {
                fullResult.addError(ex);
            }
        }

        fullResult.copyAllFrom(postSubmitResult);

        // The re-run does no CAPTCHA checks, so CAPTCHA errors are copied from the first result;
        // of its warnings only rule-event warnings are carried over.
        for (Error e : submitResult.getErrors()) {
            if (e instanceof CaptchaValidationError) {
                fullResult.addError(e);
            }
        }

        for (Warning w : submitResult.getWarnings()) {
             if (w instanceof RuleEventWarning) {
                 fullResult.addWarning(w);
             }
        }
        // The current goal is re-rendered with the combined result and the client is told to stay
        // on it.
        return getScreenData(context, currentGoal, false, fullResult).put("displayNextScreen", false);
    }

    /**
     * Logs the submit event for the goal's screen and returns the goal to move to, choosing it
     * with the same screen-order walk and seed refresh as the success path of submitAndNext,
     * without rendering anything.
     */
    public static InterviewGoal completeAsyncSubmit(SessionContext context, InterviewGoal goal) {
        InterviewScreen screen = goal.getScreen();
        InterviewSession session = context.getInterviewSession();

        InstrumentationUtils.log(context, new SessionContextSubmitScreenEvent(context, screen));

        InterviewGoal nextGoal = session.next(goal);
        boolean beforeCurrent = true;

        String nextScreenId = null;
        for (ScreenOrderItemInstance item : nextGoal.getScreenOrderInstance().getAllItems()) {
            if (!(item instanceof ScreenOrderScreenInstance)) {
                continue;
            }

            ScreenOrderScreenInstance orderScreen = (ScreenOrderScreenInstance)item;

            InterviewScreen s = orderScreen.getScreen();
            if (s.getId().equals(nextGoal.getScreen().getId())) {
                nextScreenId = nextGoal.getScreen().getId();
                break;
            }
            if (beforeCurrent && s.getId().equals(goal.getScreen().getId())) {
                beforeCurrent = false;
                continue;
            }
            if (!beforeCurrent) {
                if (orderScreen.shouldShow() || (s.getShowScreenState() == ShowScreenState.RELEVANT && context.hasVisitedScreen(s.getId()))) {
                    nextScreenId = s.getId();
                    break;
                }
            }

        }

        if (!nextGoal.getScreen().getId().equals(nextScreenId)) {
            nextGoal = nextGoal.investigateFrom(nextScreenId);
        }

        if (nextGoal.getScreen().refreshSeedData()) {
            nextGoal = refreshData(context, nextGoal);
        }

        return nextGoal;

    }

    /**
     * Follows submitAndNext through the submit, completeness check and connector submit, but takes
     * no checkpoint. On a clean result without a redirect it re-renders the current goal with
     * displayNextScreen false rather than moving on. The order walk compares against the submitted
     * goal's screen, not the rebuilt one.
     */
    public static JSONObject submitAsync(SessionContext context, InterviewGoal goal, JSONObject jsonSubmitData) {
        InterviewSession session = context.getInterviewSession();

        InterviewGoal currentGoal = goal;
        InterviewScreen screen = goal.getScreen();

        TransactionResult submitResult = partialSubmit(context, currentGoal, jsonSubmitData, DataContractOptions.ENFORCE_ALL);

        currentGoal = InterviewGoal.getGoalFromState(session, currentGoal.getGoalState());
        InstrumentationUtils.log(context, new SessionContextScreenDataAppliedEvent(context, currentGoal.getScreen(), submitResult));
        TransactionResult postSubmitResult = new TransactionResult();

        if (submitResult.isSuccess()) {
            screen = goal.getScreen();

            boolean isFurthest = true;
            boolean complete = true;
            boolean previous = true;
            for (ScreenOrderItemInstance soi : currentGoal.getScreenOrderInstance().getAllItems()) {
                if (soi instanceof ScreenOrderScreenInstance) {
                    ScreenOrderScreenInstance screenInst = (ScreenOrderScreenInstance)soi;

                    if (previous && !isScreenComplete(context, screenInst)) {
                        complete = false;
                    }

                    if (!previous && context.hasVisitedScreen(screenInst.getScreen().getId())) {
                        isFurthest = false;
                    }

                    if (screenInst.getScreen().getId().equals(screen.getId())) {
                        previous = false;
                    }
                }
            }

            boolean doDataAction = !isBeforeInterviewFence(context, currentGoal);

            if (!complete){
                if (screen.getScreenAction() ==  ScreenAction.SUBMIT) {
                    postSubmitResult.addError(new InterviewNotCompleteError());
                } else if (!session.isRandomAccessInterview() && isFurthest) {
                    postSubmitResult.addError(new NoProgressLinearInterviewError());
                }
            } else {
                if (submitResult.isSuccess() && screen.getScreenAction() == ScreenAction.SUBMIT && doDataAction) {
                    TransactionResult connectorResult = context.doConnectorSubmit(screen);
                    if (connectorResult.isSuccess() && !session.getRulebase().isDisableInterviewFence()) {
                        context.setInterviewFence(screen.getId());
                    }
                    postSubmitResult.copyAllFrom(connectorResult);
                }
            }
        }

        submitResult.copyAllFrom(postSubmitResult);
        if (submitResult.getErrors().size() + submitResult.getWarnings().size() == 0) {

            InstrumentationUtils.log(context, new SessionContextSubmitScreenEvent(context, currentGoal.getScreen()));

            if (screen.getRawSubmitRedirectURL() != null) {

                return new JSONObject().put("displayNextScreen", true)
                                       .put("location", screen.getSubmitRedirectURL())
                                       .put("target", screen.getSubmitRedirectURLTarget())
                                       .put("dataSaved", submitResult.isDataSaved())
                                       .put("warnings", JSONDataWriter.writeWarnings(context, submitResult.getWarnings(), null));
            }


            // The clean result is passed along so saved-data status and the connector outcome
            // reach the client while it stays on this screen.
            return getScreenData(context, currentGoal, false, submitResult).put("displayNextScreen", false);
        }

        // Failure handling matches submitAndNext: the data is re-run with every rule enforced and
        // rolled back, then post-submit results, CAPTCHA errors and rule-event warnings are merged
        // in.
        TransactionResult fullResult = new TransactionResult();
        if(!isBeforeInterviewFence(context, goal)) {
            try {
                InterviewScreen submitScreen = goal.getScreen();
                JSONSessionData sessionData = JSONSessionData.load(jsonSubmitData, session, submitScreen.getTemplate());

                if (fullResult.isSuccess()) {
                    try {
                        session.beginTransaction();
                        fullResult = session.setDynamicScreenData(submitScreen, sessionData.getUserData(), DataContractOptions.ENFORCE_ALL);
                    } finally {
                        session.rollbackTransaction();
                    }
                }
            } catch (JSONDateTimeNotExistError ex) {
                fullResult.addError(ex);
            }
        }

        fullResult.copyAllFrom(postSubmitResult);

        for (Error e : submitResult.getErrors()) {
            if (e instanceof CaptchaValidationError) {
                fullResult.addError(e);
            }
        }

        for (Warning w : submitResult.getWarnings()) {
             if (w instanceof RuleEventWarning) {
                 fullResult.addWarning(w);
             }
        }
        return getScreenData(context, currentGoal, false, fullResult).put("displayNextScreen", false);
    }

    /**
     * Returns the goal values that the posted, not yet submitted, screen data would produce,
     * leaving the session unchanged. A screen at or before the fence returns only the current goal
     * data. A date-time that does not exist returns just the error.
     */
    public static JSONObject evaluateWhatIfData(SessionContext context, InterviewGoal goal, JSONObject jsonSubmitData) {
        if(isBeforeInterviewFence(context, goal)) {
            return JSONDataWriter.write(new JSONObject(), goal);
        }

        InterviewSession session = context.getInterviewSession();

        JSONSessionData sessionData = null;
        try {
            sessionData = JSONSessionData.load(jsonSubmitData, session, goal.getScreen().getTemplate());
        } catch (JSONDateTimeNotExistError ex) {
            TransactionResult result = new TransactionResult();
            result.addError(ex);
            return JSONDataWriter.writeTransactionResult(context, result, null);
        }

        session.beginTransaction();
        try {
            // Mandatory checks are ignored so partly filled screens still evaluate; the goal is
            // rebuilt inside the transaction to read the resulting values.
            TransactionResult submitResult = session.setDynamicScreenData(goal.getScreen(), sessionData.getUserData(), DataContractOptions.IGNORE_MANDATORY);

            InterviewGoal updatedGoal = InterviewGoal.getGoalFromState(session, goal.getGoalState());

            JSONObject json;
            // The result block is written only when there is something to report, and the goal
            // data is merged on top of it either way.
            if (submitResult.getErrors().size() + submitResult.getWarnings().size() > 0) {
                json = JSONDataWriter.writeTransactionResult(context, submitResult, updatedGoal.getScreen());
            } else {
                json = new JSONObject();
            }
            json = JSONDataWriter.write(json, updatedGoal);

            // The JSON is built before the finally block rolls back, because the values it reads
            // exist only in the open transaction.
            return json;
        } finally {
            session.rollbackTransaction();
        }
    }

    /**
     * Looks up the rulebase by name for the error page; an unknown or null name leaves it null, so
     * the default resource manager and the requested locale are used.
     */
    public static JSONObject getFatalError(ApplicationContext applicationContext, String rbName, String deploymentNamespace, String locale, Error error) {
        InterviewRulebase rb = null;
        try {
            if (rbName != null) {
                rb = applicationContext.getPolicyModelManager()
                                       .getPolicyModel(deploymentNamespace, rbName, DeploymentService.INTERVIEW, false);
            }
        } catch (RulebaseNotFoundException ex) {
        }
        return getFatalError(applicationContext, rb, locale, error, true);
    }

    public static JSONObject getFatalError(ApplicationContext appContext, InterviewRulebase rb, String locale, Error error) {
        return getFatalError(appContext, rb, locale, error, true);
    }

    public static JSONObject getFatalError(ApplicationContext appContext, InterviewRulebase rb, String locale, Error error, boolean forInterview) {
        // A TransactionError is unwrapped into the errors of its result, so each is written
        // separately rather than the wrapper alone.
        if (error instanceof TransactionError) {
            return getFatalError(appContext, rb, locale, ((TransactionError) error).getResult().getErrors(), forInterview);
        } else {
            return getFatalError(appContext, rb, locale, Arrays.asList(error), forInterview);
        }
    }

    /**
     * Writes each error into the "errors" array using the messages of the rulebase, or the
     * defaults when there is none. Nested TransactionErrors are flattened one level into their own
     * errors. An unsupported locale falls back to the rulebase default; with no rulebase the
     * locale is used as given. Style, message and interview properties are added only for an
     * interview page.
     */
    public static JSONObject getFatalError(ApplicationContext appContext, InterviewRulebase rb, String locale, List<Error> errors, boolean forInterview) {
        String loc = locale;
        if (rb != null && !rb.supportsLocale(loc)) {
            loc = rb.getDefaultLocale();
        }

        ResourceManager mgr = rb != null ? appContext.getResourceManager(rb) : appContext.getDefaultResourceManager();

        JSONObject msgProps = JSONConfigWriter.getMessageProps(mgr, loc);

        JSONObject json = new JSONObject();

        for (Error error : errors) {
            if (error instanceof TransactionError) {
                for (Error e : ((TransactionError)error).getResult().getErrors()) {
                    json.append("errors", JSONDataWriter.writeError(msgProps, appContext.isEnableDebugger(), e, appContext.getDefaultResourceManager().getTemplateEngine()));
                }
            } else {
                json.append("errors", JSONDataWriter.writeError(msgProps, appContext.isEnableDebugger(), error, appContext.getDefaultResourceManager().getTemplateEngine()));
            }
        }

        if (forInterview) {
            json.put("interviewStyle", JSONConfigWriter.writeStyles(appContext, rb))
                .put("messageProperties", msgProps)
                .put("interviewProperties", JSONConfigWriter.getInterviewProps(appContext, null, rb));
        }
        return json;
    }

    /**
     * Adds every .js and .css resource file (extension matched case-insensitively) as a URL under
     * the resources root with its content hash in hex as a version query. For example a hash of
     * 255 on "app.js" gives root + "/app.js?id=ff". Other files are skipped, and both lists are
     * stored even when empty.
     */
    public static void findCustomisationFiles(OPAExtendedProperties props, InterviewRulebase rb, String resourcesRoot) {
        ArrayList<String> cssFiles = new ArrayList<>();
        ArrayList<String> jsFiles = new ArrayList<>();

        for (String name : rb.getResourceFiles()) {
            if (name.toLowerCase().endsWith(".js")) {
                jsFiles.add(resourcesRoot + "/" + name + "?id=" + Long.toHexString(rb.getResourceFile(name).getContentHash()));
            } else if (name.toLowerCase().endsWith(".css")) {
                cssFiles.add(resourcesRoot + "/" + name + "?id=" + Long.toHexString(rb.getResourceFile(name).getContentHash()));
            }
        }
        props.put("extra-css-files", cssFiles);
        props.put("extra-js-files", jsFiles);
    }

    /**
     * Renders the page JSON into the HTML shell template with the locale, text direction, theme
     * flag, script and style URLs, and custom resource files as template properties. The page JSON
     * must contain interviewStyle and messageProperties objects; a missing interview locale falls
     * back to "en-US".
     */
    public static Response generateHTMLScreen(final ApplicationContext appContext,
                                              final SessionContext sessionContext,
                                              final String staticResourcesBaseUri,
                                              final String resourcesBaseUri,
                                              final JSONObject pageJSON,
                                              final int statusCode) {
        final OPAExtendedProperties props = new OPAExtendedProperties();
        // The embedded JSON is indented four spaces when the debugger is enabled and written on
        // one line otherwise.
        int indenting = appContext.isEnableDebugger() ? 4: 0;
        props.put("page-json", pageJSON.toString(indenting));
        props.put("static-resources-root", staticResourcesBaseUri);
        String locale;
        try {
            locale = pageJSON.getJSONObject("interviewProperties").getString("locale");
        } catch (JSONException ex) {
            locale = "en-US";
        }
        String theme = pageJSON.getJSONObject("interviewStyle").optString("theme");

        // Right-to-left is on only when the message property reads "true", case-insensitively, as
        // Boolean.valueOf parses it.
        boolean isRTL = Boolean.valueOf(pageJSON.getJSONObject("messageProperties").optString("pagedir-right-to-left"));
        props.put("locale", locale);
        props.put("is-redwood", "redwood".contentEquals(theme));
        props.put("page-dir", isRTL ? "rtl" : "ltr");

        // When this system property is set, the interview script and styles load from that base
        // URL and the debugger flag is forced off. Otherwise the bundled files are used with their
        // content hash appended, so a changed file gets a new URL.
        String debugInterviewJSURL = System.getProperty("opm.debug.webpack.url");
        if (debugInterviewJSURL != null && debugInterviewJSURL.length() > 0) {
            props.put("interviews-js-url", debugInterviewJSURL + "/interviews.js");
            props.put("interviews-css-url", debugInterviewJSURL + "/css/interviews.css");
            props.put("is-enable-debugger", false);
        } else {
            final BufferedResource jsresource = appContext.getAppResourceLoader().getResource("interviews.js");
            final BufferedResource cssresource = appContext.getAppResourceLoader().getResource("interviews.css");
            props.put("interviews-js-url", staticResourcesBaseUri + "/interviews.js?id=" + Long.toHexString(jsresource.getContentHash()));
            props.put("interviews-css-url", staticResourcesBaseUri + "/interviews.css?id=" + Long.toHexString(cssresource.getContentHash()));
            props.put("is-enable-debugger", appContext.isEnableDebugger());
        }

        String debugRedwoodJSURL = System.getProperty("opm.debug.redwood.url");
        if (debugRedwoodJSURL != null && debugRedwoodJSURL.length() > 0) {
            props.put("redwood-js-url", debugRedwoodJSURL + "/modern-redwood.js");
        } else {
            props.put("redwood-js-url", staticResourcesBaseUri + "/modern-redwood.js");
        }

        // Custom CSS and JS files are added only with an active session and a resources URI, so
        // error pages rendered without a session get none.
        if (sessionContext != null && sessionContext.hasActiveSession() && resourcesBaseUri != null) {
            findCustomisationFiles(props, sessionContext.getInterviewSession().getRulebase(), resourcesBaseUri);
        }

        // The environment variable, when exactly "true", switches to the development variant of
        // the template.
        final String template = "true".equals(System.getenv("wd.uidev")) ? "jsonScreen.dev.vm" : "jsonScreen.vm";

        final String html = appContext.getDefaultResourceManager()
                                      .getTemplateEngine()
                                      .mergeTemplate(template, props);
        return new DisplayScreenResponse("text/html", html, statusCode);
    }
}
