package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.Expression;

import java.io.Serializable;

/**
 * Row in a condition column in a table. A condition row is a simple operation on the
 * header expression defined by the column object itself.  If row is empty (no operation
 * and no expression), it is ignored entirely and never included in the final rule.
 */
@SuppressWarnings("serial")
final class RuleTableConditionRow implements Serializable
{
  /**
   * Create a new row.
   * 
   * @param op Operation.
   * @param expression Cell expression.
   * @param tags Associated tags.
   */
  public RuleTableConditionRow(String op, Expression expression, RuleTagCollection tags)
  {
    // A row with both op and expression null counts as empty and is left out of every rule.
    this.op = op;
    this.expression = expression;
    this.tags = tags;
  }

  /**
   * Get the operation.
   * 
   * @return Target operator.
   */
  public String getOp()
  {
    return op;
  }

  /**
   * Get the expression.
   * 
   * @return Target expression.
   */
  public Expression getExpression()
  {
    return expression;
  }

  /**
   * Get the tags.
   * 
   * @return Tags association with this row.
   */
  public RuleTagCollection getRuleTags()
  {
    return tags;
  }

  /**
   * Modify the row span.  This must be set before the row is added to a table.
   * 
   * @param rowSpan Number of rows.
   */
  public void setRowSpan(int rowSpan)
  {
    // Must be at least 1 and set before addRow, which repeats the row once per spanned row.
    this.rowSpan = rowSpan;
  }
  
  /**
   * See setRowSpan.
   * 
   * @return Row span.
   */
  public int getRowSpan()
  {
    return rowSpan;
  }

  /**
   * Set the start index of this row.  This MUST be called from RuleTableCondition.
   * Calling this from anywhere else will have undefined consequences.
   *
   * @param rowIdx Start of row.
   */
  public void setRowIdx(int rowIdx)
  {
    // RuleTableCondition.addRow sets this to the column's current end index.
    this.rowIdx = rowIdx;
  }
  
  /**
   * Get the row index for this row.
   * 
   * @return Index or -1 if not part of a table.
   */
  public int getRowIdx()
  {
    return rowIdx; 
  }

  /**
   * Get the next row idx after this row.
   * 
   * @return Next row index.
   */
  public int getNextRowIdx()
  {
    // A row at index 2 with span 3 gives 5, which is where the next block or row starts.
    return rowIdx + rowSpan; 
  }

  /**
   * Returns true if this is an empty row.
   * Empty rows are ignored in the table.
   */
  public boolean isEmpty()
  {
    // Both must be null. A row with only an op or only an expression is not empty.
    return op == null && expression == null;
  }

  /**
   * Start index.
   */
  private int rowIdx = -1;
    
  /**
   * Number of rows in this span.
   */
  private int rowSpan = 1;
  
  /**
   * Target operation.
   */
  private final String op;
  
  /**
   * Comparison expression from the table cell.
   */
  private final Expression expression;
  
  /**
   * Rule tag collection.
   */
  private final RuleTagCollection tags;
  
  /**
   * Various operations.
   */
  public static final String OP_EQUALS = "equal";
  /**
   * convertRowToExpression compares these values by reference, so rows must be built with these
   * constants or equal literals.
   */
  public static final String OP_GREATER_THAN_EQUALS = "greater-or-equals";
  public static final String OP_GREATER_THAN = "greater";
  public static final String OP_LESS_THAN = "less";
  public static final String OP_LESS_THAN_EQUALS = "less-or-equals";
  public static final String OP_NOT_EQUALS = "not-equal";
  public static final String OP_IS_UNCERTAIN = "is-uncertain";
}
