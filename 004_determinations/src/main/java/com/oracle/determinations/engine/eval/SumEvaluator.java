/*
 * Accumulates a weighted sum of values, each paired with a qualifier that says whether it counts,
 * and tracks whether the result is uncertain or unknown. Callers feed values one at a time until
 * feedValue returns false, then read getResult. They may also call setRelevance for each value to
 * mark which inputs shaped the outcome. All three methods share the flags, so setRelevance
 * reflects the state left by feeding.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.math.BigDecimal;

public final class SumEvaluator
 {
  public SumEvaluator(boolean fastMath)
   {
    m_Uncertain = false;
    m_Unknown = false;
    m_Sum = 0;
    m_FastMath = fastMath;
   }

  /**
   * A null qualifier or null value makes the sum unknown, but feeding continues. An uncertain
   * qualifier or value stops feeding and clears unknown, because uncertain outranks unknown. Any
   * other non-TRUE qualifier skips the value.
   */
  public boolean feedValue(Object val, Object valQualifier, double weight)
   {
    if (m_Uncertain) return false;
    boolean needMoreValues = true;
    if (valQualifier == null)
     {
      m_Unknown = true;
     }
    else if (valQualifier == Uncertain.INSTANCE)
     {
      m_Uncertain = true;
      m_Unknown = false;
      needMoreValues = false;
     }
    else if (valQualifier.equals(Boolean.TRUE))
     {
      if (val == null)
       {
        m_Unknown = true;
       }
      else if (val == Uncertain.INSTANCE)
       {
        m_Uncertain = true;
        m_Unknown = false;
        needMoreValues = false;
       }
      else
       {
        Number n = (Number)val;
        if (m_FastMath) m_Sum += (weight * n.doubleValue());
        else
         {
          // The exact mode adds through BigDecimal, so feeding 0.1 then 0.2 with weight 1 gives
          // 0.3 rather than the double result 0.30000000000000004.
          BigDecimal bd_sum = BigDecimal.valueOf(m_Sum);
          BigDecimal bd_weight = BigDecimal.valueOf(weight);
          BigDecimal bd_n = BigDecimal.valueOf(n.doubleValue());
          m_Sum = bd_weight.multiply(bd_n).add(bd_sum).doubleValue();
         }
       }
     }
    return needMoreValues;
   }

  /**
   * When the sum is uncertain, only the qualifier or value that was uncertain is marked relevant.
   * Otherwise every qualifier matters, and a value matters when its qualifier is TRUE or null.
   */
  public void setRelevance(Object val, Object valQualifier, YearMonthDay valStart, YearMonthDay valEnd, Relevance valRelevance, Relevance qualifierRelevance)
   {
    if (m_Uncertain)
     {
      if (valQualifier == Uncertain.INSTANCE) qualifierRelevance.setRelevance(valStart, valEnd);
      else if (Boolean.TRUE.equals(valQualifier) && val == Uncertain.INSTANCE)
       {
        valRelevance.setRelevance(valStart, valEnd);
        qualifierRelevance.setRelevance(valStart, valEnd);
       }
     }
    else
     {
      qualifierRelevance.setRelevance(valStart, valEnd);
      if (valQualifier == null || valQualifier.equals(Boolean.TRUE))
       valRelevance.setRelevance(valStart, valEnd);
     }
   }

  /**
   * Uncertain takes precedence over unknown; otherwise the sum is boxed as a Double, which is 0.0
   * when nothing was added.
   */
  public Object getResult()
   {
    if (m_Uncertain) return Uncertain.INSTANCE;
    else if (m_Unknown) return null;
    return m_Sum;
   }

  private boolean m_Uncertain = false;
  private boolean m_Unknown = false;
  private double m_Sum = 0;
  private boolean m_FastMath;
 }
