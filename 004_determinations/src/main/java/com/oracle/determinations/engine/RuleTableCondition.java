package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.Expression;
import com.oracle.determinations.engine.eval.ExpressionTag;
import com.oracle.determinations.engine.eval.PremiseCompare;
import com.oracle.determinations.engine.eval.PremiseUncertain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A condition column that must be evaluated to determine which conclusion column to use.
 */
@SuppressWarnings("serial")
final class RuleTableCondition implements Serializable
{
  /**
   * Set the target attribute.  If this is non-null, each row is evaluated as a comparison with the attribute value.
   * If this is null, each row must evaluate to a boolean value.
   *
   * @param expr Target attribute.
   */
  public void setHeaderExpression(Expression expr)
  {
    m_HeaderExpression = expr;
  }
  
  /**
   * Get the header expression.  If non-null, the rows after the header are evaluated as operations
   * on whatever this expression evaluates to.  If null, that is just a boolean expression.
   *
   * @return Header expression or null.
   */
  Expression getHeaderExpression()
  {
    // When null, the row's op is ignored and its expression must be boolean.
    return m_HeaderExpression;  
  }
  
  /**
   * End row of the slice.
   *
   * @return End row.
   */
  public int endRowIdx()
  {
    if (m_Rows.isEmpty())
      return 0;
    return m_Rows.get(m_Rows.size() - 1).getNextRowIdx();
  }

  /**
   * Add a row to this condition.
   *
   * @param row Target row.
   */
  public void addRow(RuleTableConditionRow row)
  {
    // A span of n adds n entries pointing to the same row, so conditionAtRow(i) returns the
    // spanning row for any i it covers. Spans 1 then 3 give entries 0 to 3, and indexes 1 to 3
    // return the second row.
    row.setRowIdx(endRowIdx());
    for (int i = 0; i < row.getRowSpan(); ++i) 
      m_Rows.add(row);
  }

  /**
   * Get the target row.
   * 
   * @param rowIdx Target row index.
   * @return Target condition.
   */
  public RuleTableConditionRow conditionAtRow(int rowIdx)
  {
    // An index at or past endRowIdx throws, as ArrayList.get does.
    return m_Rows.get(rowIdx);
  }
  
  /**
   * Convert a row to an expression for evaluation.
   *
   * @param row Target row.
   * @return Target expression.
   */
  Expression convertRowToExpression(RuleTableConditionRow row)
  {
    // Empty rows don't need anything.
    if (row.isEmpty())
      return null;
    
    // Get the expression.
    Expression expression = null;
    
    // Either just return the expression directly, or apply the header expression on a compare operation.
    if (getHeaderExpression() == null)
    {
      // With no header, the row's op is not consulted.
      expression = row.getExpression();
    } else if (row.getOp() == RuleTableConditionRow.OP_IS_UNCERTAIN)
    {
      // Checked before the compare mapping, and the row's expression is not used.
      expression = new PremiseUncertain(getHeaderExpression());
    } else
    {
      // Map the row operator to the compare operator code.
      byte op;
      // Operators are compared with ==, so getOp must return these constants or equal string
      // literals, which Java interns. Any other string throws.
      if (row.getOp() == RuleTableConditionRow.OP_EQUALS)
        op = 1;
      else if (row.getOp() == RuleTableConditionRow.OP_GREATER_THAN)
        op = 3;
      else if (row.getOp() == RuleTableConditionRow.OP_GREATER_THAN_EQUALS)
        op = 2;
      else if (row.getOp() == RuleTableConditionRow.OP_EQUALS)
        op = 1;
      else if (row.getOp() == RuleTableConditionRow.OP_NOT_EQUALS)
        op = 6;
      else if (row.getOp() == RuleTableConditionRow.OP_LESS_THAN)
        op = 4;
      else if (row.getOp() == RuleTableConditionRow.OP_LESS_THAN_EQUALS)
        op = 5;
      else
        throw new IllegalArgumentException("invalid operator");
      expression = new PremiseCompare(op, getHeaderExpression(), row.getExpression());
    }
    
    // If there are tags, wrap the expression inside a special tag rule.
    if (row.getRuleTags() != null)
      expression = new ExpressionTag(expression, row.getRuleTags()); 
    
    return expression;
  }

  /**
   * Target header expression.  If null, each row is a boolean condition.  If set, each row is a comparison
   * with this term expression.
   */
  private Expression m_HeaderExpression;

  /**
   * Container for all rows.
   */
  private List<RuleTableConditionRow> m_Rows = new ArrayList<RuleTableConditionRow>();
}
