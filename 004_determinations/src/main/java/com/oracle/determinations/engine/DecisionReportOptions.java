/*
 * Carries immutable settings for producing a decision report: five visibility flags, a date range
 * and a node limit. Instances come only from the two presets and the with, from and upTo methods.
 * Most of these return a new object with the requested change, or this when the value already
 * matches. Null dates are widened to YearMonthDay.EARLIEST or LATEST, and validate checks the
 * range order once building is done. Equality and hashing cover all eight fields.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.util.datetime.YearMonthDay;

import java.io.Serializable;
import java.text.MessageFormat;

public final class DecisionReportOptions implements Serializable {
   private final boolean showIrrelevant;
   private final boolean showRelevance;
   private final boolean showSilent;
   private final boolean showInvisible;
   private final boolean showHypothetical;
   private final YearMonthDay startDate;
   private final YearMonthDay endDate;
   private final int nodeLimit;
   // CHECKSTYLE:OFF
   private static final long serialVersionUID = 1359148663168625005L;
   // CHECKSTYLE:ON
   public static final DecisionReportOptions RELEVANT = new DecisionReportOptions(false, true, false, false, false, YearMonthDay.EARLIEST, YearMonthDay.LATEST, 0);
   /**
    * ALL and RELEVANT both span the whole supported date range, with silent, invisible and
    * hypothetical off and a node limit of zero. They differ only in the irrelevant and relevance
    * flags, which are opposite in each.
    */
   public static final DecisionReportOptions ALL = new DecisionReportOptions(true, false, false, false, false, YearMonthDay.EARLIEST, YearMonthDay.LATEST, 0);

   private DecisionReportOptions(boolean showIrrelevant, boolean showRelevance, boolean showSilent, boolean showInvisible, boolean showHypothetical, YearMonthDay startDate, YearMonthDay endDate, int nodeLimit) {
      this.showIrrelevant = showIrrelevant;
      this.showRelevance = showRelevance;
      this.showSilent = showSilent;
      this.showInvisible = showInvisible;
      this.showHypothetical = showHypothetical;
      this.startDate = startDate;
      this.endDate = endDate;
      this.nodeLimit = nodeLimit;
   }

   /**
    * Returns the shared RELEVANT preset rather than a new object; the with methods build new
    * instances, so the preset itself never changes.
    */
   public static DecisionReportOptions create() {
      return RELEVANT;
   }

   /**
    * Only the irrelevant and relevance flags are chosen here. irrelevant(true) and relevant(false)
    * give ALL, and the opposite arguments give RELEVANT.
    */
   public static DecisionReportOptions irrelevant(boolean irr) {
      return irr?ALL:RELEVANT;
   }

   public static DecisionReportOptions relevant(boolean rel) {
      return rel?RELEVANT:ALL;
   }

   /**
    * Changing the irrelevant flag also sets the relevance flag to its opposite. For example,
    * RELEVANT.withIrrelevant(true) gives showIrrelevant true and showRelevance false, which equals
    * ALL when the other fields are unchanged.
    */
   public DecisionReportOptions withIrrelevant(boolean irr) {
      return irr != this.showIrrelevant?new DecisionReportOptions(irr, !irr, this.showSilent, this.showInvisible, this.showHypothetical, this.startDate, this.endDate, this.nodeLimit):this;
   }

   /**
    * This is the only shown way to have both flags true, and it always builds a new object, even
    * when both are already set.
    */
   public DecisionReportOptions withIrrelevantAndRelevance() {
      return new DecisionReportOptions(true, true, this.showSilent, this.showInvisible, this.showHypothetical, this.startDate, this.endDate, this.nodeLimit);
   }

   public DecisionReportOptions withSilent(boolean silent) {
      return silent != this.showSilent?new DecisionReportOptions(this.showIrrelevant, this.showRelevance, silent, this.showInvisible, this.showHypothetical, this.startDate, this.endDate, this.nodeLimit):this;
   }

   public DecisionReportOptions withInvisible(boolean invis) {
      return invis != this.showInvisible?new DecisionReportOptions(this.showIrrelevant, this.showRelevance, this.showSilent, invis, this.showHypothetical, this.startDate, this.endDate, this.nodeLimit):this;
   }

   /**
    * Returns this only when both requested flags already match; otherwise both are replaced in one
    * new object.
    */
   public DecisionReportOptions withSilentInvisible(boolean silent, boolean invisible) {
      return silent == this.showSilent && invisible == this.showInvisible?this:new DecisionReportOptions(this.showIrrelevant, this.showRelevance, silent, invisible, this.showHypothetical, this.startDate, this.endDate, this.nodeLimit);
   }

   public DecisionReportOptions withHypothetical(boolean hypo) {
      return hypo != this.showHypothetical?new DecisionReportOptions(this.showIrrelevant, this.showRelevance, this.showSilent, this.showInvisible, hypo, this.startDate, this.endDate, this.nodeLimit):this;
   }

   /**
    * A null start means no lower limit and becomes YearMonthDay.EARLIEST. The comparison uses
    * equals, so an equal but distinct date keeps this instance.
    */
   public DecisionReportOptions from(YearMonthDay f) {
      if(f == null) {
         f = YearMonthDay.EARLIEST;
      }

      return !f.equals(this.startDate)?new DecisionReportOptions(this.showIrrelevant, this.showRelevance, this.showSilent, this.showInvisible, this.showHypothetical, f, this.endDate, this.nodeLimit):this;
   }

   /**
    * A null end becomes YearMonthDay.LATEST, mirroring from.
    */
   public DecisionReportOptions upTo(YearMonthDay t) {
      if(t == null) {
         t = YearMonthDay.LATEST;
      }

      return !t.equals(this.endDate)?new DecisionReportOptions(this.showIrrelevant, this.showRelevance, this.showSilent, this.showInvisible, this.showHypothetical, this.startDate, t, this.nodeLimit):this;
   }

   /**
    * Both nulls are widened before comparing, so withDateRange(null, null) on a preset returns the
    * preset itself. No ordering is enforced here; validate does that.
    */
   public DecisionReportOptions withDateRange(YearMonthDay st, YearMonthDay en) {
      if(st == null) {
         st = YearMonthDay.EARLIEST;
      }

      if(en == null) {
         en = YearMonthDay.LATEST;
      }

      return st.equals(this.startDate) && en.equals(this.endDate)?this:new DecisionReportOptions(this.showIrrelevant, this.showRelevance, this.showSilent, this.showInvisible, this.showHypothetical, st, en, this.nodeLimit);
   }

   /**
    * Negative limits are clamped to 0, so withNodeLimit(-5) stores 0. Unlike most setters, it
    * always returns a new object.
    */
   public DecisionReportOptions withNodeLimit(int limit) {
      if(limit < 0) {
         limit = 0;
      }

      return new DecisionReportOptions(this.showIrrelevant, this.showRelevance, this.showSilent, this.showInvisible, this.showHypothetical, this.startDate, this.endDate, limit);
   }

   /**
    * Throws when the start date is after the end date, while equal dates pass. It returns this, so
    * it can end a chain of with calls.
    */
   public DecisionReportOptions validate() throws IllegalStateException {
      if(this.startDate.compareTo(this.endDate) > 0) {
         throw new IllegalArgumentException(MessageFormat.format("The start date {0} should be less than the end date {1}", new Object[]{this.startDate, this.endDate}));
      } else {
         return this;
      }
   }

   public boolean isShowIrrelevant() {
      return this.showIrrelevant;
   }

   public boolean isShowRelevance() {
      return this.showRelevance;
   }

   public boolean isShowSilent() {
      return this.showSilent;
   }

   public boolean isShowInvisible() {
      return this.showInvisible;
   }

   public boolean isShowHypothetical() {
      return this.showHypothetical;
   }

   public YearMonthDay getStartDate() {
      return this.startDate;
   }

   public YearMonthDay getEndDate() {
      return this.endDate;
   }

   public int getNodeLimit() {
      return this.nodeLimit;
   }

   /**
    * The dates can be compared with equals without a null check, because every path that sets them
    * replaces null first.
    */
   public boolean equals(Object o) {
      if(this == o) {
         return true;
      } else if(o != null && this.getClass() == o.getClass()) {
         DecisionReportOptions options = (DecisionReportOptions)o;
         if(this.showHypothetical != options.showHypothetical) {
            return false;
         } else if(this.showInvisible != options.showInvisible) {
            return false;
         } else if(this.showIrrelevant != options.showIrrelevant) {
            return false;
         } else if(this.showRelevance != options.showRelevance) {
            return false;
         } else if(this.showSilent != options.showSilent) {
            return false;
         } else if(!this.endDate.equals(options.endDate)) {
            return false;
         } else if(!this.startDate.equals(options.startDate)) {
            return false;
         } else {
            return this.nodeLimit == options.nodeLimit;
         }
      } else {
         return false;
      }
   }

   /**
    * Folds in the node limit, then the five flags as 1 or 0, then both dates, multiplying by 31 at
    * each step, which matches the fields equals checks.
    */
   public int hashCode() {
      int result = this.nodeLimit;
      result = 31 * result + (this.showIrrelevant?1:0);
      result = 31 * result + (this.showRelevance?1:0);
      result = 31 * result + (this.showSilent?1:0);
      result = 31 * result + (this.showInvisible?1:0);
      result = 31 * result + (this.showHypothetical?1:0);
      result = 31 * result + this.startDate.hashCode();
      result = 31 * result + this.endDate.hashCode();
      return result;
   }

   public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append("DecisionReportOptions ");
      sb.append("{ showIrrelevant = ").append(this.showIrrelevant);
      sb.append(", showRelevance = ").append(this.showRelevance);
      sb.append(", showSilent = ").append(this.showSilent);
      sb.append(", showInvisible = ").append(this.showInvisible);
      sb.append(", showHypothetical = ").append(this.showHypothetical);
      sb.append(", startDate = ").append(this.startDate);
      sb.append(", endDate = ").append(this.endDate);
      sb.append(", nodeLimit = ").append(this.nodeLimit);
      sb.append(" }");
      return sb.toString();
   }
}
