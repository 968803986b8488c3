/*
 * Reports a value that does not fit an attribute's type. Every public constructor funnels into the
 * protected one, starting from an input control, from an attribute and entity instance, or from a
 * raw attribute id and instance identifier. The public paths derive the message code from the
 * expected type name, while subclasses can pass their own code. The message always names the
 * value, the attribute and the instance.
 */
package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;

import java.io.Serializable;

public class AttributeValueTypeError extends LocalAbstractAttributeError implements AttributeValueError, Serializable
{
  private static final long serialVersionUID = -1678253049259062608L;
  private final Object value;
  private final String expectedType;
  private final Exception cause;
  
  public AttributeValueTypeError(InputInterviewControl ctrl)
  {
    // The attribute, its instance context and the current value are all read from the control, and
    // AttributeType.toString gives the expected type text.
    this(ctrl.getAttribute().getName(), ctrl.getContext(), ctrl.getValue(),
        AttributeType.toString(ctrl.getAttribute().getValueType()),
        null);
  }
  
  public AttributeValueTypeError(InputInterviewControl ctrl, Exception cause)
  {
    this(ctrl.getAttribute().getName(), ctrl.getContext(), ctrl.getValue(),
        AttributeType.toString(ctrl.getAttribute().getValueType()),
        cause);
  }

  public AttributeValueTypeError(Attribute attribute, EntityInstance entInst, Object value)
  {
    this(attribute.getName(), new InterviewInstanceIdentifier(entInst), value,
        AttributeType.toString(attribute.getValueType()), null);
  }
  
  public AttributeValueTypeError(Attribute attribute, EntityInstance entInst, Object value, Exception cause)
  {
    this(attribute.getName(), new InterviewInstanceIdentifier(entInst), value,
        AttributeType.toString(attribute.getValueType()), cause);
  }
  
  public AttributeValueTypeError(String attrId, InterviewInstanceIdentifier context, Object value)
  {
    // With no expected type, typeToCode returns "", so the code is plain
    // "AttributeValueTypeError".
    this(attrId, context, value, null, null);
  }
  
  public AttributeValueTypeError(String attrId, InterviewInstanceIdentifier context, Object value, String expectedType, Exception cause)
  {
    this(attrId, context, value, expectedType, typeToCode(expectedType) + "AttributeValueTypeError", cause);
  }
  
  protected AttributeValueTypeError(String attrId, InterviewInstanceIdentifier context, Object value, String expectedType, String messageCode, Exception cause)
  {
    // A null value prints as empty quotes; context must be non-null, since its ids are read here.
    super("Value '" + (value==null? "" : value.toString()) + "' for attribute '" + attrId + "' in entity '" + context.getEntityId() + "[" + context.getInstanceName() + "]' is of the wrong type.",
        attrId, context, messageCode);
    this.value = value;
    this.expectedType = expectedType;
    this.cause = cause;
  }
  
  /**
   * Keeps letters and digits and drops every other character, which also capitalises the next
   * letter; the first letter is capitalised too. "currency amount" becomes "CurrencyAmount".
   * Digits do not reset the flag, so "2x" becomes "2X".
   */
  private static String typeToCode(String in)
  {
    if (in == null) return "";

    boolean nextIsCaps = true;
    int len = in.length();
    StringBuffer buffer = new StringBuffer(len);
    for (int i = 0; i < len; ++i)
    {
      char c = in.charAt(i);
      if (Character.isLetter(c))
      {
        if (nextIsCaps)
        {
          buffer.append(Character.toUpperCase(c));
          nextIsCaps = false;
        }
        else buffer.append(c);
      }
      else if (Character.isDigit(c))
      {
        buffer.append(c);
      }
      else nextIsCaps = true;
    }
    return buffer.toString();
  }

  @Override
  public Object getValue()
  {
    return value;
  }
  
  public String getExpectedType()
  {
    return expectedType;
  }

  public Exception getCause()
  {
    return cause;
  }
}
