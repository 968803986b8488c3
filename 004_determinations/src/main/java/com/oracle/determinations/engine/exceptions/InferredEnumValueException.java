/*
 * Unchecked exception raised when an inferred attribute value is not in the attribute's value
 * list. The constructor builds the full message up front from the attribute, the instance and the
 * value, and getMessage returns it.
 */
package com.oracle.determinations.engine.exceptions;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.SentenceForm;
import com.oracle.determinations.engine.xds.AttributeValueXmlUtils;

/**
 * Thrown when evaluated attribute value does not exist in ValueList defined for
 * attribute
 *
 */
public class InferredEnumValueException extends DeterminationsEngineException {
  public InferredEnumValueException(Attribute attr, EntityInstance inst, Object inferredVal) {
    this.attr = attr;
    this.inst = inst;
    this.inferredVal = inferredVal;
    // The value is rendered as its XML string using the attribute's value type and the rulebase
    // time zone.
    String val = AttributeValueXmlUtils.toXmlString(inferredVal, attr.getValueType(),
            attr.getEntity().getRulebase().getTimeZone());
    // The message names the attribute and its basic-form text, the instance as entity[instance],
    // the value and the value list; attr, inst and each lookup must be non-null.
    this.msg = "Error inferring attribute '" + attr.getName() + ": "
            + attr.getStaticText(inst.getSession(), SentenceForm.BASIC) + "' in entity instance '"
            + inst.getEntity().getName() + "[" + inst.getName() + "]'. Inferred value '" + val
            + "' does not exist in value list '" + attr.getEnumeration(inst).getName() + "'.";
  }

  public Attribute getAttr() {
    return this.attr;
  }

  public EntityInstance getInst() {
    return this.inst;
  }

  public Object getInferredValue() {
    return this.inferredVal;
  }

  private final Attribute attr;
  private final EntityInstance inst;
  private final Object inferredVal;
  private final String msg;

  /**
   * Overridden because the superclass was built without a message, so the inherited getMessage
   * would return null.
   */
  @Override
  public String getMessage() {
    return this.msg;
  }

  private static final long serialVersionUID = -6518301823878915027L;
}
