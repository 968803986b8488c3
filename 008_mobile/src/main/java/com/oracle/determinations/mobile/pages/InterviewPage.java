/*
 * Drives a JSON interview for the page. init renders the current goal's screen, submit applies the
 * entered data and moves the stored goal state on, restart begins again, and
 * completeAsynchronousSubmit moves past a submit screen once its upload has finished. The goal
 * state kept in the shared session context is the only record of the position in the interview, so
 * each call rebuilds the goal from it. Every rendered JSON gets the pending popup name and is
 * published through screenData, whose change event lets the page redraw. Failures are logged and
 * turned into an AdfException with a general message.
 */
package com.oracle.determinations.mobile.pages;

import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.ScreenAction;
import com.oracle.determinations.interview.web.v2_0.controller.JSONController;
import com.oracle.determinations.mobile.platform.app.MobileApplicationContext;
import com.oracle.determinations.mobile.platform.controller.local.AbstractMobileSessionContext;
import com.oracle.determinations.mobile.platform.util.Log;
import com.oracle.determinations.util.json.JSONObject;

import java.io.Serializable;
import java.util.ResourceBundle;

import oracle.adfmf.framework.exception.AdfException;
import oracle.adfmf.java.beans.PropertyChangeListener;
import oracle.adfmf.java.beans.PropertyChangeSupport;
import oracle.adfmf.util.BundleFactory;
import oracle.adfmf.util.Utility;

/**
 * Backing bean for the JSON interview page, used when the policy model has a JSON interview. The
 * page's script draws the screen from screenData, the JSON of the web interview API, and sends
 * what is entered back the same way (see JSONController). On a submit screen the interview waits
 * after the submit until the assessment has been uploaded (completeAsynchronousSubmit).
 */
public class InterviewPage implements Serializable {
    private static final long serialVersionUID = 1L;

    private MobileApplicationContext appContext;
    private AbstractMobileSessionContext sessionContext;

    private String screenData;
    private String pageTitle;
    /**
     * Added to every screen JSON and cleared by the next submit, so a popup set by the page opens
     * with the screens shown until then.
     */
    private String submitPopupName = "";

    public InterviewPage() {
        // Uses the one shared application context; the session context is picked up later, in
        // init.
        appContext = MobileApplicationContext.INSTANCE;
    }

    /**
     * Shows the current screen of the interview just started or resumed, with the interview's
     * configuration (messages, formats, styles) for the page's script.
     */
    public void init() {
        // Read again on every init, because starting or resuming an interview replaces the
        // application's active context.
        sessionContext = appContext.getSessionContext();
        try {
            InterviewGoal goal;
            // With no goal state yet, the default goal is used and its state stored.
            if (sessionContext.getCurrentGoalState() == null) {
                goal = sessionContext.getInterviewSession().getDefaultGoal();
                sessionContext.setCurrentGoalState(goal.getGoalState());
            } else {
                goal = InterviewGoal.getGoalFromState(sessionContext.getInterviewSession(), sessionContext.getCurrentGoalState());
            }
            setPageTitle(sessionContext.getUnencodedRulebaseName());
            // Listeners hear about the screen before its JSON is built.
            appContext.fireBeforeRenderScreen(goal.getScreen());
            show(JSONController.getScreenData(sessionContext, goal, true, null));
        } catch (Exception ex) {
            Log.severe(this, ex);
            // The page only sees a general, localised message, while the cause goes to the log.
            throw new AdfException(unknownErrorMessage(), "ERROR");
        }
    }

    public void setSubmitPopupToDisplay(String displayPopup) {
        this.submitPopupName = displayPopup;
    }

    /**
     * Submits the screen shown, e.g. {"data":[{"entityId":"global","instances":[{"entityId":"global",
     * "instanceId":"global","attributes":[{"attributeId":"age","value":30}]}]}]}. The next screen is
     * shown, or the same one with the errors. A submit screen stays shown after its submit. A
     * screen that redirects after its submit leaves the interview for that URL.
     */
    public void submit(String jsonSubmitData) {
        Log.info(this, "Processing submit");
        try {
            // Cleared first, so the screen shown after this submit opens no popup.
            this.submitPopupName = "";
            InterviewGoal goal = InterviewGoal.getGoalFromState(sessionContext.getInterviewSession(), sessionContext.getCurrentGoalState());
            InterviewScreen screen = goal.getScreen();
            JSONObject submitData = new JSONObject(jsonSubmitData);
            JSONObject result;
            // For example, a SUBMIT screen past the interview fence goes through submitAsync,
            // while any other screen, or a SUBMIT screen before the fence, goes through
            // submitAndNext.
            if (screen.getScreenAction() == ScreenAction.SUBMIT && !JSONController.isBeforeInterviewFence(sessionContext, goal)) {
                result = JSONController.submitAsync(sessionContext, goal, submitData);
            } else {
                result = JSONController.submitAndNext(sessionContext, goal, submitData);
            }

            if (result.has("location")) {
                appContext.fireOnExit(result.getString("location"));
                // The screen data is left as it was when the interview is exited.
                return;
            }
            if (result.optBoolean("displayNextScreen")) {
                // Fired with the submitted screen while the goal state still points at it, and the
                // checkpoint is taken for the next goal before that goal becomes current.
                appContext.fireOnDataChange(screen);
                String next = result.getString("goalState");
                if (screen.getCheckpointAfterSubmit()) {
                    appContext.fireOnCheckpoint(next);
                }
                sessionContext.setCurrentGoalState(next);
                appContext.fireBeforeRenderScreen(InterviewGoal.getGoalFromState(sessionContext.getInterviewSession(), next).getScreen());
            }
            // Without displayNextScreen the result is shown on the same goal, which is how its
            // errors reach the page.
            show(result);
        } catch (Exception ex) {
            Log.severe(this, ex);
            throw new AdfException(unknownErrorMessage(), "ERROR");
        }
    }

    /**
     * Starts the interview again from its first screen, with the seed data it started with.
     */
    public void restart() {
        try {
            JSONObject result = JSONController.restart(sessionContext);
            // The goal state is only replaced when the restart returns one.
            if (result.has("goalState")) {
                sessionContext.setCurrentGoalState(result.getString("goalState"));
            }
            show(result);
        } catch (Exception ex) {
            Log.severe(this, ex);
            throw new AdfException(unknownErrorMessage(), "ERROR");
        }
    }

    /**
     * Moves on past the submit screen once its submit has reached the hub.
     */
    public void completeAsynchronousSubmit() {
        this.submitPopupName = "";
        // Rebuilt from the stored goal state, which still points at the submit screen.
        InterviewGoal goal = InterviewGoal.getGoalFromState(sessionContext.getInterviewSession(), sessionContext.getCurrentGoalState());
        InterviewScreen submittedScreen = goal.getScreen();
        appContext.fireOnDataChange(submittedScreen);
        // The next goal comes from completing the pending submit, after the data-change event has
        // been fired.
        InterviewGoal next = JSONController.completeAsyncSubmit(sessionContext, goal);
        if (submittedScreen.getCheckpointAfterSubmit()) {
            appContext.fireOnCheckpoint(next.getGoalState());
        }
        sessionContext.setCurrentGoalState(next.getGoalState());
        // init renders the new goal together with the cleared popup name.
        init();
    }

    private void show(JSONObject json) {
        // Changes the given result before it is serialised.
        json.put("submitPopupName", submitPopupName);
        setScreenData(json.toString());
    }

    private static String unknownErrorMessage() {
        try {
            // Any runtime failure in the lookup falls back to the fixed English text.
            ResourceBundle bundle = BundleFactory.getBundle("com.oracle.determinations.mobile.OPAMobileBundle");
            return Utility.getResourceString(bundle, "UnknownErrorMessage", null);
        } catch (RuntimeException e) {
            return "An unexpected error has occurred.";
        }
    }

    /**
     * The JSON of the screen shown: screen, data, goal state, errors and warnings, and on the first
     * screen the interview's configuration; "submitPopupName" names a popup to open, if any.
     */
    public String getScreenData() {
        return screenData;
    }

    public void setScreenData(String screenData) {
        String oldScreenData = this.screenData;
        this.screenData = screenData;
        // Listeners added through addPropertyChangeListener receive the old and new text.
        propertyChangeSupport.firePropertyChange("screenData", oldScreenData, this.screenData);
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public void setPageTitle(String pageTitle) {
        String oldPageTitle = this.pageTitle;
        this.pageTitle = pageTitle;
        // Set from the policy model id on each init.
        propertyChangeSupport.firePropertyChange("pageTitle", oldPageTitle, this.pageTitle);
    }

    protected transient PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    public void addPropertyChangeListener(PropertyChangeListener l) {
        this.propertyChangeSupport.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        this.propertyChangeSupport.removePropertyChangeListener(l);
    }
}
