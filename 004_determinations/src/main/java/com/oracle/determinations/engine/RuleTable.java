package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.Expression;
import com.oracle.determinations.engine.eval.PremiseAndOr;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A rule table. This evaluates a series of columns and then decides which column is active and
 * then infers an entity instance value based on that.  The table looks like:
 * <pre>
 * | Heading1 | Heading2 | Result |
 * |----------|----------|--------|
 * | Tag1     | <0       | 5      |
 * |          |          | -10    |
 * | <Tag2>   | >0       | 100    |
 * | Tag3     | =0       |        |
 * </pre>
 * In this table there are two condition columns, Heading1 and Heading2.  Result is the conclusion column.
 * Heading1 contains an implicit EQ between the Tag1 expression and the value of the Heading1 attribute.
 * Heading2 contains conditions without that implicit operation.  There is an implicit AND between the two condition columns.
 * Each row of the conclusion column is associated with a different set of rows in the condition columns.
 * When all conditions associated with a conclusion row are true, then that is the active conclusion row.
 * <p>
 * Active tags are also inferred on the conclusion, but separate tags can be added to the columns when all
 * conditions are met.
 */
@SuppressWarnings("serial")
final class RuleTable implements Serializable
{
  public RuleTable(Entity entity)
  {
    m_Entity = entity;
  }

  public Entity getEntity()
  { 
    return m_Entity;
  }

  public void setScopeId(String scopeId)
  {
    m_ScopeId = scopeId;
  }

  public String getScopeId()
  {
    return m_ScopeId;
  }

  /**
   * Get the list of condition columns in this table.
   *
   * @return List of conditions.
   */
  public List<RuleTableCondition> conditions()
  {
    return m_Conditions;
  }
  
  /**
   * Add a new condition column to the table.
   * 
   * @param condition Target column.
   */
  public void addConditionColumn(RuleTableCondition condition)
  {
    // The first column fixes the row count and every later column must end at the same index. For
    // example, spans 2, 1 and 3 end at 6, so a column ending at 5 throws.
    if (m_RowCount == -1)
    {
      m_RowCount = condition.endRowIdx();
    } else if (m_RowCount != condition.endRowIdx())
    {
      throw new IllegalArgumentException("all table columns must have the same number of rows");
    }
    m_Conditions.add(condition);
  }
  
  /**
   * Get the target column.
   * 
   * @param idx Column index.
   * @return Target column.
   */
  public RuleTableCondition getCondition(int idx)
  {
    return m_Conditions.get(idx);
  }
  
  /**
   * Convert a contiguous set of rows into an expression that can be used to determine 
   * if those rows are active.
   * 
   * @param startRowIdx Start row.
   * @param endRowIdx End row.
   * @return Expression evaluating those rows with no other elements.
   */
  public Expression buildConditionExpression(int startRowIdx, int endRowIdx)
  {
    // Rows are split into blocks wherever any column's span ends. If column A has one row spanning
    // rows 0-1 and column B has two single rows, the blocks are [0,1) and [1,2). Each block gives
    // one option.
    List<Expression> options = new ArrayList<Expression>();

    // Each block is a set of rows where all the conditions are identical.
    int currentRowIdx = startRowIdx; 
    while (currentRowIdx < endRowIdx)
    {
      // Starting at endRowIdx keeps the block inside the requested range, and the shortest
      // remaining span among the columns wins. The loop only advances while every span is at least
      // 1.
      int nextRowIdx = endRowIdx;
      
      // Collect all the conditions that are active for this particular block.
      List<Expression> conditions = new ArrayList<Expression>();
      for (int colIdx = 0; colIdx < m_Conditions.size(); ++colIdx)
      {
        // Build the condition for the rows specified in this column.
        RuleTableConditionRow row = getCondition(colIdx).conditionAtRow(currentRowIdx);
        Expression expr = getCondition(colIdx).convertRowToExpression(row);
        if (expr != null)
          conditions.add(expr);

        // Determine the size of this block.
        if (row.getNextRowIdx() < nextRowIdx)
          nextRowIdx = row.getNextRowIdx();
      }
      
      // If there are no conditions for this block, the block must always be active.
      if (conditions.size() == 0)
      {
        // Earlier options are dropped because an OR with an always-true block is always true. The
        // null result then tells the caller that there is no condition.
        options.clear();
        break;
      // If there is only one condition, just use it.
      } else if (conditions.size() == 1)
      {
        options.add(conditions.get(0));
      // Accumulate an AND expression for this block.
      } else
      {
        Expression[] conditionsArr = new Expression[conditions.size()];
        conditionsArr = conditions.toArray(conditionsArr);
        Expression andExpr = new PremiseAndOr(PremiseAndOr.AND, conditionsArr);
        options.add(andExpr);
      }
      
      // Update to the next block.
      currentRowIdx = nextRowIdx;
    }
    
    // If there are no options, there is no general condition for this set of rows.
    if (options.size() == 0)
      return null;

    // If there's only one option, return it directly.
    if (options.size() == 1)
      return options.get(0);
    
    // Return an OR of the different options.
    Expression[] optionsArr = new Expression[options.size()];
    optionsArr = options.toArray(optionsArr);
    return new PremiseAndOr(PremiseAndOr.OR, optionsArr);
  }
  
  /**
   * The table entity.
   */
  private Entity m_Entity;

  /**
   * Scope id for evaluations.
   */
  private String m_ScopeId;

  /**
   * List of condition columns.
   */
  private final List<RuleTableCondition> m_Conditions = new ArrayList<RuleTableCondition>();

  /**
   * Number of rows in this table.
   */
  private int m_RowCount = -1;
  
  // Rule evals stat
  public static int thinkCount = 0;
  /**
   * These static counters are shared by every table instance.
   */
  public static int rowEvalCount = 0;
}
