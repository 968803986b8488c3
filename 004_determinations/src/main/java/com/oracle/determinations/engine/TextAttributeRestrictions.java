/*
 * Validates TEXT attribute values against an optional regular expression and reports no minimum,
 * maximum or integer-only restriction. doCheckInputValidation skips null values and null or empty
 * patterns, compiles the pattern on every call, and requires the whole value to match. Equality
 * and hash code depend only on the pattern string, so two instances with the same pattern are
 * interchangeable.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.exceptions.ValidationException;

import java.io.Serializable;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * AttributeValueRestriction implementation wrapping all necessary value related restrictions
 * for a TEXT typed attribute.
 */
final class TextAttributeRestrictions implements AttributeValueRestrictions, Serializable {


  private final String m_RegExpression;

  private static final long serialVersionUID = -9211637735914974558L;

  public TextAttributeRestrictions(String regExpression) {
    this.m_RegExpression = regExpression;
  }

  public void doCheckInputValidation(String attrName, Object value) throws ValidationException {
    // With a null value, or a null or empty pattern, there is nothing to check, so every value
    // passes.
    if (value == null || m_RegExpression == null || m_RegExpression.length() <= 0)
      return;

    Pattern regEx = Pattern.compile(m_RegExpression);

    try {
      // The value is cast to String, so a non-String value raises ClassCastException, which is not
      // an Error and escapes the catch below. matches() needs the entire string to match: pattern
      // "[0-9]+" accepts "12" but rejects "12a".
      if (!regEx.matcher((String)value).matches()) {
        throw new ValidationException("The provided value for attribute '" + attrName +
            "' does not match the regular expression '" + m_RegExpression + "'.");
      }
    } catch (Error ex) {
      // Any Error raised while matching, such as a StackOverflowError from deep backtracking, is
      // reported as a ValidationException that names the pattern and the attribute.
      throw new ValidationException("The regular expression '" + m_RegExpression + "' for the attribute '" +
                                    attrName + "' is too inefficient to be processed. Try using possessive instead of greedy or lazy quantifiers.");
    }

  }

  public Object getMinValue() {
    return null;
  }

  public Object getMaxValue() {
    return null;
  }

  public boolean isIntegerOnly() {
    return false;
  }

  public String getRegExp() {
    return m_RegExpression;
  }

  public boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    final TextAttributeRestrictions that =
      (TextAttributeRestrictions)o;
    return (m_RegExpression == null) ? (that.m_RegExpression == null) : m_RegExpression.equals(that.m_RegExpression);
  }

  public int hashCode() {
    return Objects.hashCode(m_RegExpression);
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("TextAttributeRestrictions  { regExpression = '").append(m_RegExpression).append("' }");
    return sb.toString();
  }
}
