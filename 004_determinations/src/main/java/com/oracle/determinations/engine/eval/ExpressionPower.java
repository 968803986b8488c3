/*
 * Raises the left operand to the power of the right for one evaluated slice. The constructor
 * accepts only operand types that share a bit with the 0xc mask. evaluateSlice settles the special
 * cases before calling Math.pow. A zero exponent gives 1.0 whatever the base is. An uncertain
 * exponent gives Uncertain. Unknown then beats uncertain, and a non-finite power also becomes
 * Uncertain. readResolve rebuilds each deserialized instance through the constructor, so the type
 * checks run again.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.util.DoubleUtil;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.io.ObjectStreamException;

public final class ExpressionPower extends SimpleBinaryExpression
{

    public ExpressionPower(Expression left, Expression right)
    {
        super(left, right);

        byte valueType = left.getValueType();

        // A type with no bit in common with 0xc is rejected here, when the expression tree is
        // built, rather than at evaluation time.
        if ((valueType & 0xc) == 0)
            throw new IllegalArgumentException(
                "Cannot perform numeric expression on left expression with type "
                    + AttributeType.toString(valueType));

        valueType = right.getValueType();
        if ((valueType & 0xc) == 0)
            throw new IllegalArgumentException(
                "Cannot perform numeric expression on right expression with type "
                    + AttributeType.toString(valueType));
    }


    @Override
    public Object evaluateSlice(EntityInstance instance,
                                YearMonthDay startDate,
                                YearMonthDay endDate,
                                Object params[],
                                Relevance relevance[])
    {
        final Object lv = params[0];
        final Object rv = params[1];
        boolean lvUnknown = lv == null;
        boolean lvUncertain = lv == Uncertain.INSTANCE;
        boolean rvUnknown = rv == null;
        boolean rvUncertain = rv == Uncertain.INSTANCE;

        // Any x^0 is one
        if (!rvUnknown &&
            !rvUncertain &&
            ((Number) rv).doubleValue() == 0.0)
        {
            // Only the exponent is marked relevant, because the zero alone decided the result.
            if (relevance != null)
                relevance[1].setRelevance(startDate, endDate);

            // For example, 0^0, null^0 and Uncertain^0 all return 1.0 here.
            return 1.0;
        }

        /*
         *  This is a bit tricky with uncertains. We need to get the backward
         *  chaining right: if we have x^uncertain then we still need to backward
         *  chain into the left expression.
         */

        // if the exponent is uncertain
        if (rvUncertain)
        {
            if (relevance != null)
            {
                relevance[1].setRelevance(startDate, endDate);
                // An unknown base is left unmarked; any other base, including an uncertain one, is
                // marked.
                if (!lvUnknown)
                    relevance[0].setRelevance(startDate, endDate);
            }

            return Uncertain.INSTANCE;
        }

        // set relevance for both
        if (relevance != null)
        {
            relevance[0].setRelevance(startDate, endDate);
            relevance[1].setRelevance(startDate, endDate);
        }

        // Null is checked before Uncertain, so null^Uncertain never reaches here, but 2^null or
        // null^3 returns null. An uncertain exponent was already handled above, so only the base
        // can be uncertain in the branch below.
        if (lvUnknown || rvUnknown)                // if one of them is unknown
            return null;
        else if (lvUncertain)                // if left one is uncertain
            return Uncertain.INSTANCE;

        // exponent non zero, both non null, non uncertain
        double ld = ((Number) lv).doubleValue();
        double rd = ((Number) rv).doubleValue();

        double result = Math.pow(ld,rd);
        // A result that DoubleUtil.isFinite rejects is reported as Uncertain instead of being
        // passed on.
        if ( !DoubleUtil.isFinite(result) ) {
            return Uncertain.INSTANCE;
        }

        // This call is reached only with a result that passed the finiteness test above.
        ExpressionEvaluation.checkArithmeticResult(result, "Power");
        return new Double(result);
    }


    @Override
    public byte getValueType()
    {
        // The result type comes from the base alone, masked to its 0xc bits, so the exponent's
        // type never changes it.
        return (byte) (m_Left.getValueType() & 0xc);
    }


    @Override
    public String toString()
    {
        return "ExpressionPower { left = " + m_Left + " ; right = " + m_Right + " }";
    }


    // ======================================================================
    // Private Members
    // ======================================================================


    private Object readResolve() throws ObjectStreamException
    {
        return new ExpressionPower(m_Left, m_Right);
    }

}
