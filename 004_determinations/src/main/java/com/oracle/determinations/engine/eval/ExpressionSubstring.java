package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;

import java.io.ObjectStreamException;

/**
 * Substring expressions create a substring of a base string, given an offset
 * and a length. The base string must be evaluated to a string, while the
 * offset and length must be evaluated to numbers (they'll be truncated to
 * integers). A negative offset is treated as zero, and a range past the end
 * of the string is cut off at the end.
 *
 */
public final class ExpressionSubstring extends NonConditionalSimpleExpression
{

    /**
     * Creates a new ExpressionSubstring with the three sub-expressions. The base string
     * expression must evaluate to a {@link String string}, while the offset
     * and length parameters must be evaluated to numbers.
     *
     * @param textExpression original String that we will create a substring from
     * @param offsetExpression the offset value
     * @param lengthExpression the length value
     */
    public ExpressionSubstring(Expression textExpression, Expression offsetExpression, Expression lengthExpression)
    {
        super( textExpression, offsetExpression, lengthExpression );

        if ((textExpression.getValueType() & AttributeType.TEXT) == 0)
            throw new IllegalArgumentException("Substring expression needs a text expression as its first parameter, got " +
                                               AttributeType.toString(textExpression.getValueType()));

        if ((offsetExpression.getValueType() & AttributeType.NUMBER_OR_CURRENCY) == 0)
            throw new IllegalArgumentException("Substring expression needs a number as its offset parameter, got " +
                                               AttributeType.toString(offsetExpression.getValueType()));

        if ((lengthExpression.getValueType() & AttributeType.NUMBER_OR_CURRENCY) == 0)
            throw new IllegalArgumentException("Substring expression needs a number as its length parameter, got " +
                                               AttributeType.toString(lengthExpression.getValueType()));
    }

    @Override
    public Object evaluateSliceNonConditional(EntityInstance instance, Object[] params)
    {
        final Object textv  = params[0];
        final Object offsetv = params[1];
        final Object lengthv = params[2];

        // Offsets are zero-based and intValue truncates fractions. The end is computed from the
        // raw offset before clamping, so a negative offset shortens the result: offset -2 and
        // length 5 on "abcdef" give end 3, returning "abc".
        int refStartIndex = ((Number)offsetv).intValue();
        int refEndIndex = refStartIndex + ((Number)lengthv).intValue();

        String refText = (String)textv;
        int textLength = refText.length();

        if (refStartIndex < 0)
            refStartIndex = 0;

        // A negative length, or an offset at or past the end, returns "" here. A zero length falls
        // through, and substring also yields "".
        if (refEndIndex < refStartIndex || refStartIndex >= textLength)
            return "";

        // With "abcdef", offset 4 and length 10, the end of 14 is cut to 6, returning "ef".
        if (refEndIndex > textLength)
            refEndIndex = textLength;

        return refText.substring(refStartIndex, refEndIndex);
    }

    @Override
    public byte getValueType()
    {
        return AttributeType.TEXT;
    }

    @Override
    public String toString()
    {
        return "ExpressionSubstring { Text = " + m_SubExpressions[0] +
                                 " ; offset = " + m_SubExpressions[1] +
                                 " ; length = " + m_SubExpressions[2] + " }";
    }

    // ======================================================================
    // Private Members
    // ======================================================================

    private Object readResolve() throws ObjectStreamException
    {
        // Rebuilding through the constructor re-runs all three type checks.
        return new ExpressionSubstring(m_SubExpressions[0], m_SubExpressions[1], m_SubExpressions[2]);
    }

}
