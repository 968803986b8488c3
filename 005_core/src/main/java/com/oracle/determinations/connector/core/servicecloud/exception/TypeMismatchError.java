/*
 * Conversion error raised when there is no conversion between an attribute's value type and a hub
 * field's RN type. It builds its own message through the parent's message-only constructor, then
 * sets the inherited field and attribute, so getValue returns null.
 */
package com.oracle.determinations.connector.core.servicecloud.exception;

import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubField;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;

import java.io.Serializable;

public class TypeMismatchError extends DataConversionError implements Serializable
{
   private static final long serialVersionUID = -1617592419319467838L;

   public TypeMismatchError(HubField rnField, Attribute opaAttr)
   {
      super(String.format("No conversion available between Intelligent Advisor type '%s' and RN type '%s' for field '%s'",
              AttributeType.toString(opaAttr.getValueType()),
              rnField.getRnFieldType().toString(),
              rnField.getName()));

      this.rnField = rnField;
      this.opaAttr = opaAttr;
   }
}
