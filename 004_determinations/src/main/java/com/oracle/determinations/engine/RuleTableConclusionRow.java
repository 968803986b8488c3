package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.Expression;

import java.io.Serializable;

/**
 * A single row in a rule table that returns a result to be inferred into the attribute
 * for that column.
 */
@SuppressWarnings("serial")
final class RuleTableConclusionRow implements Serializable
{
  /**
   * Create a new row associated with a given expression value.
   * 
   * @param valueExpr Value to return.
   * @param tags Tags to return.
   */
  public RuleTableConclusionRow(Expression valueExpr, RuleTagCollection tags)
  {
    // valueExpr may be null. nextRow skips such rows when rules are built.
    this.valueExpr = valueExpr;
    this.tags = tags;
  }

  /**
   * Get the value expression.
   * 
   * @return Target value expression.
   */
  public Expression getExpression()
  {
    return valueExpr;
  }

  /**
   * Get the tags associated with this row.
   * 
   * @return Target tags.
   */
  public RuleTagCollection getRuleTags()
  {
    return tags;
  }

  /**
   * Set the row span.  This must be set before this is attached to a table.
   * 
   * @param rowSpan Row span.
   */    
  public void setRowSpan(int rowSpan)
  {
    // Must be at least 1 and set before addRow, which repeats the row once per spanned row and
    // uses the span to compute the next start index.
    this.rowSpan = rowSpan;
  }

  /**
   * See setRowSpan.
   */
  public int getRowSpan()
  {
    return rowSpan;
  }
  
  /**
   * Set the start row idx.  This must only be set by RuleTableConclusion and will cause undefined
   * consequences if set elsewhere.
   * 
   * @param rowIdx Start row idx.
   */
  public void setRowIdx(int rowIdx)
  {
    this.rowIdx = rowIdx;
  }

  /**
   * Get the start row idx.
   * 
   * @return Start row idx.
   */
  public int getRowIdx()
  {
    return rowIdx;
  }

  /**
   * Get the end row idx, one past the end of the span.
   * 
   * @return Next row idx.
   */
  public int getNextRowIdx()
  {
    // A row at index 3 with span 2 gives 5.
    return rowIdx + rowSpan;
  }
  
  /**
   * Stays -1 until the row is added to a conclusion.
   */
  private int rowIdx = -1;
    
  private int rowSpan = 1;
      
  private Expression valueExpr;

  private RuleTagCollection tags;
}
