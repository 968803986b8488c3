package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.Relationship;

/**
 * Every hook has a default, so subclasses override only what they need. The enter and leave calls
 * come in pairs around a traversal.
 */
public abstract class ExpressionVisitor
{
  /**
   * Visits the children of the specified expression node. Sub-classes may override this method
   * to change how the expression tree is traversed.
   */
  public void visitExpression(Expression expr, Object parameters)
  {
    // Hands control back to the node, which decides which children this visitor sees.
    expr.acceptChildren(this, parameters);
  }

  /**
   * Called when we traverse a list from the root node of the list (source relationship instance).
   * Default implementation does nothing.
   */
  public void enterRelationship(Relationship relationship, boolean conditional, Object parameters)
  {
  }

  /**
   * Called when we finish traversing the list specified in the enterRelationship method. Default implementation
   * does nothing.
   */
  public void leaveRelationship(Relationship relationship, Object parameters)
  {
  }

  /**
   * Called when we explore a new scope.
   * Default implementation does nothing.
   */
  public void enterScope(Object parameters)
  {
  }

  /**
   * Called when we finish traversing the scope specified in the enterScope method. Default implementation
   * does nothing.
   */
  public void leaveScope(Object parameters)
  {
  }
}
