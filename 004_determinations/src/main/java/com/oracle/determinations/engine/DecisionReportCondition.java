/*
 * Defines four fixed conditions, compared by identity, that evaluate to true or false for a
 * subject and a relationship. ALWAYS and NEVER give a constant result. WHEN_KNOWN and WHEN_UNKNOWN
 * depend on whether the relationship is known for the subject.
 */
package com.oracle.determinations.engine;

public final class DecisionReportCondition {
   public static final DecisionReportCondition ALWAYS = new DecisionReportCondition("always");
   public static final DecisionReportCondition NEVER = new DecisionReportCondition("never");
   public static final DecisionReportCondition WHEN_KNOWN = new DecisionReportCondition("known");
   public static final DecisionReportCondition WHEN_UNKNOWN = new DecisionReportCondition("unknown");
   /**
    * A short label for the condition; evaluate does not read it.
    */
   public final String description;

   private DecisionReportCondition(String aDescription) {
      this.description = aDescription;
   }

   public boolean evaluate(EntityInstance subject, Relationship r) {
      if(this == ALWAYS) {
         return true;
      } else if(this == NEVER) {
         return false;
      } else if(this == WHEN_KNOWN) {
         return r.isKnown(subject);
      } else if(this == WHEN_UNKNOWN) {
         return !r.isKnown(subject);
      } else {
         throw new IllegalStateException("unknown silence operator");
      }
   }
}
