/*
 * Bridges the HTML form of an interview screen and the engine's screen model. Every entry point
 * looks the screen up by id and first runs applyInstances, which makes each entity collect control
 * on the form hold exactly the instances the form lists. That way, later lookups reach the same
 * instance controls the form was rendered with. submitScreen then runs applyValues, which walks
 * the control tree setting parsed inputs, attachments and signatures and gathers type errors in
 * one TransactionResult. It submits to the session and then the connector only while that result
 * stays successful. The class holds no state; everything lives in the session and the
 * SessionContext.
 */
package com.oracle.determinations.interview.web.common.controller;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Formatter;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.error.AttributeValueTypeError;
import com.oracle.determinations.interview.engine.screens.AttachmentInterviewControl;
import com.oracle.determinations.interview.engine.screens.BooleanInputInterviewControl;
import com.oracle.determinations.interview.engine.screens.EntityCollectInterviewControl;
import com.oracle.determinations.interview.engine.screens.EntityInstanceInterviewControl;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControlContainer;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.ReadOnlyAttributeControl;
import com.oracle.determinations.interview.engine.screens.ScreenAction;
import com.oracle.determinations.interview.engine.screens.SignatureInterviewControl;
import com.oracle.determinations.interview.web.common.datamodel.screen.NativeScreen;
import com.oracle.determinations.interview.web.common.datamodel.screen.SubmitScreenResults;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.AttachmentControl;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.WebInterviewFileUpload;
import com.oracle.determinations.interview.web.common.templatingengine.ScreenRenderer;
import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;
import com.oracle.determinations.interview.web.v2_0.controller.responses.DisplayScreenResponse;
import com.oracle.determinations.util.OPAExtendedProperties;
import com.oracle.determinations.util.URI;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shows and submits screens of the HTML (non-JSON) interview. The screen's form names its
 * parameters after the controls:
 * <ul>
 * <li>an input control: its id, with the value as text ("true" or "false" for a boolean, empty for
 * unknown);</li>
 * <li>an entity collect control: its id, with an empty value, says the collect is on the form; each
 * of its instances is a parameter named by the instance control's id with the value
 * "&lt;collect id&gt;|&lt;instance name&gt;". An instance the form leaves out is deleted, one it
 * adds is created;</li>
 * <li>an attachment control: see AttachmentControl; a signature control's new signature comes with
 * the uploads under its id.</li>
 * </ul>
 */
public final class ScreenController
{
    private ScreenController()
    {
    }

    /**
     * Renders a screen of the session. Shown again after a failed submit, the screen has the data
     * of that submit: the values entered, the instances added or removed and the errors and
     * warnings.
     *
     * @param uri the screen's URI, which the form posts to
     */
    public static DisplayScreenResponse renderScreen(String screenId, String goalState, SessionContext ctx, URI uri,
            SubmitDataCache data, OPAExtendedProperties extraProperties)
    {
        InterviewSession session = ctx.getInterviewSession();
        InterviewScreen screen = session.getScreenService().getScreen(screenId);
        NativeScreen nativeScreen;
        // Cached submit data is reused only when it belongs to this same screen. Data from another
        // screen, or a null cache, shows the screen fresh.
        if (data != null && screenId.equals(data.getScreenId()))
        {
            // Instances are applied before the NativeScreen is built, so the screen shown again
            // includes the instances the failed submit added and leaves out those it removed.
            applyInstances(screen, data.getValues());
            nativeScreen = new NativeScreen(screen, session.getFormatter(), data.getValues(), data.getErrors(), data.getWarnings());
        }
        else
        {
            nativeScreen = new NativeScreen(screen, session.getFormatter(), null, null, null);
        }
        // A new property set is built so the caller's extra properties are not changed when
        // goal-state is added after combining them.
        OPAExtendedProperties props = new OPAExtendedProperties();
        if (extraProperties != null)
        {
            props.combine(extraProperties);
        }
        props.addProperty("goal-state", goalState);
        String html = ScreenRenderer.getHTMLPage(ctx, nativeScreen, uri, uri, props);
        // Always answers with an HTML content type and status 200.
        return new DisplayScreenResponse("text/html", html, 200);
    }

    /**
     * Submits a screen's form to the session. A SUBMIT screen then goes to the data adaptor, and
     * once that succeeds the interview fence moves to it (unless the rulebase disables the fence).
     * The interview moves on only when there are no errors and no warnings.
     */
    public static SubmitScreenResults submitScreen(String screenId, String goalState, Map params,
            Map<String, List<WebInterviewFileUpload>> uploads, SessionContext ctx)
    {
        InterviewSession session = ctx.getInterviewSession();
        InterviewScreen screen = session.getScreenService().getScreen(screenId);
        TransactionResult result = new TransactionResult();

        // Order matters: instances are created or deleted before values are set, because value
        // parameters can name controls of instances that exist only after this step.
        applyInstances(screen, params);
        applyValues(screen, params, uploads, session.getFormatter(), result);
        // Type errors from applyValues stop the submit, so session.submit is never called with bad
        // input.
        if (result.isSuccess())
        {
            result.copyAllFrom(session.submit(screen));
        }
        // The connector runs only for SUBMIT screens whose session submit succeeded.
        if (result.isSuccess() && screen.getScreenAction() == ScreenAction.SUBMIT)
        {
            TransactionResult connectorResult = ctx.doConnectorSubmit(screen);
            // The fence moves only when the connector accepted the data; a failed connector submit
            // leaves the fence where it was.
            if (connectorResult.isSuccess() && !session.getRulebase().isDisableInterviewFence())
            {
                ctx.setInterviewFence(screen.getId());
            }
            // Connector results are merged after the fence decision. A successful connector submit
            // that carries warnings therefore still moves the fence but keeps the user on the
            // screen.
            result.copyAllFrom(connectorResult);
        }

        // Warnings block moving on just as errors do, so the user sees them before continuing.
        boolean displayNextScreen = result.getErrors().isEmpty() && result.getWarnings().isEmpty();
        // The goal is resolved from goalState whether or not the submit succeeded.
        return new SubmitScreenResults(screen, displayNextScreen, InterviewGoal.getGoalFromState(session, goalState),
                result.getErrors(), result.getWarnings());
    }

    /**
     * Adds a new instance to an entity collect control of the form, named as the control names new
     * instances.
     *
     * @return the form parameter that keeps the new instance on the form: its name and value
     */
    public static String[] addEntityInstance(String screenId, String collectCtrlId, Map params, SessionContext ctx)
    {
        InterviewScreen screen = ctx.getInterviewSession().getScreenService().getScreen(screenId);
        // Instances are applied first, so the new instance joins the instances the form currently
        // lists.
        applyInstances(screen, params);
        InterviewControl ctrl = InterviewScreen.findControlByID(screen, collectCtrlId);
        if (!(ctrl instanceof EntityCollectInterviewControl))
        {
            throw new IllegalArgumentException("No entity collect control " + collectCtrlId + " on screen " + screenId);
        }
        // addNewInstance chooses the name; the returned pair lets the form carry a parameter that
        // applyInstances recognises on the next request.
        EntityInstanceInterviewControl instance = ((EntityCollectInterviewControl) ctrl).addNewInstance();
        // For example, collect c1 with a new instance named p3 gives the value "c1|p3", which
        // matches the prefix applyInstances looks for.
        return new String[] { instance.getId(), collectCtrlId + "|" + instance.getContext().getInstanceName() };
    }

    /**
     * Removes an instance of an entity collect control from the form.
     *
     * @return the form parameter to drop: the instance's
     */
    public static String deleteEntityInstance(String screenId, String entityInstCtrlId, Map params, SessionContext ctx)
    {
        InterviewScreen screen = ctx.getInterviewSession().getScreenService().getScreen(screenId);
        // Only the form's current listing is applied; the instance itself is not deleted here.
        // Once the returned parameter is dropped from the form, the next applyInstances finds the
        // instance unlisted and deletes it.
        applyInstances(screen, params);
        if (!(InterviewScreen.findControlByID(screen, entityInstCtrlId) instanceof EntityInstanceInterviewControl))
        {
            throw new IllegalArgumentException("No entity instance " + entityInstCtrlId + " on screen " + screenId);
        }
        return entityInstCtrlId;
    }

    /**
     * Makes the entity collect controls on the form hold the instances the form lists.
     */
    private static void applyInstances(InterviewControlContainer container, Map params)
    {
        // Iterating over a copy keeps the loop independent of any change addRemoveInstances makes
        // to the container's controls.
        for (InterviewControl ctrl : new ArrayList<InterviewControl>(container.getControls()))
        {
            // A collect absent from the form is left untouched, so a form that does not show a
            // collect never deletes its instances.
            if (ctrl instanceof EntityCollectInterviewControl && params.containsKey(ctrl.getId()))
            {
                EntityCollectInterviewControl collect = (EntityCollectInterviewControl) ctrl;
                String prefix = collect.getId() + "|";
                Set<String> listed = new HashSet<String>();
                // Every parameter value is scanned whatever its name; only the value's prefix ties
                // an instance to this collect.
                for (Object value : params.values())
                {
                    if (value != null && value.toString().startsWith(prefix))
                    {
                        // For example, with prefix "c1|" the value "c1|p2" lists instance p2. A
                        // name listed twice counts once because listed is a set.
                        listed.add(value.toString().substring(prefix.length()));
                    }
                }
                List<String> toAdd = new ArrayList<String>();
                List<String> toRemove = new ArrayList<String>();
                for (EntityInstanceInterviewControl instance : collect.getInstances())
                {
                    String name = instance.getContext().getInstanceName();
                    // remove both tests for the name and consumes it. After this loop, listed
                    // holds only names that no existing instance has, which are the ones to add.
                    if (!listed.remove(name))
                    {
                        toRemove.add(name);
                    }
                }
                toAdd.addAll(listed);
                collect.addRemoveInstances(toAdd, toRemove);
            }
            // Recursion happens after the collect's own update, so nested containers are visited
            // in their updated form.
            if (ctrl instanceof InterviewControlContainer)
            {
                applyInstances((InterviewControlContainer) ctrl, params);
            }
        }
    }

    /**
     * Sets the form's values on the controls; a control the form does not have keeps its value.
     */
    private static void applyValues(InterviewControlContainer container, Map params,
            Map<String, List<WebInterviewFileUpload>> uploads, Formatter formatter, TransactionResult result)
    {
        for (InterviewControl ctrl : container.getControls())
        {
            // Read-only attribute controls are skipped even though they are inputs, so a posted
            // value never overwrites them.
            if (ctrl instanceof InputInterviewControl && !(ctrl instanceof ReadOnlyAttributeControl))
            {
                // A missing parameter means the form did not carry this control, so its value is
                // kept. A present but empty one means unknown and clears the value.
                if (params.containsKey(ctrl.getId()))
                {
                    InputInterviewControl input = (InputInterviewControl) ctrl;
                    Object text = params.get(ctrl.getId());
                    try
                    {
                        // The text is trimmed first, and a null parameter counts as empty, which
                        // means unknown.
                        input.setValue(parse(input, text == null ? "" : text.toString().trim(), formatter));
                    }
                    catch (RuntimeException ex)
                    {
                        // Any RuntimeException from parsing or setting becomes an error on the
                        // result instead of stopping the walk, so all bad fields are reported
                        // together. The error shows the raw, untrimmed parameter.
                        result.addError(new AttributeValueTypeError(input.getAttribute().getName(), input.getContext(), text,
                                AttributeType.toString(input.getValueType()), ex));
                    }
                }
            }
            else if (ctrl instanceof AttachmentInterviewControl)
            {
                AttachmentInterviewControl attachments = (AttachmentInterviewControl) ctrl;
                List<WebInterviewFileUpload> newFiles = new ArrayList<WebInterviewFileUpload>();
                Set<String> deleteIds = new HashSet<String>();
                // AttachmentControl fills the two collections from the form parameters and the
                // uploads.
                AttachmentControl.getAttachmentUpdates(attachments, params, uploads, newFiles, deleteIds);
                // Deletions run before additions.
                for (String fileId : deleteIds)
                {
                    attachments.removeAttachment(fileId);
                }
                for (WebInterviewFileUpload file : newFiles)
                {
                    attachments.addAttachment(file.getFileName(), file.getData());
                }
            }
            else if (ctrl instanceof SignatureInterviewControl)
            {
                // Only the first upload under the control's id is used; with no upload, the
                // existing signature stays.
                List<WebInterviewFileUpload> signature = uploads != null ? uploads.get(ctrl.getId()) : null;
                if (signature != null && !signature.isEmpty())
                {
                    ((SignatureInterviewControl) ctrl).setSignature(signature.get(0).getFileName(), signature.get(0).getData());
                }
            }
            else if (ctrl instanceof InterviewControlContainer)
            {
                // Reached only for containers that are not input, attachment or signature
                // controls, so those kinds are never searched for nested controls here.
                applyValues((InterviewControlContainer) ctrl, params, uploads, formatter, result);
            }
        }
    }

    /**
     * Empty text is unknown; a boolean is "true" or "false"; any other type is read by the
     * session's formatter.
     */
    private static Object parse(InputInterviewControl input, String text, Formatter formatter)
    {
        // Checked first, so an empty box clears a boolean too instead of failing.
        if (text.isEmpty())
        {
            return null;
        }
        // A boolean control, or any input of boolean type, accepts only the exact lowercase text.
        // "True" or "yes" throws here and becomes a type error in applyValues.
        if (input instanceof BooleanInputInterviewControl || input.getValueType() == AttributeType.BOOLEAN)
        {
            if (!text.equals("true") && !text.equals("false"))
            {
                throw new IllegalArgumentException("Not a boolean: " + text);
            }
            return Boolean.valueOf(text);
        }
        // Other types go to the session's formatter along with the attribute; a RuntimeException
        // it throws becomes a type error in applyValues.
        return formatter.parse(input.getValueType(), text, input.getAttribute());
    }
}
