/*
 * Holds optional earliest and latest date-time bounds for an attribute and rejects input values
 * outside them. The stored time zone is used only to format the bound shown in the error message.
 * The bounds are fixed at construction, and the min and max getters return them as stored.
 * Integer-only and regular-expression restrictions never apply. Equality and hashing compare the
 * two bounds only, so instances that differ only in time zone are equal.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.exceptions.ValidationException;
import com.oracle.determinations.util.text.DateTimeFormatter;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;

final class DateTimeAttributeRestrictions implements AttributeValueRestrictions, Serializable {
   private final Date m_MinValue;
   private final Date m_MaxValue;
   private final TimeZone m_TimeZone;
   // CHECKSTYLE:OFF
   private static final long serialVersionUID = -1110807309735795595L;
   // CHECKSTYLE:ON

   public DateTimeAttributeRestrictions(Date minValue, Date maxValue, TimeZone timeZone) {
      this.m_MinValue = minValue;
      this.m_MaxValue = maxValue;
      this.m_TimeZone = timeZone;
   }

   /**
    * A null bound is skipped, so with both bounds null nothing is checked and value is never cast;
    * otherwise value must be a Date. The comparisons are strict, so a value equal to a bound
    * passes. The upper bound is tested first, so a single call raises at most one message.
    */
   public void doCheckInputValidation(String attrName, Object value) throws ValidationException {
      if(this.m_MaxValue != null && ((Date)value).after(this.m_MaxValue)) {
         throw new ValidationException("The value for attribute \'" + attrName + "\' can not be later than " + DateTimeFormatter.formatDefault(this.m_TimeZone, this.m_MaxValue));
      } else if(this.m_MinValue != null && ((Date)value).before(this.m_MinValue)) {
         throw new ValidationException("The value for attribute \'" + attrName + "\' can not be earlier than " + DateTimeFormatter.formatDefault(this.m_TimeZone, this.m_MinValue));
      }
   }

   public Object getMinValue() {
      return this.m_MinValue;
   }

   public Object getMaxValue() {
      return this.m_MaxValue;
   }

   public boolean isIntegerOnly() {
      return false;
   }

   public String getRegExp() {
      return null;
   }

   public boolean equals(Object o) {
      if(this == o) {
         return true;
      } else if(o != null && this.getClass() == o.getClass()) {
         DateTimeAttributeRestrictions that = (DateTimeAttributeRestrictions)o;
         if(this.m_MaxValue == null) {
            if(that.m_MaxValue != null) {
               return false;
            }
         } else if(!this.m_MaxValue.equals(that.m_MaxValue)) {
            return false;
         }

         return this.m_MinValue == null?that.m_MinValue == null:this.m_MinValue.equals(that.m_MinValue);
      } else {
         return false;
      }
   }

   /**
    * Combines the same two fields that equals compares, so equal instances always get equal
    * hashes.
    */
   public int hashCode() {
      int result = 31 * Objects.hashCode(this.m_MinValue);
      result += Objects.hashCode(this.m_MaxValue);
      return result;
   }

   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("DateTimeAttributeRestrictions {");
      sb.append("m_MinValue = ").append(this.m_MinValue).append(", ");
      sb.append("m_MaxValue = ").append(this.m_MaxValue).append(" }");
      return sb.toString();
   }
}
