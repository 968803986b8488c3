/*
 * Builds and evaluates a temporal selection over related records. Each record contributes a start
 * date, an end date, a boolean premise and a value, and the result is a value that changes over
 * time according to which record covers each date. The static factories fill in the missing pieces
 * (LATEST as end or EARLIEST as start, a TRUE premise, and ExpressionUncertain.INSTANCE as the
 * default) and hand them to one of two validating constructors. evaluateSlice passes the
 * parameters and relevance through combineSelectors and combineRelevance, delegates to
 * doEvaluateSlice, and copies relevance back. doEvaluateSlice uses mergeChangeDate to build its
 * sorted list of change dates.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.ChangePoint;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.util.ArrayList;

/**
 * Fundamental temporal property selection expression.
 * <p>
 * This calculates the appropriate temporal value for some entity-entity relationship.
 * <p>
 * Specifically "TEMPORAL-SELECT FROM-START-DATE <exp or rel prop>"
 * is equivalent to:
 * <pre>TEMPORAL-SELECT FROM start-date-expression TO <latest-date-expression>
 *     FROM sub-expr</pre>
 * and vice versa for "TEMPORAL-SELECT FROM-END-DATE ...", which starts at the earliest date.
 */
public final class ExpressionTemporalSelect extends ExpressionWithRelationship {
    
    // Public creation methods:

    public static ExpressionTemporalSelect newTemporalFromStartDate(EntityExpression relationship, Expression startExpr, Expression valueExpr) {
        // Open-ended on the right: every record runs from its start date up to LATEST, so it stays
        // in force until a covering record with a later start date takes over.
        return new ExpressionTemporalSelect(ExpressionUncertain.INSTANCE,
                relationship, startExpr, ExpressionDateConstant.LATEST, PremiseConstant.TRUE_VALUE, valueExpr);
    }
    public static ExpressionTemporalSelect newTemporalFromStartDate(EntityExpression relationship, Expression startExpr, Expression valueExpr, String scopeId) {
        // Same as the three-argument form but passes scopeId, which routes construction through
        // the constructor that also rejects a null relationship and accepts DATE or DATETIME
        // selectors.
        return new ExpressionTemporalSelect(ExpressionUncertain.INSTANCE, relationship,
                startExpr, ExpressionDateConstant.LATEST, PremiseConstant.TRUE_VALUE, valueExpr, scopeId);
    }

    /**
     * Open-ended on the left: records start at EARLIEST and end at endExpr, and among such records
     * covering a date the one ending soonest wins, per the tie rules in doEvaluateSlice.
     */
    public static ExpressionTemporalSelect newTemporalFromEndDate(EntityExpression relationship, Expression endExpr, Expression valueExpr) {
        return new ExpressionTemporalSelect(ExpressionUncertain.INSTANCE, relationship,
                ExpressionDateConstant.EARLIEST, endExpr, PremiseConstant.TRUE_VALUE, valueExpr);
    }
    public static ExpressionTemporalSelect newTemporalFromEndDate(EntityExpression relationship, Expression endExpr, Expression valueExpr, String scopeId) {
        return new ExpressionTemporalSelect(ExpressionUncertain.INSTANCE, relationship,
                ExpressionDateConstant.EARLIEST, endExpr, PremiseConstant.TRUE_VALUE, valueExpr, scopeId);
    }

    /**
     * Both bounds come from the record, giving each record the half-open span [start, end).
     */
    public static ExpressionTemporalSelect newTemporalFromRange(EntityExpression relationship, Expression startExpr, Expression endExpr, Expression valueExpr) {
        return new ExpressionTemporalSelect(ExpressionUncertain.INSTANCE, relationship,
                startExpr, endExpr, PremiseConstant.TRUE_VALUE, valueExpr);
    }
    
    public static ExpressionTemporalSelect newTemporalFromRange(EntityExpression relationship, Expression startExpr, Expression endExpr, Expression valueExpr, String scopeId) {
        return new ExpressionTemporalSelect(ExpressionUncertain.INSTANCE, relationship,
                startExpr, endExpr, PremiseConstant.TRUE_VALUE, valueExpr, scopeId);
    }

    /**
     * @param defaultExpr
     *            the expression that creates a default value
     * @param relationship
     *            the expression that identifies starting point for selection
     * @param startExpr
     *            the start date selector
     * @param endExpr
     *            the end date selector
     * @param qualifierExpr
     *            the premise selector
     * @param valueExpr
     *            value selector
     */
    private ExpressionTemporalSelect(Expression defaultExpr, EntityExpression relationship, Expression startExpr,
            Expression endExpr, Expression qualifierExpr, Expression valueExpr) {
        
        // The default goes in the non-relationship slot and the four per-record selectors go in
        // the relationship slot in the fixed order start, end, qualifier, value; getValueType and
        // toString index into that order, and doEvaluateSlice reads groups of four in the same
        // order.
        super(new Expression[] {defaultExpr}, relationship, new Expression[] {startExpr, endExpr, qualifierExpr, valueExpr});

        // The value and default must have compatible types because either may become the result
        // for a given date.
        if (!AttributeType.isCompatible(valueExpr.getValueType(), defaultExpr.getValueType()))
            throw new IllegalArgumentException("The value and default arguments are not compatible for TemporalSelect.  Value is "
                    + AttributeType.toString(valueExpr.getValueType()) + ", default is " + AttributeType.toString(defaultExpr.getValueType()));
        // Type codes are tested as bit sets, so this passes whenever the DATE bit is set, even
        // alongside other bits. This variant also requires the qualifier to be exactly BOOLEAN, a
        // check the scoped constructor does not make.
        if ((startExpr.getValueType() & AttributeType.DATE) == 0)
            throw new IllegalArgumentException("Cannot perform TemporalSelect for startExpr with type " + AttributeType.toString(startExpr.getValueType()) + ": " + startExpr.toString());
        if ((endExpr.getValueType() & AttributeType.DATE) == 0)
            throw new IllegalArgumentException("Cannot perform TemporalSelect for endExpr with type " + AttributeType.toString(endExpr.getValueType()) + ": " + endExpr.toString());
        if (qualifierExpr.getValueType() != AttributeType.BOOLEAN)
            throw new IllegalArgumentException("Cannot perform TemporalSelect for qualifierExpr with type " + AttributeType.toString(qualifierExpr.getValueType()) + ": " + qualifierExpr.toString());
    }

    private ExpressionTemporalSelect(Expression defaultExpr, EntityExpression relationship, Expression startExpr,
            Expression endExpr, Expression qualifierExpr, Expression valueExpr, String scopeId) {
        
        super(new Expression[] {defaultExpr}, relationship, new Expression[] {startExpr, endExpr, qualifierExpr, valueExpr}, scopeId);

        if (!AttributeType.isCompatible(valueExpr.getValueType(), defaultExpr.getValueType()))
            throw new IllegalArgumentException("The value and default arguments are not compatible for TemporalSelect.  Value is "
                    + AttributeType.toString(valueExpr.getValueType()) + ", default is " + AttributeType.toString(defaultExpr.getValueType()));
        // This check runs only after the superclass constructor has received the relationship,
        // because Java requires super(...) to come first.
        if (relationship == null)
            throw new NullPointerException("Relationship for TemporalSelect cannot be null");
        if ((startExpr.getValueType() & AttributeType.DATE_OR_DATETIME) == 0)
            throw new IllegalArgumentException("Cannot perform TemporalSelect for startExpr with type " + AttributeType.toString(startExpr.getValueType()) + ": " + startExpr.toString());
        if ((endExpr.getValueType() & AttributeType.DATE_OR_DATETIME) == 0)
            throw new IllegalArgumentException("Cannot perform TemporalSelect for endExpr with type " + AttributeType.toString(endExpr.getValueType()) + ": " + endExpr.toString());
    }

    @Override
    public byte getValueType() {
        // Index 3 is valueExpr in the order fixed by the constructors, so the expression has the
        // value's type.
        return m_RelationshipSubExpressions[3].getValueType();
    }

    @Override
    public Object evaluateSlice(EntityInstance instance, YearMonthDay relevanceStartDate, YearMonthDay relevanceEndDate, Object[] params, Relevance [] relevance) {
        // doEvaluateSlice reads the combined array as slot 0 for the default followed by one group
        // of four per record: start, end, qualifier, value.
        Object[] combinedParams = combineSelectors(params, 2, false);
        Relevance [] combinedRelevance = combineRelevance(relevance, 2);
        Object result = doEvaluateSlice(instance, relevanceStartDate, relevanceEndDate, combinedParams, combinedRelevance );
        // Relevance is copied back to the caller's array only when the caller asked for it; a null
        // array means no tracking below.
        if( relevance != null ) {
            extractSelectorRelevance(params, 2, false, combinedRelevance, relevance);
        }
        return result;
    }

    /**
     * Semantics:
     * <ul>
     * <li>If any start date, end date or premise is uncertain, the result is uncertain
     * <li>Otherwise, if any start or end date is unknown, the result is unknown
     * <li>Otherwise, at each change date the record with the latest start date whose premise is not false
     *      supplies the value; two records with the same start date make the value uncertain
     * <li>Where no record applies, the default value is used
     * </ul>
     */
    private static Object doEvaluateSlice(EntityInstance instance, YearMonthDay relevanceStartDate, YearMonthDay relevanceEndDate, Object[] params, Relevance[] relevance) {
        // The loops assume count is 1 plus a multiple of 4. With no records they do nothing,
        // changes stays empty, and the default is returned.
        int count = params.length;
        ArrayList<YearMonthDay> changes = new ArrayList<>();
        ArrayList<Object> values = new ArrayList<>();
        Object defaultValue = params[0]; // default

        // Initialize Relevance for default.
        //
        Relevance.setRelevance(relevance, 0, relevanceStartDate, relevanceEndDate);

        // Attempt to bail as early as possible.
        //
        boolean unknown = false;
        // Uncertainty is checked across all records before unknowns, so an uncertain piece
        // anywhere outranks a null date elsewhere.
        boolean uncertain = false;
        for (int idx = 1; idx < count; idx += 4) {
            Object startDate = params[idx];
            Object endDate = params[idx + 1];
            Object qualifier = params[idx + 2];
            if (startDate == Uncertain.INSTANCE || endDate == Uncertain.INSTANCE || qualifier == Uncertain.INSTANCE) {
                uncertain = true;
                // Without relevance tracking, the first uncertain piece settles the result. With
                // tracking, the loop continues so every uncertain start, end or premise is marked
                // relevant.
                if (relevance == null)
                    break;
                if (startDate == Uncertain.INSTANCE)
                    relevance[idx].setRelevance(relevanceStartDate, relevanceEndDate);
                if (endDate == Uncertain.INSTANCE)
                    relevance[idx+1].setRelevance(relevanceStartDate, relevanceEndDate);
                if (qualifier == Uncertain.INSTANCE)
                    relevance[idx+2].setRelevance(relevanceStartDate, relevanceEndDate);
            }
        }

        if (uncertain)
            return Uncertain.INSTANCE;

        // Second pass: any Uncertain piece was returned above, so each date is now a YearMonthDay
        // or null and the casts hold.
        for (int idx = 1; idx < count; idx += 4) {
            YearMonthDay startDate = (YearMonthDay)params[idx];
            YearMonthDay endDate = (YearMonthDay)params[idx + 1];
            Object qualifier = params[idx + 2]; // premise
            
            // The dates and the premise are relevant for every record considered.
            // 
            if( relevance != null ) {
                relevance[idx].setRelevance(relevanceStartDate, relevanceEndDate);
                relevance[idx+1].setRelevance(relevanceStartDate, relevanceEndDate);
                relevance[idx+2].setRelevance(relevanceStartDate, relevanceEndDate);
                if( qualifier == Boolean.TRUE || qualifier == null )
                    relevance[idx+3].setRelevance(relevanceStartDate, relevanceEndDate); // The value matters unless the premise is false
            }

            if (startDate == null || endDate == null) {
                unknown = true;
                
                // Keep going only to collect the relevance of the remaining records
                if( relevance == null )
                    break;
                else
                    continue;
            }

            // Both bounds become change dates, since the covering record can only change at a
            // start or an end. Equal dates are stored once.
            mergeChangeDate(changes, startDate);
            mergeChangeDate(changes, endDate);
        }

        // A null date anywhere makes the whole result unknown, but only after relevance for all
        // records has been recorded when tracking.
        if (unknown)
            return null;

        // Third pass: for each change date in ascending order, pick the covering record. With d1 <
        // d2 < d3, let A span [d1, d3) with value 5 and B span [d2, LATEST) with value 7, giving
        // changes d1, d2, d3, LATEST. d1 picks A (5); d2 picks B because its start is later (7);
        // d3 picks B since A has ended (7); LATEST matches nothing, so the default is stored.
        for (int pos = 0; pos < changes.size(); ++pos) {
            YearMonthDay dt = changes.get(pos);

            boolean bFound = false;
            YearMonthDay foundEffectiveDate = null;
            YearMonthDay foundExpiryDate = null;
            Object foundValue = null;
            for (int idx = 1; idx < count; idx += 4) {
                YearMonthDay startDate = (YearMonthDay)params[idx];
                YearMonthDay endDate = (YearMonthDay)params[idx + 1];
                Object qualifier = params[idx + 2];
                Object v = params[idx + 3];
                // Skip records whose [startDate, endDate) does not contain dt
                if (dt.before(startDate) || !dt.before(endDate))
                    continue;
                // A false premise removes the record entirely, while an unknown (null) premise
                // keeps the record but makes its value unknown.
                if (qualifier == Boolean.FALSE)
                    continue; 
                if (qualifier == Uncertain.INSTANCE)
                    v = Uncertain.INSTANCE;
                else if (qualifier == null)
                    v = null;

                // The first covering record is taken as is. Later ones replace it only if they
                // start later, or, when the current choice starts at EARLIEST, if they end sooner.
                if (!bFound) {
                    foundEffectiveDate = startDate;
                    foundExpiryDate = endDate;
                    foundValue = v;
                    bFound = true;
                } else if (foundEffectiveDate == null) 
                    ; // nothing to compare against
                else if (foundEffectiveDate.equals(startDate) && 
                       ((foundEffectiveDate != YearMonthDay.EARLIEST) || 
                         (foundEffectiveDate == YearMonthDay.EARLIEST && foundExpiryDate != null && foundExpiryDate.equals(endDate)))) {
                    // Equal start dates with no way to rank them make the value uncertain. Two
                    // EARLIEST starts count as a conflict only when their ends are also equal,
                    // because the next branch can rank them by end date.
                    foundValue = Uncertain.INSTANCE; // conflict
                } else if (foundEffectiveDate.before(startDate) || foundEffectiveDate == YearMonthDay.EARLIEST && endDate.before(foundExpiryDate)) {
                    foundEffectiveDate = startDate;
                    foundExpiryDate = endDate;
                    foundValue = v;
                }
            }

            // Each change date gets exactly one entry in values, keeping the two lists aligned by
            // index.
            if (bFound) {
                values.add(foundValue);
            } else {
                values.add(defaultValue);
            }
        }

        // When EARLIEST is a change date it comes first, and its value becomes the initial value;
        // otherwise the initial value is the default. LATEST is dropped because no [start, end)
        // span contains it, and every other date becomes a change point.
        if (!changes.isEmpty()) {
            ArrayList<ChangePoint> changePoints = new ArrayList<ChangePoint>();
            Object startValue = defaultValue;
            for (int idx = 0; idx < changes.size(); ++idx) {
                YearMonthDay dt = changes.get(idx);
                if (dt == YearMonthDay.EARLIEST) {
                    startValue = values.get(idx);
                } else if (dt == YearMonthDay.LATEST) {
                    // ignore
                } else {
                    changePoints.add(new ChangePoint(dt, values.get(idx)));
                }
            }
            return TemporalValue.createAndMerge(startValue, changePoints);
        } else {
            // Reached only when there are no records.
            return defaultValue;
        }
    }

    /**
     * Merges a new change date into the sorted change list
     */
    private static void mergeChangeDate(ArrayList<YearMonthDay> changes, YearMonthDay dt) {
        // Inserts into an ascending list without duplicates: it scans to the first element later
        // than dt, returns early if an equal one exists, and otherwise inserts there. Inserting d2
        // into [d1, d3] stops at d3 (index 1) and yields [d1, d2, d3]; inserting d1 again leaves
        // the list unchanged.
        int ipos;
        for (ipos = 0; ipos < changes.size(); ++ipos) {
            YearMonthDay adt = changes.get(ipos);
            if (dt.before(adt)) {
                break;
            } else if (dt.equals(adt)) {
                return;
            }
        }
        changes.add(ipos, dt);
    }

    @Override
    public String toString() {
        return "ExpressionTemporalSelect { relationship = " + m_EntityExpression + 
                " ; startExpr = " + m_RelationshipSubExpressions[0] + 
                " ; endExpr = " + m_RelationshipSubExpressions[1] + 
                " ; qualifierExpr = " + m_RelationshipSubExpressions[2] + 
                " ; valueExpr = " + m_RelationshipSubExpressions[3] + 
                " ; defaultExpr = " + m_NonRelationshipExpressions[0] + 
                " ; scopeId = " + m_ScopeId + " }";
    }

}
