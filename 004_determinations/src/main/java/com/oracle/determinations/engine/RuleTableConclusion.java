package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.Expression;
import com.oracle.determinations.engine.eval.ExpressionNumberConstant;
import com.oracle.determinations.engine.eval.ExpressionTextConstant;
import com.oracle.determinations.engine.eval.ExpressionUnaryNumericCurrency;
import com.oracle.determinations.engine.eval.ExpressionUncertain;
import com.oracle.determinations.engine.eval.PremiseConstant;

import java.util.ArrayList;
import java.util.List;

/**
 * Conclusion of a table that infers the value of an attribute.  This only stores
 * the individual rows, but conclusions for the entire table are inferred as a single
 * rule.
 */
final class RuleTableConclusion
{
  /**
   * Create a new conclusion column.
   * 
   * @param table Target table.
   * @param attr Target attribute.
   * @param tags Associated tags.
   */
  public RuleTableConclusion(RuleTable table, Attribute attr, RuleTagCollection tags)
  {
    m_Table = table;
    m_Attribute = attr;
    m_Tags = tags;
  }

  /**
   * Get the target table.
   * 
   * @return Target table.
   */
  public RuleTable getTable()
  {
    return m_Table;  
  }
  
  /**
   * Add a conclusion row.
   *
   * @param row Target row.
   */
  public void addRow(RuleTableConclusionRow row)
  {
    // A row with span n fills n list slots that all point to the same object, so m_Rows is indexed
    // by table row. Spans 2 then 1 give [A, A, B], and B gets rowIdx 2.
    row.setRowIdx(endRowIdx());
    for (int i = 0; i < row.getRowSpan(); ++i)
      m_Rows.add(row);
  }

  /**
   * Generate the rule associated with this conclusion column.  This must be linked to a rule table
   * in order to determine if rows are active before those values can be copied into the attribute.
   * 
   * @return Rule for this row.
   */
  public AbstractRule buildRule()
  {
    // Special case for a simple lookup rule.
    RuleLookupValue lookupRule = tryBuildLookupRule();
    // The lookup form is used whenever every lookup requirement holds. Otherwise the generic table
    // rule is built.
    if (lookupRule != null)
      return lookupRule;

    // Build the rule with generic rules.
    RuleTableValue tableRule = new RuleTableValue(m_Attribute);
    tableRule.setScopeId(m_Table.getScopeId());
    tableRule.setHeuristicRule(isHeuristicRule());
    tableRule.setRuleTags(m_Tags);
    
    // Set each row in the conclusion to build the expression.
    RuleTableConclusionRow conclusionRow = nextRow(null);
    while (conclusionRow != null)
    {
      // Build the condition for this row.
      Expression condition = m_Table.buildConditionExpression(conclusionRow.getRowIdx(), conclusionRow.getNextRowIdx());
      
      // If this is the blank row or there are no conditions, this is the default value.  Immediately stop processing
      // after this because conditions after the default would never be used.
      if (condition == null)
      {
        // Rows after the first unconditional row are never added, so the table's order decides
        // which value is the default.
        tableRule.setFalseValue(conclusionRow.getExpression(), conclusionRow.getRuleTags());
        break;
      }

      // Add the row.
      tableRule.addRow(condition, conclusionRow.getExpression(), conclusionRow.getRuleTags());
      conclusionRow = nextRow(conclusionRow);
    }
    
    return tableRule;
  }
  
  /**
   * Build a lookup rule if this conclusion looks like a lookup table. The performance
   * of a lookup rule is better because determining if it is applicable is faster than
   * evaluating a table.  Returns null if a lookup cannot or should not be used.
   */
  private RuleLookupValue tryBuildLookupRule()
  {
    // Only 1 condition is allowed.  Tags also are not allowed.
    if (m_Table.conditions().size() != 1 || !RuleTagCollection.isEmpty(m_Tags))
      return null;

    // Get the condition.  It has to be attribute specific to be used as the lookup key.
    RuleTableCondition cond = m_Table.getCondition(0);
    // Without a header expression the rows are plain boolean expressions, so there is no value to
    // use as the lookup key.
    if (cond.getHeaderExpression() == null)
      return null;
    
    // Create the lookup rule.
    RuleLookupValue lookupRule = new RuleLookupValue(m_Attribute, cond.getHeaderExpression());
    lookupRule.setScopeId(m_Table.getScopeId());
    lookupRule.setHeuristicRule(isHeuristicRule());
    
    // Iterate over the conclusion to the values for the lookup.  The values must be hard coded constants.
    RuleTableConclusionRow conclusionRow = nextRow(null);
    while (conclusionRow != null)
    {
      // There must be no tags associated with this conclusion row.
      if (!RuleTagCollection.isEmpty(conclusionRow.getRuleTags()))
        return null;
      
      // Get the value for this conclusion.  It must be a constant value.
      Object lookupResult = getLookupValue(conclusionRow.getExpression());
      // One non-constant value anywhere abandons the whole lookup, and buildRule falls back to the
      // generic rule.
      if (lookupResult == null)
        return null;

      // Iterate over the conditions in that column.
      RuleTableConditionRow conditionRow;
      // Walks the condition rows covered by this conclusion row, stepping by span. Each one adds a
      // key for the same result. With a conclusion spanning rows 0-2 and conditions "a" (span 2)
      // and "b", both keys map to one result.
      for (int conditionRowIdx = conclusionRow.getRowIdx(); 
           conditionRowIdx < conclusionRow.getNextRowIdx(); 
           conditionRowIdx = conditionRow.getNextRowIdx())
      {
        // Get the associated row.
        conditionRow = cond.conditionAtRow(conditionRowIdx);
        
        // If the row is empty, this is the otherwise value.
        if (conditionRow.isEmpty())
        {
          // An empty condition row becomes the otherwise value and ends the build at once, which
          // matches how buildRule treats its default row.
          lookupRule.setOtherwiseValue(lookupResult);
          return lookupRule;
        }
        
        // There must be no tags associated with this condition row.
        if (!RuleTagCollection.isEmpty(conditionRow.getRuleTags()))
          return null;
        
        // Only the equals op on a text constant is supported.
        if (conditionRow.getOp() != RuleTableConditionRow.OP_EQUALS || !(conditionRow.getExpression() instanceof ExpressionTextConstant))
          return null;
        
        // Set the value in the lookup rule.
        String lookupValue = (String)((ExpressionTextConstant)conditionRow.getExpression()).getValue();
        lookupRule.addValue(lookupValue, lookupResult);
      }
      
      conclusionRow = nextRow(conclusionRow);
    }
    
    // No empty condition row was met, so no otherwise value is set.
    return lookupRule;
  }
  
  /**
   * Get the lookup value for an expression.  It must be a hard coded constant.
   * 
   * @param expression Target expression.
   * @return Lookup value.
   */
  private static Object getLookupValue(Expression expression)
  {
    // Hard coded numbers are allowed.
    if (expression instanceof ExpressionNumberConstant)
      return ((ExpressionNumberConstant)expression).getValue();
    
    // Hard coded strings are allowed.
    if (expression instanceof ExpressionTextConstant)
      return ((ExpressionTextConstant)expression).getValue();

    // Hard coded Boolean values are allowed.
    if (expression instanceof PremiseConstant)
      return ((PremiseConstant)expression).getValue();
    
    // An uncertain constant is stored as the shared Uncertain.INSTANCE.
    if (expression instanceof ExpressionUncertain)
      return Uncertain.INSTANCE;

    // Currencies are also numbers, but any currencies besides constants are complicated to handle in a general way.
    if (expression instanceof ExpressionUnaryNumericCurrency)
    {
      ExpressionUnaryNumericCurrency unaryExpr = (ExpressionUnaryNumericCurrency)expression;
      // The recursion accepts a currency wrapped around any accepted constant, including another
      // currency.
      Object innerValue = getLookupValue(((ExpressionUnaryNumericCurrency)expression).getChildExpression());
      if (innerValue == null)
        return null;
      // The value is evaluated once at build time with a null context, so only the constant child
      // value feeds the result.
      return unaryExpr.evaluateSliceNonConditional(null, new Object[] {innerValue});
    }
    
    // Nothing else is considered to be a constant.
    return null;
  }
  
  /**
   * True if this rule is a heuristic rule instead of a default rule.
   *
   * @param heuristic True if this is a heuristic rule.
   */
  public void setHeuristicRule(boolean heuristic)
  {
    m_Heuristic = heuristic;
  }
  
  /**
   * See setHeuristicRule.
   */
  public boolean isHeuristicRule()
  {
    return m_Heuristic;   
  }
  
  /**
   * End row of the slice.
   *
   * @return End row.
   */
  public int endRowIdx()
  {
    // Zero for an empty column, so the first row added gets index 0.
    if (m_Rows.isEmpty())
      return 0;
    RuleTableConclusionRow prevRow = m_Rows.get(m_Rows.size() - 1);
    return prevRow.getRowIdx() + prevRow.getRowSpan();
  }

  /**
   * Get the next row following {@code afterRow}.
   *
   * @param afterRow Starting row, or null to start at the beginning
   * @return Next row, or null if all rows are at the end.
   */
  private RuleTableConclusionRow nextRow(RuleTableConclusionRow afterRow)
  {
    // Steps by span so each shared row object is visited once. For [A, A, B], moving on from A
    // lands at index 2, which is B. Rows with a null expression are skipped and produce no rule
    // entry.
    for (int rowIdx = afterRow == null ? 0 : afterRow.getNextRowIdx(); rowIdx < m_Rows.size(); rowIdx = m_Rows.get(rowIdx).getNextRowIdx())
    {
      RuleTableConclusionRow nextRow = m_Rows.get(rowIdx);
      if (nextRow.getExpression() == null)
        continue;
      return nextRow;
    }
    return null;
  }

  /**
   * Owning table.
   */
  private RuleTable m_Table;

  /**
   * Collection of rows.
   */
  private List<RuleTableConclusionRow> m_Rows = new ArrayList<RuleTableConclusionRow>();
  
  /**
   * Rule tag collection associated with this conclusion.
   */
  private RuleTagCollection m_Tags;
    
  /**
   * Target attribute.
   */
  private Attribute m_Attribute;

  /**
   * Heuristic rule.
   */
  private boolean m_Heuristic = false;
}
