/*
 * Reports a value the rules engine reset as invalid, built either from an AttributeValueResetEvent
 * or from its parts. The message is assembled by static helpers before the superclass runs, since
 * no instance state exists yet, and a fixed message code is passed along. The error keeps the
 * instance id and the rejected value.
 */
package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeValueResetEvent;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.engine.xds.AttributeValueXmlUtils;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;

import java.io.Serializable;

public final class AttributeValueResetError
    extends LocalAbstractAttributeError
    implements AttributeValueError, Serializable
{
  private static final long serialVersionUID = 4675958119325931910L;
  
  private final InterviewInstanceIdentifier inst;
  private final Object val;

  public AttributeValueResetError(AttributeValueResetEvent event)
  {
    // The event's instance is used twice: wrapped as an identifier for reporting, and passed raw
    // so the user validation message can be looked up.
    this(new InterviewInstanceIdentifier(event.getInstance()), event.getInstance(), event.getAttribute(), event.getValue());
  }
  
  public AttributeValueResetError(InterviewInstanceIdentifier inst, EntityInstance ei, Attribute attr, Object val)
  {
    super(constructMessage(inst,ei,attr,val),attr,inst,"AttributeValueResetError");
    
    this.inst = inst;
    this.val  = val;
  }

  // Assemble the message for the error and return it.
  private static String constructMessage(InterviewInstanceIdentifier inst, EntityInstance ei, Attribute attr, Object val)
  {
    String userMsg = attr.getUserValidationMessage(ei);
    String strVal  = constructValueString(attr,val);
   
    // userMsg is appended as it is, so a null user message ends the text with "Reason: null".
    return "Invalid value '"+strVal+"' for attribute '"+attr.getName()+"' in instance '"+inst.getEntityId()+"["+inst.getInstanceName()+"]'. Reason: "+userMsg;
  }
  
  // Create a string representation of the value and return it.
  private static String constructValueString(Attribute attr, Object val)
  {
    // Temporal values use their own toString. Any other value goes through the XML formatter with
    // the attribute's value type and the rulebase time zone, so attr must belong to an entity with
    // a rulebase.
    return ( val instanceof TemporalValue )                        ? val.toString()                           :
           ( AttributeValueXmlUtils.toXmlString
               (val,attr.getValueType(),attr.getEntity().getRulebase().getTimeZone(),false) );
  }
  
   public InterviewInstanceIdentifier getInstanceId()  { return inst; }
   public Object                      getValue()       { return val;  }

}
