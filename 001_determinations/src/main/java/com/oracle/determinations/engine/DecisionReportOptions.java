package com.oracle.determinations.engine;

import com.oracle.determinations.util.datetime.YearMonthDay;

import java.io.Serializable;
import java.text.MessageFormat;

/**
 * This is a helper class to set up the decision report.
 * <p>
 * There are two pre-configured instances of this class, {@link #RELEVANT} for the
 * common case of wanting to show only relevant text, and {@link #ALL} for the case
 * of wanting to show irrelevant text.
 * </p>
 * <p>
 * This class is immutable; the configure methods return a new instance when a value changes.
 * </p>
 */
public final class DecisionReportOptions implements Serializable
{
   /**
    * All fields are final and set only by the private constructor, so instances can be shared, as
    * the two presets are.
    */
   private final boolean showIrrelevant;
   private final boolean showRelevance;
   private final boolean showSilent;
   private final boolean showInvisible;
   private final boolean showHypothetical;
   private final YearMonthDay startDate;
   private final YearMonthDay endDate;
   private final int nodeLimit;

   /**
    * Changing this breaks deserialization of instances serialized with the current value.
    */
   private static final long serialVersionUID = 1359148663168625005L;

   /**
    * RELEVANT and ALL differ only in the two relevance flags; both cover the full date range with
    * node limit 0. Other instances can equal them without being them, so compare with equals.
    */
   public static final DecisionReportOptions RELEVANT = new DecisionReportOptions(false, true, false, false, false, YearMonthDay.EARLIEST, YearMonthDay.LATEST, 0);

   public static final DecisionReportOptions ALL = new DecisionReportOptions(true, false, false, false, false, YearMonthDay.EARLIEST, YearMonthDay.LATEST, 0);

   /**
    * This ctor is the only way to construct a DecisionReportOptions object; once
    * constructed its values cannot be changed, a new object is created instead.
    */
   private DecisionReportOptions( final boolean irrel, final boolean rel, final boolean silent, final boolean invisible, final boolean hyp, final YearMonthDay sd, final YearMonthDay ed, final int nodeLimit)
   {
     this.showIrrelevant = irrel;
     this.showRelevance = rel;
     this.showSilent = silent;
     this.showInvisible = invisible;
     this.showHypothetical = hyp;
     this.startDate = sd;
     this.endDate = ed;
     this.nodeLimit = nodeLimit;
   }

   /**
    * Returns the default report options.
    *
    * @return {@link #RELEVANT}
    */
   public static DecisionReportOptions create()
   {
      return RELEVANT;
   }

   /**
    * Returns the report options with showIrrelevant set to the parameter value and showRelevance set to the inverse.
    *
    * @return {@link #ALL} if <code>irr</code> is true, otherwise {@link #RELEVANT}
    */
   public static DecisionReportOptions irrelevant( final boolean irr )
   {
      return irr ? ALL : RELEVANT;
   }

   /**
    * Returns the report options with showRelevance set to the parameter value and showIrrelevant set to the inverse.
    *
    * @return {@link #RELEVANT} if <code>rel</code> is true, otherwise {@link #ALL}
    */
   public static DecisionReportOptions relevant( final boolean rel )
   {
      return rel ? RELEVANT : ALL;
   }

   /**
    * This returns a DecisionReportOptions with only the showIrrelevant option changed. showRelevance is set to the inverse value.
    * If the current value and the passed values are the same, this exact object is returned.
    *
    * @return a new instance with just showIrrelevant changed
    */
   public DecisionReportOptions withIrrelevant( final boolean irr )
   {
      // Only showIrrelevant is compared, so on an instance with both flags true,
      // withIrrelevant(true) returns it unchanged with showRelevance still true.
      return irr != showIrrelevant ? new DecisionReportOptions( irr, !irr, showSilent, showInvisible, showHypothetical, startDate, endDate, nodeLimit ) : this;
   }

   /**
    * This returns a DecisionReportOptions with both showIrrelevant and showRelevance options set.
    *
    * @return new instance with both showIrrelevant and showRelevance set
    */
   public DecisionReportOptions withIrrelevantAndRelevance()
   {
      // The only method that makes showIrrelevant and showRelevance both true; it always returns a
      // new instance.
      return new DecisionReportOptions( true, true, showSilent, showInvisible, showHypothetical, startDate, endDate, nodeLimit );
   }

   /**
    * This returns a DecisionReportOptions with only the showSilent option changed to the modified value
    * If the set silent matches the current silent value the current object is returned.
    * A new instance with just the silent value changed is returned
    */
   public DecisionReportOptions withSilent( final boolean silent )
   {
      return silent != showSilent ? new DecisionReportOptions( showIrrelevant, showRelevance, silent, showInvisible, showHypothetical, startDate, endDate, nodeLimit ) : this;
   }

   /**
    * This returns a DecisionReportOptions with only the showInvisible option changed to the modified value
    * If the set invisible matches the current invisible value the current object is returned.
    * A new instance with just the invisible value changed is returned
    */
   public DecisionReportOptions withInvisible( final boolean invis )
   {
      return invis != showInvisible ? new DecisionReportOptions( showIrrelevant, showRelevance, showSilent, invis, showHypothetical, startDate, endDate, nodeLimit ) : this;
   }

   public DecisionReportOptions withSilentInvisible( final boolean silent, final boolean invis )
   {
      // A new instance if either flag differs; otherwise this one.
      return silent != showSilent || invis != showInvisible ? new DecisionReportOptions( showIrrelevant, showRelevance, silent, invis, showHypothetical, startDate, endDate, nodeLimit ) : this;
   }

   /**
    * This returns a DecisionReportOptions with only the showHypothetical option changed.
    * If the value is unchanged, this object is returned.
    */
   public DecisionReportOptions withHypothetical( final boolean hypo )
   {
      return hypo != showHypothetical ? new DecisionReportOptions( showIrrelevant, showRelevance, showSilent, showInvisible, hypo, startDate, endDate, nodeLimit ) : this;
   }

   /**
    * This will set the starting date to the given date; <code>null</code> means
    * {@link YearMonthDay#EARLIEST}. If the date differs from the current start date,
    * a new instance of this class is returned with the new start date.
    */
   public DecisionReportOptions from( YearMonthDay f )
   {
     // null becomes EARLIEST before comparing, so from(null) on an instance already starting at
     // EARLIEST returns that instance.
     if( f == null)
       f = YearMonthDay.EARLIEST;

     if( !f.equals( startDate ))
       {
         return new DecisionReportOptions( showIrrelevant, showRelevance, showSilent, showInvisible, showHypothetical, f, endDate, nodeLimit);
       }

     return this;
   }

   /**
    * This will set the ending date to the given date; <code>null</code> means
    * {@link YearMonthDay#LATEST}. If the date differs from the current end date,
    * a new instance of this class is returned with the new end date.
    */
   public DecisionReportOptions upTo( YearMonthDay t )
   {

     // null becomes LATEST before comparing, mirroring from.
     if( t == null )
       t = YearMonthDay.LATEST;

     if( !t.equals( endDate ))
       {
         return new DecisionReportOptions( showIrrelevant, showRelevance, showSilent, showInvisible, showHypothetical, startDate, t, nodeLimit);
       }

     return this;
   }

   public DecisionReportOptions withDateRange ( YearMonthDay st, YearMonthDay en )
   {
      if( st == null )
        st = YearMonthDay.EARLIEST;

      if( en == null )
        en = YearMonthDay.LATEST;

     // The order of the two dates is not checked here; validate does that.
     if( !st.equals( startDate ) || !en.equals( endDate ))
       return new DecisionReportOptions( showIrrelevant, showRelevance, showSilent, showInvisible, showHypothetical, st, en, nodeLimit);

     return this;
   }

   public DecisionReportOptions withNodeLimit( int limit )
   {
      // Negative limits are clamped to 0; unlike the other methods, this always returns a new
      // instance.
      if( limit < 0 )
         limit = 0;
      return new DecisionReportOptions( showIrrelevant, showRelevance, showSilent, showInvisible, showHypothetical, startDate, endDate, limit);
   }

   /**
    * Validates state of object - intended to be used after short sequence of configure actions
    *
    * @return this object
    *
    * @throws IllegalArgumentException if the start date is after the end date
    */
   public DecisionReportOptions validate() throws IllegalStateException
   {
     // Equal start and end dates pass; only a start after the end is rejected.
     if( startDate.compareTo( endDate ) > 0 )
       throw new IllegalArgumentException( MessageFormat.format( "The start date {0} should be less than the end date {1}", startDate, endDate ));

     return this;
   }

   public boolean isShowIrrelevant()
   {
      return showIrrelevant;
   }

   public boolean isShowRelevance()
   {
      return showRelevance;
   }

   public boolean isShowSilent()
   {
      return showSilent;
   }

   public boolean isShowInvisible()
   {
      return showInvisible;
   }

   public boolean isShowHypothetical()
   {
      return showHypothetical;
   }

   public YearMonthDay getStartDate()
   {
      return startDate;
   }

   public YearMonthDay getEndDate()
   {
      return endDate;
   }

   public int getNodeLimit()
   {
     return nodeLimit;
   }

   public boolean equals(Object o)
   {
      if (this == o)
         return true;
      // Exact class match; since the class is final, this only rules out null and other types.
      if (o == null || getClass() != o.getClass())
         return false;

      DecisionReportOptions options = (DecisionReportOptions) o;

      if (showHypothetical != options.showHypothetical)
         return false;
      if (showInvisible != options.showInvisible)
         return false;
      if (showIrrelevant != options.showIrrelevant)
         return false;
      if (showRelevance != options.showRelevance)
         return false;
      if (showSilent != options.showSilent)
         return false;
      if (!endDate.equals(options.endDate))
         return false;
      if (!startDate.equals(options.startDate))
         return false;
      if (nodeLimit != options.nodeLimit)
        return false;

      return true;
   }

   public int hashCode()
   {
   // Uses the same eight fields as equals; keep the two in step when adding an option.
   int result = nodeLimit;
      result = 31 * result + (showIrrelevant ? 1 : 0);
      result = 31 * result + (showRelevance ? 1 : 0);
      result = 31 * result + (showSilent ? 1 : 0);
      result = 31 * result + (showInvisible ? 1 : 0);
      result = 31 * result + (showHypothetical ? 1 : 0);
      result = 31 * result + startDate.hashCode();
      result = 31 * result + endDate.hashCode();
      return result;
   }

   public String toString()
   {
      // Lists every option in field order.
      StringBuffer sb = new StringBuffer();

      sb.append("DecisionReportOptions ");

      sb.append("{ showIrrelevant = ").append(showIrrelevant);
      sb.append(", showRelevance = ").append(showRelevance);
      sb.append(", showSilent = ").append(showSilent);
      sb.append(", showInvisible = ").append(showInvisible);
      sb.append(", showHypothetical = ").append(showHypothetical);
      sb.append(", startDate = ").append(startDate);
      sb.append(", endDate = ").append(endDate);
      sb.append(", nodeLimit = ").append(nodeLimit);
      sb.append(" }");

      return sb.toString();
   }
}
