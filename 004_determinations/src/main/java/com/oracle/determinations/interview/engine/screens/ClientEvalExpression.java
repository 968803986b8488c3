/*
 * Evaluates a conditional expression template against an attribute value. The instance method
 * takes the value from its input control, preferring what the user entered while the control is
 * editable and falling back to the stored attribute value. The static methods apply the comparison
 * itself and serve callers that already hold a value or an entity instance.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.screens.template.ConditionalExpressionTemplate;
import com.oracle.determinations.interview.engine.screens.template.ExpressionOperator;
import com.oracle.determinations.interview.engine.screens.template.ExpressionType;

public final class ClientEvalExpression implements StateExpression
{
    private final ConditionalExpressionTemplate expr;
    private final InputInterviewControl inputCtrl;
    private final InterviewSession session;

    /**
     * Ties the expression to a control, so evaluate can read the user's entry and the control's
     * mandatory state.
     */
    ClientEvalExpression(ConditionalExpressionTemplate expr, InputInterviewControl inputCtrl)
    {
        this.expr = expr;
        this.inputCtrl = inputCtrl;
        this.session = inputCtrl.getInterviewSession();
    }

    /**
     * Without a control, evaluate tests a null value, and the CONTROL_OPTIONAL and
     * CONTROL_NOT_OPTIONAL operators cannot be used, since they read the control.
     */
    ClientEvalExpression(ConditionalExpressionTemplate expr, InterviewSession session)
    {
        this.expr = expr;
        this.inputCtrl = null;
        this.session = session;
    }

    public Entity getEvalEntity()
    {
        // Attribute expressions evaluate on the attribute's entity, others on the relationship's
        // source entity.
        return (expr.getAttribute() != null) ? expr.getAttribute().getEntity() : expr.getRelationship().getSourceEntity();
    }

    public InputInterviewControl getAttributeInputControl()
    {
        return inputCtrl;
    }

    @Override
    public ConditionalExpressionTemplate getExpression()
    {
        return this.expr;
    }

    @Override
    public boolean evaluate()
    {
        // These two operators test the control's mandatory state, not a value.
        if(expr.getOp() == ExpressionOperator.CONTROL_OPTIONAL)
        {
            return !inputCtrl.isMandatory();
        }
        else if(expr.getOp() == ExpressionOperator.CONTROL_NOT_OPTIONAL)
        {
            return inputCtrl.isMandatory();
        }

        Object val;
        if(inputCtrl == null)
        {
            val = null;
        }
        else
        {
            EntityInstance evalContext = inputCtrl.getContext().findEntityInstance(session);

            if(inputCtrl.isEditable())
            {
                val = inputCtrl.getValue();
            }
            else if(evalContext != null)
            {
                val = inputCtrl.getAttribute().getValue(evalContext);
            }
            else
            {
                val = null;
            }
        }

        return evaluateExpression(this.expr, val);
    }

    public static boolean evaluateExpression(ConditionalExpressionTemplate expr, EntityInstance inst)
    {
        Object val = expr.getAttribute().getValue(inst);
        return evaluateExpression(expr, val);
    }

    public static boolean evaluateExpression(ConditionalExpressionTemplate expr, Object val)
    {
        if(expr.getAttribute() == null)
        {
            throw new IllegalArgumentException("Expected Attribute conditional expression");
        }

        boolean matches;
        if(expr.getOp() == ExpressionOperator.EQUALS || expr.getOp() == ExpressionOperator.NOT_EQUALS)
        {
            // Only the first listed value is compared, with null matching only null.
            matches = (expr.getValues().get(0) == null) ? val == null : expr.getValues().get(0).equals(val);

            if(expr.getOp() == ExpressionOperator.NOT_EQUALS)
            {
                matches = !matches;
            }
        }
        else
        {
            boolean found = false;
            for(Object v : expr.getValues())
            {
                if(v == null && val == null || v != null && v.equals(val))
                {
                    found = true;
                    break;
                }
            }

            // IN needs a match and any other list operator needs none: values [a, b] with val b
            // give found true, so IN matches and the other operator does not.
            matches = (expr.getOp() == ExpressionOperator.IN) == found;
        }
        // Any expression type other than IF inverts the match.
        return (expr.getExprType() == ExpressionType.IF) == matches;
    }
}
