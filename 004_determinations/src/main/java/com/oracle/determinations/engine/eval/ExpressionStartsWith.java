package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;

import java.io.ObjectStreamException;

/**
 * Starts-with expressions check, ignoring case, whether a base string
 * begins with a supplied substring.
 * Both the base string and the substring must be evaluated to strings.
 *
 */
public final class ExpressionStartsWith extends NonConditionalSimpleBinaryExpression {

    /**
     * Creates a new ExpressionStartsWith with two sub-expressions. The base string
     * expression must evaluate to a {@link String string}, and so must the substring
     * parameter.
     *
     * @param textExpression original String that we will search in for a given substring
     * @param substringExpression given substring to look for at the start of the text
     */
    public ExpressionStartsWith(Expression textExpression, Expression substringExpression) {
        // Both operands must match mask 2, which the error messages call text. Other types fail at
        // construction.
        super(textExpression, substringExpression);

        if ((textExpression.getValueType() & AttributeType.TEXT) == 0)
            throw new IllegalArgumentException("StartsWith expression needs a text expression as its first parameter, got " +
                                               AttributeType.toString(textExpression.getValueType()));

        if ((substringExpression.getValueType() & AttributeType.TEXT) == 0)
            throw new IllegalArgumentException("StartsWith expression needs a text expression as its second parameter, got " +
                                               AttributeType.toString(substringExpression.getValueType()));

    }

    @Override
    public Object evaluateSliceNonConditional(EntityInstance instance, Object[] params) {
        boolean startsWith = false;
        final Object textv  = params[0];
        final Object substringv   = params[1];

        String ref = (String) textv;
        String sub = (String) substringv;

        // Both sides are lowercased with the default locale before comparing. An empty substring
        // always matches, since every string starts with "".
        if (ref.toLowerCase().startsWith(sub.toLowerCase())) {
            startsWith = true;
        }

        return startsWith;
    }

    @Override
    public byte getValueType() {
        return AttributeType.BOOLEAN;
    }

    @Override
    public String toString() {
        return "ExpressionStartsWith { Text = " + m_Left +
                                 " ; substring = " + m_Right + " }";
    }


    // ======================================================================
    // Private Members
    // ======================================================================

    private Object readResolve() throws ObjectStreamException {
        // Rebuilding through the constructor re-runs both type checks.
        return new ExpressionStartsWith(m_Left, m_Right);
    }


}
