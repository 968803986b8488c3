/*
 * Decides a control's state from three condition expressions (hide, read-only and optional) plus a
 * default state. Each condition starts as constant false. The constructor turns the condition
 * matching the default into constant true, and the package-private setters later replace
 * conditions, so evaluate reflects the rule only after setup.
 */
package com.oracle.determinations.interview.engine.screens;

public final class ControlStateRule
{
    private InterviewControl ctrl;
    private StateExpression hideIfExpr = new ConstantExpression(false);
    private StateExpression readOnlyIfExpr = new ConstantExpression(false);
    private StateExpression optionalIfExpr = new ConstantExpression(false);
    private final ControlState defaultState;

    ControlStateRule(InterviewControl ctrl, ControlState defaultState)
    {
        this.ctrl = ctrl;
        this.defaultState = defaultState;

        // Encoding the default as a true condition lets evaluate report it; e.g. default READ_ONLY
        // with no setter returns READ_ONLY, but after setReadOnlyIfExpr with a false expression
        // evaluate returns ENABLED.
        if(this.defaultState == ControlState.HIDDEN)
        {
            this.hideIfExpr = new ConstantExpression(true);
        }
        else if(this.defaultState == ControlState.READ_ONLY)
        {
            this.readOnlyIfExpr = new ConstantExpression(true);
        }
        else if(this.defaultState == ControlState.OPTIONAL)
        {
            this.optionalIfExpr = new ConstantExpression(true);
        }
    }

    void setHideIfExpr(StateExpression hideIfExpr)
    {
        this.hideIfExpr = hideIfExpr;
    }

    void setReadOnlyIfExpr(StateExpression readOnlyIfExpr)
    {
        this.readOnlyIfExpr = readOnlyIfExpr;
    }

    void setOptionalIfExpr(StateExpression optionalIfExpr)
    {
        this.optionalIfExpr = optionalIfExpr;
    }

    public InterviewControl getControl()
    {
        return ctrl;
    }

    public StateExpression getHideIfExpression()
    {
        return hideIfExpr;
    }

    public StateExpression getReadOnlyIfExpression()
    {
        return readOnlyIfExpr;
    }

    public StateExpression getOptionalIfExpression()
    {
        return optionalIfExpr;
    }

    public ControlState getDefaultState()
    {
        return defaultState;
    }

    public ControlState evaluate()
    {
        // Precedence is hidden, then read-only, then optional. When all three are false, the default
        // is returned unless it is one of those three states, in which case the control is enabled.
        if(hideIfExpr.evaluate())
        {
            return ControlState.HIDDEN;
        }
        else if(readOnlyIfExpr.evaluate())
        {
            return ControlState.READ_ONLY;
        }
        else if(optionalIfExpr.evaluate())
        {
            return ControlState.OPTIONAL;
        }
        if(defaultState == ControlState.HIDDEN || defaultState == ControlState.READ_ONLY || defaultState == ControlState.OPTIONAL)
        {
            return ControlState.ENABLED;
        }
        // Reached only for defaults outside the three conditional states, such as ENABLED.
        return defaultState;
    }

    public boolean canEvaluateClientSide()
    {
        // True when any one condition needs client evaluation, even if the others are constant.
        return hideIfExpr instanceof ClientEvalExpression || readOnlyIfExpr instanceof ClientEvalExpression || optionalIfExpr instanceof ClientEvalExpression;
    }

    public boolean isConstant()
    {
        // When true, evaluate gives the same result on every call until a setter replaces a
        // condition.
        return hideIfExpr instanceof ConstantExpression && readOnlyIfExpr instanceof ConstantExpression && optionalIfExpr instanceof ConstantExpression;
    }
}
