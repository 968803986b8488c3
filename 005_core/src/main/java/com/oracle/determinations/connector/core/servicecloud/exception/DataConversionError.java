/*
 * Exception that carries the hub field, the Intelligent Advisor attribute and the value involved
 * in a failed conversion, with error code OPA-RN-3 unless the caller passes its own code. The
 * constructors that take a field, a value and an attribute build the message from those objects
 * and keep them for the getters. The message-only constructor leaves all three null, and
 * subclasses may set the protected fields themselves.
 */
package com.oracle.determinations.connector.core.servicecloud.exception;

import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubField;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;

import java.io.Serializable;

public class DataConversionError extends ServiceCloudConnectorError implements Serializable
{
   public static final String UNSUPPORTED_TEMPORAL_VALUE = "OPA-RN-301";

   private static final long serialVersionUID = -8825139853426668343L;

   protected HubField rnField;
   protected Attribute opaAttr;
   private Object value;
   

   public DataConversionError(HubField rnField, Object value, Attribute opaAttr, Throwable cause)
   {
      super("OPA-RN-3", getMessage(rnField, value, opaAttr), cause);
      this.rnField = rnField;
      this.opaAttr = opaAttr;
      this.value = value;
   }

   public DataConversionError(HubField rnField, Object value, Attribute opaAttr)
   {
      super("OPA-RN-3", getMessage(rnField, value, opaAttr));
      this.rnField = rnField;
      this.opaAttr = opaAttr;
      this.value = value;
   }


   public DataConversionError(String errorCode, HubField rnField, Object value, Attribute opaAttr)
   {
      super(errorCode, getMessage(rnField, value, opaAttr));
      this.rnField = rnField;
      this.opaAttr = opaAttr;
      this.value = value;
   }


   /**
    * Leaves rnField, opaAttr and value null, so every getter returns null unless a subclass sets
    * the fields afterwards.
    */
   public DataConversionError(String message)
   {
      super("OPA-RN-3", message);     
   }

   /**
    * Builds the message from value.toString(), the field name, the attribute name and the
    * attribute's value type as rendered by AttributeType.toString. All three arguments must
    * therefore be non-null, or a NullPointerException is raised while the error itself is being
    * built.
    */
   private static String getMessage(HubField rnField, Object value, Attribute opaAttr)
   {
      return String.format("Error converting value '%s' between RN field '%s' and Intelligent Advisor attribute '%s' of type '%s'",
            value.toString(),
            rnField.getName(),
            opaAttr.getName(),
            AttributeType.toString(opaAttr.getValueType()));  
   }
   
   public Object getValue()
   {
      return value;
   }
   
   public Attribute getOpaAttr()
   {
      return opaAttr;
   }
   
   public HubField getRnField()
   {
      return rnField;
   }
}
