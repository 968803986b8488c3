/*
 * Adapts an InterviewScreen for a page template. The template walks getControls and getChildren to
 * reach the visible controls, asks getKind which markup to draw, and reads getValue, getErrors and
 * isMandatory for each one. The form values and the submit's errors and warnings are fixed at
 * construction and shared by every call, while the screen is read afresh on each call. Errors that
 * isRelated ties to no control of the screen come out through getScreenErrors instead.
 */
package com.oracle.determinations.interview.web.common.datamodel.screen;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Formatter;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.interview.engine.data.error.Error;
import com.oracle.determinations.interview.engine.data.error.Warning;
import com.oracle.determinations.interview.engine.screens.AttachmentInterviewControl;
import com.oracle.determinations.interview.engine.screens.BooleanInputInterviewControl;
import com.oracle.determinations.interview.engine.screens.EntityCollectInterviewControl;
import com.oracle.determinations.interview.engine.screens.EntityInstanceInterviewControl;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControlContainer;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.LabelInterviewControl;
import com.oracle.determinations.interview.engine.screens.ScreenAction;
import com.oracle.determinations.interview.engine.screens.SignatureInterviewControl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The screen as the HTML templates show it: the interview screen's visible controls, what each
 * shows (the value entered on the form, else the session's value), and the errors and warnings of
 * the last submit, by control and for the screen as a whole. The form's parameters are named as
 * ScreenController reads them.
 */
public class NativeScreen
{
    /**
     * Read on every call, so visibility and session values are those the screen has at the moment
     * the template asks.
     */
    private final InterviewScreen screen;
    private final Formatter formatter;
    private final Map values;
    private final List<Error> errors;
    private final List<Warning> warnings;

    /**
     * @param values the form values entered, parameter name to text, or null
     */
    public NativeScreen(InterviewScreen screen, Formatter formatter, Map values, List<Error> errors, List<Warning> warnings)
    {
        this.screen = screen;
        this.formatter = formatter;
        // A null argument becomes an empty map or list here, so the methods below can look up and
        // iterate without null checks.
        this.values = values != null ? values : Collections.emptyMap();
        this.errors = errors != null ? errors : Collections.<Error>emptyList();
        this.warnings = warnings != null ? warnings : Collections.<Warning>emptyList();
    }

    public String getId()
    {
        return screen.getId();
    }

    public String getTitle()
    {
        return screen.getTitle();
    }

    public String getSubmitCaption()
    {
        return screen.getSubmitCaption();
    }

    /**
     * A STOP screen ends the interview; it has no submit button.
     */
    public boolean isStopScreen()
    {
        return screen.getScreenAction() == ScreenAction.STOP;
    }

    public List<InterviewControl> getControls()
    {
        // Only the top level; nested controls are reached through getChildren.
        return visible(screen);
    }

    /**
     * The visible controls inside a group, an entity collect or one of its instances.
     */
    public List<InterviewControl> getChildren(InterviewControl ctrl)
    {
        // A control that is no container, such as a label or an input, gets an empty list, so a
        // template can call this on any control.
        return ctrl instanceof InterviewControlContainer ? visible((InterviewControlContainer) ctrl)
                : Collections.<InterviewControl>emptyList();
    }

    private static List<InterviewControl> visible(InterviewControlContainer container)
    {
        // Filters one level only and keeps the container's order. The children of a visible group
        // are filtered when getChildren is called for that group. A new list is built on each
        // call.
        List<InterviewControl> ctrls = new ArrayList<InterviewControl>();
        for (InterviewControl ctrl : container.getControls())
        {
            if (ctrl.isVisible())
            {
                ctrls.add(ctrl);
            }
        }
        return ctrls;
    }

    /**
     * What the template draws for the control: label, boolean, input, collect, instance, attachment,
     * signature, group or other.
     */
    public String getKind(InterviewControl ctrl)
    {
        // The checks run in order and the first match wins. Boolean is tested before input, so a
        // control that is both is drawn as "boolean". The specific kinds come before the container
        // test, so "group" covers only containers of no other listed kind.
        if (ctrl instanceof LabelInterviewControl)
        {
            return "label";
        }
        if (ctrl instanceof BooleanInputInterviewControl)
        {
            return "boolean";
        }
        if (ctrl instanceof InputInterviewControl)
        {
            return "input";
        }
        if (ctrl instanceof EntityCollectInterviewControl)
        {
            return "collect";
        }
        if (ctrl instanceof EntityInstanceInterviewControl)
        {
            return "instance";
        }
        if (ctrl instanceof AttachmentInterviewControl)
        {
            return "attachment";
        }
        if (ctrl instanceof SignatureInterviewControl)
        {
            return "signature";
        }
        if (ctrl instanceof InterviewControlContainer)
        {
            return "group";
        }
        return "other";
    }

    /**
     * The text of an input control: the value entered on the form if there is one, else the
     * session's value; "true" or "false" for a boolean, empty when unknown.
     */
    public String getValue(InterviewControl ctrl)
    {
        // A form value wins whenever its key is present, even when it maps to null, which gives ""
        // rather than the session value. For example, with values {"c1": "42"} a control with id
        // "c1" shows "42" whatever the session holds.
        if (values.containsKey(ctrl.getId()))
        {
            Object entered = values.get(ctrl.getId());
            return entered != null ? entered.toString() : "";
        }
        // Non-input controls have no session value, so with nothing entered they show nothing.
        if (!(ctrl instanceof InputInterviewControl))
        {
            return "";
        }
        InputInterviewControl input = (InputInterviewControl) ctrl;
        Object value = input.getValue();
        // Both a missing value and Uncertain.INSTANCE show as an empty field.
        if (value == null || value == Uncertain.INSTANCE)
        {
            return "";
        }
        // Booleans are not sent through the formatter; the value's own toString gives the text.
        if (input.getValueType() == AttributeType.BOOLEAN)
        {
            return value.toString();
        }
        // Every other type is formatted by the formatter for its attribute type and attribute.
        return formatter.format(input.getValueType(), value, input.getAttribute(), null);
    }

    public boolean isMandatory(InterviewControl ctrl)
    {
        // Only input controls can be mandatory; any other kind gives false.
        return ctrl instanceof InputInterviewControl && ((InputInterviewControl) ctrl).isMandatory();
    }

    /**
     * The form value that keeps an entity instance on the form: its entity collect control's id
     * and its name.
     */
    public String getInstanceValue(EntityInstanceInterviewControl instance)
    {
        // With a parent control of id "c1" and instance name "child1", the value is "c1|child1".
        // An instance whose parent is not an InterviewControl gives just "child1".
        return instance.getParent() instanceof InterviewControl
                ? ((InterviewControl) instance.getParent()).getId() + "|" + instance.getContext().getInstanceName()
                : instance.getContext().getInstanceName();
    }

    public List<String> getErrors(InterviewControl ctrl)
    {
        // Messages come in the order of the submit's errors; an error related to several controls
        // is listed under each of them.
        List<String> messages = new ArrayList<String>();
        for (Error error : errors)
        {
            if (error.isRelated(ctrl))
            {
                messages.add(error.getMessage());
            }
        }
        return messages;
    }

    /**
     * The errors that belong to no control of the screen.
     */
    public List<String> getScreenErrors()
    {
        // An error is kept when isRelated is false for every control in getAllControls. Error
        // classes whose isRelated always returns false, such as HTTPResponseError and
        // TransactionError, therefore always land here. The work grows with the number of errors
        // times the number of controls.
        List<InterviewControl> all = screen.getAllControls();
        List<String> messages = new ArrayList<String>();
        for (Error error : errors)
        {
            boolean related = false;
            for (InterviewControl ctrl : all)
            {
                if (error.isRelated(ctrl))
                {
                    related = true;
                    break;
                }
            }
            if (!related)
            {
                messages.add(error.getMessage());
            }
        }
        return messages;
    }

    public List<String> getWarnings()
    {
        // Warnings are not split by control; all come out as screen-level messages in their
        // original order.
        List<String> messages = new ArrayList<String>();
        for (Warning warning : warnings)
        {
            messages.add(warning.getMessage());
        }
        return messages;
    }
}
