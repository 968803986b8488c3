package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.datetime.YearMonthDay;

/**
 * Evaluate a sequence of possibly uncertain and/or unknown values yielding a <i>best-fit</i> result.
 * Each value is paired with a qualifier; values whose qualifier is false are ignored. A best fit is kept
 * for each of the qualifier states true, uncertain and unknown, and the MIN/MAX over those best fits
 * decides the result.
 */
public final class MinMaxEvaluator {
    public static final byte MAXIMUM    = 1;
    public static final byte MINIMUM    = 2;

    private final byte m_Op;            // MIN/MAX calculation
    private boolean m_Unknown;          // True if the sequence has contained an unknown value
    private boolean m_Uncertain;        // True if the sequence has contained an uncertain value
    private Comparable<?> m_BestValue;  // Best value found by calculateResult()

    // Min/Max fits, one for each qualifier state (true, uncertain, unknown)
    private final Comparable<Object>[] bestFit = new Comparable[3];

    public MinMaxEvaluator(byte op) {
        m_Unknown = false;
        m_Uncertain = false;
        m_BestValue = null;
        // Only MAXIMUM (1) and MINIMUM (2) are accepted.
        if (op < MAXIMUM || op > MINIMUM)
            throw new IllegalArgumentException("Unable to decipher min/max evaluation operator " + op);
        m_Op = op;
    }

    /**
     * Account for a value in the sequence and the qualifier associated with it. The return result is
     * true if the evaluation should continue, false if it is determined that the sequence will evaluate
     * to Uncertain (no matter what the following values are).
     * @param val is the current evaluated value for the aggregate;
     *   null indicates the value is unknown and Uncertain indicates the value is Uncertain
     * @param valQualifier is the value of the qualifier being processed with the aggregate; null means
     *   that the value is unknown, Uncertain means that the qualifier value is uncertain
     * @return true if the sequence should continue, false if an uncertain result is known
     */
    public boolean feedValue(Object val, Object valQualifier) {
        // Once an uncertain result is fixed, the state is frozen; further values cannot change it.
        if (m_Uncertain)
            throw new IllegalStateException("Can't call feedValue() after it has returned false");

        // Calculate which best fit. Unknown qualifier (null) handled here
        int fitSlot;
        if (valQualifier == null) {
            fitSlot = 2;
        }
        else {
            if (valQualifier == Uncertain.INSTANCE)
                fitSlot = 1;
            else if (Boolean.TRUE.equals(valQualifier))
                fitSlot = 0;
            else
                fitSlot = -1;
        }

        if (fitSlot >= 0) {
            if (val == null) {
                // Unknown value for the expression makes the result unknown
                m_Unknown = true;
            }
            else if (val == Uncertain.INSTANCE) {
                // An uncertain value with a known or uncertain qualifier makes the result uncertain
                if (valQualifier != null) {
                    m_Uncertain = true;
                    return false;
                }
                // An uncertain value under an unknown qualifier only makes the result unknown, not
                // uncertain.
                m_Unknown = true;
            }
            else {
                if (bestFit[fitSlot] == null) {
                    bestFit[fitSlot] = (Comparable<Object>)val;
                }
                else {
                    int cmp = bestFit[fitSlot].compareTo(val);
                    switch (m_Op) {
                        case MAXIMUM:
                            if (cmp < 0)
                                bestFit[fitSlot] = (Comparable<Object>)val;
                            break;
                        case MINIMUM:
                            if (cmp > 0)
                                bestFit[fitSlot] = (Comparable<Object>)val;
                            break;
                        default:
                            throw new IllegalStateException("Min/Max operator is in an unknown state");
                    }
                }
            }
        }
        return true;
    }

    /**
     * Calculate the result of the sequence - returning Uncertain if there were any Uncertain values and
     * null if there were any Unknown values. Otherwise, calculate the MIN/MAX depending on the
     * {@link #m_Op} member variable.
     * @return culminated result for the sequence.
     */
    public Object calculateResult() {
        // Uncertain takes precedence over unknown, and either overrides any best fit.
        if (m_Uncertain)
            return Uncertain.INSTANCE;

        if (m_Unknown)
            return null;

        {
            boolean bFirstBest = true;
            m_BestValue = null;
            int bestSlot = 0;

            // Loop through the best fits to find the overall best one
            for (int idx = 0; idx <= 2; idx++) {
                if (bestFit[idx] != null) {
                    boolean bBetter = false;
                    if (bFirstBest) {
                        bBetter = true;
                        bFirstBest = false;
                    }
                    else {
                        // The comparison is strict, so on a tie the earlier slot wins. For
                        // example, under MAX with 7 in slot 0 and 7 in slot 1, the result is 7,
                        // not Uncertain.
                        int cmp = bestFit[idx].compareTo(m_BestValue);
                        switch (m_Op) {
                            case MAXIMUM:
                                bBetter = (cmp > 0);
                                break;
                            case MINIMUM:
                                bBetter = (cmp < 0);
                                break;
                            default:
                                throw new IllegalStateException("Min/Max operator is in an unknown state");
                        }
                    }
                    if (bBetter) {
                        m_BestValue = bestFit[idx];
                        bestSlot = idx;
                    }
                }
            }

            // No qualifying value at all (an empty sequence or all qualifiers false) yields
            // Uncertain.
            if (bFirstBest)
                return Uncertain.INSTANCE;

            if (bestSlot == 0)
                return m_BestValue;

            // Under MAX, TRUE slot 5 and uncertain slot 7 give Uncertain, because the best
            // candidate may not actually qualify.
            if (bestSlot == 1)
                return Uncertain.INSTANCE;

            return null;
        }
    }

    /**
     * Compute the relevance of a value/qualifier pair over a slice of time. When the culminated result yields
     * uncertain, both values are inspected to determine what influenced the result. When the overall value
     * is unknown, the qualifier is relevant, and the value too unless the qualifier is false.
     * <br /><br />
     * Otherwise, a false qualifier makes only the qualifier relevant; for other qualifiers the value is
     * relevant, and the qualifier too when the value equals the best value.
     * @param val is the original evaluated value
     * @param valQualifier is the original qualifier value
     * @param valStart is the start date of the evaluation slice for the value
     * @param valEnd is the end date of the evaluation slice for the value
     * @param valRelevance is the relevance statement for the value sub-expression
     * @param qualifierRelevance is the relevance statement for the value qualifier
     * @see #feedValue(Object,Object)
     */
    public void setRelevance(Object val, Object valQualifier, YearMonthDay valStart, YearMonthDay valEnd,
            Relevance valRelevance, Relevance qualifierRelevance) {
        // Must be called after calculateResult, which sets m_BestValue for the last branch.
        if (m_Uncertain) {
            // If either side is Uncertain, we're Uncertain, so tie the flow of relevance back
            if (val == Uncertain.INSTANCE) {
                // Only an Uncertain value with an Uncertain or TRUE qualifier causes an overall Uncertain result,
                // so we need to reinforce this when those conditions occur
                if (valQualifier == Uncertain.INSTANCE || Boolean.TRUE.equals(valQualifier)) {
                    qualifierRelevance.setRelevance(valStart, valEnd);
                    valRelevance.setRelevance(valStart, valEnd);
                }
            }
        }
        else if (m_Unknown) {
            // The qualifier always takes part in an unknown result
            qualifierRelevance.setRelevance(valStart, valEnd);
            // Only when the qualifier is false is this not relevant
            if (!Boolean.FALSE.equals(valQualifier))
                valRelevance.setRelevance(valStart, valEnd);
        }
        else {
            // A false qualifier excludes the value, so only the qualifier is relevant
            if (Boolean.FALSE.equals(valQualifier))
                qualifierRelevance.setRelevance(valStart, valEnd);
            else {
                valRelevance.setRelevance(valStart, valEnd);
                // Only a value matching the winner depends on its qualifier for the result.
                if (m_BestValue.equals(val)) {
                    qualifierRelevance.setRelevance(valStart, valEnd);
                }
            }
        }
    }
}
