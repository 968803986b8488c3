/*
 * Validates a text attribute value against an optional regular expression and reports failures as
 * ValidationException. The other restriction accessors report that text has no minimum, no maximum
 * and no integer-only rule. Equality, hashing and the string form depend only on the stored
 * expression, so two instances with the same pattern compare equal.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.exceptions.ValidationException;

import java.io.Serializable;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Text attribute restrictions - such as a regular expression
 */
final class TextAttributeRestrictions implements AttributeValueRestrictions, Serializable {

    private final String m_RegExpression;

    public TextAttributeRestrictions(String regExpression) {
        m_RegExpression = regExpression;
    }

    @Override
    public void doCheckInputValidation(String attrName, Object value) throws ValidationException {
        // A null value, a null pattern or an empty pattern skips validation, so any text is
        // accepted when no expression is set. The value is cast to String, so it is expected to be
        // text.
        if (value != null && m_RegExpression != null && m_RegExpression.length() > 0) {
            final Pattern regEx = Pattern.compile(m_RegExpression);
            try {
                // matches() requires the whole value to fit the pattern: with the pattern [0-9]+
                // the value "12a" fails, even though "12" alone would match.
                if (!regEx.matcher((String) value).matches()) {
                    throw new ValidationException("The provided value for attribute '"
                            + attrName + "' does not match the regular expression '"
                            + m_RegExpression + "'.");
                }
            }
            catch (final Error ex){
                // An Error raised during matching, such as a StackOverflowError from deep
                // backtracking, is turned into a ValidationException that names the pattern and
                // the attribute.
                throw new ValidationException("The regular expression '"
                        + m_RegExpression + "' for the attribute '"
                        + attrName + "' is too inefficient to be processed. Try using possessive instead of greedy or lazy quantifiers.");
            }
        }
    }

    @Override
    public Object getMinValue() {
        return null;
    }

    @Override
    public Object getMaxValue() {
        return null;
    }

    @Override
    public boolean isIntegerOnly() {
        return false;
    }

    @Override
    public String getRegExp() {
        return m_RegExpression;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final TextAttributeRestrictions that = (TextAttributeRestrictions) o;
        return m_RegExpression == null ? that.m_RegExpression == null : m_RegExpression.equals(that.m_RegExpression);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(m_RegExpression);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("TextAttributeRestrictions  { regExpression = '").append(m_RegExpression).append("' }");
        return sb.toString();
    }

    private static final long serialVersionUID = -9211637735914974558L;
}
