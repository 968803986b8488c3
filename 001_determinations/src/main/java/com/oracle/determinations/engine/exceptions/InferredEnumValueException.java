/*
 * Describes an inferred attribute value that is missing from the attribute's enumeration. It keeps
 * the attribute, the entity instance and the raw value, and builds a readable message once, in the
 * constructor.
 */
package com.oracle.determinations.engine.exceptions;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.SentenceForm;
import com.oracle.determinations.engine.xds.AttributeValueXmlUtils;

/**
 * This exception generated if inferring an attribute and the determined value
 * does not exist in the attribute's enumeration value list.
 *
 */
public class InferredEnumValueException extends DeterminationsEngineException {

    private static final long serialVersionUID = -6518301823878915027L;

    private final Attribute attr;
    private final EntityInstance inst;
    private final Object inferredVal;
    private final String msg;

    public InferredEnumValueException(Attribute attr, EntityInstance inst, Object inferredVal) {
        this.attr = attr;
        this.inst = inst;
        this.inferredVal = inferredVal;
        // The value is rendered in its XML string form, using the attribute's value type and the
        // time zone of the attribute's rulebase.
        String val = AttributeValueXmlUtils.toXmlString(inferredVal, attr.getValueType(), attr.getEntity().getRulebase().getTimeZone());
        // The message is built eagerly, so the attribute's static text, the instance's entity and
        // names, and the enumeration for this instance must all be reachable when the exception is
        // constructed.
        this.msg = "Error inferring attribute '" + attr.getName() + ": " + attr.getStaticText(inst.getSession(), SentenceForm.BASIC)
                + "' in entity instance '" + inst.getEntity().getName() + "[" + inst.getName() + "]'."
                + " Inferred value '" + val + "' does not exist in value list '" + attr.getEnumeration(inst).getName() + "'.";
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

    /**
     * Returns the message composed in the constructor instead of anything held by the superclass.
     */
    @Override
    public String getMessage() {
        return this.msg;
    }
}
